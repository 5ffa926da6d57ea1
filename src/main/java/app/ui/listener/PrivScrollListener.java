/*
 * Shows devIdView from the activity while the scroll view is scrolled down from the top, and hides
 * it with GONE when the view returns to the top.
 */
package app.ui.listener;

import android.view.View;

import cn.com.elvodor.omronplus.vivo.ui.activity.PrivActivity;

public class PrivScrollListener implements View.OnScrollChangeListener {
    public final PrivActivity activity;

    public PrivScrollListener(PrivActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollChange(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The scroll position is read from the view itself rather than from the scrollY argument.
        View view = scrollView.getScrollY() > 0?this.activity.devIdView:this.activity.devIdView;
        view.setVisibility(scrollView.getScrollY() > 0?View.VISIBLE:View.GONE);
    }
}

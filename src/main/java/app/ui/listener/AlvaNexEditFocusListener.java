/*
 * Toggles the time picker panel of the edit screen on click. It first clears focus from the three
 * number fields and hides the soft keyboard. The current height of llTime then serves as the open
 * or closed state: zero expands it, collapses an open date panel and greys tvDate; any other
 * height collapses llTime.
 */
package app.ui.listener;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.card.animation.ViewAnimations;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;

public final class AlvaNexEditFocusListener implements View.OnClickListener {
    public final AlvaNexEditActivity activity;

    public AlvaNexEditFocusListener(AlvaNexEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.etDis.clearFocus();
        activity.etSys.clearFocus();
        activity.etHart.clearFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.etSys.getWindowToken(), 0);
        // A height of 0 is read as closed and any positive height as open.
        int height = activity.llTime.getHeight();
        int color = R.color.gray_A6A6A6;
        TextView label;
        if (height == 0) {
            // open the time picker and close the date picker
            ViewAnimations.expand(activity.llTime);
            if (activity.llDate.getHeight() > 0) {
                ViewAnimations.collapse(activity.llDate, null);
            }
            activity.tvDate.setTextColor(activity.getColor(R.color.gray_A6A6A6));
            label = activity.tvTime;
            color = R.color.blue_579CF8;
        } else {
            ViewAnimations.collapse(activity.llTime, null);
            label = activity.tvTime;
        }
        // tvTime ends blue after expanding and gray after collapsing, because color starts as gray
        // and only the expand branch changes it.
        label.setTextColor(activity.getColor(color));
    }
}

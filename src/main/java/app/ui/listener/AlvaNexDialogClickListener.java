/*
 * Switches the dialog to its second page when clicked. It logs an analytics event, hides the first
 * page and shows the second. Only when the first page has no tag does it restyle the two labels,
 * put an Integer tag on the first page and reload the activity's recycler view with
 * loadAverages(1, false). AlvaNexDialogLongPressListener reads and clears the same tag when
 * switching back.
 */
package app.ui.listener;

import android.view.View;
import android.widget.TextView;

import app.card.animation.ViewAnimations;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexDialogActivity;

public final class AlvaNexDialogClickListener implements View.OnClickListener {
    public final AlvaNexDialogActivity activity;
    public final View firstPage;
    public final View secondPage;
    public final TextView activeLabel;
    public final TextView inactiveLabel;

    public AlvaNexDialogClickListener(final AlvaNexDialogActivity activity, View firstPage, View secondPage, TextView activeLabel, TextView inactiveLabel) {
        this.activity = activity;
        this.firstPage = firstPage;
        this.secondPage = secondPage;
        this.activeLabel = activeLabel;
        this.inactiveLabel = inactiveLabel;
    }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(WidgetApplication.instance, "wdigetOnlongclickpage002", "AlvaNexDialogActivity");
        firstPage.setVisibility(View.INVISIBLE);
        // Visibility changes on every click, even when the reload below is skipped.
        secondPage.setVisibility(View.VISIBLE);
        // no tag on the first page means the first page is currently selected
        if (firstPage.getTag() == null) {
            ViewAnimations.selectText(activeLabel);
            ViewAnimations.unselectText(inactiveLabel);
            // Any non-null tag means the second page is selected and the value 0 itself is never
            // read, so repeated clicks do not reload the data.
            firstPage.setTag(Integer.valueOf(0));
            activity.recyclerView.setData(activity.loadAverages(1, false));
        }
    }
}

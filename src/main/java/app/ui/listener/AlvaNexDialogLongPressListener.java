/*
 * Returns the dialog to its first page, mirroring AlvaNexDialogClickListener. It logs an event,
 * shows the first page and hides the second. Only when the first page carries the tag set by that
 * listener does it restyle the labels, clear the tag and reload the recycler view with
 * loadAverages(0, false).
 */
package app.ui.listener;

import android.view.View;
import android.widget.TextView;

import app.card.animation.ViewAnimations;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexDialogActivity;

public final class AlvaNexDialogLongPressListener implements View.OnClickListener {
    public final AlvaNexDialogActivity activity;
    public final View firstPage;
    public final View secondPage;
    public final TextView activeLabel;
    public final TextView inactiveLabel;

    public AlvaNexDialogLongPressListener(AlvaNexDialogActivity activity, View firstPage, View secondPage, TextView activeLabel, TextView inactiveLabel) {
        this.activity = activity;
        this.firstPage = firstPage;
        this.secondPage = secondPage;
        this.activeLabel = activeLabel;
        this.inactiveLabel = inactiveLabel;
    }

    @Override
    public final void onClick(View view) {
        ObtarenUtils.trackEvent(WidgetApplication.instance, "wdigetOnlongclickpage001", "AlvaNexDialogActivity");
        firstPage.setVisibility(View.VISIBLE);
        // The pages are swapped on every click; only the data reload depends on the tag.
        secondPage.setVisibility(View.INVISIBLE);
        // a tag on the first page means the second page is currently selected
        if (firstPage.getTag() != null) {
            ViewAnimations.selectText(activeLabel);
            ViewAnimations.unselectText(inactiveLabel);
            // Resetting the tag to null re-arms AlvaNexDialogClickListener, so the next switch to
            // the second page reloads its data again.
            firstPage.setTag(null);
            activity.recyclerView.setData(activity.loadAverages(0, false));
        }
    }
}

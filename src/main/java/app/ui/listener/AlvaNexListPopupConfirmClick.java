/*
 * Confirm action of the AlvaNexListActivity filter popup: it restores the unfiltered reading list,
 * marks the activity as showing everything and closes the popup.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

public final class AlvaNexListPopupConfirmClick implements View.OnClickListener {

    public final AlvaNexListActivity activity;
    public final PopupWindow popup;

    public AlvaNexListPopupConfirmClick(final AlvaNexListActivity activity, final PopupWindow popup) {
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(this.activity.getApplicationContext(), "widgetDetailsPageClick003", "AlvaNexListActivity");
        // Reloads the full list only when the filtered one was showing; otherwise it just
        // dismisses the popup.
        if (!this.activity.showAll) {
            this.activity.adapter.refreshData(this.activity.getBpListFromDb(0, false));
        }
        // Set after the check, so a second confirm while the full list is already showing skips
        // the database read.
        this.activity.showAll = true;
        this.popup.dismiss();
    }
}

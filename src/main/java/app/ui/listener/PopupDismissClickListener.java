/*
 * Click handler that closes the list screen's popup and puts the list back to its default state.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

public final class PopupDismissClickListener implements View.OnClickListener {

    public final AlvaNexListActivity activity;
    public final PopupWindow popup;

    public PopupDismissClickListener(AlvaNexListActivity activity, PopupWindow popup) {
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public final void onClick(View v) {
        AlvaNexListActivity listActivity = activity;
        PopupWindow popup = this.popup;
        ObtarenUtils.trackEvent(listActivity.getApplicationContext(), "widgetDetailsPageClick004", "AlvaNexListActivity");
        // If the full list is showing, the adapter is reloaded from the database with
        // getBpListFromDb(0, true). When showAll is already false nothing is reloaded, and the
        // flag is reset either way.
        if (listActivity.showAll) {
            listActivity.adapter.refreshData(listActivity.getBpListFromDb(0, true));
        }
        listActivity.showAll = false;
        popup.dismiss();
    }
}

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
        // Only the first confirm replaces the adapter data with queryRecords(0, false). After
        // allLoaded is set, later confirms just dismiss the popup.
        if (!this.activity.allLoaded) {
            this.activity.listAdapter.setData(this.activity.queryRecords(0, false));
        }
        this.activity.allLoaded = true;
        this.popup.dismiss();
    }
}

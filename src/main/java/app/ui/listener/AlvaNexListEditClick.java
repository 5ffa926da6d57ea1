/*
 * Edit action in the AlvaNexListActivity popup: it logs an analytics event, closes the popup and
 * opens AlvaNexEditActivity on top of the list, which stays open because finish() is not called.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

public final class AlvaNexListEditClick implements View.OnClickListener {

    public final AlvaNexListActivity activity;
    public final PopupWindow popup;

    public AlvaNexListEditClick(final AlvaNexListActivity activity, final PopupWindow popup) {
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(this.activity.getApplicationContext(), "widgetDetailsPageClick006", "AlvaNexListActivity");
        // The popup is dismissed before the edit screen starts. AlvaNexEditActivity gets no extras
        // from this intent.
        this.popup.dismiss();
        // Built from the list activity itself, so no FLAG_ACTIVITY_NEW_TASK is needed and the edit
        // screen joins the same task.
        final Intent intent = new Intent(this.activity, AlvaNexEditActivity.class);
        this.activity.startActivity(intent);
    }
}

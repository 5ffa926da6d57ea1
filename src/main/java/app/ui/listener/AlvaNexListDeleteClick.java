/*
 * Delete action in the AlvaNexListActivity popup: logs an event, dismisses the popup, clears the
 * stored bind information through the DeviceManager singleton and closes the list screen.
 */
package app.ui.listener;

import android.view.View;
import android.widget.PopupWindow;

import app.jalvolio.DeviceManager;
import app.jalvolio.OauthManager;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

import java.util.Objects;

public final class AlvaNexListDeleteClick implements View.OnClickListener {

    public final AlvaNexListActivity activity;
    public final PopupWindow popup;

    public AlvaNexListDeleteClick(final AlvaNexListActivity activity, final PopupWindow popup) {
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(this.activity.getApplicationContext(), "widgetAdminAccountPage009", "AlvaNexListActivity");
        this.popup.dismiss();
        // Only checks that an OauthManager instance exists; requireNonNull throws
        // NullPointerException if getInstance returns null, which stops the clear and finish
        // below.
        Objects.requireNonNull(OauthManager.getInstance(this.activity));
        DeviceManager.DeviceManagerHolder.instance.clearBindInfo(this.activity);
        this.activity.finish();
    }
}

/*
 * Password login button: stores ACCESS_TYPE as "1" in shared preferences, logs an event, then
 * calls the activity's login with the current account and password text.
 */
package app.ui.listener;

import android.view.View;

import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

public final class OMRONLoginPasswordClick implements View.OnClickListener {

    public final OMRONLoginActivity activity;

    public OMRONLoginPasswordClick(final OMRONLoginActivity activity) {this.activity = activity;}

    @Override
    public final void onClick(final View view) {
        // Written first, so the type is already stored when login is called.
        SharedPrefUtil.put(this.activity, "ACCESS_TYPE", "1");
        ObtarenUtils.trackEvent(WidgetApplication.context, "widgetoLogin004", "OMRONLoginActivity");
        this.activity.login(this.activity.accountEdit.getText().toString(), this.activity.passwordEdit.getText().toString());
    }
}

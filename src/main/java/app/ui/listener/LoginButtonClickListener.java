/*
 * Click handler on the login screen that sends a tracking event through the application context.
 * It then calls finishAllActivities on the MainApplication singleton and does nothing else.
 */
package app.ui.listener;

import android.view.View;

import app.store.MainApplication;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

public class LoginButtonClickListener implements View.OnClickListener {
    public LoginButtonClickListener(OMRONLoginActivity activity) {
    }

    @Override
    public void onClick(View v) {
        ObtarenUtils.trackEvent(WidgetApplication.context, "widgetoLogin001", "OMRONLoginActivity");
        MainApplication.getInstance().finishAllActivities();
    }
}

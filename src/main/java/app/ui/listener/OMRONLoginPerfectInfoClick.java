/*
 * Logs an analytics event, opens PerfectInformationActivity and finishes the login screen, so back
 * from the new screen does not return to login.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.PerfectInformationActivity;

public final class OMRONLoginPerfectInfoClick implements View.OnClickListener {

    public final OMRONLoginActivity activity;

    public OMRONLoginPerfectInfoClick(final OMRONLoginActivity activity) {this.activity = activity;}

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(WidgetApplication.context, "widgetoLogin003", "OMRONLoginActivity");
        // startActivity runs before finish, so the new screen is launched from a still-live
        // activity.
        this.activity.startActivity(new Intent(this.activity, PerfectInformationActivity.class));
        this.activity.finish();
    }
}

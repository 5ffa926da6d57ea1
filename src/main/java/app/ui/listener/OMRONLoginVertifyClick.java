/*
 * Logs an analytics event, dismisses the login screen's progress indicator and opens
 * VertifyAccountActivity on top; the login screen stays in the back stack because it is not
 * finished.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.VertifyAccountActivity;

public final class OMRONLoginVertifyClick implements View.OnClickListener {

    public final OMRONLoginActivity activity;

    public OMRONLoginVertifyClick(final OMRONLoginActivity activity) {this.activity = activity;}

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(WidgetApplication.context, "widgetoLogin002", "OMRONLoginActivity");
        // Dismissed before navigating so the indicator is not still showing behind the new screen.
        this.activity.dismissProgress();
        this.activity.startActivity(new Intent(this.activity, VertifyAccountActivity.class));
    }
}

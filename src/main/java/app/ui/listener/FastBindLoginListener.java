/*
 * Handles the login button on the quick-bind screen. It logs an analytics event, opens the login
 * choice screen, and finishes the quick-bind activity so that it is removed from the back stack.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.LoginChoiceActivity;

public final class FastBindLoginListener implements View.OnClickListener {
    public final FastBindActivity activity;

    public FastBindLoginListener(FastBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ObtarenUtils.trackEvent(activity, "widgetLogIn", "FastBindActivity");

        activity.startActivity(new Intent(activity, LoginChoiceActivity.class));
        activity.finish();
    }
}

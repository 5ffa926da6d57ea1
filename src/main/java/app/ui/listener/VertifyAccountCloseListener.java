/*
 * Handles the close button on the account verification screen. It logs an analytics event and
 * finishes the activity without sending any request.
 */
package app.ui.listener;

import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.VertifyAccountActivity;

public final class VertifyAccountCloseListener implements View.OnClickListener {
    public final VertifyAccountActivity activity;

    public VertifyAccountCloseListener(VertifyAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The event uses the application instance as its context, not the closing activity.
        ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetoRetrievePwClick002", "VertifyAccountActivity");
        activity.finish();
    }
}

/*
 * Click handler that records a tracking event and then finishes the SMS activity.
 */
package app.ui.listener;

import android.view.View;

import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.SendSmsActivity;

public final class FinishSendCodeClickListener implements View.OnClickListener {

    public final SendSmsActivity activity;

    public FinishSendCodeClickListener(SendSmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SendSmsActivity sendSmsActivity = activity;
        // Tracking uses the application-wide context, so the event call does not depend on the
        // activity that finish() is about to close.
        ObtarenUtils.trackEvent(WidgetApplication.context, "widgetoRetrievePwClick004", "SendCodeActivity");
        sendSmsActivity.finish();
    }
}

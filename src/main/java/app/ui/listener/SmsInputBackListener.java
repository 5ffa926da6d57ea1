/*
 * Serves as the back button of SmsInputActivity: it logs a tracking event against the application
 * instance and then finishes the activity, which returns to the screen that started it.
 */
package app.ui.listener;

import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.SmsInputActivity;

public final class SmsInputBackListener implements View.OnClickListener {
    public final SmsInputActivity activity;

    public SmsInputBackListener(final SmsInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetoRetrievePwClick007", "SmsInputActivity");
        activity.finish();
    }
}

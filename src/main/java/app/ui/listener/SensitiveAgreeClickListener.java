/*
 * Click handler for the agree button of the sensitive-information prompt. It records consent as
 * Sensitive = true in shared preferences. If AgentProcess reports it is not inited, it calls
 * ObtarenUtils.initObtaren, and then it closes the activity.
 */
package app.ui.listener;

import android.view.View;

import app.card.animation.AppLog;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.SensitiveActivity;

import com.obtaren.process.AgentProcess;

public final class SensitiveAgreeClickListener implements View.OnClickListener {

    public final SensitiveActivity activity;

    public SensitiveAgreeClickListener(SensitiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SensitiveActivity sensitiveActivity = activity;
        AppLog.info("SensitiveActivity", "showSensitiveDialog agree");
        SharedPrefUtil.put(WidgetApplication.context, "Sensitive", Boolean.TRUE);
        // The isInited check stops a later agree from running the initialization a second time.
        if (!AgentProcess.getInstance().isInited()) {
            ObtarenUtils.initObtaren(sensitiveActivity);
        }
        sensitiveActivity.finish();
    }
}

/*
 * Handles the cancel action of the SensitiveActivity dialog: each click writes an info log entry
 * and then finishes the activity, changing no other state.
 */
package app.ui.listener;

import android.view.View;

import app.card.animation.AppLog;
import cn.com.elvodor.omronplus.vivo.ui.activity.SensitiveActivity;

public final class SensitiveCancelListener implements View.OnClickListener {
    public final SensitiveActivity activity;

    public SensitiveCancelListener(final SensitiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        AppLog.info("SensitiveActivity", "showSensitiveDialog cancel");
        activity.finish();
    }
}

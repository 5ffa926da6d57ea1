/*
 * Dismiss listener that finishes the sensitive-info activity whenever the attached dialog goes
 * away. This fires on cancel as well as on dismiss, so closing the dialog in any way also closes
 * the screen.
 */
package app.ui.listener;

import android.content.DialogInterface;

import cn.com.elvodor.omronplus.vivo.ui.activity.SensitiveActivity;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {

    public final SensitiveActivity activity;

    public FinishOnDismissListener(SensitiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}

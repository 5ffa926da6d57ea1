/*
 * Cancel button handler for the dialog built by AccountUnAuthDialogClick: it logs an analytics
 * event and cancels the dialog it was given, leaving the activity open.
 */
package app.ui.listener;

import android.app.Dialog;
import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AccountUnAuthActivity;

public final class AccountUnAuthCancelClick implements View.OnClickListener {

    public final AccountUnAuthActivity activity;
    public final Dialog dialog;

    public AccountUnAuthCancelClick(final AccountUnAuthActivity activity, final Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(this.activity.getApplicationContext(), "widgetAdminAccountPage006", "AccountUnAuthActivity");
        // cancel() rather than dismiss(), so a cancel listener on the dialog also runs.
        this.dialog.cancel();
    }
}

/*
 * Handles a tap on the account manager screen by logging an analytics event and opening
 * OMRONLoginActivity with the stored AUTH_TIME value and a CHANGE_TO_OMRON flag set to true.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AccountManagerActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

public final class AccountManagerLoginClick implements View.OnClickListener {

    public final AccountManagerActivity activity;

    public AccountManagerLoginClick(final AccountManagerActivity activity) {this.activity = activity;}

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(this.activity.getApplicationContext(), "widgetAdminAccountPage008", "AccountManagerActivity");
        final Intent intent = new Intent(this.activity, OMRONLoginActivity.class);
        // The cast assumes AUTH_TIME is stored as a String; the default given here is returned
        // when nothing has been saved under that key.
        intent.putExtra("AUTH_TIME", (String) SharedPrefUtil.get(this.activity, "AUTH_TIME", ""));
        intent.putExtra("CHANGE_TO_OMRON", true);
        this.activity.startActivity(intent);
    }
}

/*
 * Handles the back button on the account manager screen. It logs an analytics event under this
 * page's key, then passes control to the activity's own back handling.
 */
package app.ui.listener;

import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AccountManagerActivity;

public class AccountManagerBackListener implements View.OnClickListener {

    public final AccountManagerActivity activity;

    public AccountManagerBackListener(AccountManagerActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        ObtarenUtils.trackEvent(activity.getApplicationContext(), "widgetAdminAccountPage002", "AccountManagerActivity");
        activity.onBackPressed();
    }
}

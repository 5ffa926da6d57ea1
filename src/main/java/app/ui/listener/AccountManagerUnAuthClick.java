/*
 * Click handler that records an analytics event tagged with the account manager page, then opens
 * AccountUnAuthActivity with no extras.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AccountManagerActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.AccountUnAuthActivity;

public final class AccountManagerUnAuthClick implements View.OnClickListener {

    public final AccountManagerActivity activity;

    public AccountManagerUnAuthClick(final AccountManagerActivity activity) {this.activity = activity;}

    @Override
    public final void onClick(final View view) {
        // The event is logged before navigation, so it is recorded even if startActivity throws.
        ObtarenUtils.trackEvent(this.activity.getApplicationContext(), "widgetAdminAccountPage003", "AccountManagerActivity");
        this.activity.startActivity(new Intent(this.activity, AccountUnAuthActivity.class));
    }
}

/*
 * Handles the back button on the account unauthorize screen. It logs an analytics event under this
 * page's key, then defers to the activity's normal back handling.
 */
package app.ui.listener;

import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AccountUnAuthActivity;

public class AccountUnAuthBackListener implements View.OnClickListener {

    public final AccountUnAuthActivity activity;

    public AccountUnAuthBackListener(AccountUnAuthActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        ObtarenUtils.trackEvent(activity.getApplicationContext(), "widgetAdminAccountPage004", "AccountUnAuthActivity");
        activity.onBackPressed();
    }
}

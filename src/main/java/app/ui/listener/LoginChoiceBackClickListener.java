/*
 * Routes a click on the login choice page's back control through the activity's onBackPressed, so
 * it acts like the system back key.
 */
package app.ui.listener;

import android.view.View;

import cn.com.elvodor.omronplus.vivo.ui.activity.LoginChoiceActivity;

public final class LoginChoiceBackClickListener implements View.OnClickListener {
    public final LoginChoiceActivity activity;

    public LoginChoiceBackClickListener(LoginChoiceActivity loginChoiceActivity) {
        this.activity = loginChoiceActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.onBackPressed();
    }
}

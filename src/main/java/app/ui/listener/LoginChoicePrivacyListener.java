/*
 * Opens the privacy screen from the login choice screen. The login choice activity stays on the
 * back stack underneath it.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.com.elvodor.omronplus.vivo.ui.activity.LoginChoiceActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.PrivActivity;

public final class LoginChoicePrivacyListener implements View.OnClickListener {
    public final LoginChoiceActivity activity;

    public LoginChoicePrivacyListener(LoginChoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(activity, PrivActivity.class));
    }
}

/*
 * Handles the direct-login button on the login choice page. When the privacy checkbox is ticked it
 * logs an event, records agreement under the "agress" key and starts login through the
 * VivoLoginManager holder's single INSTANCE. When the box is unticked it shows the same toast as
 * the agree button and does nothing else.
 */
package app.ui.listener;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import app.jalvolio.VivoLoginManager;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.LoginChoiceActivity;

public final class LoginChoiceCheckClickListener implements View.OnClickListener {
    public final LoginChoiceActivity activity;
    public final CheckBox checkBox;

    public LoginChoiceCheckClickListener(LoginChoiceActivity loginChoiceActivity, CheckBox checkBox) {
        this.activity = loginChoiceActivity;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View v) {
        Activity activity = this.activity;
        CheckBox checkBox = this.checkBox;
        if (checkBox.isChecked()) {
            ObtarenUtils.trackEvent(activity.getBaseContext(), "widgetLogInClick001","LoginChoiceActivity");
            SharedPrefUtil.put(activity, "agress", Boolean.TRUE);
            //登录
            VivoLoginManager.VivoLoginManagerHolder.INSTANCE.login(activity);
        } else {
            Toast.makeText(activity, "请勾选同意欧姆龙隐私政策", Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Handles the agree-and-continue button on the login choice page. With the privacy checkbox ticked
 * it logs an event, stores the agreement and opens OMRONLoginActivity. Otherwise it only shows a
 * toast asking the user to tick the box.
 */
package app.ui.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.LoginChoiceActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

public final class LoginChoiceAgreeClickListener implements View.OnClickListener {
    public final LoginChoiceActivity activity;
    public final CheckBox checkBox;

    public LoginChoiceAgreeClickListener(LoginChoiceActivity loginChoiceActivity, CheckBox checkBox) {
        this.activity = loginChoiceActivity;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View v) {
        Activity activity = this.activity;
        CheckBox checkBox = this.checkBox;
        if (checkBox.isChecked()) {
            ObtarenUtils.trackEvent(activity.getBaseContext(), "widgetLogInClick002","LoginChoiceActivity");
            // Stored as Boolean.TRUE under the "agress" key, the same key
            // LoginChoiceCheckClickListener writes.
            SharedPrefUtil.put(activity, "agress", Boolean.TRUE);
            activity.startActivity(new Intent(activity,OMRONLoginActivity.class));

        } else {
            Toast.makeText(activity, "请勾选同意欧姆龙隐私政策", Toast.LENGTH_SHORT).show();
        }
    }
}

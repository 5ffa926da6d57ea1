/*
 * Login choice checkbox listener that sends an analytics event only when the click leaves the box
 * checked; unchecking sends nothing.
 */
package app.ui.listener;

import android.view.View;
import android.widget.CheckBox;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.LoginChoiceActivity;

public class LoginChoiceCheckClick implements View.OnClickListener {

    public final LoginChoiceActivity activity;
    public final CheckBox checkBox;

    public LoginChoiceCheckClick(LoginChoiceActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        // On a CheckBox the checked state has already toggled when onClick runs, so this reads the
        // new state.
        if (checkBox.isChecked()) {
            ObtarenUtils.trackEvent(activity.getBaseContext(), "widgetLogInClick003", "LoginChoiceActivity");
        }
    }
}

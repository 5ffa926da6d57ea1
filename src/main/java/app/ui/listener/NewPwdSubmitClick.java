/*
 * Validates the new password fields and, when they pass, submits a reset request. The checks run
 * in order: empty input, length between 8 and 16 inclusive, then equality with the confirm field;
 * the first failure picks the toast message and no request is sent. On success the loading
 * indicator is shown and NewPwdSubmitCallback handles the reply.
 */
package app.ui.listener;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.jalvolio.BaseActivity;
import app.network.api.ObservableSubscriber;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.NewPwdActivity;

import java.util.HashMap;

public final class NewPwdSubmitClick implements View.OnClickListener {

    public final NewPwdActivity activity;

    public NewPwdSubmitClick(final NewPwdActivity activity) {this.activity = activity;}

    @Override
    public final void onClick(final View view) {
        final NewPwdActivity activity = this.activity;
        ObtarenUtils.trackEvent(WidgetApplication.context, "widgetoRetrievePwClick008", "NewPwdActivity");
        final String pwd = activity.pwdEdit.getText().toString();
        final String msg;
        if (TextUtils.isEmpty(pwd)) {
            msg = "\u8bf7\u8f93\u5165\u5bc6\u7801";
        } else if (pwd.length() >= 8 && pwd.length() <= 16) {
            if (TextUtils.equals(pwd, activity.confirmPwdEdit.getText().toString())) {
                activity.showLoading();
                final HashMap<String, String> map = new HashMap<>();
                map.put("cell", activity.cell);
                map.put("loginId", activity.loginId);
                map.put("password", pwd);
                // cell and loginId come from the activity, the call is tied to
                // BaseActivity.lifecycleSubject, and the early return skips the toast below.
                ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.resetPassword(map),
                        new NewPwdSubmitCallback(activity, activity), BaseActivity.lifecycleSubject);
                return;
            }
            msg = "\u4e24\u6b21\u8f93\u5165\u5bc6\u7801\u4e0d\u4e00\u81f4";
        } else {
            msg = "\u5bc6\u7801\u4e3a8-16\u4f4d\u5b57\u7b26\u7ec4\u5408\uff0c\u5fc5\u987b\u5305\u542b\u5927\u3001\u5c0f\u5199\u5b57\u6bcd\u548c\u6570\u5b57";
        }
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Network callback for the login request, whose string result is a member id. A usable id is saved
 * as MEMBER_ID, device info is uploaded, binding starts and the main screen opens. Otherwise the
 * device list is requested instead. Errors are logged with code and message, the progress
 * indicator is hidden and the message is toasted, while a retry reloads user data.
 */
package app.ui.listener;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.store.SharedPrefUtil;

import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

public class LoginResultCallback extends BaseSubscriber<String> {
    public final OMRONLoginActivity activity;

    public LoginResultCallback(OMRONLoginActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void showError(String code, String errorMsg) {
        AppLog.error("OMRONLoginActivity", "login onError:" + code + ", bindError:" + errorMsg);
        activity.dismissProgress();
        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleData(String validMember) {
        // An empty result or "-1" means no valid member id was returned
        if (TextUtils.isEmpty(validMember) || validMember.equals("-1")) {
            OMRONLoginActivity.loadDeviceList(activity);
            return;
        }
        // Progress is hidden only on this direct path; the fallback above leaves it showing for
        // the device-list request.
        activity.dismissProgress();
        SharedPrefUtil.put(activity, "MEMBER_ID", validMember);
        activity.uploadDeviceInfo();
        activity.bindBpDevice();
        OMRONLoginActivity.openMainScreen(activity);
    }

    @Override
    public void retryRequest() {
        OMRONLoginActivity.loadUserData(activity);
    }
}

/*
 * Network callback for the binding request made during login. It holds the login activity and the
 * request params. A successful string result opens the main screen. An error hides the progress
 * indicator and only logs, with no message to the user. A retry uploads member info again with the
 * same params map.
 */
package app.ui.listener;

import android.content.Context;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;

import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

import java.util.Map;

public class BindingLoginCallback extends BaseSubscriber<String> {

    public final OMRONLoginActivity activity;
    public final Map params;

    public BindingLoginCallback(OMRONLoginActivity activity, Context context, Map params) {
        super(context);
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void showError(String code, String errorMsg) {
        activity.dismissProgress();
        AppLog.error("OMRONLoginActivity", "Binding error, login error!!");
    }

    @Override
    public void handleData(String result) {
        OMRONLoginActivity.openMainScreen(activity);
    }

    @Override
    public void retryRequest() {
        OMRONLoginActivity.uploadMemberInfo(activity, params);
    }
}

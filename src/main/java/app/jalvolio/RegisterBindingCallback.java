/*
 * Handles the reply to the register-binding request. A successful reply moves on to fetchVivoToken
 * with the stored user's openid, exactly as the other binding callback does. A failure logs the
 * message and dismisses progress without telling the user. Because retryRequest is empty, retrying
 * does nothing.
 */
package app.jalvolio;

import android.app.Activity;
import android.content.Context;

import app.network.api.BaseSubscriber;
import app.card.animation.AppLog;

import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;

public class RegisterBindingCallback extends BaseSubscriber<String> {
    public final Activity activity;
    public final VivoLoginManager loginManager;
    public final VivoUserInfo userInfo;

    public RegisterBindingCallback(VivoLoginManager vivoLoginManager, Context context, Activity activity, VivoUserInfo vivoUserInfo) {
        super(context);
        this.loginManager = vivoLoginManager;
        this.activity = activity;
        this.userInfo = vivoUserInfo;
    }

    @Override
    public void retryRequest() {
    }

    @Override
    public void showError(String errorCode, String msg) {
        AppLog.info("VivoLoginManager", "Oauth registerBinding _onError message:" + msg);
        this.loginManager.dismissProgress();
    }

    @Override
    public void handleData(String data) {
        AppLog.info("VivoLoginManager", "Oauth registerBinding _onNext");
        this.loginManager.fetchVivoToken(this.activity, this.userInfo.getOpenid());
    }
}

/*
 * Handles the reply to an OAuth binding request for the given user. On success it asks the login
 * manager to fetch a token with the user's openid. On failure it only logs the message and
 * dismisses the progress indicator. retryRequest is empty, so a retry never sends the request
 * again.
 */
package app.jalvolio;

import android.app.Activity;
import android.content.Context;

import app.network.api.BaseSubscriber;
import app.card.animation.AppLog;

import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;

public class OplusBindingCallback extends BaseSubscriber<String> {
    public final Activity activity;
    public final VivoLoginManager loginManager;
    public final VivoUserInfo userInfo;

    public OplusBindingCallback(VivoLoginManager vivoLoginManager, Context context, Activity activity, VivoUserInfo vivoUserInfo) {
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
        AppLog.info("VivoLoginManager", "Oauth oplusBinding _onError:" + msg);
        this.loginManager.dismissProgress();
    }

    @Override
    public void handleData(String data) {
        AppLog.info("VivoLoginManager", "Oauth oplusBinding _onNext");
        this.loginManager.fetchVivoToken(this.activity, this.userInfo.getOpenid());
    }
}

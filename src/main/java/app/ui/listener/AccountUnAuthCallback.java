package app.ui.listener;

import android.content.Context;

import app.jalvolio.DeviceManager;
import app.jalvolio.OauthManager;
import cn.com.elvodor.omronplus.vivo.ui.activity.AccountUnAuthActivity;

import app.network.api.BaseSubscriber;

public class AccountUnAuthCallback extends BaseSubscriber {

    public final AccountUnAuthActivity activity;

    public AccountUnAuthCallback(AccountUnAuthActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void handleData(Object response) {
        OauthManager.getInstance(activity);
        DeviceManager.DeviceManagerHolder.instance.clearBindInfo(activity);
        onTokenRefreshed();
        activity.finish();

    }

    @Override
    public void showError(String code, String msg) {

    }

    @Override
    public void retryRequest() {

    }
}

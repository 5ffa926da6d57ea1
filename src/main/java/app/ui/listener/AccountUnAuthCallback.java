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
    public void _onNext(Object response) {
        OauthManager.getInstance(activity);
        DeviceManager.instance.clear(activity);
        onTokenRefreshed();
        activity.finish();

    }

    @Override
    public void _onError(String code, String msg) {

    }

    @Override
    public void _onRefresh() {

    }
}

/*
 * Handles the result of the request that unbinds the stored member. On success it drops the
 * locally stored device binding and closes the unauthorize screen. On retry it sends the same
 * request again. Errors produce no visible reaction here.
 */
package app.ui.listener;

import android.content.Context;

import app.jalvolio.DeviceManager;
import app.jalvolio.OauthManager;
import cn.com.elvodor.omronplus.vivo.ui.activity.AccountUnAuthActivity;

import app.network.api.BaseSubscriber;
import app.network.api.ObservableSubscriber;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import java.util.HashMap;
import rx.subjects.PublishSubject;

public class AccountUnAuthCallback extends BaseSubscriber {

    public final AccountUnAuthActivity activity;

    public AccountUnAuthCallback(AccountUnAuthActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void handleData(Object response) {
        OauthManager.getInstance(activity);
        // The binding is cleared while the activity is still alive, because the activity is used
        // as the context for the clear call.
        DeviceManager.DeviceManagerHolder.instance.clearBindInfo(activity);
        activity.finish();

    }

    @Override
    public void showError(String code, String msg) {

    }

    @Override
    public void retryRequest() {
        HashMap<String, String> params = new HashMap<>();
        // The member id is read from shared preferences and falls back to an empty string. Each
        // retry subscribes a new callback and a new subject instead of reusing this subscriber.
        params.put("memberId", (String) SharedPrefUtil.get(activity, "MEMBER_ID", ""));
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService
                .unbindOplusUser(params), new AccountUnAuthCallback(activity, activity), PublishSubject.create());
    }
}

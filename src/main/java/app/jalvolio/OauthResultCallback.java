/*
 * Connects the OAuth library's callback to the app's API layer for BleTestActivity; loading start
 * and end are only logged.
 */
package app.jalvolio;

import app.network.api.LifecycleEvent;
import app.network.api.ObservableSubscriber;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.BleTestActivity;

import com.evmerel.account.oauth.OauthCallback;
import com.evmerel.account.oauth.OauthResult;

import rx.subjects.PublishSubject;

/**
 * Turns an OAuth result code into tokens through getVivoAccessToken; the returned tokens go to
 * TokenLoginCallback.
 */
public class OauthResultCallback implements OauthCallback {
    public final BleTestActivity activity;

    public OauthResultCallback(BleTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStartLoading() {
        AppLog.info("BleTestActivity", "Oauth requestCode onStartLoading");
    }

    @Override
    public void onEndLoading() {
        AppLog.info("BleTestActivity", "Oauth requestCode onEndLoading");
    }

    @Override
    public void onResult(OauthResult result) {
        String code = result.getCode();
        // The token request gets its own new PublishSubject, separate from
        // BaseActivity.lifecycleSubject; the activity serves both as the activity and as the
        // subscriber's Context.
        PublishSubject<LifecycleEvent> lifecycle = PublishSubject.create();
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getVivoAccessToken(code),
                new TokenLoginCallback(activity, activity), lifecycle);
    }
}

/*
 * Completes login after the token exchange. It stores the access and refresh tokens in shared
 * preferences, records the auth time from the response, then opens AlvaNexListActivity. Errors are
 * only shown as a toast.
 */
package app.jalvolio;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.store.SharedPrefUtil;
import app.network.api.BaseSubscriber;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.BleTestActivity;
import cn.com.elvodor.omronplus.vivo.model.TokenInfo;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

public class TokenLoginCallback extends BaseSubscriber {

    public final BleTestActivity activity;

    public TokenLoginCallback(BleTestActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void handleData(Object data) {
        TokenInfo tokenInfo = (TokenInfo) data;
        String accessToken = tokenInfo.getAccessToken();
        SharedPrefUtil.put(activity, "ACCESS_TOKEN", accessToken);
        String refreshToken = tokenInfo.getRefreshToken();
        SharedPrefUtil.put(activity, "REFRESH_TOKEN", refreshToken);
        ObtarenUtils.setAuthTime(tokenInfo.getAccessDate(), activity);
        // Unsubscribes before navigating, so this subscriber receives nothing further from the
        // token request.
        unsubscribe();
        //登陆成功
        Intent intent = new Intent(activity, AlvaNexListActivity.class);
        // The new-task flag is added before starting the list screen; BleTestActivity is not
        // finished here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void retryRequest() {

    }

    @Override
    public void showError(String code, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}

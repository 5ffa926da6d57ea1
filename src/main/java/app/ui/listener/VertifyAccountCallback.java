/*
 * Handles the result of the account check in the password recovery flow. On success it opens the
 * SMS sending screen with the checked login id. On failure it hides the loading indicator and
 * shows the server message.
 */
package app.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import cn.com.elvodor.omronplus.vivo.ui.activity.SendSmsActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.VertifyAccountActivity;

public class VertifyAccountCallback extends BaseSubscriber {

    public final VertifyAccountActivity activity;

    /**
     * This holds the login id that was sent in the request. Keeping it here, rather than reading
     * the input field again, makes the next screen get the same value that was checked.
     */
    public final String loginId;
    public VertifyAccountCallback(VertifyAccountActivity activity, Context context, String loginId) {
        super(context);
        this.activity = activity;
        this.loginId = loginId;
    }

    @Override
    public void handleData(Object response) {
        AppLog.info("VertifyAccountActivity", "_onNext info:" + (String) response);

       Intent intent = new Intent(activity, SendSmsActivity.class);
       intent.putExtra("loginId", loginId);
       // The activity is not finished, so back navigation returns to the account input.
       activity.startActivity(intent);
       activity.hideLoading();

    }

    @Override
    public void showError(String code, String msg) {
        AppLog.info("VertifyAccountActivity", "_onError code:" + code + ", message:" + msg);
        activity.hideLoading();
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void retryRequest() {
        // Retry only logs. No new check is sent.
        AppLog.info("VertifyAccountActivity", "_onRefresh");
    }
}

/*
 * Handles the result of the request that sends an SMS code. On success it clears the code inputs
 * and starts a sixty-second resend lockout. On failure it shows the server message. In both cases
 * it hides the loading indicator.
 */
package app.ui.listener;

import android.content.Context;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import cn.com.elvodor.omronplus.vivo.ui.activity.SmsInputActivity;

public class SmsSendCallback extends BaseSubscriber{

    public final SmsInputActivity activity;

    public SmsSendCallback(SmsInputActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void handleData(Object response) {
        AppLog.info("SmsInputActivity", "_onNext info:" + (String) response);
        SmsInputActivity.clearCodeInputs(activity);
        // A limit of 60000 ms with 1000 ms ticks gives about sixty updates. On each tick,
        // SmsCountdownTimer disables the resend text and shows the remaining whole seconds. On
        // finish, it enables the text again.
        new SmsCountdownTimer(activity, 60000L, 1000L).start();

        activity.hideLoading();

    }

    @Override
    public void showError(String code, String msg) {
        AppLog.info("SmsInputActivity", "_onError code:" + code + ", message:" + msg);
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        activity.hideLoading();


    }

    @Override
    public void retryRequest() {
        // Retry only logs. No request is sent again from here.
        AppLog.info("SmsInputActivity", "_onRefresh");
    }
}

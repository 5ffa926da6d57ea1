/*
 * Handles the result of the request that checks an SMS code. On success it opens the new-password
 * screen and passes along the phone number and login id. On failure it hides the loading
 * indicator, empties the code inputs so the user can type again, and shows the server message.
 */
package app.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import cn.com.elvodor.omronplus.vivo.ui.activity.NewPwdActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.SmsInputActivity;

public class SmsVerifyCallback extends BaseSubscriber {

    public final SmsInputActivity activity;

    public SmsVerifyCallback(SmsInputActivity activity, Context context) {
        super(context);
        this.activity = activity;

    }

    @Override
    public void handleData(Object response) {
        AppLog.info("SmsInputActivity", "verifyCode _onNext info:" + (String) response);

        Intent intent = new Intent(activity, NewPwdActivity.class);
        // These values are read from fields that SmsInputActivity must have filled in before
        // verification starts.
        intent.putExtra("cell", activity.cellNumber);
        intent.putExtra("loginId", activity.loginId);
        activity.startActivity(intent);



        // The loading indicator is hidden after the next screen has been requested, and this
        // activity is not finished. Pressing back therefore returns to the code entry.
        activity.hideLoading();

    }

    @Override
    public void showError(String code, String msg) {
        AppLog.info("SmsInputActivity", "verifyCode _onError code:" + code + ", message:" + msg);
        activity.hideLoading();
        SmsInputActivity.clearCodeInputs(activity);
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void retryRequest() {
        // Retry only logs. The verification request is not sent again.
        AppLog.info("SmsInputActivity", "verifyCode _onRefresh");
    }
}

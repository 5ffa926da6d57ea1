/*
 * Handles the second step of the SMS code flow, subscribed by CheckCellCallback. When the code has
 * been sent, it opens SmsInputActivity with the phone number and the activity's loginId, then
 * hides the loading indicator. On error it hides the indicator and shows the message in a toast.
 */
package app.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import cn.com.elvodor.omronplus.vivo.ui.activity.SmsInputActivity;

public class SendSmsCallback extends BaseSubscriber {

    public final CheckCellCallback owner;

    public SendSmsCallback(CheckCellCallback owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void handleData(Object result) {
        String info = (String) result;
        AppLog.info("SendCodeActivity", "sendSmsCode _onNext info:" + info);
        Intent intent = new Intent(this.owner.activity, SmsInputActivity.class);
        // The number comes from the owning CheckCellCallback, while loginId is read from the
        // activity.
        intent.putExtra("cell", this.owner.phoneNumber);
        intent.putExtra("loginId", this.owner.activity.loginId);
        this.owner.activity.startActivity(intent);
        this.owner.activity.hideLoading();
    }

    @Override
    public void showError(String code, String message) {
        AppLog.info("SendCodeActivity", "sendSmsCode _onError code:" + code + ", message:" + message);
        this.owner.activity.hideLoading();
        Toast.makeText(this.owner.activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void retryRequest() {
        // A retry only writes a log entry; no request is sent again.
        AppLog.info("SendCodeActivity", "sendSmsCode _onRefresh");
    }
}

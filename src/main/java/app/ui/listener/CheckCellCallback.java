/*
 * Handles the first step of the SMS code flow for SendSmsActivity by receiving the result of a
 * phone number check. On success it subscribes to the sendSms request for the same number, using a
 * SendSmsCallback that holds this object. On error it hides the activity's loading indicator and
 * shows the server message in a toast.
 */
package app.ui.listener;

import android.content.Context;
import android.widget.Toast;

import app.jalvolio.BaseActivity;
import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.network.api.ObservableSubscriber;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.SendSmsActivity;

public class CheckCellCallback extends BaseSubscriber {

    public final SendSmsActivity activity;
    public final String phoneNumber;

    public CheckCellCallback(SendSmsActivity activity, Context context, String phoneNumber) {
        super(context);
        this.activity = activity;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void handleData(Object result) {
        String info = (String) result;
        AppLog.info("SendCodeActivity", "checkCell _onNext info:" + info);
        // The follow-up request is bound to BaseActivity.lifecycleSubject, and the loading
        // indicator stays visible until SendSmsCallback hides it.
        ObservableSubscriber.SingletonHolder.instance
                .subscribe(ObtarenUtils.apiService.sendSms(
                        this.phoneNumber), new SendSmsCallback(this, this.activity), BaseActivity.lifecycleSubject);
    }

    @Override
    public void showError(String code, String message) {
        AppLog.info("SendCodeActivity", "checkCell _onError code:" + code + ", message:" + message);
        this.activity.hideLoading();
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void retryRequest() {
        // A retry only writes a log entry; no request is sent again.
        AppLog.info("SendCodeActivity", "checkCell _onRefresh");
    }
}

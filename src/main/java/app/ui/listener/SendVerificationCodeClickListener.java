package app.ui.listener;

import android.view.View;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.network.api.LifecycleEvent;
import app.network.api.ObservableSubscriber;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.PerfectInformationActivity;

import rx.subjects.PublishSubject;

/**
 * Click handler on the information screen that starts a countdown on the get-code button and
 * requests an SMS code for the entered phone number. The request goes through the shared
 * ObservableSubscriber with an inline subscriber. On success it records a tracking event and logs
 * the result; on failure it shows a toast.
 */
public class SendVerificationCodeClickListener implements View.OnClickListener {
    public final PerfectInformationActivity activity;

    public SendVerificationCodeClickListener(PerfectInformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // The check compares with the empty string only, so a field holding just spaces passes and
        // is sent as it is.
        if (!activity.phoneEdit.getText().toString().equals("")) {
            // A new PublishSubject is created on each click and passed as the lifecycle tag for
            // this one request.
            PublishSubject<LifecycleEvent> requestTag = PublishSubject.create();
            // The timer is set to 60000 ms in 1000 ms steps, a one-second tick for one minute, and
            // it starts before the request is sent.
            activity.new SmsCountdownTimer(activity.getCodeButton, 60000L, 1000L).start();
            ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.sendSms(activity.phoneEdit.getText().toString()), new BaseSubscriber<String>(activity) {
                @Override
                public void handleData(String subData) {
                    ObtarenUtils.trackEvent(WidgetApplication.context, "widgetoRegisterClick001", "PerfectInformationActivity");
                    AppLog.debug("PerfectInformationActivity", "Sms_onNext" + subData);

                }

                @Override
                public void showError(String code, String errorMsg) {
                    // Errors are logged and shown to the user; the countdown keeps running.
                    AppLog.debug("PerfectInformationActivity", "Sms_Erro" + code + errorMsg);
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();


                }

                @Override
                public void retryRequest() {

                }
            }, requestTag);
        } else {
            Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show();
        }

    }
}

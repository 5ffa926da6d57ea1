/*
 * Submits the phone verification form of PerfectInformationActivity and then chains a
 * re-registration. A click checks that the phone and code fields are non-empty and that more than
 * five seconds have passed since the last submit, then sends checkVerifyCode. SubmitSubscriber
 * handles that result by sending reRegisterVivoUser built from the stored user info, and
 * RegisterCallback completes the flow. The lastSendTime field on the activity holds the throttle
 * state shared by these steps.
 */
package app.ui.listener;

import android.view.View;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.network.api.ObservableSubscriber;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;
import cn.com.elvodor.omronplus.vivo.ui.activity.PerfectInformationActivity;
import rx.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public class PerfectInfoSubmitListener implements View.OnClickListener {

    public final PerfectInformationActivity activity;

    public PerfectInfoSubmitListener(PerfectInformationActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetoRegisterClick002", "PerfectInformationActivity");
        // The checks run in the order phone, code, then time, and each failure only shows a toast
        // without making a request.
        if (!this.activity.phoneEdit.getText().toString().equals("")) {
            if (!this.activity.codeEdit.getText().toString().equals("")) {
                // ignore repeated submits within five seconds
                if (System.currentTimeMillis() - this.activity.lastSendTime > 5000L) {
                    Map<String, String> params = new HashMap<>();
                    params.put("cell", this.activity.phoneEdit.getText().toString());
                    params.put("verifyCode", this.activity.codeEdit.getText().toString());
                    // Each request gets a new PublishSubject rather than an activity lifecycle
                    // subject.
                    ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.checkVerifyCode(params), new SubmitSubscriber(this.activity), PublishSubject.create());
                    // The timestamp is recorded after subscribing, so a submit at time t blocks
                    // further submits until t+5000 ms, whether the request succeeds or fails.
                    this.activity.lastSendTime = System.currentTimeMillis();
                } else {
                    Toast.makeText(this.activity.getApplicationContext(), "请勿重复操作", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this.activity, "请输入验证码", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this.activity, "请输入手机号", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Handles the verify-code response. RegisterCallback reads its activity field to log in, show
     * a toast and finish.
     */
    public static class SubmitSubscriber extends BaseSubscriber {
        final PerfectInformationActivity activity;

        SubmitSubscriber(PerfectInformationActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public void handleData(Object result) {
            String info = (String) result;
            // The registration fields come from the stored user profile rather than from the form;
            // the form values are used only for the verify-code request.
            VivoUserInfo user = ObtarenUtils.getStartUserInfo(this.activity);
            Map<String, String> params = new HashMap<>();
            params.put("cell", user.getPhone());
            params.put("name", user.getNickname());
            params.put("userIdentifier", user.getOpenid());
            params.put("photo", user.getAvatar());
            ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.reRegisterVivoUser(params), new RegisterCallback(this, this.activity), PublishSubject.create());
        }

        @Override
        public void showError(String code, String message) {
            AppLog.error("PerfectInformationActivity", " error: " + code + message);
            // lastSendTime is not reset on error, so a new submit still has to wait out the five
            // seconds.
            Toast.makeText(this.activity, "失败了" + message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void retryRequest() {
        }
    }
}

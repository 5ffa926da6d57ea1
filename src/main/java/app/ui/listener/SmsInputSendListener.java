/*
 * Handles the resend action of SmsInputActivity. It logs a tracking event and, when cellNumber is
 * non-empty, shows the loading indicator and subscribes to sendSms for that number with an
 * SmsSendCallback. An empty or null number only shows a toast.
 */
package app.ui.listener;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.jalvolio.BaseActivity;
import app.network.api.ObservableSubscriber;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.SmsInputActivity;

public final class SmsInputSendListener implements View.OnClickListener {
    public final SmsInputActivity activity;

    public SmsInputSendListener(SmsInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetoRetrievePwClick005", "SmsInputActivity");
        if (TextUtils.isEmpty(activity.cellNumber)) {
            Toast.makeText(activity, "手机号空", Toast.LENGTH_SHORT).show();
        } else {
            activity.showLoading();
            // The request is tied to BaseActivity.lifecycleSubject. Unlike
            // PerfectInfoSubmitListener, this handler has no time throttle, and nothing here hides
            // the loading indicator again.
            ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.sendSms(activity.cellNumber), new SmsSendCallback(activity, activity), BaseActivity.lifecycleSubject);
        }
    }
}

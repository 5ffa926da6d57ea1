/*
 * Click handler on the SMS screen that checks the typed phone number, then asks the server to
 * check it against the activity's loginId. The result goes to CheckCellCallback, which gets the
 * activity twice plus the phone number.
 */
package app.ui.listener;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.jalvolio.BaseActivity;
import app.network.api.ObservableSubscriber;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.SendSmsActivity;

public final class SendSmsClickListener implements View.OnClickListener {

    public final SendSmsActivity activity;

    public SendSmsClickListener(SendSmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SendSmsActivity smsActivity = activity;
        ObtarenUtils.trackEvent(WidgetApplication.context, "widgetoRetrievePwClick003", "SendCodeActivity");
        String phone = smsActivity.phoneEdit.getText().toString();
        // An empty field stops here with a toast asking for the number, and neither the loading
        // indicator nor the request is started.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(smsActivity, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        smsActivity.showLoading();
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService
                .checkCell(smsActivity.loginId, phone), new CheckCellCallback(smsActivity, smsActivity, phone), BaseActivity.lifecycleSubject);
    }
}

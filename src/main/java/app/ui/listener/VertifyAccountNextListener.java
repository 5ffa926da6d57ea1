/*
 * Handles the next button on the account verification screen. It reads the typed login id, stops
 * with a prompt if the field is empty, and otherwise shows loading. It then subscribes a
 * VertifyAccountCallback to the account check request.
 */
package app.ui.listener;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.jalvolio.BaseActivity;
import app.network.api.ObservableSubscriber;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.VertifyAccountActivity;

public final class VertifyAccountNextListener implements View.OnClickListener {
    public final VertifyAccountActivity activity;

    public VertifyAccountNextListener(VertifyAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetoRetrievePwClick001", "VertifyAccountActivity");

        String loginId =  activity.accountInput.getText().toString();
        // An empty field stops here before the loading indicator appears, so nothing is left to
        // hide.
        if (TextUtils.isEmpty(loginId)){
            Toast.makeText(activity,"请输入账号",Toast.LENGTH_SHORT).show();
            return;
        }

        activity.showLoading();

        // The callback receives the same loginId that was sent, so later screens use the value
        // that was checked. The subscription is tied to BaseActivity's shared lifecycle subject.
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.checkAccount(loginId), new VertifyAccountCallback(activity, activity, loginId), BaseActivity.lifecycleSubject);
    }
}

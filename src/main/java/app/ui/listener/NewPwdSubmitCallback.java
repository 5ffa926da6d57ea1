/*
 * Subscriber for the resetPassword request sent by NewPwdSubmitClick. On success it shows a
 * message and returns to OMRONLoginActivity with FLAG_ACTIVITY_CLEAR_TOP; on error it shows the
 * server message; both paths hide the loading indicator the click handler showed.
 */
package app.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import cn.com.elvodor.omronplus.vivo.ui.activity.NewPwdActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

public class NewPwdSubmitCallback extends BaseSubscriber {

    public final NewPwdActivity activity;

    public NewPwdSubmitCallback(NewPwdActivity newPwdActivity, Context context) {
        super(context);
        this.activity = newPwdActivity;
    }

    @Override
    public void handleData(Object o) {
        // The payload is cast to String, so a response of any other type throws ClassCastException
        // here before navigation.
        String info = (String) o;
        AppLog.info("NewPwdActivity", "setNewPwd _onNext info:" + info);
        Toast.makeText(this.activity, "\u65b0\u5bc6\u7801\u8bbe\u7f6e\u5b8c\u6210,\u8bf7\u91cd\u65b0\u767b\u5f55", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this.activity, OMRONLoginActivity.class);
        // When a login screen already exists in the task, CLEAR_TOP finishes the activities above
        // it, removing the password screens from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(intent);
        this.activity.hideLoading();
    }

    @Override
    public void showError(String errorCode, String msg) {
        AppLog.info("NewPwdActivity", "setNewPwd _onError code:" + errorCode + ", message:" + msg);
        this.activity.hideLoading();
        Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void retryRequest() {
        AppLog.info("NewPwdActivity", "setNewPwd _onRefresh");
    }

}

/*
 * Subscriber for the bindOplusUser request made from OMRONLoginActivity. Success only logs, an
 * error logs and dismisses the activity's progress indicator, and a retry rebuilds the binding
 * request from the stored start user info and subscribes again with a new instance of this class.
 */
package app.ui.listener;

import android.content.Context;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.network.api.ObservableSubscriber;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;
import java.util.HashMap;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

public class OMRONLoginBindingCallback extends BaseSubscriber {

    public final OMRONLoginActivity activity;

    public OMRONLoginBindingCallback(OMRONLoginActivity OMRONLoginActivity, Context context) {
        super(context);
        this.activity = OMRONLoginActivity;
    }

    @Override
    public void handleData(Object o) {
        AppLog.info("OMRONLoginActivity", "Oauth oplusBinding _onNext");
    }

    @Override
    public void showError(String errorCode, String msg) {
        AppLog.info("OMRONLoginActivity", "Oauth oplusBinding _onError:" + msg);
        this.activity.dismissProgress();
    }

    @Override
    public void retryRequest() {
        // Rebuilt on every retry: cell, name, userIdentifier and photo are taken from the user
        // info's phone, nickname, openid and avatar.
        VivoUserInfo vivoUserInfo = ObtarenUtils.getStartUserInfo(activity);
        HashMap<String, String> bindingMap = new HashMap<>();
        bindingMap.put("cell", vivoUserInfo.getPhone());
        bindingMap.put("name", vivoUserInfo.getNickname());
        bindingMap.put("userIdentifier", vivoUserInfo.getOpenid());
        bindingMap.put("photo", vivoUserInfo.getAvatar());
        // Each retry passes a new PublishSubject rather than an activity lifecycle subject.
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.bindOplusUser(bindingMap),
                new OMRONLoginBindingCallback(activity, activity), rx.subjects.PublishSubject.create());
    }
}

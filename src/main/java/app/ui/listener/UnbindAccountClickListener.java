/*
 * Click handler tied to a dialog on the account screen. It records a tracking event, sends an
 * unbind request for the stored member and closes the dialog. AccountUnAuthCallback handles the
 * response and gets the activity as both its activity and its context.
 */
package app.ui.listener;

import android.app.Dialog;
import android.view.View;

import app.network.api.LifecycleEvent;
import app.network.api.ObservableSubscriber;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.ui.activity.AccountUnAuthActivity;

import java.util.HashMap;

import rx.subjects.PublishSubject;

public final class UnbindAccountClickListener implements View.OnClickListener {

    public final AccountUnAuthActivity activity;
    public final Dialog dialog;

    public UnbindAccountClickListener(AccountUnAuthActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AccountUnAuthActivity accountActivity = activity;
        Dialog dialog = this.dialog;
        ObtarenUtils.trackEvent(accountActivity.getApplicationContext(), "widgetAdminAccountPage007", "AccountUnAuthActivity");
        PublishSubject<LifecycleEvent> requestTag = PublishSubject.create();
        HashMap<String, String> params = new HashMap<>();
        // If MEMBER_ID was never stored, the request carries an empty memberId.
        params.put("memberId", (String) SharedPrefUtil.get(accountActivity, "MEMBER_ID", ""));
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService
                .unbindOplusUser(params), new AccountUnAuthCallback(accountActivity, accountActivity), requestTag);
        // The dialog is cancelled right after subscribing, without waiting for the response.
        dialog.cancel();
    }
}

/*
 * Handles the reply to the bind-id request that the login manager's fetchBindId starts. A usable
 * id is saved under MEMBER_ID, and then uploadDeviceInfo, bindBpDevice and completeLogin run in
 * that order. An empty id or the sentinel falls back to fetching the member list. Errors show a
 * toast and dismiss the progress indicator, and retryRequest sends the same fetchBindId request
 * again.
 */
package app.jalvolio;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.store.SharedPrefUtil;
import app.network.api.BaseSubscriber;
import app.card.animation.AppLog;

public class BindIdCallback extends BaseSubscriber<String> {
    public final Activity activity;
    public final VivoLoginManager loginManager;

    public BindIdCallback(VivoLoginManager vivoLoginManager, Context context, Activity activity) {
        super(context);
        this.loginManager = vivoLoginManager;
        this.activity = activity;
    }

    @Override
    public void retryRequest() {
        VivoLoginManager.fetchBindId(this.loginManager, this.activity);
    }

    @Override
    public void showError(String errorCode, String msg) {
        AppLog.error("VivoLoginManager", "getBindId onError:" + errorCode + ", bindError:" + msg);
        // The toast shows the error code with the message appended directly after it, with no
        // separator.
        Toast.makeText(this.activity, errorCode + msg, Toast.LENGTH_SHORT).show();
        this.loginManager.dismissProgress();
    }

    @Override
    public void handleData(String memberId) {
        AppLog.info("VivoLoginManager", "getBindId _onNext id:" + memberId);
        // "-1" means no member is bound yet
        if (TextUtils.isEmpty(memberId) || memberId.equals("-1")) {
            // This is the same fetchMembers call that MemberListCallback repeats on retry, so the
            // member-list path takes over from here.
            VivoLoginManager.fetchMembers(this.loginManager, this.activity);
            return;
        }
        SharedPrefUtil.put(this.activity, "MEMBER_ID", memberId);
        this.loginManager.uploadDeviceInfo(this.activity);
        this.loginManager.bindBpDevice(this.activity);
        VivoLoginManager.completeLogin(this.loginManager, this.activity);
    }
}

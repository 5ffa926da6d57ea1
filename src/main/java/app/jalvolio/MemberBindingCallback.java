/*
 * Subscriber for the bindVivoUser request sent by VivoLoginManager.bindMember; it keeps the
 * manager and activity passed in, so each outcome reports back to the same login flow.
 */
package app.jalvolio;

import android.app.Activity;
import android.content.Context;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.store.SharedPrefUtil;

/**
 * Last binding step. Success finishes login through completeLogin. Failure hides the dialog and
 * only logs, and retryRequest binds the stored member again.
 */
public class MemberBindingCallback extends BaseSubscriber {
        public final VivoLoginManager manager;
        public final Activity activity;

        @Override // BaseSubscriber
        public void retryRequest() {
            // The retry reads MEMBER_ID from shared preferences, empty when unset, and goes
            // through memberBinding, so the login check and the parameter building run again.
            manager.memberBinding(activity, (String) SharedPrefUtil.get(activity, "MEMBER_ID", ""));
        }

        @Override // BaseSubscriber
        public void showError(String error, String errorMsg) {
            manager.dismissProgress();
            AppLog.error("VivoLoginManager", "memberBindingRequest error, login error!!");
        }

        @Override // BaseSubscriber
        public void handleData(Object data) {
            String str = (String) data;
            AppLog.info("VivoLoginManager", "memberBindingRequest _onNext");
            // The response body is not passed on; completeLogin reads START_USER_INFO and the
            // manager's empowerDate instead.
            VivoLoginManager.completeLogin(manager, activity);
        }

        public MemberBindingCallback(VivoLoginManager manager, Context context, Activity activity) {
            super(context);
            this.activity = activity;
            this.manager = manager;
        }
    }

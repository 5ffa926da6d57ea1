/*
 * Handles the vivo user info fetched with the OAuth code in VivoLoginManager.login. On success it
 * stores the openid as ACCESS_ID, ACCESS_TYPE as "0" and the whole info as START_USER_INFO, then
 * asks the manager for a token. On error it shows the message and hides the dialog, and
 * retryRequest does nothing.
 */
package app.jalvolio;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.store.SharedPrefUtil;

import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;

public class UserInfoCallback2 extends BaseSubscriber {
        public final Activity activity;
        public final VivoLoginManager manager;

        @Override // BaseSubscriber
        public void retryRequest() {
        }

        @Override // BaseSubscriber
        public void showError(String error, String errorMsg) {
            AppLog.info("VivoLoginManager", "Oauth getUserInfoFromVivo error:" + errorMsg);
            Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
            manager.dismissProgress();
        }

        @Override // BaseSubscriber
        public void handleData(Object data) {
            VivoUserInfo info = (VivoUserInfo) data;
            SharedPrefUtil.put(activity, "ACCESS_ID", info.getOpenid());
            SharedPrefUtil.put(activity, "ACCESS_TYPE", "0");
            AppLog.info("VivoLoginManager", "Oauth getUserInfoFromVivo _onNext info:" + info);
            // Stored before fetchVivoToken runs because the later steps, such as
            // registerOplusBinding and completeLogin, read START_USER_INFO back from preferences
            // instead of receiving this object.
            SharedPrefUtil.putObject(activity, "START_USER_INFO", info);
            manager.fetchVivoToken(activity, info.getOpenid());
        }

        public UserInfoCallback2(VivoLoginManager manager, Context context, Activity activity) {
            super(context);
            this.manager = manager;
            this.activity = activity;
        }
    }

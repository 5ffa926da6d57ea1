/*
 * Handles the user and device status that fetchVivoToken requests after a "500" token error. A
 * user status of 0 registers the stored vivo user through registerVivoUser and
 * RegisterBindingCallback. Other pairs of user and phone status either open the OMRON login screen
 * with SIGN_UP set or go on to registerOplusBinding, and unlisted pairs end the flow. Errors only
 * log and hide the dialog, and retryRequest does nothing.
 */
package app.jalvolio;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.network.api.LifecycleEvent;
import app.network.api.ObservableSubscriber;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.model.UserStatus;
import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

import rx.subjects.PublishSubject;

import java.util.HashMap;

public class UserStatusCallback extends BaseSubscriber {
        public final Activity activity;
        public final VivoLoginManager manager;

        @Override // BaseSubscriber
        public void retryRequest() {
        }

        @Override // BaseSubscriber
        public void showError(String error, String errorMsg) {
            AppLog.info("VivoLoginManager", "Oauth getUserStatus _onError message:" + errorMsg);
            manager.dismissProgress();
        }

        @Override // BaseSubscriber
        public void handleData(Object data) {
            UserStatus status = (UserStatus) data;
            AppLog.info("VivoLoginManager", "Oauth getUserStatus _onNext status:" + status);
            // Status 0 sends cell, name, userIdentifier and photo from START_USER_INFO to
            // registerVivoUser and leaves the dialog up for RegisterBindingCallback; without a
            // stored start user the dialog is hidden and nothing is sent.
            if (status.getUserStatus() == 0) {
                AppLog.info("VivoLoginManager", "Oauth registerBinding start");
                PublishSubject<LifecycleEvent> create = PublishSubject.create();
                VivoUserInfo info = (VivoUserInfo) SharedPrefUtil.getObject(activity, "START_USER_INFO", null);
                if (info == null) {
                    AppLog.info("VivoLoginManager", "Oauth registerBinding VivoUserInfo null");
                    manager.dismissProgress();
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("cell", info.getPhone());
                    params.put("name", info.getNickname());
                    params.put("userIdentifier", info.getOpenid());
                    params.put("photo", info.getAvatar());
                    ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.registerVivoUser(params),
                            new RegisterBindingCallback(manager, activity, activity, info), create);
                }
                // Returns so that the status 0 path never reaches the branches below.
                return;
            }
            // Opens the OMRON login when the account is already bound, otherwise binds it
            boolean openLogin;
            // User 2 with phone 0 keeps the dialog open and always goes on to
            // registerOplusBinding; every other listed pair hides the dialog first.
            if (status.getUserStatus() == 2 && status.getPhoneStatus() == 0) {
                openLogin = false;
            } else if (status.getUserStatus() == 1 && status.getPhoneStatus() == 0) {
                manager.dismissProgress();
                // Example: binding 1 and device 1 open the login screen, while binding 1 with
                // device 0 goes to registerOplusBinding with the dialog already hidden.
                openLogin = status.getBindingStatus() == 1 && status.getBpDeviceStatus() == 1;
            } else if (status.getUserStatus() == 2 && status.getPhoneStatus() == 1) {
                manager.dismissProgress();
                // With phone status 1 the device status is not checked, so user 1 and user 2
                // behave the same here.
                openLogin = status.getBindingStatus() == 1;
            } else if (status.getUserStatus() == 1 && status.getPhoneStatus() == 1) {
                manager.dismissProgress();
                openLogin = status.getBindingStatus() == 1;
            } else {
                // Any other pair, such as user 3 or phone 2, ends the flow after hiding the
                // dialog.
                manager.dismissProgress();
                return;
            }
            if (openLogin) {
                // The Intent is built on the application context but started from the current
                // activity, with zero animation resources and on display 0.
                Intent intent = new Intent(WidgetApplication.instance.getApplicationContext(), OMRONLoginActivity.class);
                intent.putExtra("SIGN_UP", "1");
                ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, 0, 0);
                options.setLaunchDisplayId(0);
                Bundle b = options.toBundle();
                activity.startActivity(intent, b);
                return;
            }
            // Reached when openLogin is false; registerOplusBinding hides the dialog itself only
            // when no start user is stored.
            VivoLoginManager.registerOplusBinding(manager, activity);
        }

        public UserStatusCallback(VivoLoginManager manager, Context context, Activity activity) {
            super(context);
            this.manager = manager;
            this.activity = activity;
        }
    }

/*
 * Drives the vivo account login as a chain of asynchronous requests, each subscribed through
 * ObservableSubscriber with a callback that starts the next step. login shows a loading dialog and
 * asks OauthManager for an authorization code. The code fetches the vivo user info, its openid
 * fetches a token, and a token leads to fetchBindId, while a "500" token error instead queries the
 * device status and branches to registration, binding or the OMRON login screen. A successful
 * member binding ends in completeLogin, which records the account, decides on a phone resync and
 * opens the device list. Callbacks receive the manager and share its progressDialog, handler and
 * empowerDate between steps.
 */
package app.jalvolio;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import app.bond.BondResult;
import app.card.animation.AppLog;
import app.card.animation.LoadingDialog;
import app.network.api.BaseSubscriber;
import app.network.api.LifecycleEvent;
import app.network.api.ObservableSubscriber;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.model.BpDeviceInfo;
import cn.com.elvodor.omronplus.vivo.model.TokenInfo;
import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

import com.obtaren.ObtarenAgent;
import com.obtaren.utils.CommonUtils;
import com.evmerel.account.oauth.OauthCallback;
import com.evmerel.account.oauth.OauthResult;

import org.greenrobot.eventbus.EventBus;
import rx.subjects.PublishSubject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class VivoLoginManager {

    /**
     * Receives the delayed timeout message posted by login; any message it handles hides the
     * progress dialog.
     */
    public Handler handler;
    /**
     * Loading dialog of the current flow, or null. dismissProgress releases it and sets this back
     * to null, so the next login builds a new one.
     */
    public LoadingDialog progressDialog;
    /**
     * Authorization date copied from the stored start user info during the token step, then passed
     * to ObtarenUtils.setAuthTime by completeLogin; null until a step sets it.
     */
    public String empowerDate;
    /**
     * Account kept from an earlier completed login (VIVO_USER_INFO), reloaded by completeLogin to
     * tell whether a different account has now logged in.
     */
    public VivoUserInfo userInfo;

    /**
     * Private, so VivoLoginManagerHolder.INSTANCE is the only instance created here.
     * Handler(Callback) binds to the Looper of the thread that first loads the holder, and that
     * thread must have one or the constructor throws.
     */
    private VivoLoginManager() {

        // Hides the progress dialog when the OAuth request does not answer in time
        this.handler = new Handler(new Handler.Callback() {
            @Override // android.os.Handler.Callback
            public boolean handleMessage(Message msg) {
                // The message code is ignored; login posts code 1 after 10 seconds.
                VivoLoginManager.this.dismissProgress();
                return false;
            }
        });

        this.empowerDate = null;

    }

    /**
     * Shows the loading dialog, arms a 10 second timeout and requests an OAuth code; the rest of
     * the flow runs in callbacks after this method returns.
     */
    public void login(final Activity activity) {
        AppLog.info("VivoLoginManager", "showProgress");
        boolean reuseDialog = false;
        // Compares activities by identity, so a dialog left from an earlier call on the same
        // activity is shown again rather than replaced; any other activity gets a new
        // LoadingDialog.
        if (this.progressDialog != null && this.progressDialog.activityRef.get() == activity) {
            reuseDialog = true;
        }
        if (!reuseDialog) {
            this.progressDialog = new LoadingDialog(activity, null);
        }
        this.progressDialog.showLoading("正在加载", true);
        // If no OAuth result arrives within 10000 ms, the handler hides the dialog, but the
        // pending OAuth request itself is not cancelled.
        this.handler.sendEmptyMessageDelayed(1, 10000L);
        OauthManager.getInstance(activity).requestLogin(activity, new OauthCallback() {
            @Override // com.evmerel.account.oauth.OauthCallback
            public void onResult(OauthResult oauthResult) {
                AppLog.info("VivoLoginManager", "Oauth requestCode oauthResult:" + oauthResult);
                // Clears the pending timeout before anything else, so a late timer cannot hide the
                // dialog that the following requests still use.
                VivoLoginManager.this.handler.removeCallbacksAndMessages(null);
                // TextUtils.isEmpty treats null like an empty code: the flow ends with the dialog
                // hidden. A code goes to getVivoUserInfo, whose callback continues with
                // fetchVivoToken.
                if (!TextUtils.isEmpty(oauthResult.getCode())) {
                    String code = oauthResult.getCode();
                    AppLog.info("VivoLoginManager", "Oauth getUserInfoFromVivo start");
                    PublishSubject<LifecycleEvent> lifecycle = PublishSubject.create();
                    ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getVivoUserInfo(code),
                            new UserInfoCallback2(VivoLoginManager.this, activity, activity), lifecycle);
                } else {
                    VivoLoginManager.this.dismissProgress();
                }
            }
            @Override // com.evmerel.account.oauth.OauthCallback
            public void onStartLoading() {
                AppLog.info("VivoLoginManager", "Oauth requestCode onStartLoading activity:");
            }
            @Override // com.evmerel.account.oauth.OauthCallback
            public void onEndLoading() {
                AppLog.info("VivoLoginManager", "Oauth requestCode onEndLoading");
            }
        });
    }

    /**
     * A second call finds progressDialog null and does nothing, so each failure path can call it
     * without checking whether another already did.
     */
    public void dismissProgress() {
        AppLog.info("VivoLoginManager", "dismissProgress:");
        if (this.progressDialog != null) {
            this.progressDialog.dismissLoading();
            LoadingDialog loadingDialog = this.progressDialog;
            loadingDialog.dismissLoading();
            // Drops the dialog's references to its view objects before the manager lets go of the
            // LoadingDialog.
            loadingDialog.dialog = null;
            loadingDialog.listener = null;
            loadingDialog.inflater = null;
            this.progressDialog = null;
        }
    }

    /**
     * Requests an access token for the given openid. Success stores the tokens and moves to
     * fetchBindId; an error coded "500" falls back to the device status query instead of ending
     * the flow.
     */
    public void fetchVivoToken(final Activity activity, String id) {
        AppLog.info("VivoLoginManager", "Oauth getVivoToken openid:" + ObtarenUtils.maskString(id));
        final PublishSubject<LifecycleEvent> lifecycle = PublishSubject.create();
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getVivoAccessToken(id), new BaseSubscriber(activity) {
            @Override
            public void retryRequest() {
            }

            @Override
            public void showError(String error, String errorMsg) {
                AppLog.error("getVivoToken", "Oauth getVivoToken _onError:" + error + errorMsg);
                // The code is compared as text and guarded against null. Example: error "500" with
                // a stored start user starts getUserDeviceStatus and returns without hiding the
                // dialog, leaving that to UserStatusCallback.
                if (error != null && error.equals("500")) {
                    VivoUserInfo userInfo = ObtarenUtils.getStartUserInfo(activity);
                    if (userInfo != null) {
                        VivoLoginManager.this.empowerDate = userInfo.getEmpowerDate();
                        String bindingDeviceId = ObtarenUtils.getBindingDeviceId(activity);
                        String phone = userInfo.getPhone();
                        // uuid is the app-wide oaid on WidgetApplication, the same value
                        // uploadDeviceInfo sends.
                        String uuid = WidgetApplication.oaid;
                        String openId = userInfo.getOpenid();
                        AppLog.info("VivoLoginManager", "Oauth getUserStatus start");
                        PublishSubject<LifecycleEvent> statusLifecycle = PublishSubject.create();
                        ObservableSubscriber.SingletonHolder.instance.subscribe(
                                ObtarenUtils.apiService.getUserDeviceStatus(phone, uuid, openId, bindingDeviceId),
                                new UserStatusCallback(VivoLoginManager.this, activity, activity), statusLifecycle);
                        return;
                    }
                    AppLog.info("VivoLoginManager", "Oauth getVivoToken _onError VivoUserInfo null");
                } else {
                    // Any other code shows its message; every path that reaches the end of this
                    // method hides the dialog.
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                }
                VivoLoginManager.this.dismissProgress();
            }

            @Override
            public void handleData(Object data) {
                TokenInfo tokenInfo = (TokenInfo) data;

                String accountId = String.valueOf(tokenInfo.getAccountId());
                Context context = CommonUtils.getApplication();
                // Registers the account id as an alias with ObtarenAgent on the application
                // context before the tokens are stored.
                ObtarenAgent.alias(context, accountId);

                AppLog.info("VivoLoginManager", "Oauth getVivoToken _onNext accountId:" + accountId);
                String accessToken = tokenInfo.getAccessToken();
                SharedPrefUtil.put(activity, "ACCESS_TOKEN", accessToken);
                String refreshToken = tokenInfo.getRefreshToken();
                SharedPrefUtil.put(activity, "REFRESH_TOKEN", refreshToken);
                // empowerDate keeps its previous value when no start user info is stored.
                VivoUserInfo obj = ObtarenUtils.getStartUserInfo(activity);
                if (obj != null) {
                    VivoLoginManager.this.empowerDate = obj.getEmpowerDate();
                }
                // Moves on to the member id lookup, with the dialog still showing.
                VivoLoginManager.fetchBindId(VivoLoginManager.this, activity);
            }
        }, lifecycle);
    }

    /**
     * Sends bindVivoUser with the given params; MemberBindingCallback calls completeLogin on
     * success and memberBinding again on retry.
     */
    public static void bindMember(VivoLoginManager manager, final Activity activity, Map<String, String> params) {
        AppLog.info("VivoLoginManager", "memberBindingRequest start");
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.bindVivoUser(params), new MemberBindingCallback(manager, activity, activity), PublishSubject.create());
    }

    /**
     * Starts the bind parameters with memberId and lets LoginResultCallback run one of two bind
     * variants after the login check; both variants share this params map.
     */
    public void memberBinding(final Activity activity, String memberId) {
        AppLog.info("VivoLoginManager", "memberBinding start");
        final HashMap<String, String> params = new HashMap<>();
        params.put("memberId", memberId);
        OauthManager oauth = OauthManager.getInstance(activity);
        // Adds the stored start user's openid, phone, nickname and avatar before binding; without
        // a stored start user nothing is sent and the dialog is hidden.
        Runnable r1 = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                VivoUserInfo startUserInfo = ObtarenUtils.getStartUserInfo(activity);
                if (startUserInfo == null) {
                    AppLog.info("VivoLoginManager", "Oauth memberBinding VivoUserInfo null");
                    VivoLoginManager.this.dismissProgress();
                    return;
                }
                params.put("openid", startUserInfo.getOpenid());
                params.put("phone", startUserInfo.getPhone());
                params.put("nickname", startUserInfo.getNickname());
                params.put("avatar", startUserInfo.getAvatar());
                VivoLoginManager.bindMember(VivoLoginManager.this, activity, params);
            }
        };
        // Binds with memberId as the only parameter.
        Runnable r2 = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                VivoLoginManager.bindMember(VivoLoginManager.this, activity, params);
            }
        };
        Objects.requireNonNull(oauth);
        OauthManager.oauth.isLogin(new LoginResultCallback(r1, r2));
    }

    /**
     * Sends bindOplusUser with the same four fields that registration uses, cell, name,
     * userIdentifier and photo, all taken from START_USER_INFO; without it the dialog is hidden
     * and nothing is sent.
     */
    public static void registerOplusBinding(VivoLoginManager manager, final Activity activity) {
        AppLog.info("VivoLoginManager", "Oauth oplusBinding start");
        PublishSubject<LifecycleEvent> lifecycle = PublishSubject.create();
        VivoUserInfo userInfo = (VivoUserInfo) SharedPrefUtil.getObject(activity, "START_USER_INFO", null);
        if (userInfo == null) {
            AppLog.info("VivoLoginManager", "Oauth oplusBinding VivoUserInfo null");
            manager.dismissProgress();
            return;
        }
        final HashMap<String, String> params = new HashMap<>();
        params.put("cell", userInfo.getPhone());
        params.put("name", userInfo.getNickname());
        params.put("userIdentifier", userInfo.getOpenid());
        params.put("photo", userInfo.getAvatar());
        // OplusBindingCallback also receives the user info object read here.
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.bindOplusUser(params), new OplusBindingCallback(manager, activity, activity, userInfo), lifecycle);
    }

    /**
     * Requests the vivo member list; MemberListCallback handles the response with the same manager
     * and activity.
     */
    public static void fetchMembers(VivoLoginManager manager, final Activity activity) {
        AppLog.info("VivoLoginManager", "getMerbers start");
        final PublishSubject<LifecycleEvent> lifecycle = PublishSubject.create();
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getVivoMemberInfo(), new MemberListCallback(manager, activity, activity), lifecycle);
    }

    /**
     * Requests the member id; fetchVivoToken moves to this step after storing the tokens.
     */
    public static void fetchBindId(VivoLoginManager manager, final Activity activity) {
        AppLog.info("VivoLoginManager", "getBindId start");
        final PublishSubject<LifecycleEvent> lifecycle = PublishSubject.create();
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getMemberId(), new BindIdCallback(manager, activity, activity), lifecycle);
    }

    /**
     * Sends a one-line description of this device to getLatestAppInfo. The response and errors are
     * ignored, and a retry rebuilds and resends everything.
     */
    public void uploadDeviceInfo(final Activity activity) {
        String deviceId = WidgetApplication.oaid;
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String androidVersion = Build.VERSION.SDK;
        // Maps the API level string to a release name: "29" gives "10", any other value starts as
        // "11", and the checks below replace that for 17 to 28. For example "26" gives "8", while
        // "31" stays "11".
        String android_v = (!androidVersion.equals("30") && androidVersion.equals("29")) ? "10" : "11";
        if (androidVersion.equals("28")) {
            android_v = "9";
        }
        if (androidVersion.equals("27")) {
            android_v = "8.1";
        }
        if (androidVersion.equals("26")) {
            android_v = "8";
        }
        if (androidVersion.equals("25")) {
            android_v = "7.1.2";
        }
        if (androidVersion.equals("24")) {
            android_v = "7";
        }
        if (androidVersion.equals("23")) {
            android_v = "6";
        }

        if (androidVersion.equals("22")) {
            android_v = "5.1.1";
        }
        if (androidVersion.equals("21")) {
            android_v = "5";
        }
        if (androidVersion.equals("20")) {
            android_v = "4.4.4";
        }
        if (androidVersion.equals("19")) {
            android_v = "4.4";
        }
        if (androidVersion.equals("18")) {
            android_v = "4.3";
        }
        if (androidVersion.equals("17")) {
            android_v = "4.2";
        }
        // Labelled fields joined with commas, the release prefixed with Android (Android8 for
        // level 26), and Build.DISPLAY as the system build.
        String deviceInfo = "唯一码:" + deviceId + ",型号:" + model + ",厂商:" + brand + ",Android版本:"
                + ("Android" + android_v) + ",系统版本:" + Build.DISPLAY;
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceInfo", deviceInfo);
        // uuid repeats the oaid that deviceInfo already contains.
        params.put("uuid", deviceId);
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getLatestAppInfo(params), new BaseSubscriber(activity) {
            @Override
            public void retryRequest() {
                VivoLoginManager.this.uploadDeviceInfo(activity);
            }

            @Override
            public void showError(String error, String errorMsg) {
            }

            @Override
            public void handleData(Object data) {
                String str = (String) data;
            }
        }, PublishSubject.create());
    }

    /**
     * Binds the stored BP device to the stored member. MEMBER_ID must be a decimal string, because
     * Integer.parseInt on the empty default throws NumberFormatException before the device check
     * is reached.
     */
    public void bindBpDevice(final Activity activity) {
        int memberId = Integer.parseInt((String) SharedPrefUtil.get(activity, "MEMBER_ID", ""));
        String deviceType = (String) SharedPrefUtil.get(activity, "BINDING_DEVICE_TYPE", "");
        String deviceId = (String) SharedPrefUtil.get(activity, "BINDING_DEVICE_ID", "");
        // If either value is empty, a toast shows both values and nothing is sent.
        if (TextUtils.isEmpty(deviceType) || TextUtils.isEmpty(deviceId)) {
            Toast.makeText(activity, "未绑定设备:type=" + deviceType + "id=" + deviceId, Toast.LENGTH_SHORT).show();
            return;
        }
        BpDeviceInfo info = new BpDeviceInfo();
        info.setMemberId(memberId);
        info.setDeviceType(deviceType);
        info.setDeviceDigitalId(deviceId);
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.bindBpDevice(info), new BaseSubscriber(activity) {

            @Override
            public void retryRequest() {
                // A retry reads the stored values again, so changes made since the first attempt
                // are picked up.
                VivoLoginManager.this.bindBpDevice(activity);
            }

            @Override
            public void showError(String error, String errorMsg) {
                // Failures are logged and shown; success has no visible effect.
                AppLog.error("VivoLoginManager", "boundBPDevice error: " + errorMsg);
                Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void handleData(Object data) {
                String str = (String) data;
            }
        }, PublishSubject.create());
    }

    /**
     * Records which vivo account is logged in, decides on a phone resync, stores the authorization
     * time, opens the device list and then posts BondResult.
     */
    public static void completeLogin(VivoLoginManager manager, final Activity activity) {
        // START_USER_INFO is the account that just logged in; VIVO_USER_INFO is the one kept from
        // an earlier completed login, null on the first.
        VivoUserInfo info = (VivoUserInfo) SharedPrefUtil.getObject(activity, "START_USER_INFO", null);
        manager.userInfo = (VivoUserInfo) SharedPrefUtil.getObject(activity, "VIVO_USER_INFO", null);
        // TIME_STATE defaults to 7 when absent, so a first login counts as not 1 and records the
        // time.
        int timeState = ((Integer) SharedPrefUtil.get(activity, "TIME_STATE", 7)).intValue();
        // CURRENT_TIME is reset to now unless TIME_STATE is 1. First login: state 7, time stored,
        // checkPhoneSync sees 0 days and sets 1. Later logins keep that time until 90 days pass;
        // the sync then sets 0, and the next login stores a fresh time.
        if (timeState != 1) {
            SharedPrefUtil.put(activity, "CURRENT_TIME", new Date(System.currentTimeMillis()).toGMTString());
        }

        // A different vivo account than the stored one: store the new one and restart the sync period
        if (manager.userInfo != null
                && !(manager.userInfo.getOpenid().equals(info.getOpenid()) && manager.userInfo.getPhone().equals(info.getPhone()))) {

            SharedPrefUtil.putObject(activity, "VIVO_USER_INFO", info);
            manager.userInfo = (VivoUserInfo) SharedPrefUtil.getObject(activity, "VIVO_USER_INFO", null);
            // Compares the reloaded copy with the new account again before resetting TIME_STATE
            // and checking the phone sync; if the two differ, nothing more happens in this branch.
            if (manager.userInfo.getOpenid().equals(info.getOpenid()) && manager.userInfo.getPhone().equals(info.getPhone())) {
                // checkPhoneSync writes TIME_STATE again, 0 or 1, right after this.
                SharedPrefUtil.put(activity, "TIME_STATE", 0);
                manager.checkPhoneSync(activity, info.getPhone(), info.getOpenid());
            }
        } else {
            // Same account, or no earlier one: store the current account and check the phone sync.
            SharedPrefUtil.putObject(activity, "VIVO_USER_INFO", info);
            manager.checkPhoneSync(activity, info.getPhone(), info.getOpenid());
        }

        // empowerDate is whatever the token step or its "500" fallback stored, or null if neither
        // set it.
        ObtarenUtils.setAuthTime(manager.empowerDate, activity);

        Intent intent = new Intent(WidgetApplication.instance.getApplicationContext(), AlvaNexListActivity.class);
        // Zero animation resources start the device list without a transition, on display 0.
        ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, 0, 0);
        options.setLaunchDisplayId(0);
        Bundle b = options.toBundle();
        activity.startActivity(intent, b);
        // Posted after the activity start, for EventBus subscribers waiting on the bind result.
        EventBus.getDefault().post(new BondResult());
    }

    /**
     * Compares now with CURRENT_TIME and either starts a phone sync (90 days or more, TIME_STATE
     * 0) or marks the period as still running (TIME_STATE 1).
     */
    public final void checkPhoneSync(final Activity activity, String phone, String oopenId) {
        String beforeTime;
        Date nowDate = new Date(System.currentTimeMillis());
        beforeTime = (String) SharedPrefUtil.get(activity, "CURRENT_TIME", "");
        // completeLogin stores CURRENT_TIME with Date.toGMTString, a format that Date.parse reads
        // back.
        Date beforeDate = new Date(Date.parse(beforeTime));
        long timeDiff = nowDate.getTime() - beforeDate.getTime();
        // Whole days, truncated: 89 days and 23 hours gives 89, so no sync yet, while exactly 90
        // days gives 90 and triggers it.
        long days = timeDiff / 86400000L;
        long diff1 = timeDiff - (86400000L * days);
        long hours = diff1 / 3600000L;
        long minutes = (diff1 - (3600000L * hours)) / 60000L;
        // Sync the phone number again after 90 days
        if (days >= 90) {
            SharedPrefUtil.put(activity, "TIME_STATE", 0);
            final PublishSubject<LifecycleEvent> create = PublishSubject.create();
            // PhoneSyncCallback shows the server's message on success and only logs failures.
            ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.synchronizePhone(phone, oopenId), new PhoneSyncCallback(this, activity, activity), create);
            return;
        }
        SharedPrefUtil.put(activity, "TIME_STATE", 1);
        return;
    }

    /**
     * INSTANCE is created when the holder is first used, which runs the constructor and its
     * Handler setup on that thread.
     */
    public static class VivoLoginManagerHolder {
        public static VivoLoginManager INSTANCE = new VivoLoginManager();
    }

}

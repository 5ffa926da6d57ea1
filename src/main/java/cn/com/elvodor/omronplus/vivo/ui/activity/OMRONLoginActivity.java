/*
 * Signs a user in with account and password, or finishes a login from a WeChat code or an Apple
 * access token, then loads the member and hands off to the list screen. Each login path stores
 * ACCESS_TOKEN and REFRESH_TOKEN through SharedPrefUtil and then calls loadUserData.
 * LoginResultCallback, LoginMemberCallback and the binding callbacks carry the flow on from there,
 * and openMainScreen ends it. When a member is chosen (request code 1), MEMBER_ID is saved first,
 * then syncMemberInfo, uploadDeviceInfo and bindBpDevice start. One progressDialog is shared by
 * every path: showProgress opens it, and the login error handlers or openMainScreen close it.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.bond.BondResult;
import app.jalvolio.BaseActivity;
import app.jalvolio.OauthManager;
import app.card.animation.AppLog;
import app.card.animation.LoadingDialog;
import app.network.api.BaseSubscriber;
import app.network.api.LifecycleEvent;
import app.network.api.ObservableSubscriber;
import app.store.MainApplication;
import app.store.SharedPrefUtil;
import app.ui.listener.AppleLoginClickListener;
import app.ui.listener.BindingLoginCallback;
import app.ui.listener.LoginButtonClickListener;
import app.ui.listener.LoginMemberCallback;
import app.ui.listener.LoginResultCallback;
import app.ui.listener.OMRONLoginBindingCallback;
import app.ui.listener.OMRONLoginPasswordClick;
import app.ui.listener.OMRONLoginPerfectInfoClick;
import app.ui.listener.OMRONLoginVertifyClick;
import app.ui.listener.OMRONLoginWeChatClick;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.model.BpDeviceInfo;
import cn.com.elvodor.omronplus.vivo.model.TokenInfo;
import cn.com.elvodor.omronplus.vivo.model.UserInfo;
import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;

import com.obtaren.ObtarenAgent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import rx.subjects.PublishSubject;

public class OMRONLoginActivity extends BaseActivity {

    /**
     * Log tag, also passed as the label of the screen-open event in onCreate.
     */
    private static final String TAG = "OMRONLoginActivity";

    /**
     * Every request started from this screen shares this tag, except the binding request in login
     * and uploadMemberInfo, which each get a fresh PublishSubject.create().
     */
    public static final PublishSubject<LifecycleEvent> requestTag = PublishSubject.create();
    /**
     * Bound in onCreate. login takes its values as arguments, so nothing in this class reads these
     * fields' text.
     */
    public EditText accountEdit, passwordEdit;
    /**
     * Null until the first showProgress call. showProgress replaces it when it was built for a
     * different activity.
     */
    public LoadingDialog progressDialog;
    /**
     * Set from the CHANGE_TO_OMRON extra in onCreate. When true, openMainScreen resets the auth
     * time.
     */
    public boolean changeToOmron = false;
    /**
     * Stays "0" unless the SIGN_UP extra is present, and only the value "1" shows the sign-up
     * button.
     */
    public String signUpFlag = "0";

    /**
     * The member id lookup is handled by LoginResultCallback, which receives this
     * activity in both arguments.
     */
    public static void loadUserData(OMRONLoginActivity activity) {
        LoginResultCallback subscriber = new LoginResultCallback(activity, activity);
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getMemberId(), subscriber, requestTag);
    }

    /**
     * The member list result goes to LoginMemberCallback, which also receives this activity
     * twice.
     */
    public static void loadDeviceList(OMRONLoginActivity activity) {
        LoginMemberCallback subscriber = new LoginMemberCallback(activity, activity);
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getVivoMemberInfo(), subscriber, requestTag);
    }

    /**
     * Last step of a login: it hides the progress dialog, opens AlvaNexListActivity with
     * relogin=true, posts a BondResult through EventBus.getDefault().post and closes this screen.
     */
    public static void openMainScreen(OMRONLoginActivity activity) {
        activity.dismissProgress();
        // The auth time set in onCreate from AUTH_TIME is replaced by an empty string, but only
        // when switching to OMRON.
        if(activity.changeToOmron) ObtarenUtils.setAuthTime("", activity);
        Intent intent=new Intent(activity,AlvaNexListActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing AlvaNexListActivity in the task and closes the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("relogin",true);
        activity.startActivity(intent);
        EventBus.getDefault().post(new BondResult());
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_omron);
        // Records the opening of this screen under the event name widgetoLogin.
        ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetoLogin", TAG);
        // Adds this activity to the application-wide activities list. Nothing in this class
        // removes it.
        MainApplication.getInstance().activities.add(this);

        accountEdit = findViewById(R.id.et_account);
        passwordEdit = findViewById(R.id.et_pwd);
        findViewById(R.id.iv_back).setOnClickListener(new LoginButtonClickListener(this));
        // Each listener receives this activity, so its click handler can reach public members such
        // as login, accountEdit and passwordEdit.
        findViewById(R.id.tv_login).setOnClickListener(new OMRONLoginPasswordClick(this));
        findViewById(R.id.tv_forget_pwd).setOnClickListener(new OMRONLoginVertifyClick(this));
        findViewById(R.id.tv_signup).setOnClickListener(new OMRONLoginPerfectInfoClick(this));
        findViewById(R.id.iv_wechat).setOnClickListener(new OMRONLoginWeChatClick(this));
        findViewById(R.id.iv_apple).setOnClickListener(new AppleLoginClickListener(this));
        // authTime is null when the extra is absent, and it is passed to setAuthTime unchanged.
        String authTime = getIntent().getStringExtra("AUTH_TIME");
        changeToOmron = getIntent().getBooleanExtra("CHANGE_TO_OMRON",false);
        String signUpFlagIntent = getIntent().getStringExtra("SIGN_UP");
        // A missing SIGN_UP extra keeps the default "0".
        if(signUpFlagIntent != null){
            signUpFlag = signUpFlagIntent;
        }
        ObtarenUtils.setAuthTime(authTime, this);
        // SIGN_UP="1" gives VISIBLE. "0", "true" or any other value gives GONE, which also removes
        // the button from the layout.
        boolean enableSignup = signUpFlag.equals("1");
        View signUpButton = findViewById(R.id.tv_signup);
        if(enableSignup) {
            signUpButton.setVisibility(View.VISIBLE);
        } else {
            signUpButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks both inputs, requests a token with client id 10, and on success stores the tokens,
     * starts the optional account binding and loads the member id. retryRequest repeats the whole
     * call with the same arguments.
     */
    public final void login(final String loginId, final String password) {
        // ACCESS_ID is saved before the checks, so even an empty login id overwrites the stored
        // value.
        SharedPrefUtil.put(this, "ACCESS_ID", loginId);
        if (TextUtils.isEmpty(loginId)) {
            Toast.makeText(this, getText(R.string.name_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getText(R.string.pass_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Closed later by showError, by the binding branch when START_USER_INFO is missing, or by
        // openMainScreen.
        showProgress(this);
        UserInfo account = new UserInfo();
        account.setLoginId(loginId);
        account.setPassword(password);
        account.setClientId(10);
        BaseSubscriber subscriber = new BaseSubscriber(this) {
            @Override
            public void handleData(Object data) {
                // The cast relies on getAccessToken delivering a TokenInfo.
                TokenInfo tokenInfo = (TokenInfo) data;
                String accountId = String.valueOf(tokenInfo.getAccountId());
                ObtarenAgent.alias(getApplication(), accountId);
                AppLog.error(TAG, "login sucess");
                SharedPrefUtil.put(OMRONLoginActivity.this, "ACCESS_TOKEN", tokenInfo.getAccessToken());
                SharedPrefUtil.put(OMRONLoginActivity.this, "REFRESH_TOKEN", tokenInfo.getRefreshToken());
                // Binds the stored vivo account to the OMRON account
                OMRONLoginActivity activity = OMRONLoginActivity.this;
                AppLog.info(TAG, "Oauth oplusBinding start");
                // A separate tag used for the binding request alone, not requestTag.
                PublishSubject<LifecycleEvent> bindingTag = PublishSubject.create();
                VivoUserInfo vivoUserInfo = (VivoUserInfo) SharedPrefUtil.getObject(activity, "START_USER_INFO", null);
                // With no stored START_USER_INFO the binding is skipped and the dialog closes, but
                // loadUserData below still runs.
                if (vivoUserInfo == null) {
                    AppLog.info(TAG, "Oauth oplusBinding VivoUserInfo null");
                    activity.dismissProgress();
                } else {
                    HashMap<String, String> bindingMap = new HashMap<>();
                    bindingMap.put("cell", vivoUserInfo.getPhone());
                    bindingMap.put("name", vivoUserInfo.getNickname());
                    bindingMap.put("userIdentifier", vivoUserInfo.getOpenid());
                    bindingMap.put("photo", vivoUserInfo.getAvatar());
                    // The binding is not awaited, and loadUserData starts right after it. Its
                    // result goes to OMRONLoginBindingCallback.
                    ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.bindOplusUser(bindingMap), new OMRONLoginBindingCallback(activity, activity), bindingTag);
                }
                loadUserData(OMRONLoginActivity.this);

            }

            @Override
            public void showError(String statusCode, String errorMsg) {
                AppLog.error(TAG, "login onError:" + statusCode + ", msg:" + errorMsg);
                Toast.makeText(OMRONLoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                dismissProgress();
            }

            @Override
            public void retryRequest() {
                // Restarts from the checks and shows a new progress dialog.
                login(loginId, password);
            }
        };
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getAccessToken(account), subscriber, requestTag);
    }

    /**
     * Request code 1 returns a chosen member and request code 2 returns an Apple login. -1 is
     * Activity.RESULT_OK, and data is read without a null check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1) && (resultCode == -1)) {
            String memberId = data.getStringExtra("MemberId");
            AppLog.error(TAG, "getMerbers onActivityResult memberId:" + memberId);
            String imageUrl = data.getStringExtra("MemberImage");
            // MEMBER_ID must be stored before the three calls below, because bindBpDevice reads it
            // back from SharedPrefUtil.
            SharedPrefUtil.put(OMRONLoginActivity.this, "MEMBER_ID", memberId);
            ObtarenUtils.setMemberImage(imageUrl, this);
            // The three requests start one after another without waiting for each other's results.
            syncMemberInfo(memberId);
            uploadDeviceInfo();
            bindBpDevice();
        } else if (requestCode == 2) {
            if (resultCode == -1) {
                showProgress(this);
                // The token returned by the Apple login screen is exchanged through
                // getAppleAccessToken for this app's own tokens.
                String access_token = data.getStringExtra("access_token");
                BaseSubscriber subscriber = new BaseSubscriber(this) {
                    @Override
                    public void handleData(Object data) {
                        TokenInfo tokenInfo = (TokenInfo) data;
                        SharedPrefUtil.put(OMRONLoginActivity.this, "ACCESS_TOKEN", tokenInfo.getAccessToken());
                        SharedPrefUtil.put(OMRONLoginActivity.this, "REFRESH_TOKEN", tokenInfo.getRefreshToken());
                        loadUserData(OMRONLoginActivity.this);
                    }

                    @Override
                    public void showError(String statusCode, String errorMsg) {
                        dismissProgress();
                        AppLog.error(TAG, "error code = " + statusCode);
                        AppLog.error(TAG, "error message = " + errorMsg);
                        Toast.makeText(OMRONLoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    // Left empty, so this exchange is not repeated from here.
                    public void retryRequest() {
                    }
                };
                ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getAppleAccessToken(access_token), subscriber, requestTag);
            } else if (resultCode == 1) {
                AppLog.error(TAG, "Apple login error!!");
                Toast.makeText(this, "Apple login error!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a description from the oaid, model, brand, Android version and build display id, and
     * sends it with the uuid to getLatestAppInfo. The reply and errors are ignored, and
     * retryRequest sends it again.
     */
    public final void uploadDeviceInfo() {

        String uuid = WidgetApplication.oaid;
        // Build.VERSION.SDK holds the API level as a decimal string.
        String sdk = Build.VERSION.SDK;
        // SDK levels not listed here are reported as Android 11
        String systemVersion;
        // Maps the API level string to a version name. For example, "27" gives "8.1", which
        // appears below as "Android8.1".
        if (sdk.equals("30")) {
            systemVersion = "11";
        }else if (sdk.equals("29")) {
            systemVersion = "10";
        } else if ((sdk).equals("28")) {
            systemVersion = "9";
        } else if ((sdk).equals("27")) {
            systemVersion = "8.1";
        } else if ((sdk).equals("26")) {
            systemVersion = "8";
        } else if ((sdk).equals("25")) {
            systemVersion = "7.1.2";
        } else if ((sdk).equals("24")) {
            systemVersion = "7";
        } else if ((sdk).equals("23")) {
            systemVersion = "6";
        } else if ((sdk).equals("22")) {
            systemVersion = "5.1.1";
        } else if ((sdk).equals("21")) {
            systemVersion = "5";
        } else if ((sdk).equals("20")) {
            systemVersion = "4.4.4";
        } else if ((sdk).equals("19")) {
            systemVersion = "4.4";
        } else if ((sdk).equals("18")) {
            systemVersion = "4.3";
        } else if ((sdk).equals("17")) {
            systemVersion = "4.2";
        } else {
            systemVersion = "11";
        }

        // Comma-separated label:value pairs with Chinese labels. If oaid is null, string
        // concatenation writes "null".
        String deviceInfo =
                "唯一码:" + uuid +
                ",型号:" + Build.MODEL +
                ",厂商:" + Build.BRAND +
                ",Android版本:" + "Android" + systemVersion +
                ",系统版本:" + Build.DISPLAY;

        HashMap<String, String> deviceMap = new HashMap<>();
        deviceMap.put("deviceInfo", deviceInfo);
        // The uuid is sent twice, once inside deviceInfo and once under its own key.
        deviceMap.put("uuid", uuid);
        BaseSubscriber subscriber = new BaseSubscriber(this) {
            @Override
            public void handleData(Object data) {
            }

            @Override
            public void showError(String statusCode, String errorMsg) {
            }

            @Override
            public void retryRequest() {
                uploadDeviceInfo();
            }
        };
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getLatestAppInfo(deviceMap), subscriber, requestTag);
    }

    /**
     * Sends memberId to bindVivoUser. openid, phone, nickname and avatar are added only when the
     * OauthManager check reports a logged-in account and stored user info exists.
     */
    public final void syncMemberInfo(String memberId) {
        Map<String, String> params = new HashMap<>();
        params.put("memberId", memberId);
        // The return value is discarded, but this call comes before OauthManager.oauth is read on
        // the next line.
        OauthManager.getInstance(this);
        // First runnable runs when the vivo account is logged in, the second otherwise
        OauthManager.oauth.isLogin(new app.jalvolio.LoginResultCallback(new Runnable() {
            @Override
            public void run() {
                VivoUserInfo vivoUserInfo = ObtarenUtils.getVivoUserInfo(OMRONLoginActivity.this);
                // Without stored info only memberId is sent, the same as the logged-out branch.
                if(vivoUserInfo != null){
                    params.put("openid", vivoUserInfo.getOpenid());
                    params.put("phone", vivoUserInfo.getPhone());
                    params.put("nickname", vivoUserInfo.getNickname());
                    params.put("avatar", vivoUserInfo.getAvatar());
                }
                uploadMemberInfo(OMRONLoginActivity.this, params);
            }
        }, new Runnable() {
            @Override
            public void run() {
                uploadMemberInfo(OMRONLoginActivity.this, params);
            }
        }));
    }

    /**
     * The request gets a fresh tag, and the params are also passed to BindingLoginCallback.
     */
    public static void uploadMemberInfo(final OMRONLoginActivity activity, Map<String, String> params) {
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.bindVivoUser(params), new BindingLoginCallback(activity, activity, params), PublishSubject.create());
    }

    /**
     * Reads MEMBER_ID, BINDING_DEVICE_TYPE and BINDING_DEVICE_ID. When type and id are both
     * non-empty it sends them to bindBpDevice. Otherwise it shows a toast with the two values.
     */
    public final void bindBpDevice() {
        // Integer.parseInt throws NumberFormatException on the empty default, so MEMBER_ID must
        // already hold a decimal integer. onActivityResult saves it just before calling this.
        int memberId = Integer.parseInt((String) SharedPrefUtil.get(this, "MEMBER_ID", ""));
        String type = (String) SharedPrefUtil.get(this, "BINDING_DEVICE_TYPE", "");
        String devicedigitId = (String) SharedPrefUtil.get(this, "BINDING_DEVICE_ID", "");
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(devicedigitId)) {
            final BpDeviceInfo bleDeviceRequest = new BpDeviceInfo();
            bleDeviceRequest.setMemberId(memberId);
            bleDeviceRequest.setDeviceType(type);
            bleDeviceRequest.setDeviceDigitalId(devicedigitId);
            BaseSubscriber subscriber = new BaseSubscriber(this) {
                @Override
                public void handleData(Object data) {

                }

                @Override
                public void showError(String statusCode, String errorMsg) {
                    // Shows the server message, and leaves the progress dialog as it is.
                    AppLog.error(TAG, "boundBPDevice error: " + errorMsg);
                    Toast.makeText(OMRONLoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void retryRequest() {
                    bindBpDevice();
                }
            };
            ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.bindBpDevice(bleDeviceRequest), subscriber, requestTag);
        } else{
            // The message, "no device bound", is followed by the raw values. For example, it ends
            // "type=id=" when nothing is stored.
            Toast.makeText(this, "未绑定设备:type="+type+"id="+devicedigitId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses progressDialog only when activityRef yields this same activity, compared by
     * reference. Otherwise a new dialog replaces it, so the spinner is never shown on another
     * screen.
     */
    public final void showProgress(Activity activity) {
        AppLog.info(TAG, "showProgress");
        if (progressDialog == null || progressDialog.activityRef.get() != activity) {
            progressDialog = new LoadingDialog(activity, null);
        }
        // The text shown reads "logging in".
        progressDialog.showLoading("正在登录", Boolean.TRUE);
    }

    public final void dismissProgress() {
        AppLog.info(TAG, "dismissProgress");
        // Does nothing when showProgress has never run.
        if (progressDialog != null)
            progressDialog.dismissLoading();
    }

    /**
     * A WeChat code handed over through WidgetApplication.weChatCode starts a login here. A null or
     * empty value does nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        String mcode = WidgetApplication.weChatCode;
        if(mcode!=null&&!mcode.equals("")){
            // The shared code is cleared before the request, so a later onResume does not send the
            // same code twice.
            WidgetApplication.weChatCode = "";
            showProgress(this);
            BaseSubscriber subscriber = new BaseSubscriber(this) {
                @Override
                public void handleData(Object data) {
                    TokenInfo tokenInfo = (TokenInfo) data;
                    SharedPrefUtil.put(OMRONLoginActivity.this, "ACCESS_TOKEN", tokenInfo.getAccessToken());
                    SharedPrefUtil.put(OMRONLoginActivity.this, "REFRESH_TOKEN", tokenInfo.getRefreshToken());
                    loadUserData(OMRONLoginActivity.this);
                }

                @Override
                public void showError(String statusCode, String errorMsg) {
                    dismissProgress();
                    AppLog.error(TAG, "login with wxCode error: " + errorMsg);
                    Toast.makeText(OMRONLoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void retryRequest() {
                }
            };
            ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getWeChatAccessToken(mcode), subscriber, requestTag);
        }
    }
}

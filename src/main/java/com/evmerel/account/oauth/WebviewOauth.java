/*
 * Opens a web authorization page, first making sure the user is signed in to the passport account
 * module whenever that module's classes can be loaded. setResponseAndScope is the entry point: it
 * signals loading, then either verifies the signed-in account and opens AuthorizeActivity with
 * openid and token, or starts a login and waits for an account-change event to open it. When the
 * passport classes are absent, it opens the page without account data. The constructor loads the
 * passport helpers by reflection into fields shared by every path, and CallbackForwarder relays
 * the page's results to the inherited callback until clearCallback drops it.
 */
package com.evmerel.account.oauth;

import android.content.Intent;
import android.text.TextUtils;

import com.evmerel.account.aidl.WebviewOauthResponse;
import com.evmerel.account.base.OnAccountInfoResultListener;
import com.evmerel.account.base.OnAccountsChangeListener;
import com.evmerel.account.base.absinterface.AccountChangeInterface;
import com.evmerel.account.base.absinterface.AccountInfoInterface;
import com.evmerel.account.base.abspresenter.AbsAccountInfoResultPresenter;
import com.evmerel.account.base.identifier.IdentifierManagerHelper;
import com.evmerel.account.base.utils.AccountBaseLib;
import com.evmerel.account.oauth.activity.AuthorizeActivity;
import com.evmerel.account.oauth.base.AccountReportManager;
import com.evmerel.account.oauth.constant.Constant;
import common.log.util.Logger;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 使用Webview进行授权。
 *
 */
public class WebviewOauth extends AbsOauth implements
    OnAccountsChangeListener {
    private static final String TAG = "WebviewOauth";
    /**
     * Registered only on the not-logged-in path; inside this anonymous class "this" is the
     * listener itself, so the unregister calls below remove this object, not the outer
     * WebviewOauth.
     */
    private final OnAccountsChangeListener accountsChangeListener = new OnAccountsChangeListener() {
        @Override
            public void onAccountsChanged(String result) {// 监听到账户变更
                //如果账户变成了登录，执行后边操作；如果登录发起处是当前Activity，登录失败则提示用户
                Logger.d(TAG, "--------onAccountsChanged-----------");
                // Defaults stay in force when the JSON fails to parse, so a malformed event has
                // stat 0 and takes the failure branch below.
                int msg = 0;
                String fromContext = "";
                try {
                    JSONObject jsonOject = new JSONObject(result);
                    fromContext = jsonOject.optString("fromcontext", "");
                    msg = jsonOject.optInt("stat", 0);
                } catch (Exception e) {
                    Logger.c(TAG, "", e);
                }
                if (msg == -1) {
                    //登录成功
                    Logger.d(TAG, "onAccountsUpdated, user login success");
                    accountChange.unRegisterOnAccountsChangeListeners(this);
                    startAuthorizeActivity(accountInfo.getOpenid(),
                        accountInfo.getvivoToken());
                } else {
                    //提示失败
                    if (activityRef == null || activityRef.get() == null
                        || !activityRef.get().toString().equals(fromContext)) {
                        // Events from another activity are ignored and the listener stays
                        // registered, so a later event from this login can still be handled.
                        Logger.d(TAG, "onAccountsUpdated, canceled by others");
                        return;
                    }
                    Logger.d(TAG, "onAccountsUpdated, canceled");
                    accountChange.unRegisterOnAccountsChangeListeners(this);
                    // Reports a user abort to the caller and records failure code 6 with the
                    // report manager.
                    postError(Constant.STATUS_MSG.STATUS_MSG_USER_ABORT_LOGIN,
                        Constant.STATUS.STATUS_USER_ABORT_LOGIN);
                    AccountReportManager.getInstance(context).reportAuthFailed(6);
                }
            }
    };
    private AccountInfoInterface accountInfo;
    private AccountChangeInterface accountChange;
    private AbsAccountInfoResultPresenter accountInfoResultPresenter;
    /**
     * A new instance is created on each page launch and passed in the intent; clearCallback sets
     * it to null.
     */
    private VivoOauthResponse oauthResponse;//跟Oauth sdk内部通信的接口

    public WebviewOauth(Oauth.OauthConfig mConfig) {
        super(mConfig);
        // Without the passport classes these helpers stay null; setResponseAndScope repeats the
        // availability check before touching them.
        if (isPassportAvailable()) {
            AccountBaseLib.init(context);
            IdentifierManagerHelper.getInstance().init(context);
            initChangePresenter();
            initAccountInfo();
            initAccountInfoResultPresenter();
        }
    }

    /**
     * 启动授权界面
     *
     */
    private void startAuthorizeActivity(String openid, String vvcR) {
        // If the referenced activity is gone, no page opens and no callback fires.
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        Intent intent = new Intent(activityRef.get(), AuthorizeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", buildAuthUrl(config));
        intent.putExtra("redirect_uri", config.mRedirectUrl);
        intent.putExtra("auth_from", 2);
        intent.putExtra("keepcookie", config.mKeepCookies);
        // Both values must be non-empty; if either is missing, the page opens without account
        // extras and keeps the cookie setting from the config.
        if (!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(vvcR)) {
            intent.putExtra("vvc_openid", openid);
            intent.putExtra("vvc_r", vvcR);
            //携带账号信息时不保留cookie
            intent.putExtra("keepcookie", false);
        }
        // webview设置的OauthResponse，用于结果返回
        oauthResponse = new VivoOauthResponse(new CallbackForwarder(this));
        // The callback object travels in the intent so AuthorizeActivity can report loading state
        // and the result back through CallbackForwarder.
        intent.putExtra("webview_oauth_callback", oauthResponse);

        activityRef.get().startActivity(intent);
    }

    /**
     * Availability means only that the provider class loads; any failure, such as
     * ClassNotFoundException, returns false after printing the stack trace.
     */
    public static boolean isPassportAvailable() {
        try {
            Class.forName("com.evmerel.account.base.passport.provider.AccountPassportProvider");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void initChangePresenter() {
        try {
            Class<?> passportPresenterCls = Class
                .forName("com.evmerel.account.base.passport.AccountPassportChangePresenter");
            // getInstance is static, so it is invoked with a null receiver; on any reflection
            // failure accountChange stays null and the error is logged.
            Method passportGetMethod = passportPresenterCls.getMethod("getInstance");
            accountChange = (AccountChangeInterface) passportGetMethod
                .invoke(null);
        } catch (Exception e) {
            Logger.c(TAG, "", e);
        }
    }

    private void initAccountInfo() {
        try {
            Class<?> passportPresenterCls = Class
                .forName("com.evmerel.account.base.passport.AccountPassportInfoImp");
            Method passportGetMethod = passportPresenterCls.getMethod("getInstance");
            // Same reflective singleton lookup as above; accountInfo stays null if it fails.
            accountInfo = (AccountInfoInterface) passportGetMethod
                .invoke(null);
        } catch (Exception e) {
            Logger.c(TAG, "", e);
        }
    }

    private void initAccountInfoResultPresenter() {
        try {
            Class<?> passportPresenterCls = Class
                .forName("com.evmerel.account.base.passport.AccountInfoResultPassportPresenter");
            // Unlike the two singletons, this presenter is created fresh through its no-argument
            // constructor for each WebviewOauth.
            accountInfoResultPresenter = (AbsAccountInfoResultPresenter) passportPresenterCls
                .newInstance();
        } catch (Exception e) {
            Logger.c(TAG, "", e);
        }
    }

    private void startAuthorizeWithoutAccount() {
        this.startAuthorizeActivity(null, null);
    }

    /**
     * Binder-side receiver for the web page; each method checks both the controller and its
     * callback, so calls arriving after clearCallback are dropped.
     */
    public static class CallbackForwarder extends WebviewOauthResponse.Stub {
        private String tag = "WebviewOauth";

        private WebviewOauth controller;

        public CallbackForwarder(WebviewOauth controller) {
            this.controller = controller;
        }

        @Override
        public void onEndLoading() {
            Logger.d(tag, "---onEndLoading");
            Logger.d(tag, "mRenference  is null = " + (controller == null));
            if (controller != null && controller.callback != null) {
                Logger.d(tag, "onEndLoading");
                controller.callback.onEndLoading();
            }
        }

        @Override
        public void onResult(OauthResult result) {
            Logger.d(tag, "---onResult");
            Logger.d(tag, "mRenference  is null = " + (controller == null));
            if (controller != null && controller.callback != null) {
                Logger.d(tag, "onResult");
                controller.callback.onResult(result);
            }
        }

        @Override
        public void onStartLoading() {
            Logger.d(tag, "---onstartLoading");
            Logger.d(tag, "mRenference  is null = " + (controller == null));
            if (controller != null && controller.callback != null) {
                Logger.a(tag, "onStartLoading");
                controller.callback.onStartLoading();
            }
        }

    }

    /**
     * Both listeners are unregistered because which one was registered depends on the path
     * setResponseAndScope took.
     */
    @Override
    public void clearCallback() {
        super.clearCallback();
        callback = null;
        oauthResponse = null;
        if (accountChange != null) {
            accountChange.unRegisterOnAccountsChangeListeners(this);
            accountChange.unRegisterOnAccountsChangeListeners(accountsChangeListener);
        }
    }

    @Override
    public void setResponseAndScope(String response, String scope) {
        super.setResponseAndScope(response, scope);
        // Loading is signalled before any login check, network call or page launch.
        if (callback != null) {
            callback.onStartLoading();
        }

        if (isPassportAvailable()) {
            if (accountInfo.isLogin()) {
                accountInfoResultPresenter.getAccountInfoForResult(false, null,
                    new OnAccountInfoResultListener() {
                        @Override
                        public void onAccountInfoResult(String json) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // optInt returns 0 when "stat" is absent, so a response without it
                                // is treated like stat 0 and opens the page.
                                int stat = jsonObject.optInt("stat");
                                String msg = jsonObject.optString("msg");
                                if (stat == 0) {
                                    Logger.d(TAG, "openid:");
                                    startAuthorizeActivity(accountInfo.getOpenid(),
                                            accountInfo.getvivoToken());
                                } else if (stat == 20002 || stat == 441) {
                                    // 账号状态失效，移除账号后重新登录
                                    accountInfo.removeAccount();
                                    // The outer instance listens here, unlike the not-logged-in
                                    // path, which registers accountsChangeListener.
                                    // clearCallback() unregisters both.
                                    accountChange.registerOnAccountsChangeListeners(WebviewOauth.this);
                                    if (activityRef != null && activityRef.get() != null) {
                                        accountInfo.login(WebviewOauth.this.context.getPackageName(), "account passport sdk login", "1", activityRef.get());
                                    }
                                } else {
                                    // Any other stat forwards the server's "msg" text as the
                                    // error.
                                    postOtherError(msg);
                                }
                            } catch (Exception e) {
                                // Parse failures, including a null or non-JSON string, report a
                                // fixed message instead of the server text.
                                postOtherError("数据解析异常");
                            }
                        }
                    });
            } else {
                // Not signed in: listen for the account change, then start login from the current
                // activity; success opens the page from the listener.
                accountChange.registerOnAccountsChangeListeners(accountsChangeListener);
                if (activityRef != null && activityRef.get() != null) {
                    accountInfo.login(this.context.getPackageName(), "account passport sdk login", "1", activityRef.get());
                }
            }
        } else {
            // No passport module: open the page directly, with no openid or token extras.
            startAuthorizeWithoutAccount();
        }
    }

    /**
     * Registered on the expired-account path in setResponseAndScope; here "this" is the
     * WebviewOauth itself, so success or a matching abort unregisters the outer instance.
     */
    @Override
    public void onAccountsChanged(String result) {// 监听到账户变更
        //如果账户变成了登录，执行后边操作；如果登录发起处是当前Activity，取消登录则提示用户
        Logger.d(TAG, "--------onAccountsChanged-----------");
        int msg = 0;
        String fromContext = "";
        try {
            JSONObject jsonOject = new JSONObject(result);
            fromContext = jsonOject.optString("fromcontext", "");
            msg = jsonOject.optInt("stat", 0);
        } catch (Exception e) {
            Logger.c(TAG, "", e);
        }
        if (msg == -1) {
            //登录成功
            Logger.d(TAG, "onAccountsUpdated, user login success");
            accountChange.unRegisterOnAccountsChangeListeners(this);
            // Called after login succeeded, so the openid and token come from the newly signed-in
            // account.
            startAuthorizeActivity(accountInfo.getOpenid(), accountInfo.getvivoToken());
        } else {
            //提示失败
            if (activityRef == null || activityRef.get() == null
                || !activityRef.get().toString().equals(fromContext)) {
                Logger.d(TAG, "onAccountsUpdated, canceled by others");
                return;
            }
            Logger.d(TAG, "onAccountsUpdated, canceled");
            accountChange.unRegisterOnAccountsChangeListeners(this);
            postError(Constant.STATUS_MSG.STATUS_MSG_USER_ABORT_LOGIN,
                Constant.STATUS.STATUS_USER_ABORT_LOGIN);
            // Same failure code 6 as the anonymous listener, so both login paths record an abort
            // identically.
            AccountReportManager.getInstance(context).reportAuthFailed(6);
        }
    }
}

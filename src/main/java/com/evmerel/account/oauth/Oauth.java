/*
 * Entry point for the authorization flow. A Builder collects app settings and produces an
 * OauthConfig. The constructor records report parameters and picks one AbsOauth implementation,
 * based on the account manager's version code and the app's signature hash. The request methods
 * set the report request type and hand the callback, response type and scope to that
 * implementation, while user info requests go to a UserInfoFetcher. mOauthConfig is the same
 * object the chosen AbsOauth holds, so changes made here, such as the page type, are visible to
 * it.
 */
package com.evmerel.account.oauth;

import android.app.Activity;
import android.content.Context;

import com.evmerel.account.oauth.base.AccountReportManager;
import com.evmerel.account.oauth.base.OAuthAccountManager;
import com.evmerel.account.oauth.base.OnAccountsLoginListener;
import com.evmerel.account.oauth.base.ReportParams;
import com.evmerel.account.oauth.constant.Constant;
import com.evmerel.account.oauth.helper.AppInfoUtils;
import com.evmerel.account.oauth.helper.BaseLib;
import com.evmerel.account.oauth.userinfo.UserInfoFetcher;

import common.log.util.Logger;

import java.lang.ref.WeakReference;

public class Oauth {
    private static final String TAG = "Oauth";
    private Context mContext;
    private OauthConfig mOauthConfig;
    private AbsOauth mAbsOauth;
    private UserInfoFetcher mUserinfoFetcher;

    private Oauth(Builder builder) {
        // With no live activity the constructor returns at once and every field stays null. A live
        // activity is therefore a precondition for all other methods.
        if (builder.mActivity == null || builder.mActivity.get() == null) {
            return;
        }
        mContext = builder.mActivity.get().getApplicationContext();
        mOauthConfig = builder.getOauthConfig();
        // These values go on the ReportParams object held by AccountReportManager, so later reads
        // through that manager see them.
        ReportParams reportParams = AccountReportManager.getInstance(mContext).getReportParams();
        reportParams.appID = mOauthConfig.mAppID;
        reportParams.isSilentAuth = mOauthConfig.mSilentAuth;

        OAuthAccountManager oAuthAccountManager = OAuthAccountManager.getInstance(mContext);
        int versionCode = oAuthAccountManager.getVersion(mContext);
        String packageMd5 = AppInfoUtils.getAppSignatureHash(mContext, mContext.getPackageName(), "md5");
        Logger.debug(TAG, "version: " + versionCode);

        // Apps whose signature hash matches this value switch to OauthClient from version 4200;
        // every other app needs 5300. For example, version 5000 picks OauthClient (authType 1) for
        // a matching app and WebviewOauth (authType 2) otherwise.
        if ("cb3817d94474ee58ab37d0825bd25f69".equals(packageMd5)) {

            Logger.debug(TAG, "signatureApp");
            if (versionCode < 4200) {
                mAbsOauth = new WebviewOauth(mOauthConfig);
                reportParams.authType = 2;
            } else {
                mAbsOauth = new OauthClient(mOauthConfig);
                reportParams.authType = 1;
            }
        } else {

            Logger.debug(TAG, "Not signatureApp");
            if (versionCode < 5300) {
                mAbsOauth = new WebviewOauth(mOauthConfig);
                reportParams.authType = 2;
            } else {
                mAbsOauth = new OauthClient(mOauthConfig);
                reportParams.authType = 1;
            }
        }
        mUserinfoFetcher = new UserInfoFetcher(mContext);
    }

    /**
     * Reports the request first, then stores the callback, response type and scope on mAbsOauth.
     * Nothing else is triggered here.
     */
    private void doRealWork(OauthCallback callback, String responseType, String scope) {
        AccountReportManager.getInstance(mContext).reportRequestAuth();
        mAbsOauth.setCallback(callback);
        mAbsOauth.setResponseAndScope(responseType, scope);
    }


    /**
     * Delivers a status result synchronously on the caller's thread. AbsOauth.postError, by
     * contrast, posts to the main thread and also calls onEndLoading.
     */
    private void onNoPermission(OauthCallback callback, int statusCode, String message) {
        OauthResult result = new OauthResult();
        result.setStatusCode(statusCode);
        result.setStatusMsg(message);
        callback.onResult(result);
    }

    private void requestCodeOrAccesstoken(final OauthCallback callback, final String responseType, final String scope) {
        doRealWork(callback, responseType, scope);
    }

    /**
     * Returns null once the activity has been garbage collected.
     */
    public Activity getActivity() {
        return mOauthConfig.mActivity.get();
    }

    /**
     * Only the success flag reaches the caller. The code and message from the listener are
     * dropped.
     */
    public void isLogin(final VivoAccountLoginResult loginResult) {
        OAuthAccountManager.getInstance(mContext).isLogin(new OnAccountsLoginListener() {
            @Override
            public void onAccountLogin(int code, boolean isSuccess, String msg) {
                loginResult.onLoginResult(isSuccess);
            }
        });
    }

    public void requestAccesstoken(OauthCallback callback) {
        // requestType 1 marks a token request. The page style is forced to dialog and the scope is
        // fixed to user_baseinfo, whatever the Builder set.
        AccountReportManager.getInstance(mContext).getReportParams().requestType = 1;
        mOauthConfig.mOauthPageType = Constant.OauthStyle.STYEL_DIALOG;
        requestCodeOrAccesstoken(callback, "token", "user_baseinfo");
    }

    public void requestCode(OauthCallback callback, String scope) {
        // requestType 0 marks a code request. The caller's scope replaces the Builder's scope in
        // the shared config.
        AccountReportManager.getInstance(mContext).getReportParams().requestType = 0;
        requestCodeOrAccesstoken(callback, "code", scope);
    }

    public void requestUserInfo(String accessToken, UserInfoCallback userinfoCallback) {
        mUserinfoFetcher.fetchUserInfo(mOauthConfig.mAppID, accessToken, userinfoCallback);
    }

    public void unRegisterOauthCallback() {
        mAbsOauth.clearCallback();
    }

    public void unRegisterUserInfoCallback() {
        mUserinfoFetcher.clearCallback();
    }

    /**
     * 保存Builder里面的参数
     */
    public static class OauthConfig {
        public String mAppID;
        public String mRedirectUrl;
        public String mScope;
        public String mState;
        public WeakReference<Activity> mActivity;
        public Constant.OauthStyle mOauthPageType;
        public boolean mSilentAuth;
        public boolean mKeepCookies;
        public boolean mSwitchAccount;
        public boolean mUseDefaultAccount;
        public boolean mUseNewTask;
        public boolean mUseSDKPermissonActivity;


        /**
         * Copies the Builder's fields. mSwitchAccount and mUseSDKPermissonActivity are not set
         * here and start false.
         */
        public OauthConfig(Builder builder) {
            mAppID = builder.mAppID;
            mRedirectUrl = builder.mRedirectUrl;
            mScope = builder.mScope;
            mState = builder.mState;
            mActivity = builder.mActivity;
            mSilentAuth = builder.mSilentAuth;
            mOauthPageType = builder.mOauthPageType;
            mKeepCookies = builder.mKeepCookie;
            mUseDefaultAccount = builder.mUseDefaultAccount;
            mUseNewTask = builder.mUseNewTask;
        }

    }

    /**
     * Each setter returns the same Builder for chaining. build can be called more than once, and
     * each call makes a new Oauth with its own config.
     */
    public static class Builder {

        private String mAppID;
        private String mRedirectUrl;
        private String mScope;
        public String mState;
        private WeakReference<Activity> mActivity;
        private Constant.OauthStyle mOauthPageType;
        private boolean mSilentAuth = false;
        private boolean mKeepCookie = false;
        private boolean mUseDefaultAccount;
        private boolean mUseNewTask;

        public Builder(Activity activity) {
            // The SDK is initialised here with the application context, before any setter runs, so
            // creating a Builder performs that setup.
            BaseLib.initSdk(activity.getApplicationContext());
            mActivity = new WeakReference<>(activity);
            mUseDefaultAccount = true;
        }

        //设置appid
        public Builder setAppID(String appID) {

            this.mAppID = appID;
            return this;
        }

        //回调地址
        public Builder setRedirectUrl(String redirectUrl) {
            this.mRedirectUrl = redirectUrl;
            return this;
        }

        public Builder setUseNewTask(boolean useNewTask) {
            this.mUseNewTask = useNewTask;
            return this;
        }

        public Builder setScope(String scope) {
            this.mScope = scope;
            return this;
        }

        public Builder setSilentAuth(boolean silentAuth) {
            this.mSilentAuth = silentAuth;
            return this;
        }

        public Builder setOauthStyle(Constant.OauthStyle oauthPageType) {
            Logger.debug(TAG, "setOauthPageType : " + oauthPageType);
            this.mOauthPageType = oauthPageType;
            return this;
        }

        public Builder setKeepCookie(boolean keep) {
            this.mKeepCookie = keep;
            return this;
        }

        public Oauth build() {
            return new Oauth(this);
        }

        /**
         * Returns a fresh OauthConfig on every call, so configs from separate calls do not share
         * later changes.
         */
        public OauthConfig getOauthConfig() {
            return new OauthConfig(this);
        }



    }


}

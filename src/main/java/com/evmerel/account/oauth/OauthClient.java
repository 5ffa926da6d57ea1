/*
 * Runs an OAuth authorization for the calling app against the account service in the
 * com.evmerel.account package. setResponseAndScope stores the request and checks that an account
 * is signed in. If none is, it starts a login and waits in onAccountsChanged; once signed in, it
 * binds the service. On connect, a request bundle goes out from a background executor with
 * oauthCallback as the reply channel. Status replies ask for a password check, launch the
 * authorization page or carry the final result, which reaches callback on handler's thread.
 * oauthService and serviceBound hold the connection, and releaseOauthService drops it after each
 * terminal outcome.
 */
package com.evmerel.account.oauth;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.evmerel.account.aidl.IOauthCallBack;
import com.evmerel.account.aidl.OauthServiceAIDL;
import com.evmerel.account.base.OnAccountsChangeListener;
import com.evmerel.account.oauth.base.AccountReportManager;
import com.evmerel.account.oauth.base.OAuthAccountManager;
import com.evmerel.account.oauth.base.OnAccountsLoginListener;
import com.evmerel.account.oauth.base.OnPasswordInfoVerifyListener;
import com.evmerel.account.oauth.constant.Constant;
import com.evmerel.account.oauth.helper.AppInfoUtils;
import com.evmerel.account.oauth.helper.ExecutorHolder;
import common.util.log.LogUtils;

import org.json.JSONObject;

/**
 * Implements OnAccountsChangeListener so it can register itself while a login it started is still
 * pending.
 */
public class OauthClient extends AbsOauth implements OnAccountsChangeListener {

    private static final String TAG = "ExampleAPKOauth";

    /**
     * Singleton taken from the context set by the superclass constructor. Used for login checks,
     * the login and password screens, and listener registration.
     */
    private OAuthAccountManager accountManager;
    /**
     * Null until onServiceConnected runs. It is set back to null on disconnect and in
     * releaseOauthService, which guards its remove call on it.
     */
    private OauthServiceAIDL oauthService;
    /**
     * Set only when bindService returns true. This keeps unbindService from being called for a
     * bind that never succeeded.
     */
    private boolean serviceBound = false;

    /**
     * 授权页是否以对话框形式显示
     */
    private boolean dialogOauth = false;

    /**
     * The superclass constructor must run first because the manager lookup reads the context it
     * sets.
     */
    public OauthClient(Oauth.OauthConfig oauthConfig) {
        super(oauthConfig);
        accountManager = OAuthAccountManager.getInstance(context);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is cleared before posting the error, so releaseOauthService does not call
            // remove on a dead connection but still unbinds.
            oauthService = null;
            postError(Constant.STATUS_MSG.STATUS_MSG_SERVICE_DISCONNECT_ERROR, Constant.STATUS.STATUS_SERVICE_ERROR);
            AccountReportManager.getInstance(context).reportAuthFailed(5);
            releaseOauthService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Wraps the binder so startOauth and remove can be called on it. The request itself
            // goes to requestOauthStatus, which runs it off this thread.
            oauthService = OauthServiceAIDL.Stub.asInterface(binder);
            LogUtils.debug(TAG, "onServiceConnected");
            // Status 1 marks a first request; requestOauthStatus turns it into a false
            // pwd_ok_oauth_again flag.
            requestOauthStatus(1);
        }

    };

    //callback
    public IOauthCallBack.Stub oauthCallback = new IOauthCallBack.Stub() {

        // Treated like a final result: the bundle's result goes to callback and the connection is
        // released.
        @Override
        public void onCancel(int oauthStatus, Bundle b) {
            AccountReportManager.getInstance(context).reportAuthFailed(3, isDialogOauth());
            handleOauthResult(b);
        }

        @Override
        public void onResult(int oauthStatus, Bundle b) {
            LogUtils.debug(TAG, "oauthResult: " + oauthStatus);
            // Status 1 starts a password check and status 3 opens the authorization page. 4, 5, 6,
            // 8 and 9 deliver a result and release; they differ only in the report sent. Any other
            // value is ignored.
            if (oauthStatus == 1) {
                verifyPassword();
            } else if (oauthStatus == 3) {
                startOauthActivity(b);
            } else if (oauthStatus == 4) {
                handleOauthResult(b);
                AccountReportManager.getInstance(context).reportAuthSuccess(2, isDialogOauth());
            } else if (oauthStatus == 5) {
                handleOauthResult(b);
                AccountReportManager.getInstance(context).reportAuthSuccess(3, isDialogOauth());
            } else if (oauthStatus == 6) {
                AccountReportManager.getInstance(context).reportAuthFailed(3, isDialogOauth());
                handleOauthResult(b);
            } else if (oauthStatus == 8) {
                handleOauthResult(b);
                AccountReportManager.getInstance(context).reportAuthFailed(7, isDialogOauth());
            } else if (oauthStatus == 9) {
                handleOauthResult(b);
                AccountReportManager.getInstance(context).reportAuthFailed(8, isDialogOauth());
            }
        }
    };

    /**
     * Handles one password-verification round. It unregisters itself first, so only the first
     * result of each round is acted on.
     */
    private OnPasswordInfoVerifyListener passwordVerifyListener = new OnPasswordInfoVerifyListener() {
        public void onPasswordInfoVerifyResult(String s) {
            accountManager.unRegistOnPasswordInfoVerifyListener(passwordVerifyListener);
            String msg;
            try {
                JSONObject obj = new JSONObject(s);
                int stat = obj.optInt("stat");
                LogUtils.info(TAG, "verify result: " + stat);
                if (stat == -1) {
                    // The repeat request carries pwd_ok_oauth_again as true. The connection is
                    // kept open for its reply.
                    requestOauthStatus(2);
                    return;//验证密码成功后，需要继续oauth的，直接return，不能走到本次验证密码的取消流程
                } else if (stat == 13) {
                    AccountReportManager.getInstance(context).reportAuthFailed(1);
                    msg = Constant.STATUS_MSG.STATUS_MSG_VERIFY_PWD_NO_NET_CANCEL;
                } else if (stat == 400) {
                    AccountReportManager.getInstance(context).reportAuthFailed(2);
                    msg = Constant.STATUS_MSG.STATUS_MSG_VERIFY_PWD_CANCEL;
                } else {
                    // Any stat other than -1 and 13, including malformed JSON parsed to a default,
                    // ends here with the generic cancel message.
                    msg = Constant.STATUS_MSG.STATUS_MSG_VERIFY_PWD_CANCEL;
                    AccountReportManager.getInstance(context).reportAuthFailed(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the reply is not valid JSON, the exception message becomes the error text
                // sent to postError.
                msg = e.getMessage();
            }

            //密码验证被取消，清除缓存
            if (oauthService != null) {
                try {
                    oauthService.remove(getUniqueIndex());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Every path except stat -1 reaches this line, so the caller always gets
            // STATUS_USER_ABORT after a failed or cancelled check.
            postError(msg, Constant.STATUS.STATUS_USER_ABORT);
            releaseOauthService();
        }
    };

    /**
     * Detaches the client: drops both manager listeners and releases any bound service. Replies
     * that arrive later find no connection to use.
     */
    @Override
    public void clearCallback() {
        super.clearCallback();
        //清除密码验证监听
        accountManager.unRegistOnAccountsChangeListeners(this);
        accountManager.unRegistOnPasswordInfoVerifyListener(passwordVerifyListener);
        //注销oauth service
        releaseOauthService();
    }

    @Override
    public void setResponseAndScope(final String responseType, String scope) {
        // onStartLoading fires before the login check, so the matching onEndLoading comes from a
        // result or a bind failure.
        if (this.callback != null) {
            this.callback.onStartLoading();
            LogUtils.debug(TAG, "callback---onstartLoading");
        }
        this.responseType = responseType;
        this.config.mScope = scope;

        // From version 5300 the login state is reported asynchronously through
        // OnAccountsLoginListener, and this method returns without using the synchronous check
        // below.
        if (OAuthAccountManager.getInstance(context).getVersion(
                context) >= 5300) {
            OnAccountsLoginListener listener = new OnAccountsLoginListener() {

                @Override
                public void onAccountLogin(int stat, boolean login, String message) {
                    LogUtils.debug(TAG, "account stat : " + stat + ",isLogin?" + login + ", message:" + message);
                    // Only stat 200 together with login true counts as signed in. Any other pair
                    // starts a login, but only while the activity reference is still alive.
                    if (stat == 200 && login) {
                        LogUtils.debug(TAG, "account already log in");
                        startOauth2();
                    } else {
                        LogUtils.debug(TAG, "activity is:" + activityRef);
                        //传递进来的activity不为空，并且账户sdk版本号底数大于5300，才能注册监听
                        if (activityRef != null && activityRef.get() != null) {
                            LogUtils.debug(TAG, "activityget is:" + activityRef.get());
                            accountManager.registeOnAccountsChangeListeners(OauthClient.this);
                            accountManager.accountLogin(context.getPackageName(),
                                    "Oauth_login",
                                    "2", activityRef.get(), config.mAppID, config.mUseNewTask);
                        }
                    }
                }
            };
            accountManager.isLogin(listener);
            return;
        }

        // Older versions answer isLogin synchronously. Here the change listener is registered even
        // when no activity is available to start the login.
        if (accountManager.isLogin()) {
            LogUtils.debug(TAG, "account already log in");
            accountManager.unRegistOnAccountsChangeListeners(this);
            startOauth2();
        } else {
            LogUtils.debug(TAG, "account not login, start LoginActivity");
            accountManager.registeOnAccountsChangeListeners(this);
            if (activityRef != null && activityRef.get() != null) {
                accountManager.accountLogin(context.getPackageName(), "Oauth_login", "2", activityRef.get(), config.mAppID, config.mUseNewTask);
            }
        }
    }

    /**
     * Receives account updates while a login started by this client is pending. Stat -1 continues
     * to the service bind.
     */
    @Override
    public void onAccountsChanged(String accountInfo) {
        String fromContext = "";
        int code = 0;
        try {
            JSONObject j = new JSONObject(accountInfo);
            fromContext = j.optString("fromcontext", "");
            // If parsing fails, code stays 0, so a malformed update is never taken as a successful
            // login.
            code = j.optInt("stat", 0);
        } catch (Exception e) {
            LogUtils.error(TAG, "", e);
        }
        if (code == -1) {
            LogUtils.debug(TAG, "onAccountsUpdated, user login success");
            accountManager.unRegistOnAccountsChangeListeners(this);
            startOauth2();
        } else {
            //取消登陆
            if (activityRef != null && activityRef.get() != null
                    && activityRef.get().toString().equals(fromContext)) {
                LogUtils.debug(TAG, "onAccountsUpdated, canceled");
                accountManager.unRegistOnAccountsChangeListeners(this);
                postError(Constant.STATUS_MSG.STATUS_MSG_USER_ABORT_LOGIN, Constant.STATUS.STATUS_USER_ABORT_LOGIN);
                AccountReportManager.getInstance(context).reportAuthFailed(6);
            } else {
                LogUtils.debug(TAG, "onAccountsUpdated, canceled by others");
            }
        }
    }

    /**
     * 在后台线程向oauth service发起授权请求
     *
     * @param oauthStatus 为2时表示密码验证通过后再次授权
     */
    private void requestOauthStatus(final int oauthStatus) {
        ExecutorHolder.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String params = buildOauthParams();
                    Bundle bundle = new Bundle();
                    bundle.putString("unique_index", getUniqueIndex());
                    // True only for the repeat request sent after a successful password check
                    // (oauthStatus 2).
                    bundle.putBoolean("pwd_ok_oauth_again", (oauthStatus == 2));
                    bundle.putString("oauth_extra_value", params);
                    LogUtils.debug(TAG, "requestOauthStatus: " + params);
                    /* 走新流程记录一下*/
                    if (OauthClient.this.responseType.equals("code")) {
                        bundle.putBoolean("fromNewOauth", true);
                    }
                    // Replies arrive later on oauthCallback. Any exception here, such as
                    // oauthService already being null, is only printed and no result reaches
                    // callback.
                    oauthService.startOauth(bundle, oauthCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 处理oauth结果
     *
     * @param bundle 结果
     */
    private void handleOauthResult(final Bundle bundle) {
        // The AIDL callback runs on a binder thread, so the result is posted to handler before
        // callback is touched.
        handler.post(new Runnable() {
            public void run() {
                OauthResult oauthResult = null;
                try {
                    // The class loader must be set before getParcelable so the bundle can rebuild
                    // OauthResult. A null bundle makes getParcelable throw, which is caught, and
                    // callback gets null.
                    setBundleClassLoader(bundle);
                    oauthResult = bundle.getParcelable("oauth_result");
                } catch (Exception e) {
                    LogUtils.error(TAG, "", e);
                }
                if (callback != null) {
                    callback.onEndLoading();
                    LogUtils.debug(TAG, "onEndLoading");
                    callback.onResult(oauthResult);
                    LogUtils.debug(TAG, "onResult: " + oauthResult);
                }
                // Releasing after delivery ends the session, so a late reply for this request
                // cannot reuse the connection.
                releaseOauthService();
            }
        });
    }

    private void startOauth2() {
        LogUtils.debug(TAG, "startOauth begin");
        bindOauthService();
    }

    private void bindOauthService() {
        Intent intent = new Intent();
        intent.setPackage(("com.evmerel.account"));
        intent.setAction(("com.evmerel.account.OauthService"));
        // BIND_AUTO_CREATE starts the service if needed. The reply arrives in serviceConnection.
        boolean bindResult = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bindResult) {
            serviceBound = true;
        }
        // On a failed bind no connection callback will follow, so the STATUS_SERVICE_ERROR result
        // is built and delivered here.
        if (!bindResult) {
            //bind失败，直接回调处理
            if (callback != null) {
                callback.onEndLoading();
                LogUtils.debug(TAG, "onEndLoading");
                OauthResult result = new OauthResult();
                result.setStatusCode(Constant.STATUS.STATUS_SERVICE_ERROR);
                result.setStatusMsg(Constant.STATUS_MSG.STATUS_MSG_SERVICE_ERROR);
                callback.onResult(result);
                LogUtils.debug(TAG, "callback---onResult: " + result);
            }
        }
        LogUtils.debug(TAG, "bindService result: " + bindResult);
    }


    /**
     * 启动oauth授权页
     *
     * @param startActivityIntentBundle 含有授权页intent的bundle
     */
    private void startOauthActivity(final Bundle startActivityIntentBundle) {
        LogUtils.debug(TAG, "--------startOauthActivity------");
        ActivityOptions activityOptions = null;
        try {
            setBundleClassLoader(startActivityIntentBundle);
            Intent startActivityIntent = startActivityIntentBundle.getParcelable("oauth_activity_intent");
            // Adds the auth URL, redirect URI and default-account flag to the intent taken from
            // the service's bundle before launch.
            startActivityIntent.putExtra("url", buildAuthUrl(config));
            startActivityIntent.putExtra("redirect_uri", config.mRedirectUrl);
            startActivityIntent.putExtra("default_account_enabled", config.mUseDefaultAccount);
            // With mUseNewTask the page opens in a new task with zero-duration animations on
            // display 0.
            if (config.mUseNewTask) {
                startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityOptions = ActivityOptions.makeCustomAnimation(context, 0, 0);
                activityOptions.setLaunchDisplayId(0);
            }
            if (this.activityRef != null && this.activityRef.get() != null) {
                // Passes the current orientation value from the caller's configuration as
                // screen_type.
                int screenType = this.activityRef.get().getResources().getConfiguration().orientation;
                startActivityIntent.putExtra("screen_type", screenType);
            }
            //启动oauth
            if (this.config.mActivity != null && this.config.mActivity.get() != null) {
                LogUtils.debug(TAG, "config.mActivity start now");
                if (activityOptions != null && activityOptions.toBundle() != null) {
                    config.mActivity.get().startActivity(startActivityIntent, activityOptions.toBundle());
                } else {
                    config.mActivity.get().startActivity(startActivityIntent);
                }
                // Read after launch and kept for the dialog flag that the later reports send
                // through isDialogOauth.
                dialogOauth = startActivityIntent.getBooleanExtra("dialog_oauth", false);
                AccountReportManager.getInstance(context).reportShowAuthPage(dialogOauth);
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "", e);
        }
    }

    private void setBundleClassLoader(Bundle b) {
        if (b != null) {
            b.setClassLoader(getClass().getClassLoader());
        }
    }

    /**
     * Builds the JSON request sent as oauth_extra_value. Booleans go in as "1"/"0" strings and the
     * page type as a string. A null config or a JSON error yields an empty string.
     */
    private String buildOauthParams() {
        if (this.config != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("client_pkgname", context.getPackageName());
                json.put("client_id", config.mAppID);
                json.put("redirect_uri", config.mRedirectUrl);
                json.put("scope", config.mScope);
                json.put("slient_authorized", config.mSilentAuth ? "1" : "0");
                json.put("response_type", this.responseType);
                json.put("oauth_page_type", String.valueOf(config.mOauthPageType));
                json.put("switch_account", config.mSwitchAccount ? "1" : "0");
                json.put("sdkVersion", "SysOauthSdk_2.0.1.2");
                // Signature hash of this app's own package, computed with "md5" by AppInfoUtils.
                json.put("cpSignature", AppInfoUtils.getAppSignatureHash(context, context.getPackageName(), "md5"));
                return json.toString();
            } catch (Exception e) {
                LogUtils.error(TAG, "", e);
            }
        }
        return "";
    }

    /**
     * Key the service uses to cache this request. For example, app ID "123" and package "com.app"
     * give "123com.app". Without a config it is the package name alone.
     */
    private String getUniqueIndex() {
        return config != null ? (config.mAppID + context.getPackageName()) : context.getPackageName();
    }

    /**
     * 验证密码
     */
    private void verifyPassword() {
        // Posted to handler because it is called from the binder callback thread. The listener is
        // removed before it is added, so each round starts from an unregistered state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                accountManager.unRegistOnPasswordInfoVerifyListener(passwordVerifyListener);
                accountManager.registeOnPasswordInfoVerifyListener(passwordVerifyListener);
                if (activityRef != null && activityRef.get() != null) {
                    // Without a live activity no verification starts, and the listener stays
                    // registered with no result coming.
                    accountManager.verifyPasswordInfo(
                            1,
                            context.getPackageName(), activityRef.get(), null, config.mUseNewTask);
                }
            }
        });
    }

    /**
     * Called from every terminal path and from clearCallback. The remove call asks the service to
     * drop this client's cached request before unbinding.
     */
    private void releaseOauthService() {
        try {
            if (oauthService != null) {
                oauthService.remove(getUniqueIndex());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "", e);
        }

        try {
            if (serviceBound) {
                // Unbinding happens whenever a bind is held, even before it connects. Clearing the
                // fields afterwards makes further calls do nothing.
                context.unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "", e);
        }
        oauthService = null;
        serviceBound = false;
    }

    /**
     * Returns false until an authorization page has been launched, and then the dialog_oauth extra
     * of the last launched page.
     */
    public boolean isDialogOauth() {
        return dialogOauth;
    }
}

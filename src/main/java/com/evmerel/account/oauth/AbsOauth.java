/*
 * Base for the authorization flows. It holds the config, the caller's callback and a main-thread
 * Handler, builds the signed authorization URL and delivers errors on the main thread.
 * buildAuthUrl reads responseType and config.mScope, which setResponseAndScope sets, so that call
 * must come first for those parameters to be filled.
 */
package com.evmerel.account.oauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evmerel.account.oauth.constant.Constant;
import com.vivo.md5.Wave;

import app.ipc.BinaryUtils;
import common.log.util.Logger;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbsOauth {

    /**
     * The activity is held weakly. context is taken from it once in the constructor and stays null
     * if the activity was already gone.
     */
    public WeakReference<Activity> activityRef;
    public OauthCallback callback;
    public Handler handler;
    public Oauth.OauthConfig config;
    public Context context;
    public String responseType;

    public AbsOauth(Oauth.OauthConfig config) {
        this.config = config;
        this.activityRef = config.mActivity;
        if (activityRef != null && activityRef.get() != null) {
            this.context = activityRef.get().getApplicationContext();
        }
        this.handler = new Handler(Looper.getMainLooper());
    }

    public String buildAuthUrl(Oauth.OauthConfig config) {
        // HashMap iteration order is unspecified, so the order of parameters in the URL can vary.
        // The s value is computed over whatever order results.
        Map<String, String> params = new HashMap<>();
        params.put("client_id", config.mAppID);
        params.put("redirect_uri", config.mRedirectUrl);
        params.put("response_type", responseType + "");
        params.put("scope", config.mScope);
        params.put("oauth_page_type", config.mOauthPageType + "");
        params.put("slient_authorized", config.mSilentAuth ? "1" : "0");
        params.put("locale", context.getResources().getConfiguration().locale.toString());
        params.put("platform", "android");

        params.put("model", BinaryUtils.getVivoModel());
        params.put("imei", BinaryUtils.getImei(context));

        String url = "https://passport.vivo.com.cn/oauth/v2/authorize";

        String extraParams = "";
        try {
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                final String key = URLEncoder.encode(entry.getKey(), "UTF-8");
                String value = entry.getValue();
                // Null or empty values are left out entirely rather than sent as empty parameters.
                // Keys and values are percent-encoded as UTF-8.
                if (!TextUtils.isEmpty(value)) {
                    value = URLEncoder.encode(value, "UTF-8");
                    extraParams = extraParams + "&" + key + "=" + value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!extraParams.equals("")) {
            // Only the first "&" is replaced, so "&client_id=a&scope=b" becomes
            // "?client_id=a&scope=b" after the base path.
            url = "https://passport.vivo.com.cn/oauth/v2/authorize" + extraParams.replaceFirst("&", "?");
        }

        // Append the signature computed over the URL built so far
        url = url + "&s=" + Wave.a(context, url);
        return url;
    }


    public void clearCallback() {
        this.callback = null;

    }

    public void setCallback(OauthCallback callback) {
        this.callback = callback;

    }

    public void postOtherError(String message) {
        postError(message, Constant.STATUS.STATUS_OTHER_ERROR);
    }

    public void postError(final String message, final int code) {
        // The callback is read when the runnable runs, not when it is posted, so calling
        // clearCallback before then drops the result. onEndLoading is called before onResult.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AbsOauth.this.callback != null) {
                    AbsOauth.this.callback.onEndLoading();
                    OauthResult result = new OauthResult();
                    result.setStatusCode(code);
                    result.setStatusMsg(message);
                    AbsOauth.this.callback.onResult(result);
                    Logger.info("AbsOauth", "onCallback---other error, code: \t " + code + " msg: " + message);
                }

            }
        });
    }

    public void setResponseAndScope(String responseType, String scope) {
        this.responseType = responseType;
        // This writes into the shared config object. The new scope replaces the Builder's scope
        // for every later buildAuthUrl on this config.
        this.config.mScope = scope;
    }
}

/*
 * Fetches account user info over HTTP on a background thread and hands the result to a
 * UserInfoCallback on the main thread. fetchUserInfo stores the callback, builds form parameters
 * from the encoded token and client id, passes them through
 * AccountReportManager.getThreeTypeParams, and sends the request. UserInfoResponseHandler maps the
 * response code to a UserInfoResult and posts it through the main-looper handler. Because the
 * posted runnables read the shared callback field only when they run, clearCallback or a newer
 * fetch changes where pending results go.
 */
package com.evmerel.account.oauth.userinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evmerel.account.oauth.UserInfoCallback;
import com.evmerel.account.oauth.UserInfoResult;
import com.evmerel.account.oauth.base.AccountReportManager;
import com.evmerel.account.oauth.base.HttpConnect;
import com.evmerel.account.oauth.base.HttpResponed;
import com.evmerel.account.oauth.constant.Constant;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UserInfoFetcher {
    private Context context;
    private UserInfoCallback callback;
    /**
     * Bound to the main looper, so results arrive on the UI thread whatever thread the HTTP layer
     * responds on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public UserInfoFetcher(Context context) {
        this.context = context;
    }

    public void clearCallback() {
        callback = null;
    }

    /**
     * 获取用户账户信息
     *
     * @param clientId
     *            应用的client_id
     * @param accountToken
     *            帐户token
     * @param callback
     *            结果回调
     */
    public void fetchUserInfo(final String clientId, final String accountToken,
            UserInfoCallback callback) {
        // Overwrites any earlier callback, so overlapping fetches all report to the most recent
        // one.
        this.callback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpConnect httpconnect = new HttpConnect(context, null, null);
                // 参数设置
                HashMap<String, String> params = new HashMap<String, String>();
                // If an encode call throws, the remaining puts in this block are skipped and the
                // request still goes out with whatever was added.
                try {
                    params.put("access_token", URLEncoder.encode(accountToken, "utf-8"));// 帐户token
                    params.put("client_id", URLEncoder.encode(clientId, "utf-8"));
                    params.put("verCode", "SysOauthSdk_2.0.1.2");
                    params.put("verCodeInt", "2012");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("Content-Type", "application/x-www-form-urlencoded");
                // The request carries only the parameters built here, without the connection's
                // general info.
                httpconnect.setappendGreneralInfomation(false);
                httpconnect.connect("https://passport.example/oauth/2.0/resourceOfUncheck", null,
                        AccountReportManager.getInstance(context).getThreeTypeParams(params), 2, 1,
                        null, new UserInfoResponseHandler());
            }
        }).start();

    }

    /**
     * An inner, non-static class, so it reads the outer callback and handler fields directly.
     */
    public class UserInfoResponseHandler implements HttpResponed {

        public void onNetworkError() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        UserInfoResult result = new UserInfoResult();
                        result.setStatusCode(Constant.STATUS.STATUS_NET_ERROR);
                        result.setStatusMsg("Network error");
                        callback.onUseInfoResult(result);
                    }
                }
            });
        }

        public void onOtherError(final String msg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        UserInfoResult result = new UserInfoResult();
                        result.setStatusCode(Constant.STATUS.STATUS_OTHER_ERROR);
                        result.setStatusMsg(msg);
                        callback.onUseInfoResult(result);
                    }
                }
            });
        }

        @Override
        public void respond(HttpConnect httpConnect, Object tag, final int resonCode, String url) {
            String errorMsg = "";
            try {
                // Code 300 is the success case; the string in the url parameter is stored as the
                // result's JSON.
                if (resonCode == 300) {
                    final UserInfoResult result = new UserInfoResult();
                    result.setJson(url);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onUseInfoResult(result);
                            }
                        }
                    });

                    return;
                } else if (resonCode == 202) {
                    this.onNetworkError();
                    return;
                } else {
                    // For example, code 500 becomes "unknown error, resoncode 500".
                    errorMsg = "unknown error, resoncode " + resonCode + "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "unknown error, e:  " + e.getMessage();
            }

            // Every path that did not return above ends here with STATUS_OTHER_ERROR.
            this.onOtherError(errorMsg);
        }

        /**
         * Bitmap responses are ignored, so no callback fires for them.
         */
        @Override
        public void respond(HttpConnect httpConnect, Object tag, int resonCode,
                Bitmap bitmap) {
            // empty

        }
    }

}

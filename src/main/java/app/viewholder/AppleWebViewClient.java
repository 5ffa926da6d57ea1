/*
 * Watches the WebView that runs the Apple sign-in page and catches the redirect to the app's Apple
 * callback URL. When that redirect has success=true, it takes the authorization code, the client
 * secret and, if present, the user's name and email from the query. It then posts an
 * authorization_code grant to the Apple token endpoint, with an AppleTokenCallback that reports
 * back through callback. success=false closes the login screen with an error instead. Page start
 * and finish are only logged, with the query removed.
 */
package app.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.ui.activity.AppleLoginActivity;

public class AppleWebViewClient extends WebViewClient {
    /**
     * Read here and by AppleTokenCallback and cast to AppleLoginActivity in both, so it must be
     * that activity.
     */
    public LoginTarget callback;
    /**
     * The name and email fields stay empty strings until a callback URL containing "email" fills
     * them; getQueryParameter returns null for a key that is absent.
     */
    public String firstName = "";
    public String middleName = "";
    public String lastName = "";
    public String email = "";

    /**
     * mContext is not kept; only callback is stored.
     */
    public AppleWebViewClient(Context mContext, LoginTarget callback) {
        this.callback = callback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // The query is cleared before logging, so the code and secret carried in the URL don't
        // appear in the log line.
        AppLog.debug("AppleWebViewClient","shouldOverrideUrlLoading : " + request.getUrl().buildUpon().clearQuery().build());
        // Every URL under the callback address returns true, so the WebView never loads it,
        // whether or not it carries success=.
        if (url.startsWith(ObtarenUtils.serverUrl("https://api.health-app.example/api/v1/Apple/Callback"))) {
            if (url.contains("success=")) {
                Uri uri = Uri.parse(url);
                String success = uri.getQueryParameter("success");

                if ("true".equals(success)) {
                    // Get the Authorization code
                    String authorizationCode = uri.getQueryParameter("code");

                    // Get the client secret
                    String cs = uri.getQueryParameter("client_secret");

                    // "email" is matched anywhere in the URL, so the four fields are read together
                    // and any one that is missing becomes null.
                    if (url.contains("email")) {
                        firstName = uri.getQueryParameter("first_name");
                        middleName = uri.getQueryParameter("middle_name");
                        lastName = uri.getQueryParameter("last_name");
                        email = uri.getQueryParameter("email");
                    }

                    // The post runs asynchronously; this method returns true before
                    // AppleTokenCallback gets the reply.
                    com.loopj.android.http.AsyncHttpClient asyncHttpClient = new com.loopj.android.http.AsyncHttpClient();

                    com.loopj.android.http.RequestParams loginParams = new com.loopj.android.http.RequestParams();
                    loginParams.put("grant_type", "authorization_code");
                    loginParams.put("code", authorizationCode);
                    loginParams.put("redirect_uri", ObtarenUtils.serverUrl("https://api.health-app.example/api/v1/Apple/Callback"));
                    loginParams.put("client_id", "YOUR_APPLE_SERVICES_ID");
                    loginParams.put("client_secret", cs);

                    asyncHttpClient.post(ObtarenUtils.serverUrl("https://appleid.apple.com/auth/token"),
                            loginParams, new AppleTokenCallback(AppleWebViewClient.this));


                } else if ("false".equals(success)) {
                    //Handle errors
                    AppLog.error("AppleWebViewClient","Error  We couldn't get the Auth Code");
                    // A success value other than "true" or "false" falls through both branches and
                    // only blocks the load.
                    LoginTarget target = callback;
                    ((AppleLoginActivity) target).showErrorAndFinish("无法获取授权码");
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AppLog.debug("AppleWebViewClient","onPageFinished : " + Uri.parse(url).buildUpon().clearQuery().build());
        if(url.startsWith(ObtarenUtils.serverUrl("https://api.health-app.example/api/v1/Apple/Callback"))) {

        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AppLog.debug("AppleWebViewClient","onPageStarted : " + Uri.parse(url).buildUpon().clearQuery().build());
    }
}

/*
 * Runs a Sign in with Apple authorization in a WebView and returns the outcome to the launching
 * activity. With a network, the page loads at once; without one, a no-network panel is shown, and
 * tapping it reloads only once the network check passes. AppleWebViewClient is given this activity
 * as both context and LoginTarget. onLoginResult sets the activity result and ends the screen.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.jalvolio.BaseActivity;
import app.card.animation.AppLog;
import app.viewholder.AppleWebViewClient;
import app.viewholder.LoginTarget;

import cn.com.elvodor.omronplus.vivo.R;

import app.util.ObtarenUtils;

import java.util.UUID;

public class AppleLoginActivity extends BaseActivity implements LoginTarget {

    private static final String TAG = "AppleLogin";

    public ImageView backButton;
    public WebView webView;

    public LinearLayout noNetLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apple_login);
        webView = (WebView) findViewById(R.id.apple_webview);
        backButton = (ImageView) findViewById(R.id.iv_apple_id_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        noNetLayout = (LinearLayout) findViewById(R.id.ll_apple_no_net);
        noNetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the check still fails the panel stays visible, so each tap is a fresh
                // retry.
                boolean networkState = ObtarenUtils.isNetworkAvailable(AppleLoginActivity.this);
                if (networkState) {
                    webView.setVisibility(View.VISIBLE);
                    noNetLayout.setVisibility(View.GONE);
                    loadAuthPage();
                }
            }
        });

        if (ObtarenUtils.isNetworkAvailable(this)) {
            webView.setVisibility(View.VISIBLE);
            noNetLayout.setVisibility(View.GONE);
            loadAuthPage();
        }else {
            webView.setVisibility(View.GONE);
            noNetLayout.setVisibility(View.VISIBLE);
        }

    }

    public final void loadAuthPage() {
        // The authorize query joins ObtarenUtils.serverUrl results with fixed parameters, and its
        // scope asks for name and email. A new random UUID is used as state on every load,
        // including each retry.
        String uri = ObtarenUtils.serverUrl("https://appleid.apple.com/auth/authorize?response_type=code&") +
                "v=1.1.6&" +
                "response_mode=form_post&" +
                "client_id=YOUR_APPLE_CLIENT_ID&" +
                "scope=name%20email&" +
                "state=" + UUID.randomUUID().toString() + "&" +
                "redirect_uri=" + ObtarenUtils.serverUrl("https://api.example/api/v1/Apple/Callback");
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the page, and the cache mode serves any
        // cached copy, even a stale one, before going to the network.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new AppleWebViewClient(this,this));

        webView.loadUrl(uri);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's own history first and leaves the screen only when that history
        // is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is stopped, paused and destroyed after the activity's own teardown; it must
        // not be touched after this.
        webView.stopLoading();
        webView.onPause();
        webView.destroy();
    }

    public void showErrorAndFinish(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    public void onLoginResult(String accessToken,String expiresIn,String expires,String refreshToken,boolean appid_phone_status) {

        AppLog.debug(TAG, "appid_phone_status : "+appid_phone_status);
        if(appid_phone_status){
            AppLog.debug(TAG, "access_token : " + ObtarenUtils.maskString(accessToken));
            // The launching Intent is reused as the result, so its original extras travel back
            // along with the four token values.
            Intent intent = getIntent();
            intent.putExtra("access_token", accessToken);
            intent.putExtra("expires_in", expiresIn);
            intent.putExtra("expires", expires);
            intent.putExtra("refresh_token", refreshToken);
            setResult(RESULT_OK, intent);
        }else{
            AppLog.debug(TAG, "getLoginId");
            // This path returns result code 1, equal to RESULT_FIRST_USER, and no data Intent, so
            // the caller can tell it apart from RESULT_OK.
            setResult(1);
        }

        finish();
    }

}

/*
 * Hosts a web page for an OAuth authorization flow and returns the outcome in two ways: as an
 * activity result, and through a parcelable callback passed in the starting intent. onCreate
 * checks the intent, builds the layout and a WebView, seeds cookies and loads the given url.
 * RedirectWebViewClient then inspects each navigation; a url under the redirect uri is parsed into
 * a Bundle and handed to setResultAndFinish. Cancel paths go through setResultAndFinish,
 * setBackToApp or onDestroy, and whichever runs first notifies the callback and sets it to null.
 * WebViewMonitor is exposed to page scripts as "android" and reports page-load timing or load
 * errors.
 */
package com.evmerel.account.oauth.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.account.oauth.OauthResult;
import com.evmerel.account.oauth.VivoOauthResponse;
import com.evmerel.account.oauth.helper.OauthRedirectParser;
import com.evmerel.account.oauth.helper.IntentSecurityChecker;
import com.evmerel.account.oauth.helper.ResourceIdResolver;
import com.evmerel.account.oauth.base.AccountReportManager;
import com.evmerel.account.oauth.constant.Constant;
import com.evmerel.account.oauth.dialog.AlertDialogBuilder;

import app.ipc.BinaryUtils;
import common.log.util.Logger;
import com.evmerel.account.oauth.helper.BaseLib;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shares mCallback, mKeepCookies and mIsWebLoadFinished across the activity, the web client and
 * the monitor, so the first path that ends the flow decides what the callback receives.
 */
public class AuthorizeActivity extends StatusBarUtils {
    public static final String       TAG                 = "AuthorizeActivity";
    private ResourceIdResolver mResourceHelper;
    private WebView                  mWebView;
    private HeaderView               headerView;
    private VivoOauthResponse        mCallback;
    private boolean                  mKeepCookies        = false;
    public static final Pattern      ACCEPTED_URI_SCHEMA = Pattern.compile("(?i)"
                                                                                    + "((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)"
                                                                                    + "(.*)");

    /**
     * RESULT_SUCCESS is -1 and RESULT_CANCEL is 0; setResultAndFinish tests the result code
     * against the literal 0 to choose its failure branch.
     */
    public static int RESULT_SUCCESS = -1;
    public static int RESULT_CANCEL = 0;
    /**
     * False while a page is loading; set true by the first onPageFinished at full progress, by
     * onReceivedError and by handleSSLErrorCancel. onPageFinished only injects the timing script
     * while it is false, and handleSSLErrorCancel only reports while it is false.
     */
    private AtomicBoolean mIsWebLoadFinished = new AtomicBoolean(false);

    /**
     * Read from the "auth_from" extra, defaulting to 1; setResultAndFinish uses it only to pick
     * which numeric code it passes to AccountReportManager.
     */
    private int pageFrom;

    public RelativeLayout mLayoutErrorPage;
    public TextView mRetryBtn;
    public WebProgressBar mWebProgressBar;
    public RelativeLayout mWebviewLayout;
    /**
     * Created after the first loadUrl in onCreate; onPageFinished, onReceivedError and
     * handleSSLErrorCancel all use it to attach the current url before reporting.
     */
    private WebViewMonitor mWebViewMonitor;

    /**
     * Sets the cookies sent to the authorize page.
     */
    private void setCookies(String openId,String rToken) {

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        Map<String , String> cookies = new HashMap<String , String>();
        // The openid and token cookies are added only as a pair; if either value is empty, neither
        // is sent, while the device, package and version cookies are always added.
        if(!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(rToken)){
            cookies.put("vvc_openid",openId);
            cookies.put("vvc_r",rToken);
        }
        String imei = BinaryUtils.getImei(this);
        String model =BinaryUtils.getVivoModel();
        cookies.put("imei", imei);
        cookies.put("model", model);
        String callingPkgName = getCallingPackage();
        cookies.put("vvc_pn", callingPkgName);

        String sdkVersion = Constant.VERSION_CODE_VAL_INT;
        cookies.put("vvc_app_version", "sysapk_" + sdkVersion);

        Iterator<Map.Entry<String, String>> iterator = cookies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // Each entry becomes its own cookie string scoped to path "/", e.g. key "vvc_pn" and
            // value "com.a" give "vvc_pn=com.a;path=/;". A null value, for instance when
            // getCallingPackage returns null, is written as the text "null".
            String cookieString = entry.getKey() + "=" + entry.getValue() + ";path=/;";
            cookieManager.setCookie("https://passport.example/oauth/2.0/authorize", cookieString);
        }
        // Pushes the cookies just set out of memory before loadUrl in onCreate sends the first
        // request.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Resolves a resource id by its name.
     */
    private int getLayoutID(String type){
        // All four resolvers delegate to mResourceHelper, which onCreate assigns before
        // setContentView. Calling any of them earlier would dereference null.
        return mResourceHelper.getLayoutId(type);
    }

    private int getID(String type){
        return mResourceHelper.getViewId(type);
    }

    private int getDrawableID(String type){
        return mResourceHelper.getDrawableId(type);
    }

    private int getStringID(String type){
        return mResourceHelper.getStringId(type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent that fails the check finishes the activity before any view, WebView or
        // callback is set up. This is why onDestroy guards mWebView and mCallback against null.
        IntentSecurityChecker checker = new IntentSecurityChecker();
        if (!checker.checkActivityIntent(this)) {
            finish();
            return;
        }
        BaseLib.initSdk(getApplicationContext());

        mResourceHelper = new ResourceIdResolver(this);
        // Needs mResourceHelper from the previous line, and must run before every findViewById
        // below.
        setContentView(getLayoutID("oauth_authorizelayout"));

        // The WebView is built in code and added to the webview_layout container with full width
        // and height. onDestroy later detaches it from this parent before destroying it.
        mWebView = new WebView(this);
        mWebviewLayout = findViewById(getID("webview_layout"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mWebviewLayout.addView(mWebView, params);

        mWebProgressBar = findViewById(getID("web_progress"));

        mLayoutErrorPage = findViewById(getID("layout_error_page"));
        mLayoutErrorPage.setVisibility(View.GONE);
        mRetryBtn = findViewById(getID("comm_retry_btn"));
        // Retry only acts when an active network exists; otherwise the error page stays visible.
        // The WebView is hidden during the reload and made visible again by onPageFinished.
        mRetryBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                ConnectivityManager cm =
                        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo netinfo = cm.getActiveNetworkInfo();
                if (netinfo != null) {
                    // 界面不显示该错误界面
                    mLayoutErrorPage.setVisibility(View.GONE);
                    // 界面重新刷新
                    mWebView.reload();
                    // 为了不显示当前页面，设置网页为隐藏状态
                    mWebView.setVisibility(View.INVISIBLE);
                }
            }
        });

        setStatusBarFullScreen(this);
        // Must come after setContentView, because it looks up the title bar and sets headerView,
        // which onReceivedTitle later uses.
        setTitleView();
        Intent intent = getIntent();
        String mUrl = intent.getStringExtra("url");
        String openId = intent.getStringExtra("vvc_openid");
        String rToken = intent.getStringExtra("vvc_r");

        // The callback is the parcelable that onFailedCallback and setResultAndFinish notify; it
        // may be null, and both paths check for that.
        mCallback = intent.getParcelableExtra("webview_oauth_callback");
        // Read before removeCookiesIfNeeded runs below, since that method returns early when this
        // flag is true.
        mKeepCookies = intent.getBooleanExtra("keepcookie", false);
        pageFrom = intent.getIntExtra("auth_from", 1);
        // The page-shown report is sent on every create that passes the intent check, including
        // re-creation after a state restore.
        AccountReportManager.getInstance(getApplicationContext()).reportShowAuthPage(false);

        if (savedInstanceState == null) {
            // Runs before setCookies further down; in the reverse order, the freshly set login
            // cookies would be wiped.
            removeCookiesIfNeeded(); //clear cookies on a cold start
        }

        String redirectUri = intent.getStringExtra("redirect_uri");
        WebSettings settings = mWebView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        // setMixedContentMode is looked up and invoked by reflection, and any exception is
        // swallowed. Where the call fails, the WebView keeps its default mixed-content behaviour.
        try {
            Method setMixedContentMode = settings.getClass().getMethod("setMixedContentMode", int.class);
            setMixedContentMode.invoke(settings, WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } catch (Exception ingore) {
        }

        // The redirect uri from the intent may be null; in that case shouldOverrideUrlLoading
        // sends every non-tel url straight to OauthRedirectParser.
        mWebView.setWebViewClient(new RedirectWebViewClient(redirectUri));
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Logger.debug(TAG, "----onProgressChanged(), newProgress:" + newProgress);
                if (mWebProgressBar != null) {
                    mWebProgressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                /* collect the page title */
                if(!TextUtils.isEmpty(title) && !title.startsWith("http")) {
                    // Empty titles and titles beginning with "http", such as a bare url, are
                    // skipped, so the header keeps its previous text.
                    headerView.setTitle(title);
                }
            }
        });
        setCookies(openId,rToken);
        mWebView.loadUrl(mUrl);
        
        mWebViewMonitor = new WebViewMonitor(this);
        // The name "android" must match the object name in the script built in onPageFinished, or
        // the sendResource call made by that script finds no object.
        mWebView.addJavascriptInterface(mWebViewMonitor, "android");
        Logger.info(TAG, "webview loadurl: " + mUrl);
    }

    /**
     * notify the error callback
     */
    private void onFailedCallback() {
        // Tells the caller the flow ended without a token: it ends the loading state first, then
        // delivers a user-abort status. With no callback it only logs.
        if (mCallback != null) {
            OauthResult result = new OauthResult();
            result.setStatusCode(Constant.STATUS.STATUS_USER_ABORT);
            result.setStatusMsg(Constant.STATUS_MSG.STATUS_MSG_USER_ABORT);
            mCallback.notifyEndLoading();
            mCallback.notifyResult(result);
            Logger.info(TAG, "onFailedCallback result: " + result);
        } else {
            Logger.warning(TAG, "call back is null");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * return back to app.
     */
    private void setBackToApp() {
        // Used when the page navigates to the bare redirect uri. The callback is nulled right
        // after being notified, so onDestroy does not notify it a second time.
        setResult(RESULT_CANCEL);
        onFailedCallback();
        mCallback = null;
        removeCookiesIfNeeded();
        finish();
    }

    /**
     * Holds the redirect uri for the whole session and decides per navigation whether the WebView
     * loads the url, an external handler takes it, or the flow ends.
     */
    public class RedirectWebViewClient extends WebViewClient {

        private String redirectUri;

        public RedirectWebViewClient(String redirectUri) {
            this.redirectUri = redirectUri;
        }

        /**
         * Returns true to stop the WebView loading a url and false to let it load. Only a url that
         * parses as an intent, falls outside ACCEPTED_URI_SCHEMA and resolves to no activity is
         * stopped.
         */
        private boolean handleExternalUrl(String url) {
            Intent intent = null;
            try {
                // A url that cannot be parsed as an intent URI is left for the WebView to load.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (Exception e) {
                Logger.warning("shouldOverrideUrl", "Bad URI " + url + ": " + e.getMessage());
                return false;
            }
            Matcher m = ACCEPTED_URI_SCHEMA.matcher(url);
            if (m.matches()) {
                // No external handlers for standard intent schemes
                return false;
            } else if (getPackageManager().resolveActivity(intent, 0) == null) {
                // No activity resolves this intent, so the url is not loaded
                Logger.notice(TAG, "this is strange url: " + url);
                return true;
            }
            // Urls that some activity can resolve are still returned as false, leaving the load to
            // the WebView.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // the query and fragment may carry the access token or code
            Logger.info(TAG, "start shouldOverrideUrlLoading: " + Uri.parse(url).buildUpon().clearQuery().fragment(null).build());
            // Any tel: url is consumed and handed to an ACTION_VIEW intent; if no app handles it,
            // only a warning is logged and the page stays where it is.
            if (url.toLowerCase().startsWith("tel:")) {
                Logger.info(TAG, "tel in");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.warning(TAG, "no activity for tel: " + e.getMessage());
                }
                return true;
            } else if (this.redirectUri != null && !url.toLowerCase().startsWith(this.redirectUri.toLowerCase())) {
                Logger.info(TAG, "not redirect url");
                return handleExternalUrl(url);
            } else if (this.redirectUri != null && (this.redirectUri + "/").equals(url.toLowerCase())) {
                // The lowercased url is compared exactly with the redirect uri plus "/", so a
                // redirect carrying no parameters counts as the user backing out.
                setBackToApp();
                return true;
            }
            // A non-null bundle means the parser found result parameters; its keys are read in
            // setResultAndFinish. A null bundle falls through to external handling.
            Bundle result = OauthRedirectParser.parse(url);
            if (result != null) {
                Logger.info(TAG, "it's redirect url");
                setResultAndFinish(RESULT_SUCCESS, result);
                return true;
            }
            return handleExternalUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Logger.info(TAG, "---onPageStarted---");
            // Resetting here lets the next onPageFinished inject the timing script once for this
            // new load.
            mIsWebLoadFinished.set(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view == null) {
                return;
            }

            Logger.info(TAG, "---onPageFinished---view.getProgress()=" + view.getProgress()
                    + "\tmIsWebLoadFinished=" + mIsWebLoadFinished.get() + "\turl=" + url);
            // Shows the WebView again after the retry button hid it for a reload.
            if(mWebView.getVisibility() != View.VISIBLE) {
                // 主动设置显示状态
                mWebView.setVisibility(View.VISIBLE);
            }
            // inject the timing script only once per load
            if (view.getProgress() == 100 && !mIsWebLoadFinished.get() ) {
                Logger.info(TAG, "---------page finished, inject timing js--------------");
                mIsWebLoadFinished.set(true);
                mWebViewMonitor.setPageUrl(url);
                // The script hands window.performance.timing as a JSON string to
                // WebViewMonitor.sendResource through the interface registered as "android".
                final String js = String.format(
                        "javascript:%s.sendResource(JSON.stringify(window.performance.timing));", "android");
                view.loadUrl(js);
            }
        }

        /**
         * 加载异常
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            
            // Skipped while the activity is finishing. Setting the flag means a later
            // onPageFinished for this load will not also inject the timing script.
            if (!isFinishing()) {
                mLayoutErrorPage.setVisibility(View.VISIBLE);
                //只要出现错误就标志webload结束
                mIsWebLoadFinished.set(true);
                mWebViewMonitor.setPageUrl(failingUrl);
                mWebViewMonitor.sendError(description);
            }
            Logger.warning(TAG, " error : " + description + "\t url: " + failingUrl);
        }

        // SSL error: the page is never loaded over a bad certificate; either button cancels the load
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // These English strings are fallbacks; if looking up any resource string throws, the
            // remaining defaults stay and the exit label becomes "Back".
            String warning = "Warning";
            String sslErrorStr = "There are problems with the security certificate for this site.";
            String warningContinue = "Continue";
            String warningExit = "";
            Logger.info(TAG, "---------onReceivedSslError----------");
            try {
                warning = getString(getStringID("vivo_account_web_ssl_error_title"));
                sslErrorStr = getString(getStringID("vivo_account_web_ssl_error_content"));
                warningContinue = getString(getStringID("vivo_account_web_ssl_error_continue"));
                warningExit = getString(getStringID("vivo_account_web_ssl_error_exit"));
            } catch (Exception e) {
                e.printStackTrace();
                warningExit = "Back";
            }

            // The dialog decides nothing by itself: both buttons dismiss it and call
            // handleSSLErrorCancel with the same handler and view.
            AlertDialogBuilder builder = new AlertDialogBuilder(AuthorizeActivity.this);
            builder.setTitle(warning);
            builder.setMessage(sslErrorStr);

            builder.setPositiveButton(warningContinue, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handleSSLErrorCancel(handler, view);
                }
            });

            builder.setNegativeButton(warningExit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handleSSLErrorCancel(handler, view);
                }
            });

            builder.show();
        }

    }

    /**
     * set the title view.
     */
    public void setTitleView() {
        
        // Pads the top layout for the full-screen status bar, then styles the header whose title
        // onReceivedTitle updates.
        StatusBarUtils.setStatusBarViewLayout(findViewById(getID("top_layout")));
        StatusBarUtils.setStatusBarColor(this,Color.parseColor("#f6f6f6"));
        headerView = findViewById(getID("title_bar"));
        headerView.setBackgroundResource(android.R.color.transparent);
        headerView.setTitleColor(0xFF000000);
        headerView.setLeftButtonBackground(getDrawableID("back_btn_drawable"));
        headerView.setLeftButtonVisibility(View.VISIBLE);

        headerView.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Matches onBackPressed: step back through WebView history first, and cancel the
                // flow only when there is none.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    setResultAndFinish(RESULT_CANCEL, null);
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "on newIntent");
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            setResultAndFinish(RESULT_CANCEL, null);
        }
    }

    /**
     * Delivers the result to the callback and finishes.
     */
    public void setResultAndFinish(int resultCode, Bundle result) {
        // The bundle's extras are copied into the result intent before setResult, so the calling
        // activity sees the same keys the callback is built from.
        Intent i = new Intent();
        if (result != null) {
            i.putExtras(result);
        }
        setResult(resultCode, i);
        if (mCallback != null) {
            try {
                // Code 0 is RESULT_CANCEL. Every other code, including RESULT_SUCCESS, takes the
                // success branch, which reads the bundle.
                if (resultCode == 0) {
                    onFailedCallback();
                    // pageFrom 1 reports 3 and any other value reports 4. The success branch below
                    // reports 3 or 1 in the same way.
                    if (pageFrom == 1) {
                        AccountReportManager.getInstance(getApplicationContext()).reportAuthFailed(3);
                    } else {
                        AccountReportManager.getInstance(getApplicationContext()).reportAuthFailed(4);
                    }
                } else {
                    mCallback.notifyEndLoading();
                    OauthResult callbackResult = new OauthResult();
                    String accessToken = result.getString("access_token");
                    String authorCode = result.getString("code");
                    callbackResult.setAccesstoken(accessToken);
                    int tempExpireIn = 0;
                    try {
                        // The number is parsed from the "expires_in" string, e.g. "7200" gives
                        // 7200. A missing or non-numeric value throws, is caught, and leaves the
                        // expiry at 0.
                        tempExpireIn = Integer.parseInt(result.getString("expires_in"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callbackResult.setExpireIn(tempExpireIn);
                    String scope = result.getString("scope");
                    callbackResult.setScope(scope);
                    callbackResult.setCode(authorCode);
                    String statusMsg;
                    // A redirect with neither an access token nor a code is delivered as an
                    // other-error status, with the "error" parameter, possibly null, as its
                    // message.
                    if (TextUtils.isEmpty(accessToken) && TextUtils.isEmpty(authorCode)) {
                        callbackResult.setStatusCode(Constant.STATUS.STATUS_OTHER_ERROR);
                        statusMsg = result.getString("error");
                    } else {
                        callbackResult.setStatusCode(Constant.STATUS.STATUS_SUCCESS);
                        statusMsg = Constant.STATUS_MSG.STATUS_MSG_SUCCESS;
                    }
                    callbackResult.setStatusMsg(statusMsg);
                    mCallback.notifyResult(callbackResult);
                    Logger.info(TAG, "oncallback success");
                    if (pageFrom == 1) {
                        AccountReportManager.getInstance(getApplicationContext()).reportAuthSuccess(3, false);
                    } else {
                        AccountReportManager.getInstance(getApplicationContext()).reportAuthSuccess(1, false);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "", e);
            }
            // Nulled whether or not notifying threw, so the failure branch in onDestroy cannot
            // send a second result.
            mCallback = null;
        }
        // Cookies are cleared on both success and cancel unless the "keepcookie" extra was true.
        removeCookiesIfNeeded();
        finish();
    }

    /**
     * Cancels the pending SSL request, so the page over the bad certificate is not loaded. The
     * error is reported only if this load has not already been marked finished, and the flag is
     * then set, so repeated errors in one load report once.
     */
    private void handleSSLErrorCancel(SslErrorHandler handler, WebView view) {
        if (handler != null) {
            handler.cancel();
        }
        if (view != null && mWebViewMonitor != null && !mIsWebLoadFinished.get()) {
            mWebViewMonitor.setPageUrl(view.getUrl());
            mWebViewMonitor.sendError("SSLError");
        }
        mIsWebLoadFinished.set(true);
    }

    /**
     * Removes all cookies unless they should be kept.
     */
    private void removeCookiesIfNeeded() {
        if (mKeepCookies) {
            return;
        }
        // createInstance is called before removeAllCookie on every path that clears cookies.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // The WebView is removed from its container before destroy, and its children are
            // cleared first.
            ViewParent parent = mWebView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup earlierParentv = (ViewGroup) parent;
                earlierParentv.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        // Reached when the activity goes away without setResultAndFinish or setBackToApp having
        // run, for example when the system destroys it. The caller is still told the user aborted.
        if (mCallback != null) {
            onFailedCallback();
        }
        Logger.info(TAG, "onDestory");
        mCallback = null;
    }

    /**
     * Bridges page scripts to AccountReportManager. pageUrl is set by the web client before each
     * report, so every report names the page that produced it.
     */
    public class WebViewMonitor {
        private Context context;
        private String pageUrl; //url of the current page

        public WebViewMonitor(Context context) {
            this.context = context;
        }

        public void setPageUrl(String url) {
            this.pageUrl = url;
        }

        /**
         * Called directly by the web client on load and SSL errors; the annotation also lets page
         * scripts call it through the "android" interface.
         */
        @JavascriptInterface
        public void sendError(String msg){
            Logger.info(TAG, "sendError(),msg=" + msg);
            AccountReportManager.getInstance(this.context.getApplicationContext())
             .reportWebAuthPageLoadResult(false, "null", pageUrl, msg);
        }

        @JavascriptInterface
        public void sendResource(String jsonStr) {
            Logger.info(TAG, "handleResource(),jsonStr=" + jsonStr);
            try {
                JSONObject obj = new JSONObject(jsonStr);
                final long startTime = obj.optLong("navigationStart");
                final long endTime = obj.optLong("loadEventEnd");
                // The load time is the absolute gap between the two timing fields, e.g.
                // navigationStart 1000 and loadEventEnd 1850 give 850. Missing fields read as 0
                // through optLong, and malformed JSON is logged with no report sent.
                int totalLoadTime = (int) Math.abs(endTime - startTime);
                Logger.info(TAG, "pageLoadTotalTime=" + totalLoadTime);
                AccountReportManager.getInstance(this.context.getApplicationContext())
                                    .reportWebAuthPageLoadResult(true, String.valueOf(totalLoadTime), pageUrl, "null");
            } catch (Exception e) {
                Logger.error(TAG, "handleResource()", e);
            }
        }
    }
}

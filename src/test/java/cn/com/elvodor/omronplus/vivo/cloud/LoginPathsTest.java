/*
 * Drives each sign-in path of the app through its real screens against the test cloud: password,
 * WeChat code, Apple's web flow, and the account page's code redirect, which either registers a
 * new account or binds one that has the same phone. Screens started by another screen are found
 * with Cloud.awaitStarted, built with the starting intent, and their result is handed back by hand
 * with receiveResult. Every path is checked by assertSignedInAs. The last test checks only the
 * account page's own rules: the certificate, phone links and a single answer to its caller.
 */
package cn.com.elvodor.omronplus.vivo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.store.SharedPrefUtil;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.AppleLoginActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.LoginChoiceActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.MemberChoiceActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

import com.evmerel.account.aidl.WebviewOauthResponse;
import com.evmerel.account.oauth.OauthResult;
import com.evmerel.account.oauth.VivoOauthResponse;
import com.evmerel.account.oauth.activity.AuthorizeActivity;
import com.evmerel.account.oauth.constant.Constant;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

/** Each login path against the cloud: it ends with the tokens and the member stored and the readings list open. */
@RunWith(RobolectricTestRunner.class)
public class LoginPathsTest {

    /**
     * Members are indexed in the order given to Cloud.account, so index 1 of account("Li", "Wang")
     * is Wang.
     */
    private static String memberId(CloudServer.Account account, int index) {
        return account.members.get(index).get("id").getAsString();
    }

    /**
     * The shared end of every path. It waits for the readings list to be started, then until the
     * stored member and the server's bound member are both the expected one, and then requires
     * both tokens to be non-empty.
     */
    private static void assertSignedInAs(Activity screen, CloudServer.Account account, String member) throws Exception {
        Cloud.awaitStarted(screen, AlvaNexListActivity.class);
        // Both sides are checked because the stored member and the server's binding are set by
        // separate steps, which may finish at different times.
        Cloud.await(() -> member.equals(SharedPrefUtil.get(screen, "MEMBER_ID", "")) && member.equals(account.boundMember));
        assertNotEquals("", SharedPrefUtil.get(screen, "ACCESS_TOKEN", ""));
        assertNotEquals("", SharedPrefUtil.get(screen, "REFRESH_TOKEN", ""));
    }

    /**
     * The first attempt uses a wrong password and must show the server's own error text as a
     * toast. The second attempt uses the right password, which leads to the member choice because
     * the account has two members.
     */
    @Test
    public void passwordLoginShowsTheServersMessageThenChoosesOneOfTwoMembers() throws Exception {
        CloudServer.Account account = Cloud.account("Li", "Wang");
        OMRONLoginActivity login = Robolectric.buildActivity(OMRONLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(account.loginId);
        ((EditText) login.findViewById(R.id.et_pwd)).setText("wrong");
        login.findViewById(R.id.tv_login).performClick();
        // The match is on the exact text the server sends back.
        Cloud.await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) login.findViewById(R.id.et_pwd)).setText(account.password);
        login.findViewById(R.id.tv_login).performClick();
        Intent choice = Cloud.awaitStarted(login, MemberChoiceActivity.class);
        // The choice screen is started from the login screen's intent, so it gets the same extras
        // the app passed to it.
        MemberChoiceActivity members = Robolectric.buildActivity(MemberChoiceActivity.class, choice).setup().get();
        // An always-true condition still idles the main looper once, so the member list is laid
        // out and its rows exist before getChildAt.
        Cloud.await(() -> true);
        RecyclerView list = members.findViewById(R.id.rv_member);
        // Child 1 is the second row, the member with index 1, which is checked at the end.
        View row = list.getChildAt(1);
        // The tap lands on the row's centre, computed from its bounds in the list, so it hits the
        // row and not an edge.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point count as a click on the row,
        // as a real finger would make.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Cloud.await(() -> true);
        members.findViewById(R.id.tv_sure).performClick();
        // The choice screen's result is not passed back on its own, so its code and intent are
        // handed to the login screen as the answer to the intent that started it.
        shadowOf(login).receiveResult(choice, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());

        assertSignedInAs(login, account, memberId(account, 1));
    }

    /**
     * No screen is tapped here. The code is set before the login screen is built, and setup
     * resumes the screen, which sends it.
     */
    @Test
    public void weChatCodeSignsInTheTiedAccount() throws Exception {
        CloudServer.Account account = Cloud.account("Li");
        // WXEntryActivity hands WeChat's code to the login screen, which sends it when it resumes
        WidgetApplication.weChatCode = Cloud.server().weChatCode(account);
        OMRONLoginActivity login = Robolectric.buildActivity(OMRONLoginActivity.class).setup().get();
        assertSignedInAs(login, account, memberId(account, 0));
    }

    @Test
    public void appleSignInReturnsAnIdentityTokenThatSignsIn() throws Exception {
        CloudServer.Account account = Cloud.account("Li");
        OMRONLoginActivity login = Robolectric.buildActivity(OMRONLoginActivity.class).setup().get();
        login.findViewById(R.id.iv_apple).performClick();
        Intent toApple = Cloud.awaitStarted(login, AppleLoginActivity.class);
        AppleLoginActivity apple = Robolectric.buildActivity(AppleLoginActivity.class, toApple).setup().get();
        WebView webView = apple.findViewById(R.id.apple_webview);
        // The address the web view was given carries the redirect_uri and state that the page
        // would use.
        Uri authorize = Uri.parse(shadowOf(webView).getLastLoadedUrl());

        // The web page's part: the user signs in at Apple, which form-posts its code to the redirect URI,
        // whose answer sends the page to the callback URL the client watches.
        HttpURLConnection post = (HttpURLConnection) new URL(authorize.getQueryParameter("redirect_uri")).openConnection();
        // Redirects are not followed, so the Location header holds the callback address the server
        // answered with.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        // The form body carries the server's sign-in code and sends back the same state it was
        // given, so the flow can be matched to this request.
        post.getOutputStream().write(("code=" + Cloud.server().appleCode(account) + "&state=" + authorize.getQueryParameter("state")).getBytes(StandardCharsets.UTF_8));
        String callback = post.getHeaderField("Location");
        // The callback is handed to the client as a main-frame redirect, the same way a web view
        // reports the page being sent there.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(callback); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
        // The Apple screen finishes once it has read the callback, so its result is complete
        // before it is passed on.
        Cloud.await(apple::isFinishing);
        shadowOf(login).receiveResult(toApple, shadowOf(apple).getResultCode(), shadowOf(apple).getResultIntent());

        assertSignedInAs(login, account, memberId(account, 0));
    }

    /** The account login from the login choice: the user signs in on the account's page, which redirects with a code. */
    private static LoginChoiceActivity signInOnTheAccountPage(String openid, String phone, String nickname) throws Exception {
        LoginChoiceActivity choice = Robolectric.buildActivity(LoginChoiceActivity.class).setup().get();
        ((CheckBox) choice.findViewById(R.id.cb_agree)).setChecked(true);
        choice.findViewById(R.id.tv_vivo_login).performClick();
        Intent page = Cloud.awaitStarted(choice, AuthorizeActivity.class);
        AuthorizeActivity authorize = Robolectric.buildActivity(AuthorizeActivity.class, page).setup().get();
        // The page's web view is taken as the first child of the layout.
        WebView webView = (WebView) ((ViewGroup) authorize.findViewById(R.id.webview_layout)).getChildAt(0);
        String code = Cloud.server().vivoCode(openid, phone, nickname);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getStringExtra("redirect_uri") + "?code=" + code);
        return choice;
    }

    @Test
    public void newAccountUserIsRegisteredAndSignedIn() throws Exception {
        LoginChoiceActivity choice = signInOnTheAccountPage("openid-new", "13712345678", "Zhao");

        // The account is created by the app's calls, so the test waits until one with this openid
        // exists before looking it up.
        Cloud.await(() -> Cloud.server().accounts.stream().anyMatch(each -> "openid-new".equals(each.openid)));
        CloudServer.Account account = null;
        // After the wait, at least one account has this openid, so the loop always finds one here.
        for (CloudServer.Account each : Cloud.server().accounts) if ("openid-new".equals(each.openid)) account = each;
        // A new account takes the phone from the account page, and its first member takes the
        // nickname.
        assertEquals("13712345678", account.cell);
        assertEquals("Zhao", account.members.get(0).get("name").getAsString());
        assertSignedInAs(choice, account, memberId(account, 0));
    }

    @Test
    public void accountUserWhosePhoneHasAnAccountIsBoundToItAndSignedIn() throws Exception {
        CloudServer.Account account = Cloud.account("Li");
        // The page reports the same phone the account was made with, so the login binds the
        // existing account instead of making a new one.
        LoginChoiceActivity choice = signInOnTheAccountPage("openid-" + account.loginId, account.cell, "Li");

        assertSignedInAs(choice, account, memberId(account, 0));
        // After binding, the existing account holds the openid from the page.
        assertEquals("openid-" + account.loginId, account.openid);
    }

    @Test
    public void accountPageKeepsToItsCertificateAndAnswersItsCallerOnce() throws Exception {
        LoginChoiceActivity choice = Robolectric.buildActivity(LoginChoiceActivity.class).setup().get();
        ((CheckBox) choice.findViewById(R.id.cb_agree)).setChecked(true);
        choice.findViewById(R.id.tv_vivo_login).performClick();
        Intent page = Cloud.awaitStarted(choice, AuthorizeActivity.class);
        List<Integer> answers = new ArrayList<>();
        // The callback records each status code it receives, so the last step can check that
        // exactly one answer came.
        page.putExtra("webview_oauth_callback", new VivoOauthResponse(new WebviewOauthResponse.Stub() {
            public void onStartLoading() { }
            public void onEndLoading() { }
            public void onResult(OauthResult result) { answers.add(result.getStatusCode()); }
        }));
        ActivityController<AuthorizeActivity> controller = Robolectric.buildActivity(AuthorizeActivity.class, page).setup();
        WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(R.id.webview_layout)).getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Mixed content must be off, so an https page never loads plain http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // a forged certificate: continue in the warning still leaves the page unloaded
        boolean[] proceededCancelled = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { proceededCancelled[0] = true; }
            public void cancel() { proceededCancelled[1] = true; }
        };
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, page.getStringExtra("url")));
        // The warning's positive button is pressed, but the handler must only have been cancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proceededCancelled[0]);
        assertTrue(proceededCancelled[1]);

        // a phone link on a phone with no dialer keeps the page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // True means the client handled the link itself, so the page stays loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:4001234567"));

        // the bare redirect with a slash: the caller hears the abort once, the page's destroy adds none
        client.shouldOverrideUrlLoading(webView, page.getStringExtra("redirect_uri") + "/");
        // Destroying the screen after that answer must not send a second one, so the list holds
        // one status.
        controller.pause().stop().destroy();
        assertEquals(List.of(Constant.STATUS.STATUS_USER_ABORT), answers);
    }
}

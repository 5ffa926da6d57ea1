/*
 * Drives PerfectInformationActivity from the user info stored under START_USER_INFO, which
 * prefills the phone field. The first test checks the refusals: submit without a code, and
 * get-code without a phone, which leaves the button clickable, its label unchanged and
 * lastSendTime at 0. The second test gives a new openid the phone of an existing account, then
 * requests and types the SMS code the server holds, and submits. It completes the
 * AuthorizeActivity that follows by handing its WebViewClient a redirect carrying a code, and
 * checks that the login reaches AlvaNexListActivity with the new account's first member id stored.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.store.SharedPrefUtil;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.cloud.Cloud;
import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;

import com.evmerel.account.oauth.activity.AuthorizeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

/** Sign-up ("perfect information"): the vivo phone is prefilled; nothing is sent without a phone and a code. */
@RunWith(RobolectricTestRunner.class)
public class PerfectInformationTest {

    @Test
    public void prefillsThePhoneAndRefusesMissingPhoneOrCode() {
        VivoUserInfo user = new VivoUserInfo();
        user.setPhone("13800000000");
        // The user info has to be stored before the activity is built, since phoneEdit already
        // holds the phone right after setup.
        SharedPrefUtil.putObject(RuntimeEnvironment.getApplication(), "START_USER_INFO", user);
        PerfectInformationActivity activity = Robolectric.buildActivity(PerfectInformationActivity.class).setup().get();
        assertEquals("13800000000", activity.phoneEdit.getText().toString());

        activity.submitButton.performClick();
        // The phone is filled in, so the first refusal is for the missing code.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        activity.phoneEdit.setText("");
        activity.getCodeButton.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getCodeButton.isClickable());
        assertEquals("获取验证码", activity.getCodeButton.getText().toString());
        // lastSendTime staying 0 shows the refused click recorded no send.
        assertEquals(0L, activity.lastSendTime);
    }

    @Test
    public void signUpRegistersThePhoneForThisAccountUserAndGoesOnIntoTheLogin() throws Exception {
        // the phone's number belongs to an account tied to another account user, so the vivo login offered sign-up
        CloudServer.Account old = Cloud.account("Li");
        old.openid = "openid-old";
        String cell = old.cell;
        Cloud.server().vivoCode("openid-wu", cell, "Wu");
        VivoUserInfo user = new VivoUserInfo();
        user.setPhone(cell);
        user.setOpenid("openid-wu");
        user.setNickname("Wu");
        SharedPrefUtil.putObject(RuntimeEnvironment.getApplication(), "START_USER_INFO", user);
        PerfectInformationActivity activity = Robolectric.buildActivity(PerfectInformationActivity.class).setup().get();
        activity.getCodeButton.performClick();
        // The code arrives asynchronously, so the test waits until the server holds one for this
        // phone before typing it.
        Cloud.await(() -> Cloud.server().smsCode(cell) != null);
        activity.codeEdit.setText(Cloud.server().smsCode(cell));
        // Six seconds of main-looper time run any delayed main-thread work before submit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.submitButton.performClick();

        // registered, the login starts again on the account's page
        Intent page = Cloud.awaitStarted(activity, AuthorizeActivity.class);
        // The last account in the server's list is the one sign-up created; it holds the phone and
        // the new openid.
        CloudServer.Account account = Cloud.server().accounts.get(Cloud.server().accounts.size() - 1);
        assertEquals(cell, account.cell);
        assertEquals("openid-wu", account.openid);
        AuthorizeActivity authorize = Robolectric.buildActivity(AuthorizeActivity.class, page).setup().get();
        // The WebView is found as the first child of webview_layout.
        WebView webView = (WebView) ((ViewGroup) authorize.findViewById(R.id.webview_layout)).getChildAt(0);
        // Passing the redirect URI from the page intent, with a code query added, straight to
        // shouldOverrideUrlLoading acts as if the page had redirected, and this carries the login
        // on.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                page.getStringExtra("redirect_uri") + "?code=" + Cloud.server().vivoCode("openid-wu", cell, "Wu"));
        Cloud.awaitStarted(activity, AlvaNexListActivity.class);
        // The member id stored after login is that of the new account's first member.
        assertEquals(account.members.get(0).get("id").getAsString(), SharedPrefUtil.get(activity, "MEMBER_ID", ""));
    }
}

/*
 * Walks the password reset across VertifyAccountActivity, SendSmsActivity, SmsInputActivity and
 * NewPwdActivity, building each from the intent the previous screen started, as returned by
 * Cloud.awaitStarted. The server object from Cloud supplies the account and the SMS code it sent,
 * so the full run ends with the account's password changed and OMRONLoginActivity started with
 * FLAG_ACTIVITY_CLEAR_TOP alone. The other tests check that the screens refuse empty or malformed
 * input with a toast and open no dialog, that the code boxes take key events and back finishes the
 * screen, and the resend countdown driven by the main looper.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;


import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.cloud.Cloud;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

/** Password reset: account -> phone -> SMS code -> new password -> login, each step handing its extras on. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    @Test
    public void passwordIsResetThroughTheFourScreensWithTheCodeTheServerSent() throws Exception {
        CloudServer.Account user = Cloud.account("Li");
        VertifyAccountActivity account = Robolectric.buildActivity(VertifyAccountActivity.class).setup().get();
        // The server account's login id is typed, so the server can find the account and the phone
        // it holds.
        account.accountInput.setText(user.loginId);
        account.sureButton.performClick();

        // awaitStarted returns the intent the account screen started, so the phone screen is built
        // with the extras it was handed.
        SendSmsActivity phone = Robolectric.buildActivity(SendSmsActivity.class, Cloud.awaitStarted(account, SendSmsActivity.class)).setup().get();
        phone.phoneEdit.setText(user.cell);
        phone.submitButton.performClick();

        SmsInputActivity code = Robolectric.buildActivity(SmsInputActivity.class, Cloud.awaitStarted(phone, SmsInputActivity.class)).setup().get();
        // The phone number reaches the code screen as an extra and is shown back in phoneText.
        assertEquals(user.cell, code.phoneText.getText().toString());
        // the owner of the phone types the SMS the server sent, one digit a box (Robolectric's window tracks no
        // focus, so the test tells it which box has it)
        String sms = Cloud.server().smsCode(user.cell);
        EditText[] boxes = {code.codeInput1, code.codeInput2, code.codeInput3, code.codeInput4, code.codeInput5, code.codeInput6};
        // The loop takes characters 0 to 5 of the server's code, so the code has to be at least
        // six characters long.
        for (int i = 0; i < 6; i++) {
            shadowOf(code).setCurrentFocus(boxes[i]);
            // Typing into the sixth box is what moves the screen on to NewPwdActivity; no submit
            // click follows.
            boxes[i].setText(sms.substring(i, i + 1));
        }

        NewPwdActivity pwd = Robolectric.buildActivity(NewPwdActivity.class, Cloud.awaitStarted(code, NewPwdActivity.class)).setup().get();
        // The login id typed on the first screen has been carried through each intent to this one.
        assertEquals(user.loginId, pwd.loginId);
        pwd.pwdEdit.setText("NewPassw0rd");
        pwd.confirmPwdEdit.setText("NewPassw0rd");
        pwd.submitButton.performClick();
        Intent toLogin = Cloud.awaitStarted(pwd, OMRONLoginActivity.class);
        // Comparing getFlags with assertEquals means CLEAR_TOP has to be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, toLogin.getFlags());
        // The server account's stored password is compared directly, showing the reset reached the
        // server.
        assertEquals("NewPassw0rd", user.password);
    }

    @Test
    public void screensRefuseMissingOrBadInputBeforeAnyRequest() {
        VertifyAccountActivity account = Robolectric.buildActivity(VertifyAccountActivity.class).setup().get();
        account.sureButton.performClick();
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());

        SendSmsActivity phone = Robolectric.buildActivity(SendSmsActivity.class).setup().get();
        // Ten digits keep the submit button disabled; the field is then emptied and clicked anyway
        // to reach the empty-phone toast.
        phone.phoneEdit.setText("1380000000");
        assertFalse(phone.submitButton.isEnabled());
        phone.phoneEdit.setText("");
        phone.submitButton.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        NewPwdActivity pwd = Robolectric.buildActivity(NewPwdActivity.class).setup().get();
        pwd.pwdEdit.setText("short");
        pwd.submitButton.performClick();
        // Five characters fail the 8 to 16 length rule; only the start of the toast is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("密码为8-16位"));
        pwd.pwdEdit.setText("abcd1234");
        pwd.confirmPwdEdit.setText("abcd1235");
        pwd.submitButton.performClick();
        // Both entries are eight characters, so they pass the length rule and differ only in the
        // last digit, which leads to the mismatch toast.
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());

        // None of the refusals above opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void codeBoxesTakeHardwareDigitsAndBackLeavesTheScreen() {
        Intent intent = new Intent().putExtra("cell", "13800000000").putExtra("loginId", "demo");
        SmsInputActivity code = Robolectric.buildActivity(SmsInputActivity.class, intent).setup().get();
        shadowOf(code).setCurrentFocus(code.codeInput1);
        code.codeInput1.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        code.codeInput1.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        // A down and up pair for KEYCODE_1 leaves the single digit 1 in the focused box.
        assertEquals("1", code.codeInput1.getText().toString());

        shadowOf(code).setCurrentFocus(code.codeInput1);
        // Back is dispatched to the activity while the first box has focus, and the screen
        // finishes.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(code.isFinishing());
    }

    @Test
    public void resendWaitsSixtySecondsAfterTheCodeWasSent() {
        Intent intent = new Intent().putExtra("cell", "13800000000").putExtra("loginId", "demo");
        SmsInputActivity code = Robolectric.buildActivity(SmsInputActivity.class, intent).setup().get();
        // One second in, the countdown is running: retryText is disabled, gray and ends with the
        // seconds-remaining phrase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(code.retryText.isEnabled());
        assertTrue(code.retryText.getText().toString().endsWith("秒后可重新获取"));
        assertEquals(code.getColor(R.color.gray_CCCCCC), code.retryText.getCurrentTextColor());

        // Another 60 seconds, 61 in all, takes the countdown past its end, so retryText is enabled
        // again with the resend label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(code.retryText.isEnabled());
        assertEquals("重发短信验证码", code.retryText.getText().toString());
    }
}

package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.ui.listener.CheckCellCallback;
import app.ui.listener.NewPwdSubmitCallback;
import app.ui.listener.SendSmsCallback;
import app.ui.listener.SmsVerifyCallback;
import app.ui.listener.VertifyAccountCallback;

import cn.com.elvodor.omronplus.vivo.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Password reset: account -> phone -> SMS code -> new password -> login, each step handing its extras on. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    @Test
    public void eachStepOpensTheNextWithAccountAndPhone() {
        VertifyAccountActivity account = Robolectric.buildActivity(VertifyAccountActivity.class).setup().get();
        account.accountInput.setText("demo");
        assertTrue(account.sureButton.isEnabled());
        new VertifyAccountCallback(account, account, "demo").handleData("ok");
        Intent toPhone = shadowOf(account).getNextStartedActivity();
        assertEquals(SendSmsActivity.class.getName(), toPhone.getComponent().getClassName());

        SendSmsActivity phone = Robolectric.buildActivity(SendSmsActivity.class, toPhone).setup().get();
        phone.phoneEdit.setText("13800000000");
        assertTrue(phone.submitButton.isEnabled());
        new SendSmsCallback(new CheckCellCallback(phone, phone, "13800000000"), phone).handleData("ok");
        Intent toCode = shadowOf(phone).getNextStartedActivity();
        assertEquals(SmsInputActivity.class.getName(), toCode.getComponent().getClassName());

        SmsInputActivity code = Robolectric.buildActivity(SmsInputActivity.class, toCode).setup().get();
        assertEquals("13800000000", code.phoneText.getText().toString());
        new SmsVerifyCallback(code, code).handleData("ok");
        Intent toPwd = shadowOf(code).getNextStartedActivity();
        assertEquals(NewPwdActivity.class.getName(), toPwd.getComponent().getClassName());

        NewPwdActivity pwd = Robolectric.buildActivity(NewPwdActivity.class, toPwd).setup().get();
        assertEquals("13800000000", pwd.cell);
        assertEquals("demo", pwd.loginId);
        new NewPwdSubmitCallback(pwd, pwd).handleData("ok");
        Intent toLogin = shadowOf(pwd).getNextStartedActivity();
        assertEquals(OMRONLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, toLogin.getFlags());
    }

    @Test
    public void screensRefuseMissingOrBadInputBeforeAnyRequest() {
        VertifyAccountActivity account = Robolectric.buildActivity(VertifyAccountActivity.class).setup().get();
        account.sureButton.performClick();
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());

        SendSmsActivity phone = Robolectric.buildActivity(SendSmsActivity.class).setup().get();
        phone.phoneEdit.setText("1380000000");
        assertFalse(phone.submitButton.isEnabled());
        phone.phoneEdit.setText("");
        phone.submitButton.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        NewPwdActivity pwd = Robolectric.buildActivity(NewPwdActivity.class).setup().get();
        pwd.pwdEdit.setText("short");
        pwd.submitButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("密码为8-16位"));
        pwd.pwdEdit.setText("abcd1234");
        pwd.confirmPwdEdit.setText("abcd1235");
        pwd.submitButton.performClick();
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void resendWaitsSixtySecondsAfterTheCodeWasSent() {
        Intent intent = new Intent().putExtra("cell", "13800000000").putExtra("loginId", "demo");
        SmsInputActivity code = Robolectric.buildActivity(SmsInputActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(code.retryText.isEnabled());
        assertTrue(code.retryText.getText().toString().endsWith("秒后可重新获取"));
        assertEquals(code.getColor(R.color.gray_CCCCCC), code.retryText.getCurrentTextColor());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(code.retryText.isEnabled());
        assertEquals("重发短信验证码", code.retryText.getText().toString());
    }
}

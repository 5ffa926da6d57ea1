package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.store.SharedPrefUtil;

import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign-up ("perfect information"): the vivo phone is prefilled; nothing is sent without a phone and a code. */
@RunWith(RobolectricTestRunner.class)
public class PerfectInformationTest {

    @Test
    public void prefillsThePhoneAndRefusesMissingPhoneOrCode() {
        VivoUserInfo user = new VivoUserInfo();
        user.setPhone("13800000000");
        SharedPrefUtil.putObject(RuntimeEnvironment.getApplication(), "START_USER_INFO", user);
        PerfectInformationActivity activity = Robolectric.buildActivity(PerfectInformationActivity.class).setup().get();
        assertEquals("13800000000", activity.phoneEdit.getText().toString());

        activity.submitButton.performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        activity.phoneEdit.setText("");
        activity.getCodeButton.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getCodeButton.isClickable());
        assertEquals("获取验证码", activity.getCodeButton.getText().toString());
        assertEquals(0L, activity.lastSendTime);
    }
}

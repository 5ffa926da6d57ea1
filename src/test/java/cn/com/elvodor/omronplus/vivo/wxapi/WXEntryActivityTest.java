/*
 * Drives WXEntryActivity.onResp with three WeChat replies under Robolectric and checks the static
 * WidgetApplication.weChatCode, the toast and that each screen finishes.
 */
package cn.com.elvodor.omronplus.vivo.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;

import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatAuthCodeIsHandedToTheLoginScreen() {
        // weChatCode is static and outlives every activity, so it is cleared first; a value left
        // by another test would otherwise hide whether onResp wrote it.
        WidgetApplication.weChatCode = "";
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The token field carries the auth code that must then appear in weChatCode.
        resp.token = "wx-code-1";
        activity.onResp(resp);
        // OMRONLoginActivity.onResume sends this code to the WeChat token endpoint
        assertEquals("wx-code-1", WidgetApplication.weChatCode);
        assertTrue(activity.isFinishing());

        WidgetApplication.weChatCode = "";
        WXEntryActivity cancelled = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        cancelled.onResp(cancel);
        // ShadowToast records the latest toast, so the cancel text can be checked without a
        // window.
        assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
        assertEquals("", WidgetApplication.weChatCode);
        assertTrue(cancelled.isFinishing());

        // a reply of another kind (2, a share) that succeeded closes the entry screen too
        WXEntryActivity shared = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // No reset is needed before this case, because the cancel case left weChatCode empty and
        // the check below proves this reply did not write it.
        BaseResp share = new BaseResp() {
            public int getType() { return 2; }
        };
        share.errCode = BaseResp.ErrCode.ERR_OK;
        shared.onResp(share);
        assertEquals("", WidgetApplication.weChatCode);
        assertTrue(shared.isFinishing());
    }
}

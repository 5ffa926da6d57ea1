/*
 * WeChat login button: marks ACCESS_TYPE as "2", resets ACCESS_ID, then either shows a toast when
 * the WeChat app is missing or sends a SendAuth request through the shared wxApi.
 */
package app.ui.listener;

import android.view.View;
import android.widget.Toast;

import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

import com.tencent.mm.sdk.openapi.SendAuth;

public final class OMRONLoginWeChatClick implements View.OnClickListener {

    public final OMRONLoginActivity activity;

    public OMRONLoginWeChatClick(final OMRONLoginActivity activity) {this.activity = activity;}

    @Override
    public final void onClick(final View view) {
        SharedPrefUtil.put(this.activity, "ACCESS_TYPE", "2");
        // Both preferences are written before the install check, so they change even when no
        // request is sent.
        SharedPrefUtil.put(this.activity, "ACCESS_ID", "");
        if (!WidgetApplication.wxApi.isWXAppInstalled()) {
            Toast.makeText(this.activity, "\u7528\u6237\u672a\u5b89\u88c5\u5fae\u4fe1", Toast.LENGTH_SHORT).show();
        } else {
            ObtarenUtils.trackEvent(WidgetApplication.context, "widgetoLogin006", "OMRONLoginActivity");
            final SendAuth.Req req = new SendAuth.Req();
            // Requests the snsapi_userinfo scope; the fixed state value travels with the request
            // and comes back in the auth response.
            req.scope = "snsapi_userinfo";
            req.state = "omron_wx_login";
            WidgetApplication.wxApi.sendReq(req);
        }
    }
}

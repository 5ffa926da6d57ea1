/*
 * Receives WeChat SDK callbacks: onCreate builds an IWXAPI and hands it the launching intent, and
 * the SDK then calls onResp with the result of an earlier auth or share request. A successful auth
 * stores its code in the static WidgetApplication.weChatCode for the app to read; other outcomes
 * show a short toast, and the activity finishes in each case.
 */
package cn.com.elvodor.omronplus.vivo.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",true);
        // handleIntent reads the intent WeChat launched this activity with and dispatches it to
        // onReq or onResp with this activity as handler.
        wxApi.handleIntent(getIntent(),this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        String result = "";
        int type = resp.getType();

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Type 1 is the one cast to SendAuth.Resp; a success of any other type finishes
                // with no toast.
                if (type == 1) {
                    SendAuth.Resp loginResp = (SendAuth.Resp) resp;
                    //获取授权 得到授权码
                    String code = loginResp.token;
                    // Appending "" stores the text "null" rather than null when the token is
                    // missing.
                    WidgetApplication.weChatCode = code+"";
                    Toast.makeText(WXEntryActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                }
                finish();
                return;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (type == 1) {
                    result = "授权取消";
                } else if (type == 2) {
                    result = "分享取消";
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "认证被否决";
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                result = "发送失败";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = "不支持错误";
                break;
            case BaseResp.ErrCode.ERR_COMM:
                result = "一般错误";
                break;
            // For a response type other than 1 or 2, result stays empty, so the toast below shows
            // empty text.
            default:
                if (type == 1) {
                    result = "授权失败  " + resp.errCode;
                } else if (type == 2) {
                    result = "分享失败  " + resp.errCode;
                }
                break;
        }
        Toast.makeText(WXEntryActivity.this, result, Toast.LENGTH_SHORT).show();
        finish();
    }
}

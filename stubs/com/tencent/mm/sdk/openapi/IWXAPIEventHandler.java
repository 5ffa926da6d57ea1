// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves: receives
// WeChat's requests and replies.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}

// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves: base of
// the requests sent to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public abstract int getType();
}

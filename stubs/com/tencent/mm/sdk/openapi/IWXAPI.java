// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves (the
// served open SDK has another package and API): the API handle the app signs in through.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

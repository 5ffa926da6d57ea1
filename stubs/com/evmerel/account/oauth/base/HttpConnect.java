// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// SDK's HTTP client for the passport user-info endpoint. That endpoint is the vendor's and is not
// reachable here, so connect answers with the SDK's network-error code 202 and no body.
package com.evmerel.account.oauth.base;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class HttpConnect {
    public static final int RESON_CODE_NET_ERROR = 202;

    public HttpConnect(Context context, Object tag, Object extra) {
    }

    public void setappendGreneralInfomation(boolean append) {
    }

    public void connect(String url, Map<String, String> headers, HashMap<String, String> params, int method, int type,
            Object tag, HttpResponed responed) {
        responed.respond(this, tag, RESON_CODE_NET_ERROR, (String) null);
    }
}

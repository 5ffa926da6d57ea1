// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// sender of the SDK's usage reports. The report endpoint is the vendor's and is not reachable
// here, so nothing is sent and the listener hears that the request failed.
package com.evmerel.account.oauth.base;

import java.util.HashMap;

public class BaseRequest {
    private final IRequestListener listener;

    public BaseRequest(IRequestListener listener) {
        this.listener = listener;
    }

    public void doRequest(String url, int method, HashMap<String, String> params) {
        if (listener != null) {
            listener.onRequestFailed();
        }
    }
}

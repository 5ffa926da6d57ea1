// Stand-in for the MSA OAID SDK (com.bun.miitmdid), which no registry serves: this machine has no
// OAID provider, so InitSdk reports "not supported" and never calls the listener (no id).
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = -1;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}

// Stand-in for the vivo account SDK's IMEI helper, which no registry serves: the IMEI is not readable here, so it reports none.
package com.evmerel.account.base.common;

import android.content.Context;

public class SystemIMEIUtils {
    public static String getImei(Context context) {
        return null;
    }
}

// Stand-in for the vendor's scan SDK (com.vivo.aiengine.find.device.sdk), which no registry serves:
// reports the version of the system scan service, or -1 when neither of its packages is installed
// (as on this machine), which callers treat as "unavailable".
package com.vivo.aiengine.find.device.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class SdkInfo {
    public static int getScanServiceVersion(Context context) {
        for (String pkg : new String[]{"com.vivo.connbase", "com.vivo.aiengine"}) {
            try {
                return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return -1;
    }
}

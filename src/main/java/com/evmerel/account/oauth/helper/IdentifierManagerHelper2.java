/*
 * Reads the OAID, VAID and AAID device identifiers through IdentifierManager. isTargetManufacturer
 * and isIdentifierSupported decide whether this source applies. The three getters return ""
 * instead of null or an exception, so callers can put the result straight into a map.
 */
package com.evmerel.account.oauth.helper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.identifier.IdentifierManager;

import com.evmerel.account.base.utils.AccountSystemProperties;
import common.log.util.Logger;

public class IdentifierManagerHelper2 {
    public static boolean isTargetManufacturer() {
        // A missing property reads as "", so the comparison fails and the method returns false.
        String manufacturer = AccountSystemProperties.getSystemProperties("ro.product.manufacturer", "");
        if (TextUtils.equals(manufacturer, "vivo")) {
            return true;
        }
        return false;
    }

    public static boolean isIdentifierSupported(Context context) {
        try {
            // Catching Throwable also covers the library classes being absent at run time, which
            // raises an Error rather than an Exception; any failure reports unsupported.
            if (Build.VERSION.SDK_INT >= 29 && IdentifierManager.isSupported(context.getApplicationContext())) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            Logger.exception("IdentifierManagerHelper", "", e);
            return false;
        }
    }

    public static String getOaid(Context context) {
        try {
            String oaid = IdentifierManager.getOAID(context.getApplicationContext());
            // Null and empty results both become "".
            return !TextUtils.isEmpty(oaid) ? oaid : "";
        } catch (Throwable e) {
            Logger.exception("IdentifierManagerHelper", "", e);
            return "";
        }
    }

    public static String getVaid(Context context) {
        try {
            String vaid = IdentifierManager.getVAID(context.getApplicationContext());
            return !TextUtils.isEmpty(vaid) ? vaid : "";
        } catch (Throwable e) {
            Logger.exception("IdentifierManagerHelper", "", e);
            return "";
        }
    }

    public static String getAaid(Context context) {
        try {
            String aaid = IdentifierManager.getAAID(context.getApplicationContext());
            return !TextUtils.isEmpty(aaid) ? aaid : "";
        } catch (Throwable e) {
            Logger.exception("IdentifierManagerHelper", "", e);
            return "";
        }
    }
}

/*
 * Static wrappers around IdentifierManager that turn a null result or any thrown Throwable into an
 * empty string or false, logging the error. Each call passes the application context rather than
 * the caller's context.
 */
package com.evmerel.account.base.identifier;

import android.content.Context;
import android.os.Build;

import com.vivo.identifier.IdentifierManager;

import common.log.util.Logger;

public class InIdentifierHelper {

    private static final int VERSION_CODES_ANDROID_Q = 29;
    private static final String TAG = "IdentifierManagerHelper";

    public static String getOAID(Context context) {
        String oaid = "";
        try {
            oaid = IdentifierManager.getOAID(context.getApplicationContext());
            // A null from the manager becomes "", so callers can test the result with isEmpty and
            // need no null check.
            if (oaid == null) {
                oaid = "";
            }
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
        return oaid;
    }

    public static String getAAID(Context context) {
        String result = "";
        try {
            result = IdentifierManager.getAAID(context.getApplicationContext());
            if (result == null) {
                result = "";
            }
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
        return result;
    }

    public static String getVAID(Context context) {
        String result = "";
        try {
            result = IdentifierManager.getVAID(context.getApplicationContext());
            if (result == null) {
                result = "";
            }
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
        return result;
    }

    public static boolean isSupported(Context context) {
        boolean supported = false;
        try {
            // The SDK check comes first and short-circuits. On API levels below 29 the manager is
            // never queried and the result stays false.
            if (Build.VERSION.SDK_INT >= VERSION_CODES_ANDROID_Q && IdentifierManager.isSupported(context.getApplicationContext())) {
                supported = true;
            }
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
        return supported;
    }
}

/*
 * Holds one process-wide application context that other code fetches through getContext. init must
 * be called first, and a null argument throws at once.
 */
package com.evmerel.account.base.utils;

import android.content.Context;

import common.log.util.Logger;

/**
 * 全局context，需要客户端主动调用AccountBaseLib.init(context)
 *
 */
public class AccountBaseLib {

    public static final String VERSION = "TOBEREPLACED";

    private static Context sContext;

    public static void init(Context context) {
        if (context == null) {
            throw new RuntimeException("AccountBaseLib init failed because context null !!!");
        }
        // Only the first init stores a context. Later calls are ignored, so the stored context
        // never changes once set.
        if (null == sContext) {
            sContext = context.getApplicationContext();
        }
    }

    public static Context getContext() {
        if (sContext == null) {
            throw new RuntimeException("you must call AccountBaseLib.init before using libs !!!");
        }
        return sContext;
    }

    /**
     * Lets callers test for initialisation without the exception that getContext throws.
     */
    public static boolean isContextNull() {
        if (sContext == null) {
            Logger.debug("AccountBaseLib", "null of context");
            return true;
        }
        return false;
    }
}

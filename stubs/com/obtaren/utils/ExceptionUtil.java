// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren.utils;

import android.util.Log;

public class ExceptionUtil {
    public static void exceptionPrint(Throwable e) {
        Log.w(ANSLog.TAG, e);
    }

    public static void exceptionThrow(Throwable e) {
        Log.w(ANSLog.TAG, e);
    }
}

// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren.utils;

import android.util.Log;

public class ANSLog {
    public static final String TAG = "ObtarenSDK";

    public static void d(String msg) { Log.d(TAG, msg); }
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void i(String msg) { Log.i(TAG, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String msg) { Log.w(TAG, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void e(String msg) { Log.e(TAG, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
}

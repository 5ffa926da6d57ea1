/*
 * Writes info-level Android log lines, prepending a fixed prefix to every tag.
 */
package app.find.log;

import android.util.Log;

public class LogUtil {
    public static void logInfo(String tag, String msg) {
        Log.i("vIoT-" + tag, msg);
    }
}

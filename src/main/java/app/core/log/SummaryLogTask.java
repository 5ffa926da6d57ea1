/*
 * Logs a summary message at info level and records it in DebugLog with the caller's timestamp.
 */
package app.core.log;

import android.util.Log;

import app.core.DebugLog;

import java.util.Calendar;

public class SummaryLogTask implements Runnable {
    public final String tag;
    public final String message;
    public final Calendar time;

    public SummaryLogTask(String tag, String message, Calendar time) {
        this.tag = tag;
        this.message = message;
        this.time = time;
    }

    @Override
    public void run() {
        Log.i(this.tag, this.message, null);
        // The S/ prefix marks these entries apart from info entries, which use I/.
        DebugLog.writeEntry("S/" + this.tag, this.message, null, this.time);
    }
}

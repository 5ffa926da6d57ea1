/*
 * Sends one message to the Android info log and records it in DebugLog under an I/ prefix, with
 * the time given at construction.
 */
package app.core.log;

import android.util.Log;

import app.core.DebugLog;

import java.util.Calendar;

public class InfoLogTask implements Runnable {
	public final String tag;
	public final String message;
	public final Calendar time;

	public InfoLogTask(String tag, String message, Calendar time) {
		this.tag = tag;
		this.message = message;
		this.time = time;
	}

	@Override
	public void run() {
		Log.i(this.tag, this.message, null);
		DebugLog.writeEntry("I/" + this.tag, this.message, null, this.time);
	}
}

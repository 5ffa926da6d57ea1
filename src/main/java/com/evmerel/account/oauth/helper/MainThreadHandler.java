/*
 * Lazily creates one Handler on the main looper with double-checked locking, so any thread can
 * post work to the main thread through it.
 */
package com.evmerel.account.oauth.helper;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {
	private static volatile Handler mainHandler;

	public static Handler getMainHandler() {
		if (mainHandler == null) {
			synchronized (MainThreadHandler.class) {
				if (null == mainHandler) {
					mainHandler = new Handler(Looper.getMainLooper());
				}
			}
		}
		return mainHandler;
	}
}

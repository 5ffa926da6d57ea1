/*
 * Holds the application context for the helper classes; initSdk keeps only the first context it
 * receives, and getContext throws until initSdk has run.
 */
package com.evmerel.account.oauth.helper;

import android.content.Context;

public class BaseLib {
	private static Context appContext;

	public static void initSdk(Context context) {
		if (context == null){
			throw new RuntimeException("BaseLib initSdk failed because context null !!!");
		}
		if (null == appContext) {
			appContext = context.getApplicationContext();
		}
	}

	public static Context getContext() {
		if (appContext == null) {
			throw new RuntimeException("you must call BaseLib.initSdk before using libs !!!");
		}
		return appContext;
	}
}

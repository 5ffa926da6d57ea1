/*
 * Wraps JLibrary and MdidIdentifierListener in a lazily created singleton. The constructor
 * initialises the library, then builds a listener only if that step succeeded. Each getter returns
 * "" or false when initialisation failed or a call throws, never null.
 */
package com.evmerel.account.oauth.helper;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.JLibrary;

import common.log.util.Logger;

public class MdidHelper {

	/**
	 * Static, and set only after InitEntry returns normally; it gates listener creation and every
	 * getter.
	 */
	private static boolean initialized = false;
	private String oaid;
	private String vaid;
	private String aaid;
	private static volatile MdidHelper instance;
	private MdidIdentifierListener idListener;

	private MdidHelper() {
		// BaseLib.initSdk must come first, otherwise getContext throws here. In that case
		// getInstance stores no instance, so the next call tries again.
		initLibrary(BaseLib.getContext());
		createIdentifierListener(BaseLib.getContext());
	}

	public static MdidHelper getInstance() {
		if (instance == null) {
			synchronized (MdidHelper.class) {
				if (instance == null) {
					instance = new MdidHelper();
				}
			}
		}
		return instance;
	}

	private void initLibrary(Context context) {
		try {
			JLibrary.InitEntry(context);
			initialized = true;
		} catch (Throwable e) {
			Logger.exception("MididManagerHelper", "", e);
		}
	}

	private void createIdentifierListener(Context context) {
		try {
			if (initialized) {
				idListener = new MdidIdentifierListener(context);
			}
		} catch (Throwable e) {
			Logger.exception("MididManagerHelper", "", e);
		}
	}

	public String getOaid() {
		try {
			if (initialized) {
				// The listener fills in its values through a callback, so before that arrives this
				// reads null and returns "". If listener creation threw, the resulting
				// NullPointerException is caught and "" is returned.
				oaid = idListener.getOaid();
				if (TextUtils.isEmpty(oaid)){
					oaid = "";
				}
				return oaid;
			}
		} catch (Throwable e) {
			Logger.exception("MididManagerHelper", "", e);
		}
		return "";
	}

	public String getVaid() {
		try {
			if (initialized) {
				vaid = idListener.getVaid();
				if (TextUtils.isEmpty(vaid)){
					vaid = "";
				}
				return vaid;
			}
		} catch (Throwable e) {
			Logger.exception("MididManagerHelper", "", e);
		}
		return "";
	}

	public String getAaid() {
		try {
			if (initialized) {
				aaid = idListener.getAaid();
				if (TextUtils.isEmpty(aaid)){
					aaid = "";
				}
				return aaid;
			}
		} catch (Throwable e) {
			Logger.exception("MididManagerHelper", "", e);
		}
		return "";
	}

	public boolean isSupported() {
		try {
			if (initialized) {
				return idListener.isSupported();
			}
		} catch (Throwable e) {
			Logger.exception("MididManagerHelper", "", e);
		}
		return false;
	}
}

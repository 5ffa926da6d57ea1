/*
 * Collects identifying details about an app: the current process as "package:pid" and a hex digest
 * of a package's signing certificate. getAppSignatureHash loads the signatures through
 * getSignatures and returns the first non-empty digest that hashSignature produces.
 */
package com.evmerel.account.oauth.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;
import android.text.TextUtils;

import common.log.util.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * App信息工具类
 *
 */
public class AppInfoUtils {

	/**
	 * 获取当前进程的PID
	 * 
	 */
	public static String getPid() {
		int pid = Process.myPid();
		Logger.debug("AppInfoUtils", "PID is: " + pid);
		return String.valueOf(pid);
	}

	public static String getPackageAndProcess(Context context) {
		String pkgAndProcess = "";
		if (context != null) {
			// For pid 1234 the result is the package name followed by ":1234"; a null context
			// gives "".
			pkgAndProcess = context.getPackageName() + ":" + getPid();
			Logger.debug("AppInfoUtils", "pkgAndProcess is: " + pkgAndProcess);
		}
		return pkgAndProcess;
	}

	/**
	 * @param pkgName 包名
	 * @param algorithm 算法
	 * @return 应用签名hash值
	 */
	public static String getAppSignatureHash(Context context, final String pkgName, String algorithm) {
		String hash = null;
		try {
			Signature[] signatures = getSignatures(context, pkgName);
			if (signatures == null || signatures.length < 1) {
				return hash;
			}

			// For an unknown algorithm hashSignature returns "error!", which is non-empty, so the
			// loop stops at the first signature and returns that text. Any Throwable, such as one
			// from a null context, yields null.
			for (Signature signature : signatures) {
				hash = hashSignature(signature, algorithm);
				if (!TextUtils.isEmpty(hash)) {
					break;
				}
			}
		} catch (Throwable throwable) {
			hash = null;
		}
		return hash;
	}

	public static String hashSignature(Signature signature, String algorithm) {
		byte[] signatureBytes = signature.toByteArray();
		String signatureStr = "error!";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			if (messageDigest != null) {
				byte[] digestBytes = messageDigest.digest(signatureBytes);
				StringBuilder sb = new StringBuilder();
				for (byte b : digestBytes) {
					// & binds before |, so byte 0x0A becomes 0x10A, hex "10a", and substring(1, 3)
					// keeps "0a". Every byte therefore gives two lowercase digits, keeping the
					// leading zero.
					String hex = Integer.toHexString(b & 0xFF | 0x100).substring(1, 3);
					sb.append(hex);
				}
				signatureStr = sb.toString();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return signatureStr;
	}

	public static Signature[] getSignatures(Context context, final String pkgName) {
		Signature[] signature = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			signature = packageInfo.signatures;
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {
			nameNotFoundException.printStackTrace();
		}
		return signature;
	}
}

// Stand-in for vivo's native URL signer com.vivo.md5.Wave (a native library of the vendor, which no
// registry serves and whose secret is not in the tree). It gives a deterministic value from its
// inputs: the MD5 hex of the package name and the URL. The vendor's server would not accept it.
package com.vivo.md5;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Wave {
    public static String a(Context context, String url) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            byte[] digest = md5.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}

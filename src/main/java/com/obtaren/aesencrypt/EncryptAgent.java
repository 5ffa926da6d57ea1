/*
 * Encrypts request content with a key derived by SignUtil.signRequest and supplies matching
 * request headers. dataEncrypt fixes a timestamp in SignUtil.cachedValue, signs with it to get the
 * AES key, records the action in SignUtil.cachedNumber, then encrypts and hex-encodes; getHeadInfo
 * reads the same shared fields, so it reports the last call's timestamp and mode and should follow
 * it.
 */
package com.obtaren.aesencrypt;

import app.crypto.HexCodec;
import app.crypto.SignUtil;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptAgent {
    public static String dataEncrypt(String company, String keyStr, String content, int action) {
        String encryptedStr = null;
        String dataKey = null;

        try {
            // Set once and reused, so later keys and the reqt header share one timestamp.
            if (SignUtil.cachedValue == null) {
                SignUtil.cachedValue = String.valueOf(System.currentTimeMillis());
            }

            dataKey = SignUtil.signRequest("Android", company, keyStr, SignUtil.cachedValue);
            if (dataKey == null) {
                // Returning here leaves cachedNumber unchanged, so reqv keeps the previous action.
                return null;
            }

            SignUtil.cachedNumber = action;
            // Actions other than 1 and 2 return null but still update cachedNumber.
            if (action == 1) {
                // AES/ECB; a failure here yields null
                try {
                    // Key bytes use the default charset; AES accepts only 16, 24 or 32 bytes,
                    // otherwise init throws and the result is null.
                    SecretKeySpec keySpec = new SecretKeySpec(dataKey.getBytes(), "AES");
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    encryptedStr = HexCodec.toHex(cipher.doFinal(content.getBytes()));
                } catch (Throwable e) {
                    encryptedStr = null;
                }
            }
            if (action == 2) {
                // AES/CBC with the shared IV
                SecretKeySpec keySpec = new SecretKeySpec(dataKey.getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(HexCodec.key));
                encryptedStr = HexCodec.toHex(cipher.doFinal(content.getBytes()));
            }
        } catch (Throwable e) {
            return null;
        }
        return encryptedStr;
    }

    public static Map<String, String> getHeadInfo() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (SignUtil.cachedValue == null) {
            SignUtil.cachedValue = String.valueOf(System.currentTimeMillis());
        }
        map.put("reqt", SignUtil.cachedValue);
        map.put("reqv", String.valueOf(SignUtil.cachedNumber));
        return map;
    }
}

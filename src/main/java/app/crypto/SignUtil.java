/*
 * Derives a signing key of at most 16 characters. signRequest joins its inputs, hashes them with
 * MD5, hex-encodes the digest and passes it through ByteEncoder. mixToSixteenChars then reverses
 * and samples that text, steered by the last two dot-separated numbers of anhash. Any exception
 * along the way yields null.
 */
package app.crypto;

import java.security.MessageDigest;

public class SignUtil {

    public static String cachedValue;
    public static int cachedNumber;

    /**
     * 处理混淆过程
     *
     * @param a      待处理的字符串
     * @param random 为奇数时先反转
     * @param key    为奇数时取偶数位字符，否则取奇数位字符
     * @return 返回最多16位的签名key值
     */
    public static String mixToSixteenChars(String a, int random, int key) {
        try {
            if (a == null) {
                return null;
            }
            // 反转
            if (random % 2 != 0) {
                a = new StringBuilder(a).reverse().toString();
            }
            StringBuffer result = new StringBuffer();
            if (key % 2 != 0) {
                for (int i = 0; i < a.length(); i = i + 2) {
                    char temp = a.charAt(i);
                    result.append(temp);
                }
            } else {
                // With an odd-length input this reads one past the end, and the catch below turns
                // that into null.
                for (int i = 0; i < a.length(); i = i + 2) {
                    char temp = a.charAt(i + 1);
                    result.append(temp);
                }
            }

            if (result.length() < 16) {
                // Index 0 is never appended. For "abcdef" with an even random and an odd key, the
                // sample "ace" grows only to "acefedcb", eight characters, so the result can be
                // shorter than 16.
                for (int i = a.length() - 1; i > 0; i--) {
                    char temp = a.charAt(i);
                    result.append(temp);
                    if (result.length() == 16) {
                        break;
                    }
                }
                return String.valueOf(result);
            } else {
                return result.substring(0, 16);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 返回签名key值
     *
     * @return 返回签名key值
     */
    public static String signRequest(String text, String sdk, String anhash, String resultJsonArray) {
        try {
            StringBuilder stringBuffer = new StringBuilder();
            stringBuffer.append(text)
                    .append(sdk)
                    .append(anhash)
                    .append(resultJsonArray);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(stringBuffer.toString().getBytes("utf-8"));
            String md5String = HexCodec.toHex(md5);

            String other = ByteEncoder.encode(md5String.getBytes());

            // anhash needs at least three dot-separated parts. For "x.3.4", 3 (odd) reverses the
            // text and 4 (even) samples the odd positions. Fewer parts return an empty string, and
            // a non-numeric part returns null.
            String[] anHashKeyArr = anhash.split("\\.");
            String key = "";
            if (anHashKeyArr.length > 2) {
                int nextKey = Integer.parseInt(anHashKeyArr[anHashKeyArr.length - 1]);
                key = mixToSixteenChars(other, Integer.parseInt(anHashKeyArr[anHashKeyArr.length - 2]), nextKey);
            }
            return key;
        } catch (Throwable e) {
            return null;
        }
    }
}

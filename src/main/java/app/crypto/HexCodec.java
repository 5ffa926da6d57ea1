/*
 * Turns byte arrays into uppercase hexadecimal text, two characters per byte, high nibble first,
 * using the fixed digit table below.
 */
package app.crypto;

/**
 * 转换代码块
 */
public class HexCodec {

    public final static byte[] key = "YOUR_16_BYTE_KEY".getBytes();

    /**
     * 16进制数字字符集
     */
    private static String hexString = "0123456789ABCDEF";

    /**
     * 将字节数组转换为字符串
     *
     * @param b 字节数组
     * @return 字符串
     */
    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The mask removes sign extension, so byte 0xF1 gives index 15 and then 1, producing
            // "F1".
            sb.append(hexString.charAt((b[i] & 0xf0) >> 4));
            sb.append(hexString.charAt(b[i] & 0x0f));
        }
        return sb.toString();
    }
}

package app.device.session;

/**
 * 受信データコンテナ。
 */
public class DataBuffer {
    /** 受信データ(byte配列)。 */
    public byte[] data = null;
    /** オフセット。 */
    public int offset = 0;
    /** 長さ。 */
    public int length = 0;
    /** 状態。 */
    public int status = 0;
}

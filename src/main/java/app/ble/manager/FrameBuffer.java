/*
 * Holds one payload array behind instance-locked accessors and hands out its body without the
 * first three bytes.
 */
package app.ble.manager;

public class FrameBuffer {

    // ヘッダーサイズ
    public int headerSize = 10;
    // ブロックサイズ
    public int blockSize = 3;
    public byte[] payload = null;

    public byte[] spare = null;

    public FrameBuffer(int headerSize, int blockSize) {
        this.headerSize = headerSize;
        this.blockSize = blockSize;
    }

    public byte[] getPayload() {
        synchronized (this) {
            return payload;
        }
    }

    // 先頭3バイトを除いた部分を返す
    public byte[] getBody() {
        synchronized (this) {
            // Payload must be non-null and at least 3 bytes long; 5 bytes give a 2-byte body, and
            // 3 bytes give an empty one.
            byte[] body = new byte[payload.length - 3];
            System.arraycopy(payload, 3, body, 0, body.length);
            return body;
        }
    }

    public void setPayload(byte[] payload) {
        synchronized (this) {
            this.payload = payload;
        }
    }
}

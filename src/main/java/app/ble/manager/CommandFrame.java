/*
 * Builds, checks and unpacks byte frames for a request and reply exchange. buildFrame lays out
 * length, type, address, command, payload, error code and an XOR checksum. An instance pairs one
 * request with its response: setResponseAndVerify stores the response and lets matchFrame judge
 * it, and getResponseBody then strips header and trailer. Instance accessors lock on the instance,
 * and the static helpers share one lock on the class.
 */
package app.ble.manager;

import app.core.DebugLog;

import java.util.Arrays;

/**
 * リクエストしたフレームにより照準したフレームが返ってくるのを照合する
 */
public class CommandFrame implements Cloneable {
    public static final String TAG = CommandFrame.class.getSimpleName();

    /**
     * Six-byte headers: length 8 (7 + 1, the size buildFrame gives an address-only frame), type
     * 0x01 or 0x81, then zero address and command bytes; isStatusFrame compares against
     * FRAME_DEACTIVATE.
     */
    public static final byte FRAME_ACTIVATE[] = {7 + 1, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00, (byte) 0x00};
    public static final byte FRAME_DEACTIVATE[] = {7 + 1, (byte)0x81, (byte)0x00, (byte)0x00, (byte)0x00, (byte) 0x00};

    // 最大フレーム容量
    public int maxLength = 10;
    // ペイロードオフセット
    public int offset = 3;
    // エラーコード
    public int errorCode = 0;
    // 送信フレーム全て
    public byte[] request = null;
    // 受信フレーム全て、リクエストに対するレスポンス
    public byte[] response = null;

    /**
     * The clone shares the same request and response arrays, because the setters only assign
     * references; errorCode is not passed on, so it starts at 0.
     */
    @Override
    public Object clone(){
        synchronized (this) {
            // 複製して返す
            CommandFrame clone = new CommandFrame(maxLength, offset);
            clone.setRequest(this.request);
            clone.setResponseAndVerify(this.response);
            return clone;
        }
    }


    public CommandFrame(int maxLength, int offset) {
        this.maxLength = maxLength;
        this.offset = offset;
    }

    /**
     * XORs bytes[0] through bytes[size-1], so size must not exceed bytes.length.
     */
    public static byte xorChecksum(byte[] bytes, int size) {

        byte chkSum = 0x00;
        for(int i = 0; i < size; i++) {
            chkSum ^= bytes[i];
        }
        String sumStr = Integer.toHexString(chkSum);
        return chkSum;
    }

    /**
     * The expected reply type is the request type with bit 0x80 set. For request types other than
     * 0x01 only that type byte is compared. For type 0x01, response bytes 1 to 5 must be 0x81
     * followed by the request's three address bytes and its command byte.
     */
    public static boolean matchFrame(byte[] req, byte[] rsp) {
        synchronized (CommandFrame.class) {
            if (req.length < 6 || rsp.length < 6) {
                DebugLog.logErrorCaller("[OHQ]", TAG, DebugLog.LogKind.E, "Invalid argument");
                return false;
            }

            byte[] req_addr = new byte[]{(byte)(req[1] | 0x80), req[2], req[3], req[4], req[5]};
            byte[] rsp_addr = new byte[]{rsp[1], rsp[2], rsp[3], rsp[4], rsp[5]};
            if (req[1] != 0x01) {
                if (req_addr[0] == rsp_addr[0]) {
                    return true;
                } else {
                    return false;
                }
            } else if (true == Arrays.equals(req_addr, rsp_addr)) {
                return true;
            }
            return false;
        }
    }
    /**
     * Returns null after logging if address is not 3 bytes or its first byte has any of the top
     * four bits set. Unless addressOnly, it also returns null when payload is null or its length
     * differs from the unsigned command value. With addressOnly the payload is ignored.
     */
    public static byte[] buildFrame(byte[] address, byte[] payload, byte command, boolean addressOnly) {

        synchronized (CommandFrame.class) {

            if (address.length != 3) {
                DebugLog.logErrorCaller("[OHQ]", TAG, DebugLog.LogKind.M, "bad address size");
                return null;
            }
            if ((byte) (address[0] & (byte) 0xf0) != (byte) 0) {
                DebugLog.logErrorCaller("[OHQ]", TAG, DebugLog.LogKind.M, "illegal address");
                return null;
            }

            if (addressOnly == false && payload == null) {
                DebugLog.logErrorCaller("[OHQ]", TAG, DebugLog.LogKind.M, "illegal argument");
                return null;
            }

            if (addressOnly == false && payload.length != (command & 0xff)) {
                DebugLog.logErrorCaller("[OHQ]", TAG, DebugLog.LogKind.M, "illegal argument");
                return null;
            }

            int iDataPos = 0;
            // One length byte plus seven fixed bytes (type, three address, command, error code,
            // checksum), so the length byte counts the whole frame.
            int frameSize = 1 + 7;
            if (addressOnly == false) {
                frameSize += payload.length;
            }

            byte[] frame = new byte[frameSize];

            byte len = (byte) frameSize;
            byte type = (byte) 0x01;
            byte[] addr_mask = {(byte)0, (byte)0, (byte)0};
            // Payload frames get bits 0xC0 set in the first address byte, which the earlier check
            // keeps clear in the caller's address.
            if (addressOnly != true) {
                addr_mask[0] = (byte) 0xc0;
            }
            byte[] addr = {
                    (byte) (address[0] | addr_mask[0]),
                    (byte) (address[1] | addr_mask[1]),
                    (byte) (address[2] | addr_mask[2])};

            frame[iDataPos++] = (byte) len;
            frame[iDataPos++] = (byte) type;
            frame[iDataPos++] = (byte) addr[0];
            frame[iDataPos++] = (byte) addr[1];
            frame[iDataPos++] = (byte) addr[2];
            frame[iDataPos++] = (byte) command;

            if (addressOnly == false) {
                for (int i = 0; i < payload.length; i++) {
                    frame[iDataPos++] = payload[i];
                }
            }
            // エラーコード
            frame[iDataPos++] = (byte) 0;
            // チェックサム
            byte chksum = xorChecksum(frame, frameSize - 1);
            // The checksum covers every earlier byte, error code included. Example: address-only,
            // address 01 02 03, command 00 gives 08 01 01 02 03 00 00 09.
            frame[iDataPos++] = chksum;
            return frame;
        }
    }
    public byte[] getResponseBody() {
        synchronized (this) {

            if (response == null) {
                return null;
            }

            // Bytes are read as unsigned, so a length byte of 0x90 means 144.
            int iType = (int) response[1];
            if (iType < (int) 0) {
                iType += 256;
            }
            int iSize = (int) response[0];
            if (iSize < (int) 0) {
                iSize += 256;
            }

            byte body[] = null;
            // 種別が 0x80, 0x81, 0xB0 のとき、先頭6バイトと末尾2バイトを除いた部分をボディとする
            if (0x80 == iType) {
                body = new byte[iSize - 8];
                System.arraycopy(response, 6, body, 0, body.length);
            } else if (0x81 == iType) {
                body = new byte[iSize - 8];
                System.arraycopy(response, 6, body, 0, body.length);
            } else if (0xB0 == iType) {
                body = new byte[iSize - 8];
                System.arraycopy(response, 6, body, 0, body.length);
            }
            return body;
        }
    }

    public byte[] getRequest() {
        synchronized (this) {
            return request;
        }
    }

    public void setRequest(byte[] req) {
        synchronized (this) {
            this.request = req;
        }
    }

    /**
     * 受信したレスポンスをリクエストと照合する
     */
    public boolean setResponseAndVerify(byte[] rsp) {
        synchronized (this) {
            // The response is stored before any check, so it is kept even when verification fails.
            this.response = rsp;
            if (this.response == null) {
                return false;
            }
            if (this.request == null) {
                return false;
            }
            if (this.request.length < 6 || this.response.length < 6) {
                return false;
            }

            if (true == matchFrame(this.request, this.response)) {
                return true;
            }
            return false;
        }
    }

    /**
     * 状態通知フレームか。
     */
    public static boolean isStatusFrame(byte[] frame) {
        synchronized (CommandFrame.class) {
            // Matches when bytes 0, 1 and 5 are 8, 0x81 and 0 and the upper four bits of byte 2
            // are clear. The rest of byte 2 and bytes 3 and 4 are ignored, so any address passes.
            if (frame == null || frame.length < FRAME_DEACTIVATE.length) {
                return false;
            }
            byte[] chkFrame = new byte[]{
                    frame[0], frame[1], (byte) (frame[2] & (byte) 0xf0), (byte) 0, (byte) 0, frame[5]};

            if (Arrays.equals(chkFrame, FRAME_DEACTIVATE) == true) {
                return true;
            }
            return false;
        }
    }
}

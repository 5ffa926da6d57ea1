package app.view.tracking;

import java.nio.ByteBuffer;

/**
 * WebSocket 数据包
 */
public interface WebSocketFrame {

    public enum Opcode {
        /**
         * 连续数据包(Continuation Frame)
         */
        CONTINUOUS,
        /**
         * 文本数据包
         */
        TEXT,
        /**
         * 二进制数据包
         */
        BINARY,
        /**
         * 探测数据包
         */
        PING,
        /**
         * {@link #PING} 响应包
         */
        PONG,
        /**
         * 关闭连接包
         */
        CLOSING
    }

    boolean isFinal();
    Opcode getOpcode();
    ByteBuffer getPayload();
}

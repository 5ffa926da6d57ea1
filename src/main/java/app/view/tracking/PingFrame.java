/*
 * Control frame tagged with the PING opcode, used to probe the connection.
 */
package app.view.tracking;

/**
 * 探测包
 */
public class PingFrame extends ControlFrame {

    public PingFrame() {
        super(WebSocketFrame.Opcode.PING);
    }
}

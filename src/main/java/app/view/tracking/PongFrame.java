/*
 * Control frames tagged PONG; the ping-taking constructor reuses that ping's payload so the reply
 * echoes it.
 */
package app.view.tracking;

/**
 * 探测响应包
 */
public class PongFrame extends ControlFrame {

    public PongFrame(PingFrame ping) {
        super(WebSocketFrame.Opcode.PONG);
        payload = ping.payload;
    }

    public PongFrame() {
        super(WebSocketFrame.Opcode.PONG);
    }
}

/*
 * Data frame tagged with the CONTINUOUS opcode, carrying a fragmented message's continuation.
 */
package app.view.tracking;

/**
 * 连续标准数据包.
 */
public class ContinuousFrame extends DataFrame {
    public ContinuousFrame() {
        super(WebSocketFrame.Opcode.CONTINUOUS);
    }
}

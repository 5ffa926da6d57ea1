package app.view.tracking;

import java.nio.ByteBuffer;

/**
 * A WebSocket frame: its opcode, whether it ends the message, and its payload.
 */
public abstract class BaseFrame implements WebSocketFrame {
    public final Opcode opcode;
    public boolean fin = true;
    public ByteBuffer payload = ByteBuffer.allocate(0);

    public BaseFrame(Opcode opcode) {
        this.opcode = opcode;
    }

    @Override
    public boolean isFinal() {
        return fin;
    }

    @Override
    public Opcode getOpcode() {
        return opcode;
    }

    @Override
    public ByteBuffer getPayload() {
        return payload;
    }
}

package app.view.tracking;

/**
 * 控制包 (ping, pong, closing): always a whole message.
 */
public abstract class ControlFrame extends BaseFrame {
    public ControlFrame(Opcode opcode) {
        super(opcode);
    }
}

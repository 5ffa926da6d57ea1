package app.view.tracking;

/**
 * 数据包 (text, binary, continuation).
 */
public abstract class DataFrame extends BaseFrame {
    public DataFrame(Opcode opcode) {
        super(opcode);
    }
}

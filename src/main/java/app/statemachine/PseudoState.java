package app.statemachine;

/**
 * On creation it gets an unguarded transition to its region's first state.
 */
public final class PseudoState extends TransactionState {
    public PseudoState(Region parent) {
        super(parent, null);
    }
}

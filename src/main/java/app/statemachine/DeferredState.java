/*
 * Labelled single-transaction state whose unguarded transaction is taken up on the completion
 * step.
 */
package app.statemachine;

public final class DeferredState extends TransactionState {
    public DeferredState(Region parent, String label) {
        super(parent, label);
    }
}

/*
 * State whose completion hook is empty, so entering it starts no automatic transition from its
 * registered list.
 */
package app.statemachine;

import java.util.ArrayList;

public final class ActiveState extends MultiTransactionState {
    public ActiveState(Region parent, String label) {
        super(parent, label);
    }

    @Override
    public final void collectTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
    }
}

/*
 * Final state whose completion step re-enters its region's current state through an actionless
 * self transition, then hands the held lists back to the region to drain.
 */
package app.statemachine;

import java.util.ArrayList;

public final class FinalState extends State {
    protected FinalState() {
        super(null, null);
    }

    @Override
    public void collectTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        parentRegion.switchTo(new Transaction(parentRegion.currentState, null, null, null, null));
        parentRegion.currentState.propagateTransactions(null, holdTransactionLists);
        parentRegion.holdTransactions(holdTransactionLists);
    }
}

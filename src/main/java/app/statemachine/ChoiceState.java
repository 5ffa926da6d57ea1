/*
 * Unlabelled state that each region creates as its default entry; when collected after entry, it
 * sends the first eligible registered path to its region, so control moves on at once.
 */
package app.statemachine;

import java.util.ArrayList;

public final class ChoiceState extends MultiTransactionState {
    public ChoiceState(Region parent) {
        super(parent, null);
    }

    @Override
    public final void collectTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        ArrayList<Transaction> transactions = getActiveTransactions();

        if (transactions != null) {
            parentRegion.processTransactions(transactions, holdTransactionLists);
        }
    }
}

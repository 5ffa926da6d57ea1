/*
 * Base for states with one unguarded transaction, set by setNullTransaction while the machine is
 * idle; a later call replaces it. Both the completion step and getActiveTransactions follow that
 * transaction's path, so it must be set before the state becomes current.
 */
package app.statemachine;

import statemachine.callback.Action;

import java.util.ArrayList;

public abstract class TransactionState extends State {
    public TransactionWithoutGuard transaction = null;

    public TransactionState(Region parent, String label) {
        super(parent, label);
    }

    public final TransactionWithoutGuard setNullTransaction(State target, Action action, String desc) {
        if (target == null) {
            throw new IllegalArgumentException("setNullTransaction's argument is illegal");
        }

        if (context.isActive()) {
            throw new IllegalStateException("State Machine is active");
        }

        return transaction = new TransactionWithoutGuard(this, target, action, desc);
    }

    @Override
    public final void collectTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        ArrayList<Transaction> transactions = transaction.collectPath();

        // A null path leaves the state current; otherwise the region switches onward immediately.
        if (transactions != null) {
            parentRegion.processTransactions(transactions, holdTransactionLists);
        }
    }

    @Override
    public final ArrayList<Transaction> getActiveTransactions() {
        return transaction.collectPath();
    }
}

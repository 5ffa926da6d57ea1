/*
 * Two-way branch state that holds one transaction for a true condition and one for a false
 * condition. Both lookups evaluate the guard against the machine's current event and arguments,
 * and they ignore any event passed in. setTransactions must run before either lookup, because both
 * lookups dereference the guard and the chosen transaction.
 */
package app.statemachine;

import statemachine.callback.Action;
import statemachine.callback.Guard;

import java.util.ArrayList;

public final class ConditionalState extends State {
    public TransactionWithoutGuard tTransaction = null;
    public TransactionWithoutGuard fTransaction = null;
    public Guard condition = null;

    public ConditionalState(Region parent, String label) {
        super(parent, label);
    }

    @Override
    public final ArrayList<Transaction> getActiveTransactions() {
        TransactionWithoutGuard result;

        if (condition.check(context.currentEvent, context.currentArgs)) {
            result = tTransaction;

        } else {
            result = fTransaction;
        }

        return result.collectPath();
    }

    public final Transaction[] setTransactions(Guard condition, State tState, Action tAction, String tLabel, State fState, Action fAction, String fLabel) {
        // Both targets are required; the actions and labels may be null.
        if (tState == null || fState == null) {
            throw new IllegalArgumentException("setTransaction's argument is illegal");
        }

        tTransaction = new TransactionWithoutGuard(this, tState, tAction, tLabel);
        fTransaction = new TransactionWithoutGuard(this, fState, fAction, fLabel);
        this.condition = condition;

        // The returned order is fixed: index 0 holds the true branch and index 1 the false branch.
        return new Transaction[] {
            tTransaction, fTransaction
        };
    }

    @Override
    public final ArrayList<Transaction> getTransactionsFor(Object event) {
        TransactionWithoutGuard result;

        if (condition.check(context.currentEvent, context.currentArgs)) {
            result = tTransaction;

        } else {
            result = fTransaction;
        }

        return result.collectPath();
    }
}

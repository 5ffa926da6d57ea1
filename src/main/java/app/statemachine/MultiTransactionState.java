/*
 * Base for states that hold an ordered list of guarded transactions, built with setTransaction
 * while the machine is inactive. getActiveTransactions scans that list in insertion order and
 * returns the first path that collectPath yields, so earlier transactions take priority.
 */
package app.statemachine;

import statemachine.callback.Guard;
import statemachine.callback.Action;

import java.util.ArrayList;

public abstract class MultiTransactionState extends State {
    public ArrayList<Transaction> transactions = new ArrayList<Transaction>();

    public MultiTransactionState(Region parent, String label) {
        super(parent, label);
    }

    @Override
    public final ArrayList<Transaction> getActiveTransactions() {
        for (Transaction transaction : transactions) {
            // isValid reports this state's own readiness, not the transaction's; while it is false
            // every entry is skipped and the method returns null.
            if (transaction != null && isValid()) {
                ArrayList<Transaction> selectedTransactions = transaction.collectPath();

                if (selectedTransactions != null) {
                    return selectedTransactions;
                }
            }
        }

        return null;
    }

    public final Transaction setTransaction(Guard condition, State target, Action action, String desc) {
        Transaction transaction;

        if (target == null) {
            throw new IllegalArgumentException("setTransaction's argument is illegal");
        }

        if (context.isActive()) {
            throw new IllegalStateException("State Machine is active");
        }

        transaction = new Transaction(this, target, action, condition, desc);
        transactions.add(transaction);

        return transaction;
    }
}

/*
 * Holds one current state and moves it by running transaction paths. Dispatch first asks the
 * current state to take an event, and otherwise looks up that state's transactions.
 * processTransactions switches to the part of the target that lives in this region, hands deeper
 * steps to that state, and passes steps meant for other regions out through a held list.
 * holdTransactions drains at most one held list and then lets the current state fire its
 * completion transitions, so every switch is followed by a pass through it.
 */
package app.statemachine;

import text.StringUtils;

import statemachine.error.AbnormalStateException;

import java.util.ArrayList;

public class Region {
    public State currentState = null;
    public ArrayList<State> states = new ArrayList<State>();
    public ArrayList<PseudoState> pseudoStates = new ArrayList<PseudoState>();
    public StateMachine machine = null;
    public HistoryState history = null;
    public ChoiceState defaultState = null;
    public boolean hasJunction = false;

    public Region(StateMachine machine) {
        this.machine = machine;
        defaultState = new ChoiceState(this);
    }

    public final State switchTo(Transaction transaction) {
        // The target may sit inside nested machines; its ancestor in this region becomes current,
        // and null means the target belongs to another region.
        State state = findStateInRegion(transaction.target);

        if (state == null) {
            return null;
        }

        // The order is exit, then the transaction's action, then entry; on first entry nothing is
        // exited and the action does not run.
        if (currentState != null) {
            currentState.onExit();
            transaction.execute();
        }

        currentState = state;

        if (currentState instanceof StateMachine) {
        }

        currentState.onEnter();

        return currentState;
    }

    public StateMachine2 getContext() {
        return machine.context;
    }

    public synchronized boolean isActive() {
        return getContext().isActive();
    }

    // walks up the enclosing machines until reaching the state that lives in this region
    public final State findStateInRegion(State state) {
        while (state != null && state.parentRegion != this) {
            state = state.parentRegion.machine;
        }

        return state;
    }

    public final boolean processTransactions(ArrayList<Transaction> transactions, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        State state;
        Transaction transaction;

        if (transactions == null || transactions.size() == 0) {
            return false;
        }

        transaction = transactions.get(0);

        // A null target is an internal step: only its action runs, the state stays current, and
        // the step is consumed.
        if (transaction.target == null) {
            transaction.execute();
            transactions.remove(0);

            return true;
        }

        state = switchTo(transaction);
        if (state != null) {
            // The target lives directly in this region: it is entered with no path, so a nested
            // machine starts its empty regions at their defaults, and any remaining steps are
            // held.
            if (currentState == transaction.target) {
                currentState.processTransactionLists(null, holdTransactionLists);
                transactions.remove(0);

                if (transactions.size() != 0) {
                    holdTransactionLists.add(transactions);
                }

            } else {
                // The target lies deeper inside the new current state, so the whole path is passed
                // down to it.
                currentState.processTransactionLists(transactions, holdTransactionLists);
            }

            holdTransactions(holdTransactionLists);

        } else {
            // The target is outside this region, so the list is left in the held lists for an
            // enclosing region to pick up.
            holdTransactionLists.add(transactions);
        }

        return true;
    }

    public final void holdTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        if (holdTransactionLists == null) {
            throw new AbnormalStateException("holdTransactionLists is null");
        }

        // More than one pending list at this level is treated as an illegal machine.
        if (holdTransactionLists.size() > 1) {
            throw new AbnormalStateException("StateMachine is illegal");
        }

        if (holdTransactionLists.size() == 1) {
            ArrayList<Transaction> transactions = holdTransactionLists.get(0);

            holdTransactionLists.clear();
            processTransactions(transactions, holdTransactionLists);
        }

        if (currentState != null) {
            currentState.collectTransactions(holdTransactionLists);
        }
    }

    public final boolean queueTransaction(State state, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        Transaction transaction;
        ArrayList<Transaction> transactions;

        // Builds a one-step path from the current state with no action or guard; StateMachine uses
        // it to enter a region's default state.
        transaction = new Transaction(currentState, state, null, null, null);
        transactions = new ArrayList<Transaction>();
        transactions.add(transaction);

        return processTransactions(transactions, holdTransactionLists);
    }

    public final boolean dispatch(Object event, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        if (currentState == null) {
            return false;
        }

        if (currentState.dispatchEvent(event, holdTransactionLists)) {
            holdTransactions(holdTransactionLists);

            return true;

        } else {
            ArrayList<Transaction> transactions = currentState.getTransactionsFor(event);

            return processTransactions(transactions, holdTransactionLists);
        }
    }

    public final String toStateString() {
        if (states.size() == 0) {
            return "";
        }

        if (currentState == null) {
            return "";
        }

        return StringUtils.create("[").append(currentState.getName()).append("]")
                .toString();
    }
}

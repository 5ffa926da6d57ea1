/*
 * Base of every state. The constructor binds the state to its region and to the region's machine
 * context, refuses to run while the machine is active, and registers the state with its region
 * according to its kind. The other methods are hooks with do-nothing defaults that Region and
 * StateMachine call during dispatch and completion.
 */
package app.statemachine;

import statemachine.error.AbnormalStateException;

import java.util.ArrayList;
import java.util.Objects;

public abstract class State {
    public StateMachine2 context = null;
    public Region parentRegion = null;
    public String name = null;

    public State(Region parent, String label) {
        // A region is required and its machine must be idle, so states cannot be added to a
        // running machine.
        Objects.requireNonNull(parent, "parentRegion is null.");

        if (parent.isActive()) {
            throw new IllegalStateException("State Machine is active");
        }

        this.name = label;
        this.parentRegion = parent;
        this.context = parent.getContext();

        // register this state with its region according to its kind
        if (this instanceof JunctionState) {
            parent.hasJunction = true;

        } else if (this instanceof HistoryState) {
            if (parent.history != null) {
                throw new AbnormalStateException("State has already history pseudo state");
            }

            parent.history = (HistoryState)this;

        } else if (this instanceof PseudoState) {
            parent.pseudoStates.add((PseudoState)this);
            ((PseudoState)this).setNullTransaction(parent.states.get(0), null, null);
        }

        // the first state added after the region's default state becomes the default target
        if (parent.states.size() == 1) {
            // Example: when states holds only the region's ChoiceState at index 0, the state now
            // being built becomes that choice's target.
            parent.defaultState.setTransaction(null, this, null, null);
        }

        parent.states.add(this);

        // This is true only when the state just added is the region's default ChoiceState; pseudo
        // states are then pointed at it.
        if (parent.states.size() == 1) {
            for (PseudoState state : parent.pseudoStates) {
                state.setNullTransaction(parent.states.get(0), null, null);
            }
        }
    }

    /**
     * Default readiness; StateMachine overrides this to wait for its do-action and its regions.
     */
    public boolean isValid() {
        return true;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public String getName() {
        return name;
    }

    public boolean dispatchEvent(Object event, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        return false;
    }

    public ArrayList<Transaction> getActiveTransactions() {
        return null;
    }

    public void collectTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
    }

    public void processTransactionLists(ArrayList<Transaction> transactions, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
    }

    public ArrayList<Transaction> getTransactionsFor(Object event) {
        return null;
    }

    public void propagateTransactions(ArrayList<State> parents, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
    }
}

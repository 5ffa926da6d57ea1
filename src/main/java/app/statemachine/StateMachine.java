/*
 * Owns regions, entry, do and exit actions, keyed and timed transactions, and a worker thread for
 * the do-action. On entry it runs the entry actions, starts the worker, enters region substates
 * and schedules timers; on exit it tears these down before it runs the exit actions. Event lookup
 * tries the keyed map first, then completion transitions for a null event, then stub states.
 * isValid gates completion, so outgoing transitions wait until the do-action has finished and
 * every region is ready.
 */
package app.statemachine;

import app.core.DebugLog;
import app.core.task.ActionThread;
import app.ipc.BinaryUtils;

import statemachine.callback.Action;
import statemachine.callback.Callback;
import statemachine.callback.DoAction;
import statemachine.callback.Guard;
import statemachine.callback.IntProvider;
import app.statemachine.state.EventResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

// Composite state holding parallel regions; an event is taken if any region takes it.
public class StateMachine extends MultiTransactionState {

    public ArrayList<FinalState> finalStates = new ArrayList<FinalState>();
    public ArrayList<StubState> stubStates = new ArrayList<StubState>();
    /**
     * Maps an event key to the transaction it triggers; a later put with an equal key replaces the
     * earlier entry.
     */
    public HashMap<Object, Transaction> stateMap = new HashMap<Object, Transaction>();
    public ArrayList<Region> regions = new ArrayList<Region>();
    public ArrayList<Action> entryActions = new ArrayList<Action>();
    public ArrayList<DoAction> threadActions = new ArrayList<DoAction>();
    public ArrayList<Action> exitActions = new ArrayList<Action>();
    /**
     * Timers are scheduled on entry and cancelled on exit; each one dispatches its timed
     * transaction as an event.
     */
    public ArrayList<TimerEntry> timers = new ArrayList<TimerEntry>();
    /**
     * A new flag is created on each entry that has a do-action; until it is done, isValid is false
     * and completion transitions wait.
     */
    public DoAction.Completion completionFlag = null;
    public Thread worker = null;
    /**
     * Feeds a null event to the context; in getTransactionsFor a null event selects completion
     * transitions, and onExit cancels any pending post.
     */
    public Runnable deferredRunnable = new Runnable() {
        @Override
        public void run() {
            context.processEvent(null);
        }
    };

    @Override
    public final String getName() {
        // Example: a machine named Main whose regions have Idle and Link as current gives
        // Main[Idle][Link]; a region with no states or no current state adds nothing.
        StringBuffer name = new StringBuffer();

        name.append(super.getName());

        for (Region region : regions) {
            name.append(region.toStateString());
        }

        return name.toString();
    }

    public final Region createRegion() {
        Region newRegion;
        FinalState finalState;

        // The region's constructor creates its default ChoiceState, which the next state built in
        // that region will target.
        newRegion = new Region(this);
        regions.add(newRegion);

        // final states cannot be constructed, so this branch is never taken
        Iterator<FinalState> iterator = finalStates.iterator();
        if (iterator.hasNext()) {
            finalState = iterator.next();
            new PseudoState(newRegion);
            Objects.requireNonNull(finalState);
            throw new NullPointerException();
        }

        return newRegion;
    }

    @Override
    public final boolean dispatchEvent(Object event, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        boolean result = false;

        for (Region region : regions) {
            // Each region gets its own held list, because holdTransactions rejects more than one
            // list; all leftovers are then merged into the caller's list.
            ArrayList<ArrayList<Transaction>> newHoldTransactionLists = new ArrayList<ArrayList<Transaction>>();

            // Every region is offered the event, even after another region has taken it.
            if (region.dispatch(event, newHoldTransactionLists)) {
                result = true;
            }

            holdTransactionLists.addAll(newHoldTransactionLists);
        }

        return result;
    }

    public StateMachine(Region parent, Action entryAction, DoAction action, Action exitAction, String label) {
        super(parent, label);

        // Null actions are skipped here and in the add methods, so the lists contain only non-null
        // actions.
        if (entryAction != null) {
            entryActions.add(entryAction);
        }

        if (action != null) {
            threadActions.add(action);
        }

        if (exitAction != null) {
            exitActions.add(exitAction);
        }
    }

    @Override
    public final void onEnter() {
        for (Action action : entryActions) {
            if (action != null) {
                // A failing entry action is logged and swallowed, so the later actions and the
                // substate entry still take place.
                try {
                    action.perform(context.currentEvent, context.currentArgs);

                } catch (Exception e) {
                    BinaryUtils.logUtilDebug("State", DebugLog.LogKind.M, e, name);
                }
            }
        }

        if (threadActions != null && threadActions.isEmpty() == false) {
            completionFlag = new DoAction.Completion();
            worker = new ActionThread(this, context.doThreadName, context.currentEvent, context.currentArgs);
            worker.start();
        }

        // Only regions that already have a current state are entered here; empty regions are
        // started by processTransactionLists.
        for (Region region : regions) {
            if (region.currentState != null) {
                region.currentState.onEnter();
            }
        }

        for (TimerEntry timer : timers) {
            int beginInterval = -1;

            // A null initial provider counts as -1.
            if (timer.initialDelay != null) {
                beginInterval = timer.initialDelay.get();
            }

            // a negative interval leaves the timer off
            if (beginInterval < 0) {
                continue;
            }

            // Example: a value of 0 posts the tick immediately, and 500 posts it after a delay of
            // 500.
            if (beginInterval == 0) {
                context.handler.post(timer.tickRunnable);

            } else {
                context.handler.postDelayed(timer.tickRunnable, beginInterval);
            }
        }
    }

    @Override
    public final void processTransactionLists(ArrayList<Transaction> transactions, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        Transaction firstTransaction = (transactions != null && transactions.size() > 0)
                ? transactions.get(0) : null;

        for (Region region : regions) {
            ArrayList<ArrayList<Transaction>> newHoldTransactionLists = new ArrayList<ArrayList<Transaction>>();
            boolean enable = firstTransaction != null
                    && firstTransaction.target != null
                    && region.findStateInRegion(firstTransaction.target) != null;

            // Example: with regions A and B and a target inside A, A follows the path while an
            // empty B enters its default ChoiceState.
            if (enable) {
                region.processTransactions(transactions, newHoldTransactionLists);

            } else if (region.currentState == null && region.defaultState != null) {
                // queueTransaction switches to the default choice, and the choice's completion
                // step then moves the region to its first real state.
                region.queueTransaction(region.defaultState, newHoldTransactionLists);
            }

            holdTransactionLists.addAll(newHoldTransactionLists);
        }
    }

    @Override
    public final void collectTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        // getActiveTransactions returns null while isValid is false, so completion waits for the
        // do-action and the regions.
        ArrayList<Transaction> transactions = getActiveTransactions();

        if (transactions != null) {
            parentRegion.processTransactions(transactions, holdTransactionLists);
        }
    }

    @Override
    public final void propagateTransactions(ArrayList<State> parents, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
    }

    @Override
    public final boolean isValid() {
        boolean valid;

        if (completionFlag != null && completionFlag.isDone() == false) {
            return false;
        }

        valid = true;

        for (Region region : regions) {
            // Uses & so every region is evaluated. A region with a junction is ready only while a
            // JunctionState is current, other regions defer to their current state, and an empty
            // region counts as ready.
            valid = valid & (region.currentState == null ? true
                    : (region.hasJunction ? region.currentState instanceof JunctionState : region.currentState.isValid()));
        }

        return valid;
    }

    /**
     * Returns this so calls can be chained; a null action is ignored.
     */
    public StateMachine addEntryAction(Action entryAction) {
        if (entryAction != null) {
            entryActions.add(entryAction);
        }

        return this;
    }

    public StateMachine addExitAction(Action exitAction) {
        if (exitAction != null) {
            exitActions.add(exitAction);
        }

        return this;
    }

    @Override
    public final void onExit() {
        // Pending ticks are removed first, so none of them runs after this machine has exited.
        for (TimerEntry timer : timers) {
            context.handler.removeCallbacks(timer.tickRunnable);
        }

        for (Region region : regions) {
            if (region.currentState != null) {
                region.currentState.onExit();
                // Clearing the current state makes the next entry start each region from its
                // default.
                region.currentState = null;
            }
        }

        if (worker != null) {
            // onEnter sets completionFlag whenever it starts worker; notifyAll wakes any thread
            // waiting on the flag's monitor, and join then waits for the worker to end.
            synchronized (completionFlag) {
                completionFlag.done = true;
                completionFlag.notifyAll();
            }

            try {
                // An interrupt during join is only logged, and worker is cleared either way.
                worker.join();

            } catch (InterruptedException e) {
                BinaryUtils.logUtilDebug("State", DebugLog.LogKind.M, e);
            }

            worker = null;
        }

        context.handler.removeCallbacks(deferredRunnable);

        // Exit actions run last, after the substates and the worker have stopped; a failure is
        // logged and the remaining actions still run.
        for (Action action : exitActions) {
            if (action != null) {
                try {
                    action.perform(context.currentEvent, context.currentArgs);

                } catch (Exception e) {
                    BinaryUtils.logUtilDebug("State", DebugLog.LogKind.M, e, name);
                }
            }
        }
    }

    public boolean isRootMachine() {
        // True when this machine is its parent region's current state.
        return parentRegion.currentState == this;
    }

    public final Transaction setKeyedTransaction(Object key, Guard condition, State target, Action action, String desc) {
        // getTransactionsFor finds this transaction by looking up the dispatched event in
        // stateMap, so the key must equal the event object.
        Transaction transaction = new Transaction(this, target, action, condition, desc);

        stateMap.put(key, transaction);

        return transaction;
    }

    public final Transaction setTimedTransaction(Guard condition, State target, Action action, IntProvider initialInterval, IntProvider repeatInterval, String desc) {
        return setTimedTransactionWithCallback(condition, target, action, initialInterval, repeatInterval, null, desc);
    }

    public final Transaction setTimedTransactionWithCallback(Guard condition, State target, Action action, IntProvider initialInterval, IntProvider repeatInterval, Callback callback, String desc) {
        // the transaction itself is the event key the timer dispatches
        Transaction transaction = new Transaction(this, target, action, condition, desc);

        stateMap.put(transaction, transaction);
        // The timer's payload is the transaction itself, so each tick dispatches it as the event
        // and getTransactionsFor finds it in stateMap.
        timers.add(new TimerEntry(transaction, initialInterval, repeatInterval, callback));

        return transaction;
    }

    @Override
    public final ArrayList<Transaction> getTransactionsFor(Object event) {
        ArrayList<Transaction> transactions;
        // Keyed and timed transactions are checked before anything else, and no isValid check
        // applies to them here.
        Transaction transaction = stateMap.get(event);

        if (transaction != null) {
            return transaction.collectPath();
        }

        transactions = getActiveTransactions();
        // Completion transitions are offered only for a null event.
        if (event == null && transactions != null) {
            return transactions;
        }

        // Stub states are asked last, in list order, and the first non-null path is returned.
        for (StubState state : stubStates) {
            transactions = state.getTransactionsFor(event);
            if (transactions != null) {
                return transactions;
            }
        }

        return null;
    }

    public class TimerEntry {
        public Object payload = null;
        public IntProvider initialDelay = null;
        public IntProvider repeatDelay = null;
        public Callback handler = null;
        public final Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                // The tick is rescheduled before dispatching, so an onExit caused by this very
                // event removes the new post; a null or non-positive repeat makes the timer fire
                // only once.
                if (repeatDelay != null) {
                    int currentInterval = repeatDelay.get();

                    if (currentInterval > 0) {
                        context.handler.postDelayed(tickRunnable, currentInterval);
                    }
                }

                EventResult result = context.processEvent(payload, Boolean.TRUE);

                // The result is handed to the optional callback together with the payload.
                if (handler != null) {
                    handler.onResult(payload, result);
                }
            }
        };

        public TimerEntry(Object payload, IntProvider initialDelay, IntProvider repeatDelay, Callback callback) {
            this.payload = payload;
            this.initialDelay = initialDelay;
            this.repeatDelay = repeatDelay;
            this.handler = callback;
        }
    }
}

/*
 * Models one transition between states, with its actions and guards. collectPath checks every
 * non-null guard against the owning machine's current event and arguments. If all pass and the
 * target is an ordinary state, it puts itself in front of the target's active transitions; for a
 * machine, junction, final or conditional target the chain stops at this transition. execute runs
 * each action in order, logging any exception and going on to the next.
 */
package app.statemachine;

import app.core.DebugLog;
import app.ipc.BinaryUtils;
import statemachine.callback.Action;
import statemachine.callback.Guard;

import java.util.ArrayList;

public class Transaction {
	public String name = null;
	public State source = null;
	public State target = null;
	public ArrayList<Action> actions = new ArrayList<Action>();
	public ArrayList<Guard> guards = new ArrayList<Guard>();
	
	public Transaction(State source, State target, Action action, Guard guard, String name) {
		this.source = source;
		this.target = target;
		if (action != null) actions.add(action);
		if (guard != null) guards.add(guard);
		this.name = name;
	}
	
	public Transaction withAction(Action action) {
		if (action != null) actions.add(action);
		return this;
	}
	
	public final ArrayList<Transaction> collectPath() {
		boolean included = true;
		for (Guard guard : guards) {
			if (guard == null) {
				continue;
			}
			if (!guard.check(source.context.currentEvent, source.context.currentArgs)) {
				included = false;
				break;
			}
		}
		if (included == true 
				&& (target != null && target instanceof StateMachine == false && target instanceof JunctionState == false && target instanceof FinalState == false)
				&& (target instanceof ConditionalState == false)) {
			ArrayList<Transaction> ret = target.getActiveTransactions();
			// A null from the target means there is no path through it, so this transition yields
			// null too.
			if (ret == null) return null;
			ArrayList<Transaction> list = new ArrayList<Transaction>();
			list.add(this);
			list.addAll(ret);
			return list;
		} else if (included == true) {
			ArrayList<Transaction> list = new ArrayList<Transaction>();
			list.add(this);
			return list;
		}
		return null;
	}
	
	public final void execute() {
		for (Action action : actions) {
			if (action == null) {
				continue;
			}
			try {
				action.perform(source.context.currentEvent, source.context.currentArgs);
			} catch (Exception e) {
				BinaryUtils.logUtilDebug("Transaction", DebugLog.LogKind.M, e, 
						source == null ? null : source.name, " -> ", target == null ? null : target.name,
						" transaction action occur Exception.", e.getMessage());
			}
		}
	}
	
	@Override
	public String toString() {
		return name;
	}
}

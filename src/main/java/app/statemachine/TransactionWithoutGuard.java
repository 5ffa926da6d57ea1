/*
 * Creates a transition that never has a guard, throwing IllegalArgumentException after
 * construction if the target is an ActiveState.
 */
package app.statemachine;

import statemachine.callback.Action;

public class TransactionWithoutGuard extends Transaction {
	public TransactionWithoutGuard(State source, State target, Action action, String name) {
		super(source, target, action, null, name);
		if (target instanceof ActiveState) {
			throw new IllegalArgumentException("TransactionWithoutGuard can not have next state of JunctionPseudoState.");
		}
	}
}

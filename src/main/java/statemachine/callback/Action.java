/*
 * Declares the work a transition performs with the current event and arguments.
 */
package statemachine.callback;

public interface Action {
	public void perform(Object event, Object... args);
}

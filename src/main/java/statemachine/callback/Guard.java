/*
 * Declares a test that decides whether a transition may fire for an event and its arguments.
 */
package statemachine.callback;

public interface Guard {
	public boolean check(final Object event, final Object... args);
}

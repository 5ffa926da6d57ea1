/*
 * Declares a source of a single int value.
 */
package statemachine.callback;

public interface IntProvider {
	public int get();
}

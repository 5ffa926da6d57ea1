/*
 * Receives an event together with the result of processing it.
 */
package statemachine.callback;

import app.statemachine.state.EventResult;

public interface Callback {
	public void onResult(final Object event, final EventResult state);
}

/*
 * Defines work that is dispatched with a Completion, whose done flag a caller can poll or wait on.
 */
package statemachine.callback;

import app.core.DebugLog;
import app.ipc.BinaryUtils;

public abstract class DoAction {
	
	public static class Completion {
		public boolean done = false;
		
		public synchronized boolean isDone() {
			return done;
		}

		// waits until done is set or the timeout (in milliseconds) has elapsed
		public synchronized void awaitDone(long timeout) {
			try {
				long failTime = 0;
				// The remaining time is cut by each wait's elapsed milliseconds, so wakeups do not
				// extend the total. A timeout of zero or less returns at once, and an interrupt is
				// logged and ends the wait.
				while (!done && timeout > 0) {
					failTime = System.nanoTime();
					wait(timeout);
					timeout -= (System.nanoTime() - failTime) / 1000000L;
				}
			} catch (InterruptedException e) {
				BinaryUtils.logUtilDebug("IDoAction", DebugLog.LogKind.M, e, e.getMessage());
			}
		}
	}
	
	public abstract void dispatch(final Completion completion, final Object event, final Object... args);
}

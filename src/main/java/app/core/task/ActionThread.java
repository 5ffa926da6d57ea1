/*
 * Runs a state machine's thread actions in order on a separate thread, passing each the shared
 * completion flag and the arguments. An action that throws is logged at error level and the loop
 * moves on; it stops early once an action marks the flag done.
 */
package app.core.task;

import android.os.Process;
import android.util.Log;

import app.core.DebugLog;
import app.statemachine.StateMachine;
import statemachine.callback.DoAction;

import java.util.Iterator;
import java.util.Objects;

public class ActionThread extends Thread {
	public final Object arg;
	public final Object[] args;
	public final StateMachine queue;

	@Override
	public void run() {
		String tag = "[UTIL]";

		Iterator it = this.queue.threadActions.iterator();

		while (it.hasNext()) {
			DoAction act = (DoAction) it.next();
			Objects.requireNonNull(act);
			Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

			try {
				act.dispatch(this.queue.completionFlag, this.arg, this.args);
			} catch (Exception e) {
				DebugLog.LogKind kind = DebugLog.LogKind.M;
				Object[] params = {this.queue.name};
				if (DebugLog.logLevel <= Log.ERROR) {
					DebugLog.writeError(tag, "State", "startDoAction", e, DebugLog.formatMessage(kind, params));
				}
			}

			if (this.queue.completionFlag.isDone()) {
				break;
			}
		}

		if (!this.queue.completionFlag.isDone()) {
			DoAction.Completion flag = this.queue.completionFlag;
			// Setting done under the flag's monitor and notifying wakes any thread waiting on it;
			// the deferred runnable is posted only here, so not when an action finished the flag.
			synchronized (flag) {
				flag.done = true;
				flag.notifyAll();
			}
			this.queue.context.handler.post(this.queue.deferredRunnable);
		}
	}

	public ActionThread(StateMachine machine, String threadName, Object arg, Object[] args) {
		super(threadName);
		this.queue = machine;
		this.arg = arg;
		this.args = args;
	}
}

/*
 * Runs a state-machine region on its own HandlerThread so that events are handled one at a time.
 * Callers post events with postEvent or block on issueEventSync. Both end in processEvent, which
 * records the event and arguments for guards and actions, dispatches the event, then keeps
 * dispatching null events until no further transition fires. startThread must come first, because
 * both entry points give up while handler is null.
 */
package app.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import app.core.DebugLog;
import app.ipc.BinaryUtils;
import statemachine.callback.Callback;
import statemachine.error.AbnormalStateException;
import app.statemachine.state.EventResult;
import text.StringUtils;

import java.util.ArrayList;

public class StateMachine2 extends Region {
	public HandlerThread thread = null;
	public Handler handler = null;
	public int priority = Process.THREAD_PRIORITY_DEFAULT;
	public boolean started = false;
	/**
	 * Counts constructed instances, and the value at construction is built into both thread names.
	 */
	public static int instanceCount = 0;
	public String threadName = null;
	public String doThreadName = null;
	/**
	 * currentEvent and currentArgs are what Transaction guards and actions read during
	 * processEvent. Both are cleared when it returns.
	 */
	public Object currentEvent = null;
	public Object[] currentArgs = null; 
	public String currentStateName = null;
	
	public StateMachine2(final String name) {
		super(null);
		threadName = StringUtils.appendAndBuild(new StringBuilder().append("StateMachine").append(":").append(name).append("("), instanceCount, ")");
		doThreadName = StringUtils.appendAndBuild(new StringBuilder().append("StateMachine").append("(DO)").append(":").append(name).append("("), instanceCount, ")");
		++instanceCount;
	}
	
	public StateMachine2(final String name, final int priority) {
		super(null);
		threadName = StringUtils.appendAndBuild(new StringBuilder().append("StateMachine").append(":").append(name).append("("), instanceCount, ")");
		doThreadName = StringUtils.appendAndBuild(new StringBuilder().append("StateMachine").append("(DO)").append(":").append(name).append("("), instanceCount, ")");
		this.priority = priority;
		++instanceCount;
	}
	
	@Override
	public final StateMachine2 getContext() {
		return this;
	}
	
	@Override
	public void finalize() throws Throwable {
		try {
			if (thread != null) {
				thread.quitSafely();
			}
		} finally {
			super.finalize();
		}
	}
	
	@Override
	public final synchronized boolean isActive() {
		return started;
	}
	
	/**
	 * Set true when a synchronous event is issued and false once the handler thread has processed
	 * it.
	 */
	public boolean pending = false;
	
	public void postEvent(final Object event, final Callback callback, final Object... args) {
		if (handler == null) {
			DebugLog.logWarnCaller("[UTIL]", "StateMachine", DebugLog.LogKind.M, "Handler is null");
			return;
		}
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Runs on the handler thread, so the callback also receives its result there.
				final EventResult state = processEvent(event, args);
				if (callback != null) {
					callback.onResult(event, state);
				}
			}
		};
		handler.post(runnable);
	}	
	
	public static class Holder<E> {
		public E value;
	}
	
	/**
	 * Blocks until the handler thread has processed the event. It refuses to run on the DO thread
	 * or on the machine's own thread, where the posted message could never run while this call
	 * waits.
	 */
	public EventResult issueEventSync(final Object event, final Object... args) {
		if (Thread.currentThread().getName().compareTo(doThreadName) == 0) {
			throw new IllegalThreadStateException("Cannot call method(issueEventSync) in do callback thread.");
		}
		if (Thread.currentThread().getName().compareTo(threadName) == 0) {
			throw new IllegalThreadStateException(StringUtils.newBuilder("Cannot call method(issueEventSync) in ").append(threadName).toString());
		}
		pending = true;
		// callPending, not holder.value, is the wait condition. Spurious wakeups therefore loop
		// back, and a null result still ends the wait.
		final boolean[] callPending = { true };
		final Holder<EventResult> holder = new Holder<EventResult>();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				holder.value = processEvent(event, args); 
				// The flag is cleared and notify sent under the lock the waiter holds, so the
				// notification cannot fall between the waiter's check and its wait.
				synchronized (holder) {
					pending = false;
					callPending[0] = false;
					holder.notify();
				}
			}
		};
		if (handler == null) {
			DebugLog.logWarnCaller("[UTIL]", "StateMachine", DebugLog.LogKind.M, "Handler is null");
			return EventResult.ABNORMAL_STATE;
		}
		handler.post(runnable);
		try {
			synchronized (holder) {
				while (callPending[0]) {
					holder.wait();
				}
			}
		} catch (InterruptedException e) {
			// The message is removed only if it has not yet run. A run already in progress still
			// completes, while UNKNOWN is returned.
			BinaryUtils.logUtilDebug("StateMachine", DebugLog.LogKind.M, e, e.getMessage());
			handler.removeCallbacks(runnable);
			return EventResult.UNKNOWN;
		}
		return holder.value;
	}
	
	/**
	 * Null args, a length mismatch or a null class all fail, while a null argument matches any
	 * class. Example: classes {String, Integer} give true for ("a", null) and false for ("a",
	 * "b").
	 */
	public static Boolean argsMatch(Class[] classes, Object... args) {
		if (args == null) {
			return false;
		}
		if (args.length != classes.length) {
			DebugLog.logErrorCaller("[UTIL]", "StateMachine", DebugLog.LogKind.M, "eventArgs length is not match.");
			return false;
		}
		for (int i = 0; i < classes.length; i++) {
			if (classes[i] == null) {
				return false;
			}
			if (args[i] == null) {
				continue;
			}
			if (!classes[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Synchronized so that no two threads dispatch at once. The first dispatch alone decides
	 * SUCCESS or IGNORE. The null-event loop then fires follow-on transitions with the same paths
	 * list until dispatch returns false. Either caught exception becomes ABNORMAL_STATE.
	 */
	public final synchronized EventResult processEvent(final Object event, final Object... args) {
		currentEvent = event;
		currentArgs = args;
		currentStateName = toString();
		EventResult ret;
		try {
			ArrayList<ArrayList<Transaction>> paths = new ArrayList<ArrayList<Transaction>>();
			if (dispatch(event, paths)) {
				ret = EventResult.SUCCESS;
				toStateString();
			} else {
				ret = EventResult.IGNORE;
			}
			while (dispatch(null, paths)) {
				toStateString();
			}
		} catch (AbnormalStateException e) {
			BinaryUtils.logUtilDebug("StateMachine", DebugLog.LogKind.M, e, "StateMachine is abnormal. ", e.getMessage());
			ret = EventResult.ABNORMAL_STATE;
		} catch (IllegalThreadStateException e) {
			BinaryUtils.logUtilDebug("StateMachine", DebugLog.LogKind.M, e, "StateMachine is abnormal. ", e.getMessage());
			ret = EventResult.ABNORMAL_STATE;
		}
		currentArgs = null;
		currentEvent = null;
		return ret;
	}
	
    /**
     * The handler must exist before issueEventSync posts to it. A transition to defaultState is
     * queued when no state is current, and the final null event is then processed on the new
     * thread while this call waits.
     */
    public final void startThread() {
    	thread = new HandlerThread(threadName, priority);
    	thread.start();
    	handler = new Handler(thread.getLooper());
    	ArrayList<ArrayList<Transaction>> paths = new ArrayList<ArrayList<Transaction>>();
		if (currentState == null && defaultState != null) {
			queueTransaction(defaultState, paths);
		}
		started = true;
		issueEventSync(null);
    }
    
	/**
	 * Any exception from toStateString yields "ERROR", so printing the machine does not throw.
	 */
	@Override
	public String toString() {
		String me = null;
		try {
			me = toStateString();
		} catch (Exception e) {
			BinaryUtils.logUtilDebug("StateMachine", DebugLog.LogKind.M, e, e.getMessage());
			me = "ERROR";
		}
		return me;
	}
}

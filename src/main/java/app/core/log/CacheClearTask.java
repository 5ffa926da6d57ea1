/*
 * When run, empties the shared DebugLog queue under its lock, printing any exception instead of
 * throwing it.
 */
package app.core.log;

import android.os.Handler;

import app.core.DebugLog;

public class CacheClearTask implements Runnable {

	@Override
	public void run() {
	
		try{
			Handler h = DebugLog.handler;
			
			Object lock = DebugLog.queueLock;
			synchronized (lock) {
				DebugLog.logQueue.clear();
			}
			
		}catch (Exception e) {
			e.printStackTrace();			
		}

	}
}

/*
 * Formats debug log lines and does the output work off the caller's thread. Each log call builds a
 * prefix from the key, thread name, class and method, formats its arguments with formatMessage,
 * and posts the output work to one lazily created, lowest-priority HandlerThread. Error and
 * warning output goes to Android's Log and to writeEntry. writeEntry timestamps the line, appends
 * it to the shared logQueue under queueLock, and submits a CacheClearTask to the single-thread
 * writer only when the queue was empty. logLevel gates the error, warn and verbose paths, while
 * the logAlways paths are never gated.
 */
package app.core;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import app.core.log.CacheClearTask;
import app.core.log.InfoLogTask;
import app.core.log.SummaryLogTask;
import app.ipc.BinaryUtils;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@SuppressLint("SimpleDateFormat")
public class DebugLog {
	/**
	 * S, E and SE make formatMessage wrap the text in Start, End or Start/End, while M and
	 * LogKindNum add no prefix.
	 */
	public static enum LogKind {
		S
		, E
		, SE
		, M
		, LogKindNum
		;
	}
	/**
	 * Created on first use by getHandler, and all posted log work runs on its one thread in
	 * posting order.
	 */
	static public Handler handler = null;
	/**
	 * Holds formatted entries, and every access in this file holds queueLock.
	 */
	static public LinkedList<String> logQueue = new LinkedList<String>();
	static public final Object queueLock = new Object();
	/**
	 * A single worker thread at minimum priority, so submitted tasks run one at a time.
	 */
	static public final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setPriority(Thread.MIN_PRIORITY);
			return t;
		}
	});
	/**
	 * Compared with android.util.Log levels: 4 is Log.INFO, so verbose, warn and error output all
	 * pass, while 5 (WARN) would drop verbose.
	 */
	static public int logLevel = 4;
	
	/**
	 * Synchronized so that two first callers cannot each start a thread.
	 */
	static public synchronized Handler getHandler() {
		if (handler == null) {
			HandlerThread thread = new HandlerThread(DebugLog.class.getSimpleName(), Process.THREAD_PRIORITY_LOWEST);
			thread.start();
			handler = new Handler (thread.getLooper());
		}
		return handler;
	}
	
	static public String buildPrefix(String key, String clazz, String method) {
		String threadName = Thread.currentThread().getName();
		if (TextUtils.isEmpty(threadName)) {
			threadName = Long.toString(Thread.currentThread().getId());
		}
		// Keeps only the text after the last dot, so "pool.worker.3" becomes "3". A name without a
		// dot is kept whole because lastIndexOf returns -1.
		threadName = threadName.substring(threadName.lastIndexOf(".") + 1);
		return new StringBuffer().append(key).append(" [").append(threadName).append("] ")
				.append(clazz).append("#").append(method).toString();
	}
	
	/**
	 * A single non-null argument is used as is, with an Object[] going through arrayToString.
	 * Otherwise arguments are joined with no separator, and byte arrays are shown as 0x plus hex.
	 * Example: kind S with ("id=", 7) gives "Start(id=7)", and kind E with no arguments gives
	 * "End".
	 */
	static public String formatMessage(final LogKind kind, final Object... args) {
		String arg = "";
		if (args != null && args.length == 1 && args[0] != null) {
			if (args[0] instanceof Object[]) {
				arg = arrayToString( (Object[]) args[0]);
			} else {
				arg = args[0].toString();
			}
		} else if (args != null) {
			StringBuffer buffer = new StringBuffer();
			for (Object item: args) {
				String text = null;
				if (item instanceof Object[]) {
					text = arrayToString((Object[]) item);
				} else if (item instanceof byte[]) {
					text = "0x" + BinaryUtils.bytesToHex((byte[]) item);
				} else {
					text = String.valueOf(item);
				}
				buffer.append(text);
			}
			arg = buffer.toString();
		}
		String prefix;
		switch (kind) {
		case SE:
			prefix = "Start/End";
			break;
		case S:
			prefix = "Start";
			break;
		case E:
			prefix = "End";
			break;
		default:
			prefix = "";
			break;
		}
		// Reference comparison works because prefix only ever holds one of the literals assigned
		// in the switch.
		if (prefix != "") {
			if (!arg.equals("")) {
				arg = prefix + "(" + arg + ")";
			} else {
				arg = prefix;
			}
		}
		return arg;
	}
	
	/**
	 * Nested arrays expand recursively, and the trailing ", " is cut only when something was
	 * written. So {1, {2, 3}} gives "[1, [2, 3]]" and an empty array gives "[]".
	 */
	static public String arrayToString(Object[] objs) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		for (Object item: objs) {
			if (item instanceof Object[]) {
				buffer.append(arrayToString((Object[]) item));
			} else {
				buffer.append(item);
			}
			buffer.append(", ");
		}
		if (objs.length > 0) {
			buffer.setLength(buffer.length() - 2);
		}
		buffer.append("]");
		return buffer.toString();
	}
	
	static public void writeError(final String key, final String clazz, final String method, final Throwable exception, final String message) {
		final String prefix = buildPrefix(key, clazz, method);
		// Taken on the caller's thread, so the entry records when the call was made, not when the
		// handler runs it.
		final Calendar now = Calendar.getInstance();
		Handler handler = getHandler ();
		handler.post (new Runnable() {
			@Override
			public void run() {
				Log.e(prefix, message, exception);
				writeEntry("E/" + prefix, message, exception, now);
			}
		});
	}
	
	static public void writeWarn(final String key, final String clazz, final String method, final Throwable exception, final String message) {
		final String prefix = buildPrefix(key, clazz, method);
		final Calendar now = Calendar.getInstance();
		Handler handler = getHandler ();
		handler.post (new Runnable() {
			@Override
			public void run() {
				Log.w(prefix, message, exception);
				writeEntry("W/" + prefix, message, exception, now);
			}
		});
	}
	
	/**
	 * Builds a line as MM-dd HH:mm:ss.SSS, then ": ", the prefix, ": ", the detail and a newline.
	 * If there is a throwable, its message follows on its own line.
	 */
	static public void writeEntry(String prefix, String detail, Throwable exception, Calendar now) {
		synchronized(DebugLog.class) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(String.format(Locale.US, "%1$02d", now.get(Calendar.MONTH) + 1)).append("-");
			buffer.append(String.format(Locale.US, "%1$02d", now.get(Calendar.DAY_OF_MONTH))).append(" ");
			buffer.append(String.format(Locale.US, "%1$02d", now.get(Calendar.HOUR_OF_DAY))).append(":");
			buffer.append(String.format(Locale.US, "%1$02d", now.get(Calendar.MINUTE))).append(":");
			buffer.append(String.format(Locale.US, "%1$02d", now.get(Calendar.SECOND))).append(".");
			buffer.append(String.format(Locale.US, "%1$03d", now.get(Calendar.MILLISECOND)));
			buffer.append(": ").append(prefix);
			buffer.append(": ");
			if (detail != null) {
				buffer.append(detail);
			}
			buffer.append("\n");
			if (exception != null) {
				buffer.append(exception.getMessage()).append("\n");
			}
			
			boolean writeLog;
			synchronized (queueLock) {
				logQueue.offer(buffer.toString());
				// A task is submitted only when this entry is the queue's only element. Entries
				// added while the queue already holds something submit nothing.
				writeLog = logQueue.size() < 2;
			}
			if (writeLog) {
				writer.submit(new CacheClearTask());
			}
		}
	}
	
	/**
	 * Index 5 assumes a fixed stack depth, so this must be called directly from a Caller method;
	 * an extra wrapper frame shifts which method is reported, and a shorter stack (a Caller method
	 * called from a thread's run) reports its outermost frame.
	 */
	public static String getCallerMethod() {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		String method = elements[Math.min(5, elements.length - 1)].getMethodName();
		return method;
	}
	
	public static void logError( 
				final String key, final String clazz, final String method, 
				final LogKind kind, final Object... args) {
		// Log.ERROR is 6, so errors are written while logLevel is 6 or below.
		if (logLevel <= Log.ERROR) {
			String message = formatMessage(kind, args);
			writeError(key, clazz, method, null, message);
		}
	}
	
	public static void logErrorCaller( 
				final String key, final String clazz,
				final LogKind kind, final Object... args) {
		if (logLevel <= Log.ERROR) {
			String method = getCallerMethod();
			String message = formatMessage(kind, args);
			writeError(key, clazz, method, null, message);
		}
	}	

	public static void logVerbose( 
			String key, final String clazz, final String method,
			final LogKind kind, final Object... args) {
		if (logLevel <= Log.INFO) {
			final String message = formatMessage(kind, args);
			String prefix = buildPrefix( key, clazz, method);
			Calendar now = Calendar.getInstance();
			// Verbose output is handed to InfoLogTask on the handler thread instead of going
			// through writeEntry.
			Runnable task = new InfoLogTask(prefix, message, now);
			Handler handler = getHandler ();
			handler.post(task);
		}
	}
	
	public static void logVerboseCaller( 
				String key, final String clazz,
				final LogKind kind, final Object... args) {
		if (logLevel <= Log.INFO) {
			String method = getCallerMethod();
			final String message = formatMessage(kind, args);
			String prefix = buildPrefix( key, clazz, method);
			Calendar now = Calendar.getInstance();
			Runnable task = new InfoLogTask(prefix, message, now);
			Handler handler = getHandler ();
			handler.post(task);
		}
	}
	
	/**
	 * Not gated by logLevel, and output goes through SummaryLogTask.
	 */
	public static void logAlways( 
			String key, final String clazz, final String method,
			final LogKind kind, final Object... args) {
		final String message = formatMessage(kind, args);
		String prefix = buildPrefix( key, clazz, method);
		Calendar now = Calendar.getInstance();
		Runnable task = new SummaryLogTask(prefix, message, now);
		Handler handler = getHandler ();
		handler.post(task);
	}
	
	public static void logAlwaysCaller( 
				String key, final String clazz,
				final LogKind kind, final Object... args) {
		String method = getCallerMethod();
		final String message = formatMessage(kind, args);
		String prefix = buildPrefix( key, clazz, method);
		Calendar now = Calendar.getInstance();
		Runnable task = new SummaryLogTask(prefix, message, now);
		Handler handler = getHandler ();
		handler.post(task);
	}	
	
	public static void logWarn( 
			final String key, final String clazz, final String method,
			final LogKind kind, final Object... args) {
		// Log.WARN is 5, so warnings pass while logLevel is 5 or below.
		if (logLevel <= Log.WARN) {
			String message = formatMessage(kind, args);
			writeWarn(key, clazz, method, null, message);
		}
	}
	
	public static void logWarnCaller( 
				final String key, final String clazz,
				final LogKind kind, final Object... args) {
		if (logLevel <= Log.WARN) {
			String method = getCallerMethod();
			String message = formatMessage(kind, args);
			writeWarn(key, clazz, method, null, message);
		}
	}
}

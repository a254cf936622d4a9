/*
 * Static logging helpers that write to two sinks. The log overloads send each message to an SLF4J
 * logger named by the tag, always at error level and with no level check. The v/i/d/w/e methods go
 * through printAndroidSystemLog, which drops calls below the shared, mutable LOGLEVEL and
 * otherwise writes to Android logcat. Logcat text is the message followed by the throwable's
 * class, its message and, unless the tag is APP_WARN, its stack trace.
 */
package com.welbefen.android.core.common.log;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MxLog {
	public static final int LEVEL_VERBOSE = Log.VERBOSE;

	public static final int LEVEL_DEBUG = Log.DEBUG;

	public static final int LEVEL_INFO = Log.INFO;

	public static final int LEVEL_WARN = Log.WARN;

	public static final int LEVEL_ERROR = Log.ERROR;

	/**
	 * Public and mutable, and read on every v/i/d/w/e call; the default ERROR lets only e() reach
	 * logcat, while setting LEVEL_DEBUG lets d, i, w and e through but still drops v.
	 */
	public static int LOGLEVEL = Log.ERROR;

	public static final String ALIVE = "mxalive"; // application lifecycle

	public static final String PUSH = "mxpush"; // push message log

	public static final String MESSAGE = "mxmessage"; // message

	public static final String MDM = "mxmdm"; // mdm

	public static final String APPTUNNEL = "apptunnel"; // apptunnel

	public static final String VIDEO = "mxvideo"; // mxvideo

	public static final String ERROR = "error"; // error tag

	public static final String H5LOG = "web_error"; // webview console.error
													// tag

	public static final String H5LOG_DETAIL = "web_console"; // webview
																// console.info
																// tag

	public static final String APP_WARN = "mx_app_warning"; // App warning tag, logged without stack trace

	public static final String WEB = "web"; // web log tag

	public static final String APPS = "apps"; // public account and other apps

	public static final String DEBUG = "mxdebug"; // test

	public static final String HR = "mxhr"; // HR
	public static final String MAIL = "mxmail"; // mail

	public static final String PEDOMETER = "pedometer"; // Pedometer

	public static void init() {
	}

	/**
	 * The tag is ignored, and the test matches the threshold check in printAndroidSystemLog, so
	 * callers can skip building costly messages that would be dropped.
	 */
	public static boolean isLoggable(String tag, int level) {
		return level >= LOGLEVEL;
	}

	/**
	 * LOGLEVEL does not apply here, and every overload reports at SLF4J error level whatever the
	 * severity of the content.
	 */
	public static void log(String tag, String msg) {
		Logger logger = LoggerFactory.getLogger(tag);
		if (logger == null) {
			return;
		}
		logger.error(msg);

	}

	public static void log(String tag, String msg, Object arg1) {
		Logger logger = LoggerFactory.getLogger(tag);
		if (logger == null) {
			return;
		}
		logger.error(msg, arg1);

	}

	public static void log(String tag, String msg, Object arg1, Object arg2) {
		Logger logger = LoggerFactory.getLogger(tag);
		if (logger == null) {
			return;
		}
		logger.error(msg, arg1, arg2);

	}

	/**
	 * The array is handed on as SLF4J format arguments, so placeholders in msg are filled in by
	 * the SLF4J backend, not by String.format.
	 */
	public static void log(String tag, String msg, Object... arg) {
		Logger logger = LoggerFactory.getLogger(tag);
		if (logger == null) {
			return;
		}
		logger.error(msg, arg);

	}

	public static void log(String tag, Throwable t) {
		Logger logger = LoggerFactory.getLogger(tag);
		if (logger == null) {
			return;
		}
		// The tag is passed as the message text, so the entry shows the tag name next to the
		// throwable.
		logger.error(tag, t);

	}

	public static void log(String tag, String msg, Throwable t) {
		Logger logger = LoggerFactory.getLogger(tag);
		if (logger == null) {
			return;
		}
		logger.error(msg, t);

	}

	public static void v(String tag, String msg) {
		printAndroidSystemLog(tag, msg, Log.VERBOSE);
	}

	public static void v(String tag, Throwable t) {
		printAndroidSystemLog(tag, t, Log.VERBOSE);
	}

	public static void v(String tag, String msg, Throwable t) {
		printAndroidSystemLog(tag, msg, t, Log.VERBOSE);
	}

	public static void i(String tag, String msg) {
		printAndroidSystemLog(tag, msg, Log.INFO);
	}

	public static void i(String tag, Throwable t) {
		printAndroidSystemLog(tag, t, Log.INFO);
	}

	public static void i(String tag, String msg, Throwable t) {
		printAndroidSystemLog(tag, msg, t, Log.INFO);
	}

	public static void d(String tag, String msg) {
		printAndroidSystemLog(tag, msg, Log.DEBUG);
	}

	public static void d(String tag, String msg, Object... params) {
		// String.format uses % specifiers and runs before the level check, so the formatting cost
		// is paid even when debug output is filtered out, and a mismatched format throws.
		printAndroidSystemLog(tag, String.format(msg, params), Log.DEBUG);
	}

	public static void d(String tag, Throwable t) {
		printAndroidSystemLog(tag, t, Log.DEBUG);
	}

	public static void d(String tag, String msg, Throwable t) {
		printAndroidSystemLog(tag, msg, t, Log.DEBUG);
	}

	public static void w(String tag, String msg) {
		printAndroidSystemLog(tag, msg, Log.WARN);
	}

	public static void w(String tag, Throwable t) {
		printAndroidSystemLog(tag, t, Log.WARN);
	}

	public static void w(String tag, String msg, Throwable t) {
		printAndroidSystemLog(tag, msg, t, Log.WARN);
	}

	public static void e(String tag, String msg) {
		printAndroidSystemLog(tag, msg, Log.ERROR);
	}

	public static void e(String tag, Throwable t) {
		printAndroidSystemLog(tag, t, Log.ERROR);
	}

	public static void e(String tag, String msg, Throwable t) {
		printAndroidSystemLog(tag, msg, t, Log.ERROR);
	}

	private static void printAndroidSystemLog(String tag, String msg, int level) {
		printAndroidSystemLog(tag, msg, null, level);
	}

	private static void printAndroidSystemLog(String tag, Throwable t, int level) {
		printAndroidSystemLog(tag, null, t, level);
	}

	private static void printAndroidSystemLog(String tag, String msg, Throwable t, int level) {
		// The text is built before the filter, so stack traces are rendered even for calls that
		// are then dropped.
		String printMsg = getPrintMsg(tag, msg, t);
		// Returns early when the level is under the threshold, when the tag is null, or when both
		// msg and t are null.
		if ((level < LOGLEVEL) || (tag == null) || (printMsg == null)) {
			return;
		}

		switch (level) {
			case Log.DEBUG:
				Log.d(tag, printMsg);
				break;
			case Log.VERBOSE:
				Log.v(tag, printMsg);
				break;
			case Log.ERROR:
				Log.e(tag, printMsg);
				break;
			case Log.INFO:
				Log.i(tag, printMsg);
				break;
			case Log.WARN:
				Log.w(tag, printMsg);
				break;
			// A level that passes the threshold but is not one of the five constants, such as
			// Log.ASSERT, prints nothing.
			default:
				break;
		}
	}

	private static String getPrintMsg(String tag, String msg, Throwable t) {
		if (msg == null && t == null) {
			return null;
		}
		// When only a throwable is given, the result starts with the newline from
		// getExceptionMessage.
		return (msg == null ? "" : msg) + getExceptionMessage(tag, t);
	}

	public static String getStackTraceString(Throwable throwable) {
		return Log.getStackTraceString(throwable);
	}

	private static String getExceptionMessage(String tag, Throwable t) {
		if (t == null) {
			return "";
		}

		// With an IOException whose message is "disk full" and tag APP_WARN, this gives "\n
		// java.io.IOException: disk full \n"; any other tag appends the full stack trace, and a
		// null message prints as "null".
		return String.format("\n %s: %s \n%s", t.getClass().getName(), t.getMessage(), APP_WARN.equals(tag) ? "" : getStackTraceString(t));
	}
}

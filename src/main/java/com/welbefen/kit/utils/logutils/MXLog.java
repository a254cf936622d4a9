/*
 * Offers two separate logging routes keyed by a tag. The log overloads pass the message to the
 * SLF4J logger of that name, always at error level, so it reaches whatever appenders
 * LogConfigurator attached for the tag; the tag constants here are those logger names. The v, d,
 * i, w and e methods skip SLF4J and print straight to android Log, but only when the level passes
 * the shared LOGLEVEL threshold. They append the exception class and message and, except for the
 * warning tag, the stack trace.
 */
package com.welbefen.kit.utils.logutils;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MXLog {

	/**
	 * Priority constant for the println method; use MXLog.d.
	 */
	public static final int	 LEVEL_DEBUG		= 3;

	/**
	 * Priority constant for the println method; use MXLog.i.
	 */
	public static final int	 LEVEL_INFO			= 4;

	/**
	 * Priority constant for the println method; use MXLog.v.
	 */
	public static final int	 LEVEL_VERBOSE		= 2;

	/**
	 * Priority constant for the println method; use MXLog.w.
	 */
	public static final int	 LEVEL_WARN			= 5;

	/**
	 * Priority constant for the println method; use MXLog.e.
	 */
	public static final int	 LEVEL_ERROR		= 6;

	/**
	 * Priority constant for the println method.
	 */
	public static final int	 LEVEL_ASSERT		= 7;

	/**
	 * Shared threshold for the android-log route; it stays at LEVEL_ERROR until LogConfigurator
	 * overwrites it from resources.
	 */
	public static int			 LOGLEVEL			= MXLog.LEVEL_ERROR;

	/**
	 * These tags serve as logger names and, for the built-in ones, as part of each log file name,
	 * so a changed value moves that tag's files.
	 */
	public final static String	 PUSH				= "mxpush";
	public final static String	 MESSAGE			= "mxmessage";
	/**
	 * 异步调用Web端网络接口调用 主要用于收集Web端网络调试请求
	 */
	public final static String	 WEB				= "web";
	/**
	 * 主要用于收集应用异常，比如网络请求问题、应用接口返回异常
	 */
	public final static String	 ERROR				= "error";

	/**
	 * 步数记录，比如手机步数服务 计步算法、网络上传问题，重置问题
	 */
	public final static String	 PEDOMETER			= "pedometer";

	/**
	 * Web端日志，主要用于查询Web端异常代码信息、比如js错误、异常问题
	 */
	public final static String	 H5LOG				= "web_error";

	/**
	 * Web端日志，记录详细数据，android对应html5中的console日志，主要用于开发人员查询Web端console打印日志
	 */
	public final static String	 H5LOG_DETAIL		= "web_console";

	/**
	 * 全局调试日志，通过native端动作打印开发人员关注的调试信息，主要用于关注程序bug，比如业务逻辑bug和程序crash
	 */
	public final static String	 DEBUG				= "mxdebug";

	public final static String	 ALIVE				= "mxalive";

	public final static String	 APPS				= "apps";

	public final static String	 HR					= "mxhr";
	/**
	 * 用于记录tus服务上传文件时候的相关信息
	 */
	public final static String	 TUS				= "tus";
	/**
	 * 用于记录图片框架(Glide)的相关信息
	 */
	public final static String	 IMAGE				= "glide";

	public final static String	 MQTTPROCESS		= "mxmqttprocess";

	public final static String	 MAIL				= "mxmail";

    public final static String   MDM                = "mxmdm";

	public final static String	 VIDEO				= "mxvideo";

	public final static String	 APPTUNNEL			= "apptunnel";

	/**
	 * 客户端预警日志, 异常只记录信息, 不打印堆栈
	 */
	public static final String	 APP_WARN			= "mx_app_warning";

	public static void init() {
		/**
		 * 当前支持：
		 * 2:VERBOSE,
		 * 3:DEBUG,
		 * 4:INFO,
		 * 5:WARN,
		 * 6:ERROR,
		 * 7:ASSERT
		 */

	}

	/**
	 * Only the level is compared and the tag is ignored: with LOGLEVEL 4, a debug call (3) is
	 * dropped while a warn call (5) passes.
	 */
	public static boolean isLoggable(String tag, int level) {
		if (level >= LOGLEVEL) {
			return true;
		}

		return false;
	}

	/**
	 * Logs at error level whatever the message's real severity; format uses SLF4J {} placeholders,
	 * not String.format.
	 */
	public static void log(String tag, String format) {
		Logger l = LoggerFactory.getLogger(tag);
		if (l != null) {
			l.error(format);
		}
	}

	public static void log(String tag, String format, Object p1) {
		Logger l = LoggerFactory.getLogger(tag);
		if (l != null) {
			l.error(format, p1);
		}
	}

	public static void log(String tag, String format, Object p1, Object p2) {
		Logger l = LoggerFactory.getLogger(tag);
		if (l != null) {
			l.error(format, p1, p2);
		}
	}

	public static void log(String tag, String format, Object... params) {
		Logger l = LoggerFactory.getLogger(tag);
		if (l != null) {
			l.error(format, params);
		}
	}

	/**
	 * The tag is passed as the message text, so the logged line shows the tag followed by the
	 * throwable.
	 */
	public static void log(String tag, Throwable tr) {
		Logger l = LoggerFactory.getLogger(tag);
		if (l != null) {
			l.error(tag, tr);
		}
	}

	public static void log(String tag, String msg, Throwable tr) {
		Logger l = LoggerFactory.getLogger(tag);
		if (l != null) {
			// msg is the logged message and tr is the throwable for SLF4J.
			l.error(msg, tr);
		}
	}

	public static void v(String tag, String msg) {
		printAndroidSystemLog(tag, msg, LEVEL_VERBOSE);
	}

	public static void v(String tag, Throwable tr) {
		printAndroidSystemLog(tag, tr, LEVEL_VERBOSE);
	}

	public static void v(String tag, String msg, Throwable tr) {
		printAndroidSystemLog(tag, msg, tr, LEVEL_VERBOSE);
	}

	public static void i(String tag, String msg) {
		printAndroidSystemLog(tag, msg, LEVEL_INFO);
	}

	public static void i(String tag, Throwable tr) {
		printAndroidSystemLog(tag, tr, LEVEL_INFO);
	}

	public static void i(String tag, String msg, Throwable tr) {
		printAndroidSystemLog(tag, msg, tr, LEVEL_INFO);
	}

	public static void d(String tag, String msg) {
		printAndroidSystemLog(tag, msg, LEVEL_DEBUG);
	}

	/**
	 * String.format runs before the level check, so the text is built even when the call is then
	 * dropped.
	 */
	public static void d(String tag, String format, Object... args) {
		printAndroidSystemLog(tag, String.format(format, args), LEVEL_DEBUG);
	}

	public static void d(String tag, Throwable tr) {
		printAndroidSystemLog(tag, tr, LEVEL_DEBUG);
	}

	public static void d(String tag, String msg, Throwable tr) {
		printAndroidSystemLog(tag, msg, tr, LEVEL_DEBUG);
	}

	public static void w(String tag, String msg) {
		printAndroidSystemLog(tag, msg, LEVEL_WARN);
	}

	public static void w(String tag, Throwable tr) {
		printAndroidSystemLog(tag, tr, LEVEL_WARN);
	}

	public static void w(String tag, String msg, Throwable tr) {
		printAndroidSystemLog(tag, msg, tr, LEVEL_WARN);
	}

	public static void e(String tag, String msg) {
		printAndroidSystemLog(tag, msg, LEVEL_ERROR);
	}

	public static void e(String tag, Throwable tr) {
		printAndroidSystemLog(tag, tr, LEVEL_ERROR);
	}

	public static void e(String tag, String msg, Throwable tr) {
		printAndroidSystemLog(tag, msg, tr, LEVEL_ERROR);
	}

	private static void printAndroidSystemLog(String tag, String msg, int level) {
		printAndroidSystemLog(tag, msg, null, level);
	}

	private static void printAndroidSystemLog(String tag, Throwable tr, int level) {
		printAndroidSystemLog(tag, null, tr, level);
	}

	/**
	 * Builds the text first, then returns early when the level is below the threshold, the tag is
	 * null, or there is neither a message nor a throwable. LEVEL_ASSERT passes the threshold but
	 * falls into the default branch, so it prints nothing.
	 */
	private static void printAndroidSystemLog(String tag, String msg, Throwable tr, int level) {
		String text = getPrintMsg(tag, msg, tr);

		if (!isLoggable(tag, level) || tag == null || text == null) {
			return;
		}

		switch (level) {
			case MXLog.LEVEL_DEBUG:
				Log.d(tag, text);

				break;
			case MXLog.LEVEL_VERBOSE:
				Log.v(tag, text);

				break;
			case MXLog.LEVEL_INFO:
				Log.i(tag, text);

				break;
			case MXLog.LEVEL_WARN:
				Log.w(tag, text);

				break;
			case MXLog.LEVEL_ERROR:
				Log.e(tag, text);

				break;
			default:
				break;
		}

	}

	/**
	 * Returns null only when both parts are missing, which stops the print; a throwable with no
	 * message yields just the exception text.
	 */
	private static String getPrintMsg(String tag, String msg, Throwable tr) {
		if (msg == null && tr == null) {
			return null;
		}
		return (msg == null ? "" : msg) + getExceptionMessage(tag, tr);
	}

	/**
	 * The exception text starts on a new line as " ClassName: message ", with the stack trace on
	 * the line after. For APP_WARN the trace is left empty, so those warnings stay short.
	 */
	private static String getExceptionMessage(String tag, Throwable tr) {
		if (tr == null) {
			return "";
		}

		// 客户端预警类型, 只记录异常信息, 不打印堆栈, 提高效率
		return String
				.format("\n %s: %s \n%s", tr.getClass().getName(), tr.getMessage(),
						APP_WARN.equals(tag) ? "" : Log.getStackTraceString(tr));
	}

	/**
	 * Plain pass-through to android Log for callers that want a stack trace as a string.
	 */
	public static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}
}

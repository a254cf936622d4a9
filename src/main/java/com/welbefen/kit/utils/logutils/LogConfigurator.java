/*
 * Sets up the logback loggers that MXLog's log methods write to. It first resets the global logger
 * context. It then gives each built-in tag a daily-rolling file appender, in a subfolder of the
 * kit's log folder, and a logcat appender; resource flags can switch either off. Extra loggers
 * come from the kit configuration's log beans, each with its own folder, line pattern and logcat
 * choice. It ends by setting MXLog's android-log threshold, and LogUploader reads the same folder
 * through getLogPath.
 */
package com.welbefen.kit.utils.logutils;

import android.content.Context;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXLogBean;
import com.welbefen.kit.utils.ResourceUtil;

import java.io.File;
import java.util.List;

import org.slf4j.LoggerFactory;

public class LogConfigurator {

	/**
	 * Configuration starts with a context reset, so this must run before file logging is relied
	 * on, and a second call rebuilds everything. The threshold falls back to LEVEL_VERBOSE, so
	 * every v/d/i/w/e call passes unless the mx_log_level resource raises it.
	 */
	public static void confifure(Context context) {
		configureLogbackDirectly(context, getLogPath(), "mx_log");
		MXLog.LOGLEVEL = ResourceUtil.getConfInt(context, "mx_log_level", MXLog.LEVEL_VERBOSE);
		MXLog.init();
	}

	/**
	 * Root of all log folders, e.g. <sdcard folder>/log; each tag writes into a subfolder of it.
	 */
	public static String getLogPath() {
		return MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator + "log";
	}

	private static void configureLogbackDirectly(Context context, String path, String fileNamePrefix) {
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		// The reset removes appenders left by an earlier run, so repeated calls do not stack
		// duplicate appenders on the same tags.
		lc.reset();
		configLogback(context, lc, path + File.separator + "push", fileNamePrefix, MXLog.PUSH);
		configLogback(context, lc, path + File.separator + "message", fileNamePrefix, MXLog.MESSAGE);
		configLogback(context, lc, path + File.separator + "web", fileNamePrefix, MXLog.WEB);
		configLogback(context, lc, path + File.separator + "error", fileNamePrefix, MXLog.ERROR);
		configLogback(context, lc, path + File.separator + "pedometer", fileNamePrefix, MXLog.PEDOMETER);
		configLogback(context, lc, path + File.separator + "h5", fileNamePrefix, MXLog.H5LOG);
		// web_error and web_console share the h5 folder; their files stay apart because the tag is
		// part of each file name.
		configLogback(context, lc, path + File.separator + "h5", fileNamePrefix, MXLog.H5LOG_DETAIL);
		configLogback(context, lc, path + File.separator + "debug", fileNamePrefix, MXLog.DEBUG);
		configLogback(context, lc, path + File.separator + "alive", fileNamePrefix, MXLog.ALIVE);
		configLogback(context, lc, path + File.separator + MXLog.APPS, fileNamePrefix, MXLog.APPS);
		configLogback(context, lc, path + File.separator + MXLog.HR, fileNamePrefix, MXLog.HR);
		configLogback(context, lc, path + File.separator + MXLog.TUS, fileNamePrefix, MXLog.TUS);
		configLogback(context, lc, path + File.separator + MXLog.IMAGE, fileNamePrefix, MXLog.IMAGE);
		configLogback(context, lc, path + File.separator + MXLog.MQTTPROCESS, fileNamePrefix, MXLog.MQTTPROCESS);
		List<MXLogBean> list = MXKit.getInstance().getKitConfiguration().getMXLogBean();
		if (list != null && !list.isEmpty()) {
			for (MXLogBean bean : list) {
				// A bean without a folder gets the root log folder, and the bean itself is
				// changed, so the configuration keeps that folder on later calls.
				if (bean.getDir() == null) {
					bean.setDir(getLogPath());
				}
				configCustomParamLog(context, lc, bean.getDir(), bean.getName(), bean.getContent(), bean.isNeedLog());
			}
		}
		configLogback(context, lc, path + File.separator + "mail", fileNamePrefix, MXLog.MAIL);
		configLogback(context, lc, path + File.separator + "video", fileNamePrefix, MXLog.VIDEO);
        configLogback(context, lc, path + File.separator + "mdm", fileNamePrefix, MXLog.MDM);
		configLogback(context, lc, path + File.separator + "apptunnel", fileNamePrefix, MXLog.APPTUNNEL);
	}

	/**
	 * Files roll daily to <path>/<prefix>_<tag>_<yyyyMMdd>.log, e.g. push/mx_log_mxpush_<day>.log,
	 * and five days of history are kept. The policy is started before the appender gets it. One
	 * encoder writes a yy-MM-dd HH:mm:ss.SSS timestamp, a dash and the message, and both appenders
	 * share it.
	 */
	private static void configLogback(Context context, LoggerContext lc, String path, String fileNamePrefix, String tag) {
		RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
		rollingFileAppender.setAppend(true);
		rollingFileAppender.setContext(lc);
		TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
		rollingPolicy.setFileNamePattern(path + File.separator + fileNamePrefix + "_" + tag + "_%d{yyyyMMdd}.log");
		rollingPolicy.setMaxHistory(5);
		rollingPolicy.setParent(rollingFileAppender);
		rollingPolicy.setContext(lc);
		rollingPolicy.start();
		rollingFileAppender.setRollingPolicy(rollingPolicy);
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setPattern("%d{yy-MM-dd HH:mm:ss.SSS}" + "-%msg%n");
		encoder.setContext(lc);
		encoder.start();
		Logger l = (Logger) LoggerFactory.getLogger(tag);
		// Both flags are read again for every tag and apply to all built-in tags alike; with both
		// set, the logger gets no appender here.
		boolean mxLogBackFileHide = ResourceUtil.getConfBoolean(context, "mx_logback_file_hide", false);
		boolean mxLogBackLogcatHide = ResourceUtil.getConfBoolean(context, "mx_logback_logcat_hide", false);
		if (!mxLogBackFileHide) {

			rollingFileAppender.setEncoder(encoder);
			rollingFileAppender.start();
			l.addAppender(rollingFileAppender);
		}
		if (!mxLogBackLogcatHide) {
			LogcatAppender logcatAppender = new LogcatAppender();
			logcatAppender.setContext(lc);
			logcatAppender.setEncoder(encoder);
			logcatAppender.start();
			l.addAppender(logcatAppender);
		}
	}

	/**
	 * 自定义日志输出
	 * @param lc
	 * @param path
	 * @param tag
	 * @param format
	 */
	private static void configCustomParamLog(Context context, LoggerContext lc, String path, String tag, String format, boolean needLog) {

		RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
		rollingFileAppender.setAppend(true);
		rollingFileAppender.setContext(lc);
		TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
		// Unlike the built-in tags, the name has no prefix (<path>/<tag>_<yyyyMMdd>.log), up to
		// 100 days are kept, and the bean's own pattern lays out each line.
		rollingPolicy.setFileNamePattern(path + "/" + tag + "_%d{yyyyMMdd}.log");
		rollingPolicy.setMaxHistory(100);
		rollingPolicy.setParent(rollingFileAppender);
		rollingPolicy.setContext(lc);
		rollingPolicy.start();
		rollingFileAppender.setRollingPolicy(rollingPolicy);
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setPattern(format);
		encoder.setContext(lc);
		encoder.start();
		rollingFileAppender.setEncoder(encoder);
		rollingFileAppender.start();
		LogcatAppender logcatAppender = new LogcatAppender();
		logcatAppender.setContext(lc);
		logcatAppender.setEncoder(encoder);
		logcatAppender.start();
		Logger l = (Logger) LoggerFactory.getLogger(tag);
		l.addAppender(rollingFileAppender);
		// The file appender is always attached; the logcat appender is started either way but
		// attached only when the bean asks for it.
		if (needLog) {
			l.addAppender(logcatAppender);
		}
	}
}

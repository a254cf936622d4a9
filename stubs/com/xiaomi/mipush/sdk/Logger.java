// Stand-in for Xiaomi MiPush's Logger: the push client's log goes to the logger the app sets.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
        if (newLogger != null) {
            newLogger.setTag("MiPush");
        }
    }

    /** The stand-in writes no log file, so there is none to turn off. */
    public static void disablePushFileLog(Context context) {
    }

    static void log(String content) {
        if (logger != null) {
            logger.log(content);
        }
    }
}

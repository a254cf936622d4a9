package com.lorvatix.mobile.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Trace log of the secure keyboard library. Lines go to logcat and, once init has named a file,
 * are appended to that file; a file that has grown past the size cap is started afresh.
 */
public final class MLog {

    private static final String TAG = "SipKeyboard";

    private static String logPath;
    private static long maxSize;

    private MLog() {
    }

    /**
     * Until init runs, or while the path is null, lines reach logcat only. A maxBytes of zero or
     * less turns the size cap off.
     */
    public static synchronized void init(String path, int maxBytes) {
        logPath = path;
        maxSize = maxBytes;
    }

    public static void traceInfo(String message) {
        Log.i(TAG, message);
        write("INFO", message);
    }

    public static void traceError(String message) {
        Log.e(TAG, message);
        write("ERROR", message);
    }

    /**
     * Synchronized so the size check, truncation and append for one line are not interleaved with
     * another thread's line.
     */
    private static synchronized void write(String level, String message) {
        if (logPath == null) {
            return;
        }
        File file = new File(logPath);
        // At or past the cap the file is opened without append, so this line starts it afresh;
        // e.g. cap 1000 and a 1000-byte file gives a file holding just this line.
        boolean append = !(maxSize > 0 && file.length() >= maxSize);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(time + " " + level + " " + message + "\n");
        } catch (IOException e) {
            // A failed write is only warned about in logcat; callers of traceInfo and traceError
            // never see it.
            Log.w(TAG, "cannot write " + logPath + ": " + e.getMessage());
        }
    }
}

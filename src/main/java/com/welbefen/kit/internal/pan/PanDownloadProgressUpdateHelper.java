/*
 * Tracks one progress wrapper per md5 key in a process-wide singleton and forwards download
 * progress to that wrapper's progress bar on the main thread. initView binds or rebinds a wrapper,
 * start and stop flip its running flag, and update posts the new value through a main-looper
 * Handler.
 */
package com.welbefen.kit.internal.pan;

import android.content.Context;
import android.os.Handler;

import com.welbefen.kit.internal.pan.object.PanDownLoadProgressWrapper;

import java.util.HashMap;
import java.util.Map;

public class PanDownloadProgressUpdateHelper {


    private static PanDownloadProgressUpdateHelper instance;


    public static PanDownloadProgressUpdateHelper getInstance() {
        if (instance == null) {
            synchronized (PanDownloadProgressUpdateHelper.class) {
                if (instance == null) {
                    instance = new PanDownloadProgressUpdateHelper();
                }
            }
        }
        return instance;
    }


    private PanDownloadProgressUpdateHelper() {

    }

    /**
     * Holds one wrapper per md5; binding a new wrapper for the same key replaces the old one.
     */
    private Map<String, PanDownLoadProgressWrapper> viewMap = new HashMap<>();
    private Handler handler;


    public void initView(String md5, PanDownLoadProgressWrapper pv) {
        synchronized (PanDownloadProgressUpdateHelper.class) {
            PanDownLoadProgressWrapper pdw = viewMap.get(md5);
            // A wrapper that replaces a running one inherits its running state, so a rebound view
            // keeps receiving updates.
            if (pdw != null && pdw.isRunning) {
                pv.isRunning = true;
            }
            viewMap.put(md5, pv);
        }
    }

    public void start(String md5) {
        PanDownLoadProgressWrapper pv = viewMap.get(md5);
        if (pv != null) {
            pv.isRunning = true;
        }
    }

    public void stop(String md5) {
        PanDownLoadProgressWrapper pv = viewMap.get(md5);
        if (pv != null) {
            pv.isRunning = false;
        }
    }

    public void update(Context context, final String md5, final int progress) {
        synchronized (PanDownloadProgressUpdateHelper.class) {
            if (handler == null) {
                // Created lazily on the first update, from the context's main looper, so every
                // posted update runs on the UI thread.
                handler = new Handler(context.getMainLooper());
            }
            final PanDownLoadProgressWrapper panDownloadWrapper = viewMap.get(md5);
            if (panDownloadWrapper != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // isRunning is checked when the post runs, so a stop issued before then
                        // drops the pending update.
                        if (panDownloadWrapper.isRunning)
                            panDownloadWrapper.progressBar.setCurrentProgress(progress);
                    }
                });
            }
        }
    }
}

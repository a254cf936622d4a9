package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Tracks which apps are downloading and shows their progress text on the progress view each list
 * row registers for its app (a reused row view moves to the app it now shows).
 */
public class AppCenterDownloadManager {

    private static AppCenterDownloadManager instance;

    /**
     * At most one view per app and, through addProgressView, at most one app per view, since list
     * rows are reused.
     */
    private final Map<String, TextView> progressViews = new HashMap<String, TextView>();

    private final Set<String> downloadingApps = new HashSet<String>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppCenterDownloadManager() {
    }

    public static synchronized AppCenterDownloadManager getInstance() {
        if (instance == null) {
            instance = new AppCenterDownloadManager();
        }
        return instance;
    }

    public synchronized void addProgressView(String appId, TextView progressView) {
        // Drops the view's mapping to the app it showed before, so that app's progress no longer
        // lands on this row.
        Iterator<Map.Entry<String, TextView>> it = progressViews.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == progressView) {
                it.remove();
            }
        }
        progressViews.put(appId, progressView);
    }

    public synchronized boolean appIsDownloading(String appId) {
        return downloadingApps.contains(appId);
    }

    public synchronized void addDownloadingApps(String appId) {
        downloadingApps.add(appId);
    }

    public synchronized void removeDownloadingApps(String appId) {
        downloadingApps.remove(appId);
    }

    /** Shows the text (e.g. "35%") on the app's progress view; the app counts as downloading. */
    public void updateProgress(Context context, String appId, final String progress) {
        final TextView view;
        // The lock covers only the set and map. The view itself is touched on the main thread,
        // through the handler.
        synchronized (this) {
            // Progress alone marks the app as downloading, even if addDownloadingApps was never
            // called.
            downloadingApps.add(appId);
            view = progressViews.get(appId);
        }
        if (view == null) {
            return;
        }
        // Posted because progress may arrive from a download thread, and views may only be changed
        // on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                view.setText(progress);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Hides the app's progress view; the app no longer counts as downloading. */
    public void stopProgress(Context context, String appId) {
        final TextView view;
        synchronized (this) {
            downloadingApps.remove(appId);
            view = progressViews.get(appId);
        }
        if (view == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }
}

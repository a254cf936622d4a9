package com.welbefen.kit.internal.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.welbefen.kit.MXKit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app comes to the foreground (its first screen starts) and goes to the
 * background (its last started screen stops), by counting started activities. A background that
 * ends within half a second (a screen being recreated) is not reported.
 */
public class ForeBackgroundDetector implements Application.ActivityLifecycleCallbacks {

    private static final long BACKGROUND_DELAY_MS = 500;

    private static ForeBackgroundDetector instance;

    private final List<MXKit.MXForegroundListener> listeners = new CopyOnWriteArrayList<MXKit.MXForegroundListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int started;
    private boolean foreground;
    private Runnable pendingBackground;
    private Application application;

    private ForeBackgroundDetector() {
    }

    /** The detector of this application, registered on it the first time. */
    public static synchronized ForeBackgroundDetector getInstance(Application application) {
        if (instance == null || instance.application != application) {
            instance = new ForeBackgroundDetector();
            instance.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /** The detector made by getInstance(Application); null before that. */
    public static synchronized ForeBackgroundDetector getInstance() {
        return instance;
    }

    public void addListener(MXKit.MXForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        if (pendingBackground != null) {
            handler.removeCallbacks(pendingBackground);
            pendingBackground = null;
        }
        if (!foreground) {
            foreground = true;
            for (MXKit.MXForegroundListener listener : listeners) {
                listener.onBecameForeground(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        started = Math.max(0, started - 1);
        if (started == 0 && foreground) {
            pendingBackground = new Runnable() {
                @Override
                public void run() {
                    pendingBackground = null;
                    foreground = false;
                    for (MXKit.MXForegroundListener listener : listeners) {
                        listener.onBecameBackground(activity.getApplicationContext());
                    }
                }
            };
            handler.postDelayed(pendingBackground, BACKGROUND_DELAY_MS);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

package com.welbefen.kit.internal.screenlock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;

/**
 * The screen lock's timer. When the app has been in the background longer than LOCK_AFTER_MS and
 * the user has a gesture or fingerprint lock, the lock screen is shown over the first screen that
 * comes back. Leaving on purpose (a screen started for a result) stops the timer through
 * setDetectorStop(true); the lock screen itself sets the password-check flag while it shows.
 */
public class BackgroundDetector implements Application.ActivityLifecycleCallbacks {

    /**
     * 5 x 60 x 1000 = 300,000 ms.
     */
    static final long LOCK_AFTER_MS = 5 * 60 * 1000;

    private static final BackgroundDetector INSTANCE = new BackgroundDetector();

    private Application registered;
    private int started;
    /**
     * Measured with elapsedRealtime, which counts deep sleep and ignores wall-clock changes. 0
     * means the timer is not running.
     */
    private long backgroundSince;
    private boolean detectorStop;
    private boolean passwordCheckActive;

    private BackgroundDetector() {
    }

    public static BackgroundDetector getInstance() {
        return INSTANCE;
    }

    /** Watches the application's screens; a new application (process) starts with none shown and no lock asked. */
    public synchronized void init(Context context) {
        Application application = (Application) context.getApplicationContext();
        // Registering only once per application keeps every start and stop from being counted
        // twice.
        if (registered != application) {
            registered = application;
            started = 0;
            backgroundSince = 0;
            passwordCheckActive = false;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void setDetectorStop(boolean stop) {
        // While true, going to the background starts no timer. The flag stays as set until the
        // caller changes it.
        detectorStop = stop;
    }

    public void setPasswordCheckActive(boolean active) {
        passwordCheckActive = active;
    }

    public boolean isPasswordCheckActive() {
        return passwordCheckActive;
    }

    /** True while the app has been in the background longer than the lock allows. */
    public boolean isOverTimes() {
        // For example, leaving at 1,000,000 ms and coming back at 1,300,001 ms is 300,001 ms,
        // which is over the limit.
        return backgroundSince > 0 && android.os.SystemClock.elapsedRealtime() - backgroundSince > LOCK_AFTER_MS;
    }

    public boolean isGesturePwdViewEnabled(Context context) {
        return MXSharePreferenceEngine.isGesturePwdViewEnabled(context);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counts screens started but not stopped. Android starts the next screen before stopping
        // the previous one, so moving between the app's own screens never drops this to 0.
        started++;
        // passwordCheckActive keeps a second lock screen from stacking on one already showing.
        if (started == 1 && isOverTimes() && !passwordCheckActive) {
            UserAccount user = MXCacheManager.getInstance().getCurrentUser();
            PasswordEntryHelper helper = PasswordEntryHelper.getInstance();
            if (user != null && helper.needShowPwdEntry(activity, user.getLogin_name())
                    && helper.getPwdEntryType(activity, user.getLogin_name()) != PasswordEntryHelper.PASS_TYPE_NONE) {
                helper.showPasswordEntry(activity, user.getLogin_name(), -1,
                        MXConstants.MXScreenlock.PWD_SCREEN_MODE_BACKGROUND);
            }
        }
        // Cleared only after the check above has read the old time. The timer ends on return
        // whether or not the lock was shown.
        if (started == 1) {
            backgroundSince = 0;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Held at 0 in case a screen that started before init is stopped afterwards.
        started = Math.max(0, started - 1);
        if (started == 0 && !detectorStop) {
            backgroundSince = android.os.SystemClock.elapsedRealtime();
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

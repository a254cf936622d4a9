package com.welbefen.kit.mail.k9.helper.power;

import android.content.Context;
import android.os.PowerManager;

/**
 * Hands out wake locks that keep the device awake while mail work runs, each with the tag it was
 * made with.
 */
public class TracingPowerManager {
    private static TracingPowerManager sInstance;

    private final PowerManager mPowerManager;

    private TracingPowerManager(Context context) {
        // The application context is used so the singleton never holds an activity.
        mPowerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    }

    public static synchronized TracingPowerManager getPowerManager(Context context) {
        if (sInstance == null) {
            sInstance = new TracingPowerManager(context);
        }
        return sInstance;
    }

    public TracingWakeLock newWakeLock(int flags, String tag) {
        // flags and tag go straight to PowerManager.newWakeLock. The tag is also kept so getTag
        // can report it.
        return new TracingWakeLock(mPowerManager.newWakeLock(flags, tag), tag);
    }

    /**
     * A wake lock that is not reference counted: one release ends any number of acquires.
     */
    public static class TracingWakeLock {
        private final PowerManager.WakeLock mWakeLock;
        private final String mTag;

        TracingWakeLock(PowerManager.WakeLock wakeLock, String tag) {
            mWakeLock = wakeLock;
            mTag = tag;
            mWakeLock.setReferenceCounted(false);
        }

        public String getTag() {
            return mTag;
        }

        /**
         * Keeps the device awake for at most this many milliseconds.
         */
        public void acquire(long timeout) {
            // The timeout caps how long the device stays awake if release is never called.
            mWakeLock.acquire(timeout);
        }

        public void release() {
            // Checking isHeld first makes release do nothing once the timeout has run out or when
            // acquire was never called.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }
}

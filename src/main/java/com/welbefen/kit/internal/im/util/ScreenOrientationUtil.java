/*
 * Follows the device tilt reported by OrientationEventListener and requests a matching screen
 * orientation from an activity. start stores the activity, creates the listener on first use and
 * enables it, and stop disables it. When system auto-rotate is off each event forces portrait.
 * Otherwise the angle maps to one of four orientations, using separate tables for large screens
 * and phones, and setRequestedOrientation is called only when that result differs from the last
 * one. The listener is built once with the activity passed to the first start, while later starts
 * change only the activity its callbacks act on.
 */
package com.welbefen.kit.internal.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.OrientationEventListener;

public class ScreenOrientationUtil {

    /**
     * Last requested orientation; starting at UNSPECIFIED ensures the first valid reading is
     * applied.
     */
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private OrientationEventListener mOrEventListener;
    private Activity mActivity;

    /**
     * Eagerly created singleton shared by all callers.
     */
    private static ScreenOrientationUtil instance = new ScreenOrientationUtil();

    public static  ScreenOrientationUtil getInstance(){
        return  instance;
    }

    public void start(Activity activity) {
        mActivity = activity;

        if (mOrEventListener == null) {
            initListener();
        }

        mOrEventListener.enable();
    }

    public void stop() {
        if (mOrEventListener != null) {
            mOrEventListener.disable();
        }
    }

    private void initListener() {
        mOrEventListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int i) {

                // Read on every event, so turning auto-rotate off takes effect at the next sensor
                // reading.
                final boolean isAutoRotationEnable = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
                if (!isAutoRotationEnable) {
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }

                int orientation = -1;
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported for instance when
                // the device lies flat; no change is made.
                if (i == -1) {
                    return;
                } else {
                    if (isPad(mActivity)) {
                        orientation = convertToOrientationByPad(i);
                    } else {
                        orientation = convertToOrientationByPhone(i);
                    }
                }
                // Skipping repeat values avoids calling setRequestedOrientation on every small
                // angle change.
                if (orientation == mOrientation)
                    return;

                mOrientation = orientation;
                mActivity.setRequestedOrientation(mOrientation);

            }
        };
    }

    /**
     * Covers both portrait values; UNSPECIFIED and both landscape values give false.
     */
    public boolean isPortrait() {
        return mOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public int getOrientation() {
        return mOrientation;
    }


    public static boolean isPad(Context context) {
        // True for the large and xlarge screen size classes.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }

    /**
     * Angles in degrees: 0–45 or above 315 give LANDSCAPE, 46–135 PORTRAIT, 136–225
     * REVERSE_LANDSCAPE and 226–315 REVERSE_PORTRAIT; for example 100 gives PORTRAIT.
     */
    private int convertToOrientationByPad(int value) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        if ((value >= 0 && value <= 45) || value > 315) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if ((value > 45 && value <= 135)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (value > 135 && value <= 225) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (value > 225 && value <= 315) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }

        return orientation;
    }

    /**
     * Phone table: 0–45 or above 315 give PORTRAIT, 46–135 REVERSE_LANDSCAPE, 136–225
     * REVERSE_PORTRAIT and 226–315 LANDSCAPE; for example 270 gives LANDSCAPE.
     */
    private int convertToOrientationByPhone(int i) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        if ((i >= 0 && i <= 45) || (i > 315)) { // 0
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (i > 45 && i <= 135) { // 90
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (i > 135 && i <= 225) { // 180
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (i > 225 && i <= 315) { //270
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        return orientation;
    }

}

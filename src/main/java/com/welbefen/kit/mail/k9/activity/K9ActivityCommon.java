package com.welbefen.kit.mail.k9.activity;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welbefen.kit.mail.k9.activity.misc.SwipeGestureDetector;

/**
 * What the mail activities share whatever class they extend: swipe detection on every touch.
 */
public class K9ActivityCommon {

    /**
     * Implemented by the activities using this class.
     */
    public interface K9ActivityMagic {
        void setupGestureDetector(SwipeGestureDetector.OnSwipeGestureListener listener);
    }

    private final Activity mActivity;
    private GestureDetector mGestureDetector;

    private K9ActivityCommon(Activity activity) {
        mActivity = activity;
    }

    public static K9ActivityCommon newInstance(Activity activity) {
        return new K9ActivityCommon(activity);
    }

    /**
     * Shows the touch to the swipe detector, if one is set up, before the views get it.
     */
    public void preDispatchTouchEvent(MotionEvent event) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }
    }

    public void setupGestureDetector(SwipeGestureDetector.OnSwipeGestureListener listener) {
        mGestureDetector = new GestureDetector(mActivity, new SwipeGestureDetector(mActivity, listener));
    }
}

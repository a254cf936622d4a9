package com.welbefen.kit.mail.k9.activity.misc;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Recognises a quick horizontal swipe and tells the listener its direction.
 */
public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_MAX_OFF_PATH_DIP = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY_DIP = 325;
    private static final int SWIPE_MIN_DISTANCE_DIP = 120;

    public interface OnSwipeGestureListener {
        void onSwipeRightToLeft(MotionEvent e1, MotionEvent e2);

        void onSwipeLeftToRight(MotionEvent e1, MotionEvent e2);
    }

    private final OnSwipeGestureListener mListener;
    private final float mMaxOffPath;
    private final float mMinDistance;
    private final float mMinVelocity;

    public SwipeGestureDetector(Context context, OnSwipeGestureListener listener) {
        mListener = listener;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The limits are in dip and scaled to pixels. At density 2.0 a swipe must travel 240 px,
        // go at 650 px/s, and drift no more than 500 px vertically.
        mMaxOffPath = SWIPE_MAX_OFF_PATH_DIP * metrics.density;
        mMinDistance = SWIPE_MIN_DISTANCE_DIP * metrics.density;
        mMinVelocity = SWIPE_THRESHOLD_VELOCITY_DIP * metrics.density;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 may be null when the down event was not seen. A fling that drifts too far vertically
        // or is too slow horizontally is not a swipe.
        if (e1 == null || e2 == null || Math.abs(e1.getY() - e2.getY()) > mMaxOffPath
                || Math.abs(velocityX) < mMinVelocity) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        if (dx <= -mMinDistance) {
            mListener.onSwipeRightToLeft(e1, e2);
            return true;
        } else if (dx >= mMinDistance) {
            mListener.onSwipeLeftToRight(e1, e2);
            return true;
        }
        // The fling was fast but too short, so it is left to other handlers.
        return false;
    }
}

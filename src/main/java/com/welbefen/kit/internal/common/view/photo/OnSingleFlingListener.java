/*
 * Fling callback receiving both motion events and velocities, returning a boolean.
 */
package com.welbefen.kit.internal.common.view.photo;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}

package com.welbefen.kit.mail.k9.helper;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming less than a second after the last one it passed
 * on, so a double tap does not start the same work twice.
 */
public abstract class PreventQuickOnClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 1000;

    /**
     * Starting one interval back lets the very first click through, even when elapsedRealtime is
     * still near zero.
     */
    private long mLastClick = -MIN_INTERVAL;

    @Override
    public final void onClick(View v) {
        // elapsedRealtime does not jump when the user changes the wall clock.
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClick >= MIN_INTERVAL) {
            mLastClick = now;
            onPreventQuickClick(v);
        }
    }

    public abstract void onPreventQuickClick(View v);
}

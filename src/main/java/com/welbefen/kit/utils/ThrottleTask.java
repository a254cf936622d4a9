package com.welbefen.kit.utils;

import android.content.Context;

import java.util.concurrent.ScheduledFuture;

/**
 * A task handed to Throttle: it remembers when it was accepted and the future the scheduler gave
 * it, so a later task can cancel it.
 */
public abstract class ThrottleTask implements Runnable {

    private final String tag;
    private final Context context;
    /**
     * Set by Throttle when the task is accepted.
     */
    private long activeTime;
    private ScheduledFuture scheduledFuture;

    public ThrottleTask(String tag, Context context) {
        this.tag = tag;
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    /**
     * Until this is set, cancel returns false.
     */
    public void setScheduledFuture(ScheduledFuture scheduledFuture) {
        this.scheduledFuture = scheduledFuture;
    }

    /** Cancels the scheduled run; false when it was never scheduled or has already finished. */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return scheduledFuture != null && scheduledFuture.cancel(mayInterruptIfRunning);
    }
}

package com.welbefen.kit.internal.common.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The kit's stack of screens that must not outlive a trip to the background (the secret chats):
 * they are pushed as they open and all finished at once when the app goes to the background.
 */
public class ActivityManager {

    private static final ActivityManager INSTANCE = new ActivityManager();

    /**
     * Weak references, so a screen that closed on its own can still be garbage collected before
     * the next pop.
     */
    private final List<WeakReference<Activity>> stack = new ArrayList<WeakReference<Activity>>();

    private ActivityManager() {
    }

    public static ActivityManager getActivityManager() {
        return INSTANCE;
    }

    /**
     * Synchronized with the pop, so a push never lands while the stack is being walked.
     */
    public synchronized void pushActivity2Stack(Activity activity) {
        stack.add(new WeakReference<Activity>(activity));
    }

    /** Finishes every screen on the stack that is still open, and empties it. */
    public synchronized void popAllActivityFromStack() {
        for (WeakReference<Activity> ref : stack) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // The stack is cleared after the loop, so each screen is finished at most once per pop.
        stack.clear();
    }
}

package com.welbefen.client;

import com.welbefen.kit.ContextProvider;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;

/** The office tests' end (drive, upload, to-dos; mail ends its push wait): the app's background work done before the next test's app starts. */
final class OfficeSettle {

    private OfficeSettle() {
    }

    /**
     * Runs the main thread's pending work until no other thread runs in the app's or the stand-in's code (a request,
     * a sync, an upload) three checks in a row, for at most 10 s; then ends the app's wait for its push connection
     * (the push service, which no test here runs, would report its outcome: it reports it failed), so that the
     * waiting thread, which reads the app's stores every 200 ms for a minute, cannot reach the next test's app.
     */
    static void settle() throws InterruptedException {
        idle();
        endPushWait();
    }

    /** Runs the main thread's pending work until no other thread runs in the app's or the stand-in's code (at most 10 s). */
    static void idle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int idle = 0;
        // Three quiet checks in a row are needed, because a thread can look idle for a moment
        // between two pieces of work.
        while (idle < 3 && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            idle = busy(false) ? 0 : idle + 1;
            Thread.sleep(50);
        }
    }

    /** Ends the app's wait for its push connection (reported failed, as the push service would) and its thread. */
    static void endPushWait() throws InterruptedException {
        // With no app context there is no store to write to, so only the wait below runs.
        if (ContextProvider.getContext() != null) {
            MXPreferenceEngine.getInstance(ContextProvider.getContext()).saveMqttConnectStatus(Constant.LastMqttStatus.CONNECT_FAIL);
        }
        long end = System.currentTimeMillis() + 3000;
        // Gives the waiting thread up to 3 s to read the failed status and end.
        while (busy(true) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Whether a thread runs in the app's or the stand-in's code, or (pushWait) waits for the push connection. */
    private static boolean busy(boolean pushWait) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is always running, so it cannot count as the app's background
            // work.
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : t.getValue()) {
                String c = frame.getClassName();
                // For the push wait any state counts, since that thread sleeps between its reads.
                if (pushWait ? c.equals("com.welbefen.kit.internal.core.MXSyncPushRunnable")
                        : t.getKey().getState() == Thread.State.RUNNABLE
                        && (c.startsWith("com.welbefen.kit.") || c.startsWith("server.") || c.startsWith("io.tus."))) {
                    return true;
                }
            }
        }
        return false;
    }
}

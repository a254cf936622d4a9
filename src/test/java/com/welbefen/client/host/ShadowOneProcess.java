package com.welbefen.client.host;

import android.content.Context;

import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host fix for Robolectric: a device runs each app start in a process of its own, but here every
 * test's app runs in the same JVM, where a thread the previous test's app left running (a request
 * in flight, a poll) would open the kit's stores on its own, finished application and leave them so
 * for the new app, or open them while the new app's start drops the old ones. A caller of the
 * finished application is stopped, as its process would be gone, and no store opens while the
 * stores are dropped.
 */
public final class ShadowOneProcess {

    /** The application of the running test, set as it starts. */
    private static volatile Context current;

    /**
     * The start holds the write lock while it drops stores; each store open holds the read lock.
     * Opens can run side by side, but none can run during the drop.
     */
    private static final ReentrantReadWriteLock SWAP = new ReentrantReadWriteLock();

    private ShadowOneProcess() {
    }

    /** Starts a new application's process: no store opens until {@link #started()}. */
    static void starting(Context app) throws InterruptedException {
        current = app;
        // The result is not checked. If the lock is not had within 5 s, the start goes on ungated,
        // and started() finds nothing to release.
        SWAP.writeLock().tryLock(5, TimeUnit.SECONDS);
    }

    /** The previous process's stores are dropped. */
    static void started() {
        // The check covers a start whose tryLock timed out, so it never unlocks a lock it doesn't
        // hold.
        if (SWAP.writeLock().isHeldByCurrentThread()) {
            SWAP.writeLock().unlock();
        }
    }

    /**
     * A caller whose application is not the current one is refused. A null context, or the period
     * before the first start, passes unchecked.
     */
    private static <T> T open(Context context, Supplier<T> store) {
        Context app = current;
        Context caller = context == null ? null : context.getApplicationContext();
        if (app != null && caller != null && caller != app) {
            throw new IllegalStateException("the process of " + caller + " has ended");
        }
        boolean gated;
        try {
            // The write-lock holder can also take the read lock, so an open made during the reset
            // on the start's own thread doesn't wait on itself.
            gated = SWAP.readLock().tryLock(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        try {
            // If the lock was not had within 10 s, the store still opens ungated and nothing is
            // unlocked afterwards.
            return store.get();
        } finally {
            if (gated) {
                SWAP.readLock().unlock();
            }
        }
    }

    /** The preference store. */
    @Implements(value = MXPreferenceEngine.class, isInAndroidSdk = false)
    public static class Preferences {

        @Implementation
        protected static MXPreferenceEngine getInstance(Context context) {
            // The reflector calls the real getInstance; calling the static method directly would
            // re-enter this shadow and recurse.
            return open(context, () -> reflector(PreferencesReflector.class).getInstance(context));
        }
    }

    /** The cache store. */
    @Implements(value = MXCacheEngine.class, isInAndroidSdk = false)
    public static class Cache {

        @Implementation
        protected static MXCacheEngine getInstance(Context context) {
            return open(context, () -> reflector(CacheReflector.class).getInstance(context));
        }
    }

    /** The conversation store. */
    @Implements(value = DBStoreHelper.class, isInAndroidSdk = false)
    public static class Conversations {

        @Implementation
        protected static DBStoreHelper getInstance(Context context) {
            return open(context, () -> reflector(ConversationsReflector.class).getInstance(context));
        }
    }

    @ForType(MXPreferenceEngine.class)
    interface PreferencesReflector {
        @Static
        @Direct
        MXPreferenceEngine getInstance(Context context);
    }

    @ForType(MXCacheEngine.class)
    interface CacheReflector {
        @Static
        @Direct
        MXCacheEngine getInstance(Context context);
    }

    @ForType(DBStoreHelper.class)
    interface ConversationsReflector {
        @Static
        @Direct
        DBStoreHelper getInstance(Context context);
    }
}

package com.welbefen.client.host;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host fix for Robolectric: every test starts the app in a new application, but in the same JVM,
 * where the kit's process-wide singletons (its stores and their database helpers, which keep the
 * first application they were opened with, the kit, its UI engine, its foreground detector and its
 * application context) would carry the previous
 * test's application and data. Before the app starts they are dropped, as a new process would
 * start without them.
 */
@Implements(className = "com.welbefen.client.AppApplication", isInAndroidSdk = false)
public class ShadowFreshProcess extends ShadowApplication {

    private static final String[] STORES = {
            "com.welbefen.kit.internal.common.db.cipher.DBStoreHelper:sStoreHelper",
            "com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine:uniqueInstance",
            "com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine:uniqueInstance"};

    private static final String[] DB_HELPERS = {
            "com.welbefen.kit.internal.common.preference.cipher.PreferenceDbAccess",
            "com.welbefen.kit.internal.common.cache.cipher.CacheDbAccess",
            "com.welbefen.kit.internal.common.db.cipher.ConversationDbAccess",
            "com.welbefen.kit.internal.common.db.LocalContactDbAccess",
            "com.welbefen.kit.internal.pan.db.PanStoreDBHelper"};

    private static final String[] SINGLETONS = {
            "com.welbefen.kit.MXUIEngine:instance",
            "com.welbefen.kit.api.MXAPI:instance",
            "com.welbefen.kit.api.MXAPI:mInternalService",
            "com.welbefen.kit.internal.common.cache.MXCacheManager:uniqueInstance",
            "com.welbefen.kit.internal.common.ForeBackgroundDetector:instance",
            "com.welbefen.kit.ContextProvider:context",
            "com.welbefen.kit.internal.core.push.MXMQTTClient:instance",
            "com.welbefen.kit.internal.core.MXMQTTStartHelper:instance",
            "com.welbefen.kit.internal.core.push.PushDataReceiver:instance",
            "com.welbefen.kit.internal.pan.PanSyncHelp:instance",
            "com.welbefen.kit.internal.pan.PanUploadQueue:instance",
            "com.welbefen.kit.internal.pan.PanDownloadQueue:instance",
            "com.welbefen.kit.internal.pan.utils.PanUtils:panUtils",
            "com.welbefen.kit.mail.MXMail:app",
            "com.welbefen.kit.internal.im.util.ConversationMessageHistoryUtil:mInstance",
            "com.welbefen.kit.internal.common.cache.MXCacheManager:cachedAppSSOToken",
            "com.welbefen.kit.internal.common.cache.MXCacheManager:cachedAppConfigList",
            "com.welbefen.kit.ui.appcenter.internal.AppCenterController:instance",
            "com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper:instance",
            "com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper:instance",
            "com.welbefen.kit.ui.appcenter.internal.AppCenterAutoDownHelper:helper",
            "com.welbefen.kit.internal.core.downloader.DownloaderManager:manager",
            "com.welbefen.kit.internal.common.manager.AudioMediaManager:instance",
            "com.welbefen.kit.ui.news.Uitls.PreferenceUtils.NewsHttpUtils:instance"};

    @RealObject
    private Application application;

    @Implementation
    protected void onCreate() throws Exception {
        awaitPreviousAppsWork();
        ShadowOneProcess.starting(application);
        try {
            for (String store : STORES) {
                String[] name = store.split(":");
                Class<?> type = Class.forName(name[0]);
                Object open = ReflectionHelpers.getStaticField(type, name[1]);
                if (open != null) {
                    try {
                        ReflectionHelpers.callInstanceMethod(open, "close");
                    } catch (RuntimeException e) {
                        // a store that can't close is dropped all the same
                    }
                    ReflectionHelpers.setStaticField(type, name[1], null);
                }
            }
            for (String helper : DB_HELPERS) {
                Class<?> type = Class.forName(helper);
                ReflectionHelpers.setStaticField(type, "helper", null);
                ReflectionHelpers.setStaticField(type, "refCount", 0);
            }
            endPushConnection();
            for (String singleton : SINGLETONS) {
                String[] name = singleton.split(":");
                ReflectionHelpers.setStaticField(Class.forName(name[0]), name[1], null);
            }
            // the kit is made anew at once rather than dropped, so a late caller from the previous app (which
            // would make one of its own, never initialised) and this app's start share the one the start sets up
            java.lang.reflect.Constructor<?> kit = Class.forName("com.welbefen.kit.MXKit").getDeclaredConstructor();
            kit.setAccessible(true);
            ReflectionHelpers.setStaticField(kit.getDeclaringClass(), "mInstance", kit.newInstance());
            // the kit's storage root, read once per class loader, is this process's external storage
            // (a static final: set through Unsafe, as a new process would compute it anew)
            java.lang.reflect.Field root = Class.forName("com.welbefen.kit.MXKitConfiguration").getDeclaredField("sdCardRoot");
            sun.misc.Unsafe unsafe = ReflectionHelpers.getStaticField(sun.misc.Unsafe.class, "theUnsafe");
            unsafe.putObject(unsafe.staticFieldBase(root), unsafe.staticFieldOffset(root),
                    android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
            // the chat sync is a class-held constant: its state (a running sync, conversations read) is dropped instead
            Object synchronizer = ReflectionHelpers.callStaticMethod(
                    Class.forName("com.welbefen.kit.internal.im.assist.ConversationSynchronizer"), "getInstance");
            ReflectionHelpers.callInstanceMethod(synchronizer, "clear");
        } finally {
            ShadowOneProcess.started();
        }
        reflector(AppApplicationReflector.class, application).onCreate();
    }

    /**
     * Lets the previous test's app finish the work it is running (a request in flight), for at most
     * 5 s, as its process would have ended before a new one starts.
     */
    private static void awaitPreviousAppsWork() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && previousAppIsBusy()) {
            Thread.sleep(20);
        }
    }

    private static boolean previousAppIsBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() != Thread.currentThread() && t.getKey().getState() == Thread.State.RUNNABLE) {
                for (StackTraceElement frame : t.getValue()) {
                    if (frame.getClassName().startsWith("com.welbefen.kit.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The previous process's MQTT connection ends with it. */
    private static void endPushConnection() throws Exception {
        Object client = ReflectionHelpers.getStaticField(Class.forName("com.welbefen.kit.internal.core.push.MXMQTTClient"), "instance");
        Object mqtt = client == null ? null : ReflectionHelpers.getField(client, "client");
        if (mqtt != null) {
            try {
                ReflectionHelpers.callInstanceMethod(mqtt, "disconnectForcibly",
                        ReflectionHelpers.ClassParameter.from(long.class, 0L), ReflectionHelpers.ClassParameter.from(long.class, 100L));
                ReflectionHelpers.callInstanceMethod(mqtt, "close");
            } catch (RuntimeException e) {
                // a connection that can't close is dropped all the same
            }
        }
    }

    @ForType(className = "com.welbefen.client.AppApplication")
    interface AppApplicationReflector {

        @Direct
        void onCreate();
    }
}

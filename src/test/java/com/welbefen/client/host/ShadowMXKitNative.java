package com.welbefen.client.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric: MXKit loads its push library (libMXPush, shipped in the APK's native
 * libraries on a device) when the class loads; the JVM host has none. Loading is skipped, and the
 * library's calls (create/destroy of the native push keeper) do nothing here.
 */
@Implements(className = "com.welbefen.kit.MXKit", isInAndroidSdk = false)
public class ShadowMXKitNative {

    @Implementation
    protected static void __staticInitializer__() {
    }
}

package com.welbefen.client.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric: MXKit loads its push library (libMXPush) when the class loads. The JVM
 * lets one class loader hold a native library, and Robolectric gives each test configuration its
 * own class loader, so from the second configuration on MXKit could not load. Loading is skipped;
 * the library's two calls (create/destroy of the push keeper, which keeps only the launch action)
 * do nothing here.
 */
@Implements(className = "com.welbefen.kit.MXKit", isInAndroidSdk = false)
public class ShadowMXKitNative {

    /**
     * This replaces MXKit's whole static initializer, not only the library load, so no static
     * field of MXKit gets its initial value from it.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }
}

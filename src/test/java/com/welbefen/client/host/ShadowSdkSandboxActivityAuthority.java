package com.welbefen.client.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric: starting a child activity (the main screen's tabs, through
 * LocalActivityManager) asks the platform whether the intent belongs to the SDK sandbox, which
 * Robolectric's package manager can't answer. No activity here is a sandbox one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Every intent is reported as not belonging to the sandbox, so the child activity starts
        // normally.
        return false;
    }
}

// Stand-in for the maker's Android core utility library (com.welbefen.android.core), which no registry serves.
package com.welbefen.android.core.common.utils;

import android.provider.Settings;

public class DeviceUtils {

    /** The device's ANDROID_ID, "" when none is set. */
    public static String getAndroidID() {
        String id = Settings.Secure.getString(App.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}

// Stand-in for the maker's Android core utility library (com.welbefen.android.core), which no registry serves.
package com.welbefen.android.core.common.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneUtils {

    /** The IMEI/MEID, "" when the platform withholds it (no permission, or Android 10 and later). */
    public static String getDeviceId() {
        try {
            TelephonyManager tm = (TelephonyManager) App.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The hardware serial number, "" when the platform withholds it. */
    public static String getSerial() {
        try {
            String serial = Build.getSerial();
            return serial == null ? "" : serial;
        } catch (SecurityException e) {
            return "";
        }
    }
}

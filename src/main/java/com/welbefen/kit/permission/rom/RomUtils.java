package com.welbefen.kit.permission.rom;

import android.os.Build;
import android.text.TextUtils;

/**
 * Which vendor system the phone runs, from its build properties (MIUI, EMUI).
 */
public class RomUtils {

    public static boolean checkIsMiuiRom() {
        // A missing property reads as "", so other systems give false.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static boolean checkIsHuaweiRom() {
        // Upper-casing first lets "Huawei" and "HUAWEI" both match. A null manufacturer gives
        // false.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toUpperCase().contains("HUAWEI");
    }

    /** The EMUI version ("EmotionUI_9.1.0"), or "" on other systems. */
    public static String getEmuiVersion() {
        return getSystemProperty("ro.build.version.emui");
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is not in the public SDK, so it is reached by reflection. Any
            // failure gives "".
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }
}

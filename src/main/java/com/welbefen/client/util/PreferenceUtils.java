package com.welbefen.client.util;

import android.content.Context;

import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;

/**
 * The client's stored settings: the last login name (kept where the kit reads it) and the mark of a
 * newer version announced by the server.
 */
public class PreferenceUtils {

    /**
     * A file of the client's own, apart from where the kit keeps the login name.
     */
    private static final String PREFERENCE_NAME = "client_preferences";

    private static final String KEY_UPGRADE_MARK = "client_upgrade_mark";

    public static void saveLoginName(Context context, String loginName) {
        MXSharePreferenceUtils.saveLoginName(context, loginName);
    }

    public static void saveUpgradeMark(Context context) {
        // apply() changes the stored value at once and writes the file in the background.
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_UPGRADE_MARK, true).apply();
    }

    public static void clearUpgradeMark(Context context) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().remove(KEY_UPGRADE_MARK).apply();
    }

    public static boolean hasUpgradeMark(Context context) {
        // No mark stored reads as false.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean(KEY_UPGRADE_MARK, false);
    }
}

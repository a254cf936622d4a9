package com.welbefen.kit.internal.common.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in the kit's shared preference file (the one MXSharePreferenceEngine uses, open
 * to the push process too), and the remembered login name.
 */
public class MXSharePreferenceUtils {

    /** The file of MXSharePreferenceEngine.MX_SHARED_PREFRENCE. */
    private static final String FILE = "MX_SHARED_PREFRENCE";
    private static final String KEY_LOGIN_NAME = "mx_login_name";

    private final SharedPreferences preferences;

    @SuppressWarnings("deprecation")
    public MXSharePreferenceUtils(Context context) {
        // MODE_MULTI_PROCESS makes reads check the file again, so the push process sees values
        // written elsewhere. The mode is deprecated, hence the suppression.
        preferences = context.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS);
    }

    /** The value, or MXConstants.MXSharePreferenceKey.MXKIT_SHARE_PREFERENCE_UNIQUE_IDENTIFIER_DEFAULT when there is none, as callers test. */
    public String getString(String key) {
        return getString(key, com.welbefen.kit.MXConstants.MXSharePreferenceKey.MXKIT_SHARE_PREFERENCE_UNIQUE_IDENTIFIER_DEFAULT);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void saveString(String key, String value) {
        // commit writes synchronously and blocks the calling thread, so a reader in another
        // process right after sees the value.
        preferences.edit().putString(key, value).commit();
    }

    public static String getLoginName(Context context) {
        // A new instance per call. When no name was saved it returns the default constant, not
        // null.
        return new MXSharePreferenceUtils(context).getString(KEY_LOGIN_NAME);
    }

    public static void saveLoginName(Context context, String loginName) {
        new MXSharePreferenceUtils(context).saveString(KEY_LOGIN_NAME, loginName);
    }
}

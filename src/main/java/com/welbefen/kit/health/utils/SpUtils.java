/*
 * Wraps one private preferences file for the pedometer with typed get and save pairs; each save
 * writes a single key and returns after commit has stored it.
 */
package com.welbefen.kit.health.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The pedometer's own preferences (install flag, step baseline, today's steps).
 */
public class SpUtils {

    private static final String NAME = "mx_health_preference";

    private final SharedPreferences sp;

    public SpUtils(Context context) {
        // Using the application context keeps the preferences from holding on to the calling
        // activity.
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void saveString(String key, String value) {
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        sp.edit().putString(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void saveInt(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }
}

package com.welbefen.kit.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

/**
 * Configuration values the host app defines as resources, looked up by name in its package: bool,
 * integer, string and string-array resources ("mx_..." switches and limits). A number or switch
 * may also be written as a string resource. A name that is not defined gives the default (false,
 * 0 or null).
 */
public class ResourceUtil {

    public static boolean getConfBoolean(Context context, String name) {
        return getConfBoolean(context, name, false);
    }

    public static boolean getConfBoolean(Context context, String name, boolean defaultValue) {
        Resources res = context.getResources();
        int id = id(context, name, "bool");
        // A bool resource wins over a string resource of the same name.
        if (id != 0) {
            return res.getBoolean(id);
        }
        String text = getConfString(context, name);
        // Only "true", in any case, reads as true; any other text such as "yes" gives false, not
        // the default.
        return text == null ? defaultValue : Boolean.parseBoolean(text.trim());
    }

    public static String getConfString(Context context, String name) {
        int id = id(context, name, "string");
        return id == 0 ? null : context.getResources().getString(id);
    }

    public static int getConfInt(Context context, String name, int defaultValue) {
        return (int) getConfLOng(context, name, defaultValue);
    }

    public static long getConfLOng(Context context, String name, long defaultValue) {
        int id = id(context, name, "integer");
        if (id != 0) {
            // An integer resource wins over a string resource of the same name.
            return context.getResources().getInteger(id);
        }
        String text = getConfString(context, name);
        try {
            // Text that isn't a whole number, such as "12a", gives the default.
            return text == null ? defaultValue : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String[] getConfArray(Context context, String name) {
        int id = id(context, name, "array");
        // The "array" type is where string-array resources are found.
        return id == 0 ? null : context.getResources().getStringArray(id);
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** An android.resource:// Uri naming the drawable. */
    public static Uri getUriFromDrawableRes(Context context, int id) {
        Resources res = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + res.getResourcePackageName(id) + "/"
                + res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
    }

    private static int id(Context context, String name, String type) {
        // getIdentifier gives 0 for an unknown name; a null name is treated the same.
        return name == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

package com.welbefen.client.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The kit's configuration reader under the client's name, with the installed version added.
 */
public class ResourceUtil extends com.welbefen.kit.utils.ResourceUtil {

    /** A number setting written as a string resource; 0 when it is not set, as the kit's readers give. */
    public static float getConfFloat(Context context, String key) {
        String text = getConfString(context, key);
        try {
            // Spaces around the number are ignored, e.g. " 1.5 " gives 1.5; text that is no number
            // gives 0.
            return text == null ? 0f : Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public static int getVerCode(Context context) {
        PackageInfo info = packageInfo(context);
        // 0 here and "" below stand for a package that can't be found.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVerName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

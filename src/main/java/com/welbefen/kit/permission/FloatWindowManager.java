package com.welbefen.kit.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.welbefen.kit.permission.listener.AppPermissionListener;

/**
 * The permission to draw floating windows over other apps: when the app has it the listener is
 * called at once; otherwise the system page where the user can allow it is opened.
 */
public class FloatWindowManager {

    private static final FloatWindowManager INSTANCE = new FloatWindowManager();

    public static FloatWindowManager getInstance() {
        return INSTANCE;
    }

    public void applyOrShowFloatWindow(Context context, AppPermissionListener listener) {
        // Before Android 6 the permission is given at install, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            listener.handleOverLaySuccess();
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The listener is not called from this branch, so the caller has to check again after the
        // user comes back.
        context.startActivity(intent);
    }
}

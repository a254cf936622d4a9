package com.welbefen.kit.plugin.android;

import android.content.Context;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXFeatureEngine;

/**
 * A native plugin app of the app center, built by NativePluginExcutor from the launcher class its
 * config names. Subclasses open their screens in start; the other hooks do nothing by default.
 */
public abstract class MXPlugin {

    /** Starting without parameters is starting with null parameters. */
    public void start(Context context, MXAppInfo appInfo, String action) {
        // Subclasses that only override the four-argument form still get these calls.
        start(context, appInfo, action, null);
    }

    /**
     * Does nothing by default. Subclasses open their screens here, and params may be null.
     */
    public void start(Context context, MXAppInfo appInfo, String action, String params) {
    }

    /** Called once the plugin is installed or updated. */
    public void init(Context context) {
    }

    /**
     * Called when the plugin is uninstalled. There is nothing to clean up by default.
     */
    public void uninstall(Context context, MXAppInfo appInfo) {
    }

    /** Opens the plugin's own settings; false when it has none. */
    public boolean handleSettingLauncher(Context context, MXAppInfo appInfo, int requestCode) {
        return false;
    }

    /**
     * Whether the licence enables the feature (module name, e.g. "mail"); when it does not and
     * showTip is set, the user is told.
     */
    protected boolean featureEnable(Context context, String feature, boolean showTip) {
        // Checked again on every call. The tip is a short toast, shown only when the feature is
        // off.
        boolean enable = MXFeatureEngine.getInstance(context).checkFeatureEnable(feature);
        if (!enable && showTip) {
            WBSysUtils.toast(context, context.getString(R.string.mx_feature_not_licensed), Toast.LENGTH_SHORT);
        }
        return enable;
    }
}

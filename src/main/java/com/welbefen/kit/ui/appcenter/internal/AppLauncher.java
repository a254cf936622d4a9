/*
 * AppCenterController picks an implementation by app type and calls the five-argument overload.
 * The overloads add optional listeners for launch result, upgrade and password check, plus
 * free-form launch parameters.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.ui.appcenter.AppCenterManager;

/**
 * Starts one kind of app-center app: native packages, plugins or remote web apps.
 */
public interface AppLauncher {

    void launch(Context context, AppInfo appInfo);

    void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchCallback,
                AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, String launchParams);

    void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchCallback,
                AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, String launchParams,
                AppCenterManager.OnPasswordVerityListener onPasswordVerityListener);
}

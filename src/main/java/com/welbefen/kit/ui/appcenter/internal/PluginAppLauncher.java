/*
 * Launches plugin apps identified by app ID, reading the local plugin version through
 * AppcenterUtils rather than the package manager. An empty ID is reported as a failure to the
 * upgrade listener. A missing or outdated plugin goes first to the launch callback, then to a
 * fetch of upgrade info. Otherwise the loading ID is cleared and either password verification runs
 * or the plugin type picks the path: html5 and weex open MXWebActivity or WeexActivity with an
 * AppPluginConfig extra, and native plugins go to NativePluginExcutor.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.plugin.weex.WeexActivity;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.NativePluginExcutor;

public class PluginAppLauncher implements AppLauncher {
    @Override
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchCallback, AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, String launchParams) {
        launchApp(context, appInfo, onAPPUpgradeListener, onAPPLaunchCallback, launchParams, null);
    }

    @Override
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchCallback, AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, String launchParams, AppCenterManager.OnPasswordVerityListener onPasswordVerityListener) {
        launchApp(context, appInfo, onAPPUpgradeListener, onAPPLaunchCallback, launchParams, onPasswordVerityListener);
    }

    @Override
    public void launch(Context context, AppInfo appInfo) {
        // Without callbacks the upgrade branch is skipped, so this overload goes straight to the
        // type-based launch with no launch parameters.
        launch(context, appInfo, null, null, null);
    }

    private void launchApp(final Context context, final AppInfo appInfo, final AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, final AppCenterManager.OnAPPLaunchListener onAPPLaunchCallback, String launchParams, final AppCenterManager.OnPasswordVerityListener onPasswordVerityListener) {
        final String appID = appInfo.getApp_id();
        // appID 为空时直接回调失败
        if (TextUtils.isEmpty(appID)) {
            if (onAPPUpgradeListener != null) {
                // A new MXError is passed because there is no underlying error to report.
                onAPPUpgradeListener.onUpdateFail(appID, new MXError());
            }
            return;
        }
        // 检查应用包信息
        int versionCode = AppcenterUtils.getAPPVsrsionCode(context, appID);
        boolean noInstalled = false; // 没有安装
        // A version code of 0 from AppcenterUtils means the plugin is not installed.
        noInstalled = versionCode == 0;
        boolean hasUpgrade = false;
        if (versionCode < appInfo.getVersion_code()) {
            hasUpgrade = true;
        }
        // 如果未安装或者有版本升级监听则检查版本信息
        if (hasUpgrade && onAPPLaunchCallback != null) {
            if (noInstalled && onAPPLaunchCallback.handleInstall()) {
                return;
            }
            if (hasUpgrade && onAPPLaunchCallback.handleUpgrade()) {
                return;
            }
        }
        // The fetched info goes straight to the listener with no check for a local package, and
        // the loading ID stays set on this path.
        if (onAPPUpgradeListener != null && (hasUpgrade || noInstalled)) {
            AppCenterService appCenterService = new AppCenterService();
            WBViewCallBack callBack = new WBViewCallBack(context) {
                @Override
                public void success(Object resultMXStorage) {
                    AppUpgradeInfo upgradeInfo = (AppUpgradeInfo) resultMXStorage;
                    onAPPUpgradeListener.onGetUpdateInfoSuccess(upgradeInfo);
                }

                @Override
                public void failure(MXError error) {
                    onAPPUpgradeListener.onUpdateFail(appID, error);
                }
            };
            appCenterService.getAppUpgradeInfo(appInfo.getUpgrade_info_url(), versionCode, callBack);
            return;
        } else {
            // Cleared only when the plugin is current or no upgrade listener was given.
            AppcenterLaunchHelper.getInstance().removeLoadingAppID(appID);
            if (onPasswordVerityListener != null) {
                onPasswordVerityListener.onHandleVerity();
            }else {
                // APICloud and unrecognised types start nothing.
                String appType = AppcenterUtils.getAPPType(context, appID);
                if ("html5".equalsIgnoreCase(appType)) {
                    // onStart fires before the user and config checks below, so it can be followed
                    // by an early return with no activity started.
                    if (onAPPLaunchCallback != null) {
                        onAPPLaunchCallback.onStart();
                    }
                    Intent intent = new Intent(context, MXWebActivity.class);
                    boolean isAssetApp = AppcenterUtils.isAssetApp(context, appID);
                    String basePath = AppcenterUtils.getWebPluginLaunchBasePath(context, appInfo.getApp_id(), isAssetApp);
                    UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
                    if (userAccount == null || userAccount.getCurrentIdentity() == null)
                        return;
                    // Config held by AppCenterController for the current identity is tried first;
                    // AppConfigParser is the fallback.
                    AppConfig appConfig = AppCenterController.getInstance().getAppconfig(context, appInfo.getApp_id(), userAccount.getCurrentIdentity().getId());
                    if (appConfig == null) {
                        appConfig = new AppConfigParser().parse(context, appInfo);
                        if (appConfig == null)
                            return;
                    }
                    AppPluginConfig appPluginConfig = appConfig.getAppPluginConfig();
                    if (appPluginConfig == null) {
                        // Here the app's own config is parsed again for its plugin config.
                        appConfig = new AppConfigParser().parse(context, appInfo);
                        if (appConfig == null)
                            return;
                        appPluginConfig = appConfig.getAppPluginConfig();
                        if (appPluginConfig == null)
                            return;
                    }
                    // The plugin config is changed in place, gaining the base path and app ID,
                    // before it is attached to the intent.
                    appPluginConfig.setAppBasePath(basePath);
                    appPluginConfig.setLaunchUrl(appPluginConfig.getLaunchUrl());
                    appPluginConfig.setAppID(appID);
                    intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", appPluginConfig);
                    if (onAPPLaunchCallback != null) {
                        // handleIntent runs after the config extra is set, so the callback can
                        // read or replace it.
                        onAPPLaunchCallback.handleIntent(intent);
                    }
                    AppCenterService appCenterService = new AppCenterService();
                    appCenterService.logAppLaunch(context, appInfo.getOid());
                    context.startActivity(intent);
                } else if ("native".equalsIgnoreCase(appType)) {
                    if (onAPPLaunchCallback != null) {
                        onAPPLaunchCallback.onStart();
                    }
                    // This is the only path that passes launchParams on.
                    NativePluginExcutor.getInstance().launch(context, appInfo, onAPPLaunchCallback, launchParams);
                } else if ("APICloud".equalsIgnoreCase(appType)) {

                } else if ("weex".equalsIgnoreCase(appType)) {
                    if (onAPPLaunchCallback != null) {
                        onAPPLaunchCallback.onStart();
                    }
                    boolean isAssetApp = AppcenterUtils.isAssetApp(context, appID);
                    String basePath = AppcenterUtils.getWebPluginLaunchBasePath(context, appInfo.getApp_id(), isAssetApp);
                    Intent intent = new Intent(context, WeexActivity.class);
                    UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
                    if (userAccount == null || userAccount.getCurrentIdentity() == null)
                        return;
                    AppConfig appConfig = AppCenterController.getInstance().getAppconfig(context, appInfo.getApp_id(), userAccount.getCurrentIdentity().getId());
                    if (appConfig == null) {
                        appConfig = new AppConfigParser().parse(context, appInfo);
                        if (appConfig == null)
                            return;
                    }
                    AppPluginConfig appPluginConfig = appConfig.getAppPluginConfig();
                    // Unlike the html5 branch, a missing plugin config is not parsed again here;
                    // the launch stops.
                    if (appPluginConfig == null)
                        return;
                    appPluginConfig.setAppBasePath(basePath);
                    appPluginConfig.setAppID(appID);
                    intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", appPluginConfig);
                    if (onAPPLaunchCallback != null) {
                        onAPPLaunchCallback.handleIntent(intent);
                    }
                    context.startActivity(intent);
                }
            }
        }

    }
}

/*
 * Starts an installed Android application described by an AppInfo. The installed versionCode from
 * the package manager is compared with the AppInfo's, and a missing package counts as version 0.
 * The launch callback may take over install or upgrade. An upgrade listener receives fresh upgrade
 * info, unless an already downloaded APK is sent to the installer. A password listener replaces
 * the launch; otherwise launchApp builds an explicit intent for the app's launcher activity,
 * carrying an SSO token that is either cached or fetched through AppCenterService.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;

public class NativeAppLauncher implements AppLauncher {
    @Override
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchCallback, AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, String launchParams) {
        // This overload passes no launch parameters and no password listener.
        launchAndroidApp(context, appInfo, onAPPUpgradeListener, onAPPLaunchCallback, null, null);
    }

    @Override
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchCallback, AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, String launchParams, AppCenterManager.OnPasswordVerityListener onPasswordVerityListener) {
        launchAndroidApp(context, appInfo, onAPPUpgradeListener, onAPPLaunchCallback, launchParams, onPasswordVerityListener);
    }

    @Override
    public void launch(Context context, AppInfo appInfo) {

    }

    private void launchAndroidApp(final Context context, final AppInfo appInfo, final AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, AppCenterManager.OnAPPLaunchListener onAPPLaunchCallback,final String launchParams, final AppCenterManager.OnPasswordVerityListener onPasswordVerityListener) {
        PackageInfo packageInfo = WBSysUtils.getPackageInfo(context, appInfo.getPackage_name());
        int versionCode = 0;
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }
        boolean noInstalled = false; // 没有安装
        // A null PackageInfo leaves versionCode at 0, which marks the app as not installed.
        noInstalled = versionCode == 0;
        boolean hasUpgrade = false;
        // A missing app also counts as an upgrade whenever the offered version is above 0;
        // installed 3 against offered 5 sets only hasUpgrade.
        if (versionCode < appInfo.getVersion_code()) {
            hasUpgrade = true;
        }
        // 如果未安装或者有版本升级监听则检查版本信息
        if (onAPPLaunchCallback != null && noInstalled) {
            // A true return from handleInstall or handleUpgrade means the callback took over, and
            // nothing more happens here.
            if (onAPPLaunchCallback.handleInstall()) {
                return;
            }
        }
        if (onAPPLaunchCallback != null && hasUpgrade) {
            if (onAPPLaunchCallback.handleUpgrade()) {
                return;
            }
        }
        // With an upgrade listener, a missing or outdated app is not launched here; the listener
        // gets upgrade info instead.
        if (onAPPUpgradeListener != null && (noInstalled || hasUpgrade)) {
            AppCenterService appCenterService = new AppCenterService();
            WBViewCallBack callBack = new WBViewCallBack(context) {
                @Override
                public void success(Object resultMXStorage) {
                    // The installed version is checked again when the response arrives, and
                    // nothing is reported if the app has meanwhile reached the offered version.
                    PackageInfo packageInfo = WBSysUtils.getPackageInfo(context, appInfo.getPackage_name());
                    if (packageInfo != null && packageInfo.versionCode >= appInfo.getVersion_code()) {
                        return;
                    }
                    AppUpgradeInfo upgradeInfo = (AppUpgradeInfo) resultMXStorage;
                    // 检查本地是否已下载该版本安装包
                    String apkPath = AppcenterUtils.getAndroidAppInstallRoot() + appInfo.getApp_id() + File.separator + upgradeInfo.getVersion_code() + ".apk";
                    if (new File(apkPath).exists()) {
                        WBSysUtils.installApk(mContext, apkPath);
                        AppcenterLaunchHelper.getInstance().removeLoadingAppID(appInfo.getApp_id());
                        // A null info tells the listener that a package already on disk went to
                        // the installer and no download is needed.
                        onAPPUpgradeListener.onGetUpdateInfoSuccess(null);
                        return;
                    }
                    onAPPUpgradeListener.onGetUpdateInfoSuccess(upgradeInfo);
                }

                @Override
                public void failure(MXError error) {
                    onAPPUpgradeListener.onUpdateFail(appInfo.getApp_id(), error);
                }
            };
            appCenterService.getAppUpgradeInfo(appInfo.getUpgrade_info_url(), versionCode, callBack);
        } else {
            //判断是否要密码验证
            if (onPasswordVerityListener != null){//需要
                onPasswordVerityListener.onHandleVerity();
            }else{
                if (onAPPLaunchCallback != null) {
                    onAPPLaunchCallback.onStart();
                }
                launchApp(context, appInfo,launchParams, onAPPLaunchCallback);
            }
        }
    }

    private void launchApp(final Context context, final AppInfo appInfo,String launchParams, AppCenterManager.OnAPPLaunchListener onAPPLaunchCallback) {
        // The app ID leaves the loading set before any check, so it is cleared even when no
        // activity is started.
        AppcenterLaunchHelper.getInstance().removeLoadingAppID(appInfo.getApp_id());
        String packageName = appInfo.getPackage_name();
        String android_launcher = appInfo.getAndroid_launcher();
        // Launches when a launcher is set and either the package name is empty or the app is
        // installed.
        if (!TextUtils.isEmpty(android_launcher) && (TextUtils.isEmpty(packageName) || WBSysUtils.isAppAvilible(context, packageName))) {
            // Short launcher names are resolved against the package: ".Main" and "Main" both
            // become packageName + ".Main", while names with an inner dot are used unchanged.
            if (android_launcher.startsWith(".")) { //如果是.开头
                android_launcher = packageName + android_launcher;
            } else if (!android_launcher.contains(".")) {//如果不包含.则在前面拼接包名
                android_launcher = packageName + "." + android_launcher;
            }
            final Intent intent = new Intent();
            // NEW_TASK lets startActivity work when context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(packageName,android_launcher));
            if (onAPPLaunchCallback != null) {
                // handleIntent sees the intent before the token, app id and login name extras are
                // added.
                onAPPLaunchCallback.handleIntent(intent);
            }

            UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
            // Without a logged-in user or current identity, nothing is launched.
            if (userAccount == null || userAccount.getCurrentIdentity() == null)
                return;
            int identityId = userAccount.getCurrentIdentity().getId();
            // 先取出本地缓存的 SSOToken，如果已经有，即直接添加到 Intent 中去 launch
            String cachedSSOToken = MXCacheManager.getInstance().getCachedAppSSOToken(identityId, appInfo.getApp_id());
            // A cached token skips the network request; launch failures are handled as on the
            // fetched path.
            if (!TextUtils.isEmpty(cachedSSOToken)) {
                // Extras for the launched app: the token, the app id and, when a user with an
                // identity is logged in, the login name.
                intent.putExtra("mx_sso_token", cachedSSOToken);
                intent.putExtra("mx_app_id", appInfo.getApp_id());
                UserAccount loginUser = MXCacheManager.getInstance().getCurrentUser();
                if (loginUser != null && loginUser.getCurrentIdentity() != null) {
                    intent.putExtra("mx_login_name", loginUser.getLogin_name());
                }
                AppCenterService appCenterService = new AppCenterService();
                // The launch is logged before startActivity, so it is recorded even if starting
                // fails.
                appCenterService.logAppLaunch(context, appInfo.getOid());
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // A failed start, such as a missing launcher activity, is logged and reported
                    // with a toast instead of being thrown.
                    MXLog.e("mx_app_warning", e);
                    WBSysUtils.toast(context, context.getResources().getString(R.string.mx_app_store_app_launch_fail), Toast.LENGTH_SHORT);
                }
                return;
            }
            AppCenterService appCenterService = new AppCenterService();
            // On this path the token extra is added only when the response is non-empty, while the
            // app id is always added.
            appCenterService.getAppSSOToken(appInfo.getApp_id(), new WBViewCallBack(context) {
                @Override
                public void success(Object resultMXStorage) {
                    final String SSOToken = (String) resultMXStorage;
                    if (!TextUtils.isEmpty(SSOToken)) {
                        intent.putExtra("mx_sso_token", SSOToken);
                    }
                    UserAccount loginUser = MXCacheManager.getInstance().getCurrentUser();
                    if (loginUser != null && loginUser.getCurrentIdentity() != null) {
                        intent.putExtra("mx_login_name", loginUser.getLogin_name());
                    }
                    intent.putExtra("mx_app_id", appInfo.getApp_id());
                    AppCenterService appCenterService = new AppCenterService();
                    appCenterService.logAppLaunch(context, appInfo.getOid());
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                        WBSysUtils.toast(context, context.getResources().getString(R.string.mx_app_store_app_launch_fail), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }
}

package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppConfig;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.NativePluginExcutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app center's core: the user's app list (local database and server), the in-memory app
 * configs, install listeners, and launching an app by its type (1 native package, 2 remote web
 * app, 3 plugin).
 */
public class AppCenterController {

    public interface OnAppInstallListener {
        /** Told of an app just added to the user's list. */
        boolean onInstall(AppInfo appInfo);
    }

    private static AppCenterController instance;

    /**
     * Copy-on-write, so listeners can be added while the live list returned by
     * getInstallListenerList is being iterated, without ConcurrentModificationException.
     */
    private final List<OnAppInstallListener> installListenerList = new CopyOnWriteArrayList<OnAppInstallListener>();

    private final AppConfigParser appConfigParser = new AppConfigParser();

    private AppCenterController() {
    }

    /**
     * Lazy singleton. Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AppCenterController getInstance() {
        if (instance == null) {
            instance = new AppCenterController();
        }
        return instance;
    }

    public void addInstallListeners(OnAppInstallListener listener) {
        installListenerList.add(listener);
    }

    public List<OnAppInstallListener> getInstallListenerList() {
        return installListenerList;
    }

    public List<AppInfo> loadAppList(Context context, int userId) {
        return new AppCenterService().loadAppList(context, userId);
    }

    /** Writes the apps to the database and caches their configs, which live in memory only. */
    public void updateAppList(Context context, List<AppInfo> appList) {
        // A null or empty list touches neither the database nor the config cache.
        if (appList == null || appList.isEmpty()) {
            return;
        }
        DBStoreHelper.getInstance(context).updateAppList(appList);
        cacheAppConfigs(context, appList);
    }

    public void addAppsCommonUse(Context context, List<AppInfo> commonUseApps, List<AppInfo> localApps) {
        DBStoreHelper.getInstance(context).addAppsCommonUse(commonUseApps, localApps);
        // A null commonUseApps is tolerated by cacheAppConfigs.
        cacheAppConfigs(context, commonUseApps);
    }

    public void loadAppsFromServer(MXInterface wburl, int userId, int networkId, WBViewCallBack callBack) {
        new AppCenterService().loadApps(wburl, userId, networkId, callBack);
    }

    public void loadAllAppsFromServer(WBViewCallBack callBack) {
        new AppCenterService().loadAllApps(callBack);
    }

    public void loadCurrentNetworkApps(Context context, int userId, int networkId, WBViewCallBack callBack) {
        new AppCenterService().loadCurrentNetworkApps(context, userId, networkId, callBack);
    }

    public void getNoauthAppUpdateInfos(String oids, WBViewCallBack callBack) {
        new AppCenterService().getNoauthAppUpdateInfos(oids, callBack);
    }

    /** Searches the user's visible apps by name off the caller's thread; the list goes to success. */
    public void searchApps(final int userId, final String condition, final int limit, final WBViewCallBack callBack) {
        // A new thread per search. success is called on that thread, so callers must move any UI
        // work to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                callBack.success(DBStoreHelper.getInstance(callBack.context).searchAppList(userId, condition, limit));
            }
        }).start();
    }

    /** The cached config, or the one parsed from the app's plugin package (then cached). */
    public AppConfig getAppconfig(Context context, String appId, int userId) {
        AppConfig appConfig = MXCacheManager.getInstance().getAppConfig(appId, userId);
        if (appConfig != null) {
            return appConfig;
        }
        AppInfo appInfo = DBStoreHelper.getInstance(context).queryAppById(userId, appId);
        // With no database row, the config is parsed from the package alone and carries no
        // AppInfo.
        appConfig = appInfo != null ? appConfigParser.parse(context, appInfo) : appConfigParser.parse(context, appId);
        // A null result (no plugin package) is still handed to saveAppConfig.
        MXCacheManager.getInstance().saveAppConfig(appConfig, userId);
        return appConfig;
    }

    /** The user's app declaring the scheme (e.g. "video://"); the user's configs are built when none is cached. */
    public AppConfig getAppConfigByScheme(Context context, String scheme, int userId) {
        AppConfig appConfig = MXCacheManager.getInstance().getNetworkAppConfigByScheme(scheme, userId);
        if (appConfig == null) {
            // On a miss, the configs of all the user's apps are built so the scheme lookup can
            // find one. Apps already cached are not parsed again.
            List<AppInfo> apps = loadAppList(context, userId);
            if (apps != null) {
                for (AppInfo app : apps) {
                    getAppconfig(context, app.getApp_id(), userId);
                }
            }
            appConfig = MXCacheManager.getInstance().getNetworkAppConfigByScheme(scheme, userId);
        }
        return appConfig;
    }

    /** Re-reads the configs of the given apps for the current identity. */
    public void updateAppconfigByApps(Context context, List<AppInfo> appInfos) {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        // With no list, or no current identity, nothing is re-read.
        if (appInfos == null || currentUser == null || currentUser.getCurrentIdentity() == null) {
            return;
        }
        for (AppInfo appInfo : appInfos) {
            // Parsed afresh rather than through getAppconfig, so stale cached configs are
            // replaced. They are keyed by the identity's id, not by each app's current user id.
            MXCacheManager.getInstance().saveAppConfig(appConfigParser.parse(context, appInfo),
                    currentUser.getCurrentIdentity().getId());
        }
    }

    public void removeAppconfig(String appId, int userId) {
        MXCacheManager.getInstance().removeAppConfig(appId, userId);
    }

    /** Lets an installed native plugin initialise itself. */
    public void handleAppInit(Context context, AppInfo appInfo) {
        if (isNativePlugin(context, appInfo)) {
            NativePluginExcutor.getInstance().handleAppInit(context, appInfo.getApp_id());
        }
    }

    /** Opens a native plugin's own settings; false when the app has none. */
    public boolean handleSettingLauncher(Context context, AppInfo appInfo, int requestCode) {
        if (!isNativePlugin(context, appInfo)) {
            return false;
        }
        return NativePluginExcutor.getInstance().handleSettingLauncher(context, appInfo, requestCode);
    }

    /**
     * Called for a synced app before it is stored: a plugin already on the device that is new to
     * the user's list is initialised now. Returns whether it was.
     */
    public boolean isNeedInit(Context context, AppInfo appInfo) {
        // Only type 3 (plugin) apps whose package is already on the device can need initialising.
        if (appInfo.getType() != 3 || !AppcenterUtils.isPluginAppInstalled(context, appInfo.getApp_id())) {
            return false;
        }
        // An app already subscribed by this user is assumed to have been initialised, so it is not
        // initialised a second time.
        if (DBStoreHelper.getInstance(context).checkAppSubscribed(appInfo.getApp_id(), appInfo.getCurrent_user_id())) {
            return false;
        }
        handleAppInit(context, appInfo);
        return true;
    }

    /** The current identity's apps whose config places them at the location (see AppDetailConfig). */
    public List<AppInfo> getAppsByLocation(Context context, String location) {
        List<AppInfo> result = new ArrayList<AppInfo>();
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser == null || currentUser.getCurrentIdentity() == null) {
            return result;
        }
        int userId = currentUser.getCurrentIdentity().getId();
        List<AppInfo> apps = loadAppList(context, userId);
        if (apps == null) {
            return result;
        }
        for (AppInfo app : apps) {
            // Type 0 apps never get a config (see cacheAppConfigs), so they cannot match a
            // location.
            if (app.getType() == 0) {
                continue;
            }
            AppConfig appConfig = getAppconfig(context, app.getApp_id(), userId);
            if (appConfig != null && appConfig.getAppDetailConfig() != null
                    && appConfig.getAppDetailConfig().isAppInLocation(location)) {
                result.add(app);
            }
        }
        return result;
    }

    public void switchNetwork(Context context, int networkId) {
        MXUIEngine.NetworkSwitchListener listener = MXUIEngine.getInstance().getAppCenterManager().getNetworkSwitchListener();
        if (listener != null) {
            listener.switchNetwork(networkId);
        }
    }

    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchListener,
                       AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, String params) {
        launch(context, appInfo, onAPPLaunchListener, onAPPUpgradeListener, params, true);
    }

    /**
     * Starts the app with the launcher of its type. With checkAuth, an app needing authorisation
     * is first offered to the app listener's onAuthRequest, which launches it again (without the
     * check) once authorised.
     */
    public void launch(Context context, AppInfo appInfo, AppCenterManager.OnAPPLaunchListener onAPPLaunchListener,
                       AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener, String params, boolean checkAuth) {
        // A null app or an unknown type launches nothing; only onStartFail is reported.
        AppLauncher launcher = appInfo == null ? null : getLauncher(appInfo.getType());
        if (launcher == null) {
            if (onAPPLaunchListener != null) {
                onAPPLaunchListener.onStartFail();
            }
            return;
        }
        if (checkAuth && appInfo.isAuth_enable()) {
            AppCenterManager.OnAppClickListener appListener = MXUIEngine.getInstance().getAppCenterManager().getAppListener();
            // With no app listener, or when onAuthRequest returns false, the app is launched
            // without authorisation.
            if (appListener != null && appListener.onAuthRequest(context, appInfo.getApp_id(), onAPPLaunchListener, onAPPUpgradeListener, params)) {
                return;
            }
        }
        launcher.launch(context, appInfo, onAPPLaunchListener, onAPPUpgradeListener, params);
    }

    /**
     * A new launcher on every call. Types other than 1, 2 and 3 yield null.
     */
    private static AppLauncher getLauncher(int type) {
        switch (type) {
            case 1:
                return new NativeAppLauncher();
            case 2:
                return new RemoteAppLauncher();
            case 3:
                return new PluginAppLauncher();
            default:
                return null;
        }
    }

    private static boolean isNativePlugin(Context context, AppInfo appInfo) {
        // The plugin's declared type is compared ignoring case, so "Native" also counts.
        return appInfo != null && appInfo.getType() == 3
                && "native".equalsIgnoreCase(AppcenterUtils.getAPPType(context, appInfo.getApp_id()));
    }

    private void cacheAppConfigs(Context context, List<AppInfo> apps) {
        if (apps == null) {
            return;
        }
        for (AppInfo app : apps) {
            // Type 0 apps are skipped, as they are in getAppsByLocation.
            if (app.getType() != 0) {
                MXCacheManager.getInstance().saveAppConfig(appConfigParser.parse(context, app), app.getCurrent_user_id());
            }
        }
    }
}

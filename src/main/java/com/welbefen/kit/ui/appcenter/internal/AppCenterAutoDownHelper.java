/*
 * Queues app center upgrades, runs their downloads and passes each download's events on to a
 * listener registered per app id. Plugin upgrades run one at a time. startPluginAutoDown appends
 * to a list, and processPluginDownloading starts the first entry not yet marked downloaded. When
 * that download fails or finishes installing, the entry is marked and processPluginDownloading is
 * called again, forming a chain. Native upgrades start at once on each call and are tracked in a
 * second list that blocks duplicate starts. After an install, both paths reload the current
 * identity's app list and initialise the app, and a refresh broadcast goes out once both lists are
 * empty.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.upgrade.SmartUpgradeHelper;
import com.welbefen.kit.internal.upgrade.SmartWebUpgradeHelper;
import com.welbefen.kit.ui.appcenter.AppCenterManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCenterAutoDownHelper {

    /**
     * Single shared instance, so the lists and the flag below are shared by every caller.
     */
    private static AppCenterAutoDownHelper helper;

    /**
     * Looked up again on every event rather than captured at start, so a listener registered after
     * a download began still gets its later events.
     */
    private Map<String, AppCenterManager.OnAPPUpgradeListener> appDownLoadMap = new HashMap<>();

    /**
     * Native upgrades in flight, used to drop duplicate starts for the same app id and in the
     * emptiness check that triggers the refresh broadcast.
     */
    private List<AppUpgradeInfo> downNativeAppList = new ArrayList<AppUpgradeInfo>();
    /**
     * Plugin queue in arrival order; an entry stays here until its download fails or its install
     * completes, even after it is marked downloaded.
     */
    private List<AppDownloadInfo> downPluginUpgradeAppList = new ArrayList<>();

    /**
     * True while a plugin download chain is running, so a new request only enqueues instead of
     * starting a second download.
     */
    private boolean appDownloadingOnging = false;

    private AppCenterAutoDownHelper() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static AppCenterAutoDownHelper getInstance() {
        if (helper == null) {
            helper = new AppCenterAutoDownHelper();
        }
        return helper;
    }

    /**
     * Starts the next pending plugin download, or ends the chain when none is left; each finished
     * download calls back in here to continue.
     */
    private void processPluginDownloading(final Context context) {

        final AppDownloadInfo downloadInfo = getNextDownloadInfo();
        // Reached once the queue has no pending entry, which ends the chain with the
        // finish-editing broadcast.
        if(downloadInfo == null){
            Intent intent = new Intent();
            intent.setAction("com.welbefen.action.APPCENTER_COMMON_APPS_FINISH_EDITING");
            context.sendBroadcast(intent);
            return;
        }
        final String appID = downloadInfo.appUpgradeInfo.getApp_id();
        int appVsrsionCode = AppcenterUtils.getAPPVsrsionCode(context, appID);
        // The archive path joins the app path, a separator and the version code, so a version code
        // of 3 gives "<app path>/3.zip".
        final String appPath = AppcenterUtils.getAppPath(appID) + File.separator + appVsrsionCode + ".zip";

        SmartWebUpgradeHelper updateHelper = new SmartWebUpgradeHelper(context, downloadInfo.appUpgradeInfo, appPath);

        updateHelper.startDownload(false, new AppCenterManager.OnAPPUpgradeListener() {
            // Kept per download because a new listener object is made for each queued plugin.
            private int currentProgress = 0;

            // Marks this plugin as handled and moves on to the next queued one.
            private void onDownloadFinished() {
                appDownloadingOnging = false;
                downloadInfo.downloaded = true;
                processPluginDownloading(context);
            }

            @Override
            public void onUpdateFail(String message, final MXError mxError) {

                // Work is posted to the main looper, so the listener calls and the changes to the
                // shared lists happen on the main thread.
                new Handler(context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                        if (listener != null) {
                            listener.onUpdateFail(downloadInfo.appUpgradeInfo.getApp_id(), mxError);
                        }
                        // Removed before refreshAppCenterView so its emptiness check already sees
                        // this app gone; onDownloadFinished then moves to the next entry.
                        pluginAppListRemove(downloadInfo.appUpgradeInfo);
                        refreshAppCenterView(context);
                        onDownloadFinished();

                    }
                });

            }

            @Override
            public void onStart(final String appId) {
                new Handler(context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // Looks up by the captured appID rather than the callback's appId
                        // argument, and always passes the queued app's id on.
                        AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                        if (listener != null) {
                            listener.onStart(downloadInfo.appUpgradeInfo.getApp_id());
                        }

                    }
                });
            }

            @Override
            public void onProgressUpdate(final int progress, final String appId) {
                new Handler(context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                        // Progress is forwarded only when it jumps by more than 5 points over the
                        // last value forwarded, so 0, 3, 7, 12 forwards only 7 and 12 (7-0>5, 12-7>5).
                        // currentProgress is updated only when a value is forwarded, so many small
                        // steps still add up to a reported change.
                        if (listener != null && progress - currentProgress > 5) {
                            listener.onProgressUpdate(progress, downloadInfo.appUpgradeInfo.getApp_id());
                            currentProgress = progress;
                        }

                    }
                });
            }

            @Override
            public void onDownloadComplete(String appId) {
                new Handler(context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                        if (listener != null) {
                            listener.onDownloadComplete(downloadInfo.appUpgradeInfo.getApp_id());
                        }

                    }
                });

            }

            @Override
            public void onStartInstall(String appId) {
                new Handler(context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                        if (listener != null) {
                            listener.onStartInstall(downloadInfo.appUpgradeInfo.getApp_id());
                        }

                    }
                });

            }

            @Override
            public void onInstallComplete(String appId) {

                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        // Removed first so that the refresh below can see an empty queue when this
                        // was the last plugin.
                        pluginAppListRemove(downloadInfo.appUpgradeInfo);
                        AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                        if (listener != null) {
                            listener.onInstallComplete(downloadInfo.appUpgradeInfo.getApp_id());
                        }

                        // The app list reload, config update and app init need the current
                        // identity's id, so they are skipped when there is no user or identity.
                        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                        if (currentUser != null && currentUser.getCurrentIdentity() != null) {
                            int currentOpenId = currentUser.getCurrentIdentity().getId();
                            List<AppInfo> appList =
                                    AppCenterController.getInstance().loadAppList(context, currentOpenId);
                            AppCenterController.getInstance().updateAppconfigByApps(context, appList);
                            AppCenterController.getInstance().handleAppInit(context, downloadInfo.appInfo);
                            refreshAppCenterView(context);
                            onDownloadFinished();
                        }
                    }
                });

            }

            @Override
            public void onGetUpdateInfoSuccess(AppUpgradeInfo apkUpgradeInfo) {

            }

        });
        // Set after the download has been handed its listener; onDownloadFinished clears it again
        // when this download fails or installs.
        appDownloadingOnging = true;
    }

    /**
     * A request whose app id is already queued is ignored. Otherwise the entry is appended, and it
     * starts now only when no chain is running; a running chain reaches it through
     * getNextDownloadInfo.
     */
    public void startPluginAutoDown(Context context, AppUpgradeInfo appUpgradeInfo, AppInfo appInfo) {

        if (pluginAppListContain(appUpgradeInfo))
            return;

        downPluginUpgradeAppList.add(new AppDownloadInfo(appUpgradeInfo, appInfo));
        if (appDownloadingOnging) {
            return;
        } else {
            processPluginDownloading(context);
        }

    }

    /**
     * Each call starts its download at once with no queue, so several native upgrades can run
     * together. These callbacks are not posted to the main looper and run on whatever thread the
     * upgrade helper calls them from.
     */
    public void startNativeAutoDown(final Context context, final AppUpgradeInfo appUpgradeInfo, final AppInfo appInfo) {
        if (nativeAppListContain(appUpgradeInfo))
            return;

        final String appID = appUpgradeInfo.getApp_id();
        SmartUpgradeHelper updateHelper = new SmartUpgradeHelper(context, appUpgradeInfo, appInfo);
        // Added before the download starts so that a repeated call for the same app id during the
        // download is dropped by the check above.
        downNativeAppList.add(appUpgradeInfo);
        updateHelper.startDownload(false, new AppCenterManager.OnAPPUpgradeListener() {

            @Override
            public void onUpdateFail(String message, MXError mxError) {
                // Removed before refreshing so that a failed download still lets the refresh
                // broadcast go out when it was the last one.
                nativeAppListRemove(appUpgradeInfo);
                AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                if (listener != null) {
                    listener.onUpdateFail(appUpgradeInfo.getApp_id(), mxError);
                }
                refreshAppCenterView(context);
            }

            @Override
            public void onStart(String appId) {

                AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                if (listener != null) {
                    listener.onStart(appUpgradeInfo.getApp_id());
                }
            }

            @Override
            public void onProgressUpdate(int progress, String appId) {

                // Native progress is passed on unfiltered, unlike the plugin path, which only
                // forwards jumps of more than 5.
                AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                if (listener != null) {
                    listener.onProgressUpdate(progress, appUpgradeInfo.getApp_id());
                }

            }

            @Override
            public void onDownloadComplete(String appId) {
                AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                if (listener != null) {
                    listener.onDownloadComplete(appUpgradeInfo.getApp_id());
                }
            }

            @Override
            public void onStartInstall(String appId) {
                AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                if (listener != null) {
                    listener.onStartInstall(appUpgradeInfo.getApp_id());
                }

            }

            @Override
            public void onInstallComplete(String appId) {

                // Removed before the listener and refresh run, matching the plugin path, so that
                // the emptiness check is correct.
                nativeAppListRemove(appUpgradeInfo);
                AppCenterManager.OnAPPUpgradeListener listener = appDownLoadMap.get(appID);
                if (listener != null) {
                    listener.onInstallComplete(appUpgradeInfo.getApp_id());
                }
                UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                if (currentUser != null && currentUser.getCurrentIdentity() != null) {
                    int currentOpenId = currentUser.getCurrentIdentity().getId();
                    List<AppInfo> appList = AppCenterController.getInstance().loadAppList(context, currentOpenId);
                    AppCenterController.getInstance().updateAppconfigByApps(context, appList);
                    AppCenterController.getInstance().handleAppInit(context, appInfo);
                    refreshAppCenterView(context);
                }
            }

            @Override
            public void onGetUpdateInfoSuccess(AppUpgradeInfo apkUpgradeInfo) {
            }
        });
    }

    /**
     * The latest listener for an app id replaces any earlier one; registering the same object
     * again leaves the map unchanged.
     */
    public void addDownListener(String appID, AppCenterManager.OnAPPUpgradeListener listener) {
        // The latest listener registered for an app id replaces any earlier one, so updates go
        // to the screen that registered last.
        if (appDownLoadMap.get(appID) != listener) {
            appDownLoadMap.put(appID, listener);
        }
    }

    /**
     * Returns the list itself rather than a copy, so changes made by the caller also affect
     * duplicate detection and the refresh check.
     */
    public List<AppUpgradeInfo> getDownNativeAppList() {
        return downNativeAppList;
    }

    /**
     * After a clear, the next finished plugin download finds no pending entry and the chain ends
     * with the finish-editing broadcast; the running flag is not touched here.
     */
    public void clearDownPluginAppList() {
        downPluginUpgradeAppList.clear();
    }

    public void clearDownNativeAppList() {
        downNativeAppList.clear();
    }

    /**
     * Matches by app id with TextUtils.equals, which also treats two null ids as equal.
     */
    private boolean pluginAppListContain(AppUpgradeInfo appUpgradeInfo) {
        for (AppDownloadInfo info : downPluginUpgradeAppList) {
            if (TextUtils.equals(appUpgradeInfo.getApp_id(), info.appUpgradeInfo.getApp_id()))
                return true;
        }
        return false;
    }

    /**
     * Stops at the first match and returns right after the remove, so the loop never takes another
     * step over the changed list.
     */
    private void pluginAppListRemove(AppUpgradeInfo appUpgradeInfo) {
        for (AppDownloadInfo info : downPluginUpgradeAppList) {
            if (TextUtils.equals(appUpgradeInfo.getApp_id(), info.appUpgradeInfo.getApp_id())) {
                downPluginUpgradeAppList.remove(info);
                return;
            }

        }
    }

    /**
     * Returns the earliest queued entry not yet downloaded, which makes the queue first-in
     * first-out; returns null when the list is empty or every entry is marked.
     */
    private AppDownloadInfo getNextDownloadInfo(){
        for (AppDownloadInfo info : downPluginUpgradeAppList) {
            if(!info.downloaded){
                return info;
            }
        }
        return null;
    }
    private boolean nativeAppListContain(AppUpgradeInfo appUpgradeInfo) {
        for (AppUpgradeInfo info : downNativeAppList) {
            if (TextUtils.equals(appUpgradeInfo.getApp_id(), info.getApp_id()))
                return true;
        }
        return false;
    }

    private void nativeAppListRemove(AppUpgradeInfo appUpgradeInfo) {
        // Same single-match removal as the plugin list, returning at once after removing.
        for (AppUpgradeInfo info : downNativeAppList) {
            if (TextUtils.equals(appUpgradeInfo.getApp_id(), info.getApp_id())) {
                downNativeAppList.remove(info);
                return;
            }

        }
    }

    /**
     * The refresh is sent only when both lists are empty, so overlapping downloads produce one
     * refresh after the last of them ends.
     */
    private void refreshAppCenterView(Context context) {
        if (downPluginUpgradeAppList.size() == 0 && downNativeAppList.isEmpty()) {
            sendBroadReceiver(context);
        }
    }

    private void sendBroadReceiver(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.welbefen.appstore.refresh");
        context.sendBroadcast(intent);
    }

    /**
     * A queue entry that pairs the upgrade info used for downloading with the app info that
     * handleAppInit needs after install.
     */
    private  class AppDownloadInfo{
        AppUpgradeInfo appUpgradeInfo;
        AppInfo appInfo;
        boolean downloaded;
        public AppDownloadInfo(AppUpgradeInfo appUpgradeInfo, AppInfo appInfo){
            this.appUpgradeInfo = appUpgradeInfo;
            this.appInfo = appInfo;
            // Starts unhandled so that getNextDownloadInfo can pick the entry.
            this.downloaded = false;
        }
    }

}

/*
 * Tracks app-center launches and drives the update flow that may come before each one. `launch`
 * records the app id and hands off to `AppCenterController` with two listeners. One is a fresh
 * launch listener. The other is a per-launch upgrade listener that reacts to update info by
 * showing a confirmation dialog or starting a download, then reports start, progress, download,
 * install and failure to `AppCenterDownloadManager` and to the views and adapters registered
 * through the setters. The singleton's two id lists are shared state: `loadingAppIds` tracks
 * launches in progress and `installingApps` tracks started downloads. Callbacks add to and remove
 * from these lists, and callers query them through `loadingAppContain` and `getInstallingApps`.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.MXAppLoadingActivity;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.upgrade.SmartUpgradeHelper;
import com.welbefen.kit.internal.upgrade.SmartWebUpgradeHelper;
import com.welbefen.kit.ui.appcenter.AppCenterManager.OnAPPLaunchListener;
import com.welbefen.kit.ui.appcenter.AppCenterManager.OnAPPUpgradeListener;
import com.welbefen.kit.ui.appcenter.AppCenterManager.OnAppLoadingListener;
import com.welbefen.kit.ui.appcenter.AppCenterRecyclerviewAdapter;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Process-wide singleton reached through `getInstance`. Views and adapters must be registered
 * through the setters before a launch for its callbacks to update them, and every listener this
 * class builds reads the same fields.
 */
public class AppcenterLaunchHelper {

    /**
     * Created on the first `getInstance` call and kept for the life of the process.
     */
    private static AppcenterLaunchHelper instance;

    /**
     * Monitor held only while the instance is being constructed.
     */
    private static Object lock = new Object();

    /**
     * Ids of apps whose download has started. `onStart` adds one entry per call, and failure,
     * install completion or `removeFromLoadingApps` remove one. Because `List.remove(Object)`
     * drops only the first match, a duplicate id needs one removal per add.
     */
    private List<String> installingApps = new ArrayList<String>();

    /**
     * Notified in `onStartInstall` when not null; set independently of the `BaseAdapter` below, so
     * either, both or neither may be refreshed.
     */
    private AppCenterRecyclerviewAdapter recyclerviewAdapter;

    /**
     * Plain-list counterpart of `recyclerviewAdapter`, notified at the same point.
     */
    private BaseAdapter adapter;

    /**
     * Spinner hidden on update info, failure, download completion, install completion and launch
     * start; every access goes through `setLoadingViewVisibility`, which tolerates null.
     */
    private ProgressBar loadingView;

    /**
     * Hidden 500 ms after a non-silent download or install completes.
     */
    private ImageView appNewMarkView;

    /**
     * Hidden together with `appNewMarkView` and under the same conditions.
     */
    private ImageView appNeedInstallMarkView;

    /**
     * Overwritten by each call to `getOnAPPUpgradeListener`. The type-1 path and
     * `showUpgradeDialog` read this field when they run, so they receive whichever listener was
     * built last.
     */
    private OnAPPUpgradeListener onAPPUpgradeListener;

    /**
     * Set by `downloadWebUpgradeFile` before the download starts and read by `onStart` to pass to
     * the silent loading screen.
     */
    private String currentDownloadUrl;

    /**
     * Ids of apps being launched. `launch` adds one entry per call for every type except 2, and
     * cancel buttons, dialog cancel, failure and install completion remove one. Launching the same
     * app twice therefore needs two removals before `loadingAppContain` returns false.
     */
    private List<String> loadingAppIds = new ArrayList<String>();

    /**
     * Overload picked by the argument's static type; it leaves the recycler adapter as it was.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Overload for the recycler adapter; the `BaseAdapter` field stays unchanged.
     */
    public void setAdapter(AppCenterRecyclerviewAdapter adapter) {
        this.recyclerviewAdapter = adapter;
    }

    public void setLoadingView(ProgressBar view) {
        this.loadingView = view;
    }

    public void setAppNewMarkView(ImageView view) {
        this.appNewMarkView = view;
    }

    public void setAppNeedInstallMarkView(ImageView view) {
        this.appNeedInstallMarkView = view;
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static AppcenterLaunchHelper getInstance() {

        if (instance == null) {
            synchronized (lock) {
                instance = new AppcenterLaunchHelper();
            }
        }
        return instance;
    }

    /**
     * `forceUpdate` is not read here. `isSmart` is captured by the upgrade listener and decides
     * whether the user is asked before a download. The `context` is later cast to `Activity`
     * inside the listener callbacks, so it must be an `Activity` or those callbacks throw
     * `ClassCastException`.
     */
    public void launch(Context context, AppInfo appInfo, boolean forceUpdate, boolean isSmart) {
        Log.i("AppcenterLaunchHelper", "[launch]context:" + context);
        // Type-2 apps are never tracked, so `loadingAppContain` stays false for them.
        if (appInfo.getType() != 2)
            loadingAppIds.add(appInfo.getApp_id());
        AppCenterController
                .getInstance()
                .launch(context, appInfo, getOnAPPLaunchListener(),
                        getOnAPPUpgradeListener(context, appInfo, isSmart), null);
    }

    /**
     * Builds one listener per launch and stores it in the shared field before returning it. Its
     * own fields keep per-download state: the progress throttle, the silent flag and the byte size
     * shown on the loading screen.
     */
    private OnAPPUpgradeListener getOnAPPUpgradeListener(final Context mContext, final AppInfo appInfo, final boolean isSmart) {
        onAPPUpgradeListener = new OnAPPUpgradeListener() {

            // Last percentage pushed to the progress display; starts at 0 for each listener.
            private int lastReportProgress = 0;

            // Time in milliseconds of the last pushed progress update.
            private long lastReportProgressTime = 0;

            // Read from configuration only in the type-3 branch, so it stays false for type 1 and
            // every later callback takes the visible-progress path.
            boolean isSilent = false;

            // Download size in bytes, chosen in the type-3 branch and formatted for the silent
            // loading screen in `onStart`.
            long fileSize = 0l;

            //该应用是否有更新
            @Override
            public void onGetUpdateInfoSuccess(final AppUpgradeInfo upgradeInfo) {
                Log.i("AppcenterLaunchHelper", "[onGetUpdateInfoSuccess]");
                // The spinner is hidden before the null check, so it disappears even when no
                // upgrade info arrives.
                setLoadingViewVisibility(View.GONE);
                Log.i("AppcenterLaunchHelper", "[onGetUpdateInfoSuccess]upgradeInfo:" + upgradeInfo);
                // With null info the method returns here, so no dialog or download follows from
                // this callback.
                if (upgradeInfo == null) {
                    return;
                }

                Log.i("AppcenterLaunchHelper", "showAlertDialog:" + isSmart);
                Log.i("AppcenterLaunchHelper", "appInfo.getType():" + appInfo.getType());

                if (appInfo.getType() == 3) {
                    isSilent = ResourceUtil.getConfBoolean(mContext, "mx_app_loading_is_silent", false);
                    // With the default limit of 0, every download of 0 bytes or more is over the
                    // limit. For example, a 5,000,000-byte update on mobile data therefore raises
                    // the warning dialog.
                    long warnDialogLimit = ResourceUtil.getConfLOng(mContext, "mx_app_loading_warn_dialog_limit", 0l);
                    // The smaller smart size is used only when the zip for the installed version
                    // already exists locally, for example `<appPath>/12.zip` for version 12.
                    // `downloadWebUpgradeFile` applies the same test to pick the URL, so the size
                    // shown matches the file fetched.
                    if (upgradeInfo.isSmartUpgrade()) {
                        int versionCode = AppcenterUtils.getAPPVsrsionCode(mContext,
                                appInfo.getApp_id());
                        String path = AppcenterUtils.getAppPath(appInfo.getApp_id()) + File.separator + versionCode + ".zip";
                        File file = new File(path);
                        if (file.exists()) {
                            fileSize = upgradeInfo.getSmart_size();
                        } else {
                            fileSize = upgradeInfo.getSize();
                        }
                    } else {
                        fileSize = upgradeInfo.getSize();
                    }
                    boolean isWifi = false;
                    ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    // With no connection at all, only a toast is shown and no download starts.
                    if (WBSysUtils.isNetworkConnected(mContext)) {

                        // Wi-Fi counts only when it is both available and fully connected; any
                        // other state is treated as a metered network.
                        if (wifiNetworkInfo.isAvailable() && wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                            isWifi = true;
                        } else {
                            isWifi = false;
                        }
                        // Decisions in order. First, off Wi-Fi with size at or above the limit,
                        // the user is warned. Otherwise, in non-silent smart mode, the user is
                        // asked. Otherwise the download starts directly. Hidden apps skip the
                        // dialog in both asking branches. Example: on Wi-Fi, with silent off and
                        // `isSmart` true, the second branch shows the dialog.
                        if (!isWifi && warnDialogLimit <= fileSize) {
                            // Captured here because inside the `Runnable` below, `this` would
                            // refer to the `Runnable`, not to the listener.
                            final OnAPPUpgradeListener listener = this;
                            if (!appInfo.isHidden()) {
                                // The dialog is posted to the context's main looper so it is built
                                // on the UI thread, whatever thread delivered this callback.
                                Handler mainHandler = new Handler(mContext.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWebUpgradeDialog(mContext, upgradeInfo, listener, appInfo, getOnAPPLaunchListener());
                                    }
                                });
                            } else {
                                // Hidden apps download without any prompt, even off Wi-Fi.
                                downloadWebUpgradeFile(mContext, upgradeInfo, this);
                            }
                        } else if (!isSilent && isSmart) {
                            final OnAPPUpgradeListener listener = this;
                            if (!appInfo.isHidden()) {
                                Handler mainHandler = new Handler(mContext.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWebUpgradeDialog(mContext, upgradeInfo, listener, appInfo, getOnAPPLaunchListener());
                                    }
                                });
                            } else {
                                downloadWebUpgradeFile(mContext, upgradeInfo, this);
                            }

                        } else {
                            // Silent mode or non-smart launches download without asking.
                            downloadWebUpgradeFile(mContext, upgradeInfo, this);
                        }
                    } else {
                        WBSysUtils.toast(mContext, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
                    }

                } else if (appInfo.getType() == 1) {
                    // A null result is handled like an older version in the check below.
                    final PackageInfo packageInfo = WBSysUtils.getPackageInfo(mContext, appInfo.getPackage_name());
                    Log.i("AppcenterLaunchHelper", "Package_name:" + appInfo.getPackage_name());
                    if (isSmart) {
                        // Only a missing package or an older version code leads to the dialog; for
                        // example, installed 5 against offered 6 shows it. An installed package at
                        // the offered version or newer gets neither a dialog nor a download.
                        if (packageInfo == null || packageInfo.versionCode < appInfo.getVersion_code()) {
                            Handler mainHandler = new Handler(mContext.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Passes the shared field, not this listener, to the dialog.
                                    showUpgradeDialog(mContext, upgradeInfo, packageInfo, appInfo, onAPPUpgradeListener);
                                }
                            });
                        }

                    } else {
                        // Outside smart mode, the download starts without comparing installed and
                        // offered versions.
                        downloadUpgradeFile(mContext, upgradeInfo, appInfo, packageInfo, onAPPUpgradeListener);
                    }

                }

            }

            // Undoes the tracking done for this launch, then reports the failure. Silent mode
            // reports through the loading listener and a toast; otherwise it reports through the
            // progress display.
            @Override
            public void onUpdateFail(String message, MXError error) {
                removeLoadingAppID(appInfo.getApp_id());
                setLoadingViewVisibility(View.GONE);
                if(installingApps.contains(appInfo.getApp_id())){
                    installingApps.remove(appInfo.getApp_id());
                }
                // Also clears the download-manager mark set by `downloadUpgradeFile`, so the app
                // no longer reads as downloading.
                AppCenterDownloadManager.getInstance().removeDownloadingApps(appInfo.getApp_id());
                if (isSilent) {
                    OnAppLoadingListener listener = MXUIEngine.getInstance().getAppCenterManager().getOnAppLoadingListener();
                    if (listener != null) {
                        listener.onFinish();
                    }
                    // Dropping the auto-launch flag keeps a later install completion from
                    // relaunching the app.
                    SmartWebUpgradeHelper.appAutoLaunch.remove(appInfo.getApp_id());
                    // Error code 422 shows the error's own message; any other failure, including a
                    // null error, shows the generic upgrade-failed text.
                    if(error != null && error.getErrorCode() == 422){
                        WBSysUtils.toast(mContext,error.getMessage(),Toast.LENGTH_SHORT);
                    }else{
                        WBSysUtils.toast(mContext,mContext.getResources().getString(R.string.mx_app_store_upgrade_fail),Toast.LENGTH_SHORT);
                    }

                } else {
                    // For 422 the progress display is stopped. Otherwise its text is replaced with
                    // the failure string and it stays visible.
                    if (error != null && error.getErrors() == 422) {
                        AppCenterDownloadManager.getInstance().stopProgress(mContext, appInfo.getApp_id());
                        WBSysUtils.toast(mContext, error.getMessage(), Toast.LENGTH_SHORT);
                    } else {
                        AppCenterDownloadManager.getInstance().updateProgress(mContext, appInfo.getApp_id(), mContext.getString(R.string.mx_tip_fail));
                        WBSysUtils.toast(mContext,mContext.getResources().getString(R.string.mx_app_store_upgrade_fail),Toast.LENGTH_SHORT);
                    }
                }
            }

            /**
             * 1.开始升级/下载
             *
             * @param message
             */
            @Override
            public void onStart(String message) {
                // Marks the app as installing and sets the flag that lets `onInstallComplete`
                // relaunch it in silent mode; failure removes both.
                installingApps.add(appInfo.getApp_id());
                SmartWebUpgradeHelper.appAutoLaunch.put(appInfo.getApp_id(), true);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Silent mode opens the loading screen with the human-readable size and
                        // the URL chosen in `downloadWebUpgradeFile`; otherwise the progress
                        // display is reset to "0%".
                        if (isSilent) {
                            MXAppLoadingActivity.start(mContext, appInfo, FileUtils.bytesToHuman(fileSize), currentDownloadUrl);
                        } else {
                            AppCenterDownloadManager.getInstance().updateProgress(mContext, appInfo.getApp_id(), "0%");
                        }
                    }

                });
            }

            @Override
            public void onProgressUpdate(final int progress, String message) {
                if (!isSilent) {
                    Date currentDate = new Date();
                    long currentTime = currentDate.getTime();
                    // An update is pushed only when it is more than 2 points past the last one and
                    // more than 500 ms later. Example: after 10% at t=1000, 12% at 1600 is skipped
                    // (gap 2) and 13% at 1400 is skipped (400 ms), but 13% at 1600 is shown. A
                    // final 100% can be dropped this way; `onDownloadComplete` then sets the
                    // completion text.
                    if (progress - lastReportProgress <= 2 || currentTime - lastReportProgressTime <= 500) {
                        return;
                    }
                    // The throttle state changes only for updates that pass the check, so skipped
                    // values do not reset the baseline.
                    lastReportProgressTime = currentTime;
                    lastReportProgress = progress;
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String progressStr = "0%";
                            // Values outside 0–100 are displayed as "0%".
                            if (progress >= 0 && progress <= 100) {
                                progressStr = progress + "%";
                            }
                            AppCenterDownloadManager.getInstance().updateProgress(mContext, appInfo.getApp_id(), progressStr);
                        }
                    });

                }
            }

            //下载完成回调
            @Override
            public void onDownloadComplete(String message) {
                // Runs in both modes, so the download-manager mark is cleared even when no UI is
                // updated.
                AppCenterDownloadManager.getInstance().removeDownloadingApps(appInfo.getApp_id());
                if (!isSilent) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingViewVisibility(View.GONE);
                            // The completion text stays visible for 500 ms before the marks are
                            // hidden and the progress display is stopped.
                            AppCenterDownloadManager.getInstance().updateProgress(mContext, appInfo.getApp_id(), mContext.getString(R.string.mx_tip_complete));
                            Handler handler = new Handler(mContext.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (appNewMarkView != null) {
                                        appNewMarkView.setVisibility(View.GONE);
                                    }
                                    if (appNeedInstallMarkView != null) {
                                        appNeedInstallMarkView.setVisibility(View.GONE);
                                    }
                                    AppCenterDownloadManager.getInstance().stopProgress(mContext, appInfo.getApp_id());
                                }
                            }, 500);
                        }
                    });

                }
            }


            // Refreshes whichever adapters are registered, so list rows can redraw for the
            // installing state; silent mode skips this.
            @Override
            public void onStartInstall(String message) {
                if (!isSilent) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            if (recyclerviewAdapter != null) {
                                recyclerviewAdapter.notifyDataSetChanged();
                            }

                        }
                    });
                }
            }


            /**
             * 3.安装完成时回调
             */
            @Override
            public void onInstallComplete(String message) {
                // The loading id is removed at once, before the delayed UI work.
                removeLoadingAppID(appInfo.getApp_id());

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingViewVisibility(View.GONE);
                        // The remaining work runs 500 ms later on the main looper, after the
                        // spinner is hidden.
                        Handler handler = new Handler(mContext.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Marks and the progress display are cleared only in non-silent
                                // mode; the app-list refresh below runs in both modes.
                                if (!isSilent) {
                                    if (appNewMarkView != null) {
                                        appNewMarkView.setVisibility(View.GONE);
                                    }
                                    if (appNeedInstallMarkView != null) {
                                        appNeedInstallMarkView.setVisibility(View.GONE);
                                    }
                                    AppCenterDownloadManager.getInstance().stopProgress(mContext, appInfo.getApp_id());
                                }
                                UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                                // Without a current user or identity it returns here. That leaves
                                // the id in `installingApps` and skips the silent relaunch.
                                if (account == null || account.getCurrentIdentity() == null) {
                                    return;
                                }
                                // Reloads the identity's app list so the app config and the app's
                                // initialisation see the newly installed version.
                                List<AppInfo> apps = AppCenterController.getInstance().loadAppList(mContext, account.getCurrentIdentity().getId());

                                AppCenterController.getInstance().updateAppconfigByApps(mContext, apps);

                                AppCenterController.getInstance().handleAppInit(mContext, appInfo);
                                if(installingApps.contains(appInfo.getApp_id())){
                                    installingApps.remove(appInfo.getApp_id());
                                }
                                if (isSilent) {
                                    OnAppLoadingListener listener = MXUIEngine.getInstance().getAppCenterManager().getOnAppLoadingListener();
                                    if (listener != null) {
                                        listener.onFinish();
                                    }
                                    // The relaunch happens only when `onStart` set the flag and no
                                    // failure cleared it. It builds a new upgrade listener, so a
                                    // further update would run this cycle again.
                                    if (SmartWebUpgradeHelper.appAutoLaunch.get(appInfo.getApp_id()) != null && SmartWebUpgradeHelper.appAutoLaunch.get(appInfo.getApp_id())) {
                                        AppCenterController.getInstance().launch(mContext, appInfo, getOnAPPLaunchListener(), getOnAPPUpgradeListener(mContext,appInfo,isSmart), null);
                                    }
                                }
                            }
                        }, 500);

                    }
                });

            }
        };
        return onAPPUpgradeListener;
    }

    /**
     * `onStart` hides the spinner; `handleInstall` and `handleUpgrade` return false;
     * `handleIntent` and `onStartFail` do nothing. A new instance is built on each call.
     */
    private OnAPPLaunchListener getOnAPPLaunchListener() {
        OnAPPLaunchListener onAPPLaunchListener = new OnAPPLaunchListener() {
            @Override
            public void handleIntent(Intent intent) {
            }

            @Override
            public boolean handleInstall() {
                return false;
            }

            @Override
            public boolean handleUpgrade() {
                return false;
            }

            @Override
            public void onStart() {
                setLoadingViewVisibility(View.GONE);
            }

            @Override
            public void onStartFail() {
            }
        };
        return onAPPLaunchListener;
    }

    /**
     * Prompt for type-3 updates. It shows the description, the download size (picked with the same
     * local-zip test as the type-3 branch) and the offered version. Accepting calls
     * `downloadWebUpgradeFile`; declining either clears the loading id or launches the installed
     * version.
     */
    private void showWebUpgradeDialog(final Context mContext, final AppUpgradeInfo upgradeInfo, final OnAPPUpgradeListener onAPPUpgradeListener, final AppInfo appInfo, final OnAPPLaunchListener onAPPLaunchListener) {
        Log.i("AppcenterLaunchHelper", "[showWebUpgradeDialog]context:" + mContext);
        MXDialog.Builder builder = new MXDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.mx_system_tip));
        // Dismissing by back press or outside touch also clears the loading id, so the app does
        // not stay marked as loading.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeLoadingAppID(appInfo.getApp_id());
            }
        });
        String description = upgradeInfo.getDescription();
        long tempFileSize = 0l;
        if (upgradeInfo.isSmartUpgrade()) {
            int versionCode = AppcenterUtils.getAPPVsrsionCode(mContext,
                    appInfo.getApp_id());
            String path = AppcenterUtils.getAppPath(appInfo.getApp_id()) + File.separator + versionCode + ".zip";
            File file = new File(path);
            if (file.exists()) {
                tempFileSize = upgradeInfo.getSmart_size();
            } else {
                tempFileSize = upgradeInfo.getSize();
            }
        } else {
            tempFileSize = upgradeInfo.getSize();
        }
        String size = FileUtils.bytesToHuman(tempFileSize);

        int versionCode = AppcenterUtils.getAPPVsrsionCode(mContext,
                appInfo.getApp_id());

        String message = AppcenterUtils.handleDescription(mContext, versionCode, description, size, upgradeInfo.getVersion());
        String positiveStr;
        // A positive installed version code selects the upgrade label; 0 or less selects the plain
        // OK label.
        if (versionCode > 0) {
            positiveStr = mContext.getResources().getString(
                    R.string.mx_app_store_app_upgrade_dialog_btn_upgrade);
        } else {
            positiveStr = mContext.getResources().getString(
                    R.string.mx_ok);
        }
        builder.setMessage(message);
        // A mandatory update always offers Cancel as the second button. An optional one offers
        // launching the current version instead when the app is installed locally.
        if (upgradeInfo.isMandatoryUpgrade()) {
            builder.setPositiveButton(positiveStr,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            downloadWebUpgradeFile(mContext, upgradeInfo, onAPPUpgradeListener);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(
                    R.string.mx_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            removeLoadingAppID(appInfo.getApp_id());
                            dialog.dismiss();
                        }
                    });
        } else {
            builder.setPositiveButton(positiveStr,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            downloadWebUpgradeFile(mContext, upgradeInfo, onAPPUpgradeListener);
                            dialog.dismiss();
                        }
                    });
            if (AppcenterUtils.isPluginAppInstalled(mContext, upgradeInfo.getApp_id())) {
                String forceLaunchStr = mContext
                        .getResources()
                        .getString(
                                R.string.mx_app_store_app_upgrade_dialog_btn_forth_launch);
                builder.setNegativeButton(
                        forceLaunchStr,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The dialog is dismissed before the installed version is
                                // launched. The loading id is not removed on this path.
                                dialog.dismiss();
                                MXUIEngine.getInstance().getAppCenterManager()
                                        .launchPluginApp(mContext, appInfo,
                                                null,
                                                onAPPLaunchListener, true);
                            }
                        });
            } else {
                builder.setNegativeButton(
                        R.string.mx_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                removeLoadingAppID(appInfo.getApp_id());
                                dialog.dismiss();
                            }
                        });
            }
        }
        Log.i("AppcenterLaunchHelper", "SHOW DIALOG!!!");
        // Any exception from creating or showing the dialog is printed and swallowed, so the
        // launch simply stops without a prompt.
        try {
            AlertDialog dialog = builder.create();
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Prompt used by the type-1 path. Unlike the web dialog, it shows the smart size whenever the
     * upgrade is smart, without checking for a local file. Its positive button dispatches on app
     * type, and it dismisses nothing itself.
     */
    private void showUpgradeDialog(final Context context, final AppUpgradeInfo upgradeInfo, final PackageInfo packageInfo, final AppInfo appInfo, final OnAPPUpgradeListener onAPPUpgradeListener) {
        Log.i("AppcenterLaunchHelper", "[showUpgradeDialog]context:" + context);
        MXDialog.Builder builder = new MXDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.mx_system_tip));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeLoadingAppID(appInfo.getApp_id());
            }
        });
        String description = upgradeInfo.getDescription();
        String size = FileUtils.bytesToHuman(upgradeInfo.isSmartUpgrade() ? upgradeInfo.getSmart_size() : upgradeInfo.getSize());

        int versionCode = AppcenterUtils.getAPPVsrsionCode(context,
                appInfo.getApp_id());

        String message = AppcenterUtils.handleDescription(context, versionCode, description, size, upgradeInfo.getVersion());
        String positiveStr;
        if (versionCode > 0) {
            positiveStr = context.getResources().getString(
                    R.string.mx_app_store_app_upgrade_dialog_btn_upgrade);
        } else {
            positiveStr = context.getResources().getString(
                    R.string.mx_ok);
        }
        builder.setMessage(message);
        if (upgradeInfo.isMandatoryUpgrade()) {
            builder.setPositiveButton(positiveStr,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            // Types other than 1 or 3 make the positive button do nothing.
                            if (appInfo.getType() == 3) {
                                downloadWebUpgradeFile(context, upgradeInfo, onAPPUpgradeListener);
                            } else if (appInfo.getType() == 1) {
                                downloadUpgradeFile(context, upgradeInfo, appInfo, packageInfo, onAPPUpgradeListener);
                            }
                        }
                    });
            builder.setNegativeButton(
                    R.string.mx_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            removeLoadingAppID(appInfo.getApp_id());
                            dialog.dismiss();
                        }
                    });
        } else {
            // Installation is checked once, when the dialog is built, not when the button is
            // pressed.
            final boolean appInstall = WBSysUtils.isAppAvilible(context, appInfo.getPackage_name());
            builder.setPositiveButton(positiveStr,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (appInfo.getType() == 3) {
                                downloadWebUpgradeFile(context, upgradeInfo, onAPPUpgradeListener);
                            } else if (appInfo.getType() == 1) {
                                downloadUpgradeFile(context, upgradeInfo, appInfo, packageInfo, onAPPUpgradeListener);
                            }
                        }
                    });
            if (appInstall) {
                String launchStr = context.getResources().getString(R.string.mx_app_store_app_upgrade_dialog_btn_forth_launch);
                builder.setNegativeButton(launchStr,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dialog.dismiss();
                                try {
                                    // Launches with no listeners, so neither the spinner nor the
                                    // tracking lists are updated by this launch. A thrown
                                    // exception becomes a toast.
                                    AppCenterController.getInstance().launch(context, appInfo, null, null, null);
                                } catch (Exception e) {
                                    WBSysUtils
                                            .toast(context,
                                                    context.getResources()
                                                            .getString(
                                                                    R.string.mx_app_store_app_launch_fail),
                                                    Toast.LENGTH_SHORT);
                                }
                            }
                        });
            } else {
                builder.setNegativeButton(
                        R.string.mx_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                removeLoadingAppID(appInfo.getApp_id());
                                dialog.dismiss();
                            }
                        });
            }
        }
        try {
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The zip path is built from the installed version code. The smart URL is chosen only when
     * that zip exists; otherwise the full upgrade URL is used. `currentDownloadUrl` is set before
     * `startDownload`, so it is already in place if `onStart` fires during that call.
     */
    private void downloadWebUpgradeFile(Context context, AppUpgradeInfo upgradeInfo, OnAPPUpgradeListener onAPPUpgradeListener) {
        String appId = upgradeInfo.getApp_id();
        int versionCode = AppcenterUtils.getAPPVsrsionCode(context,
                appId);
        String path = AppcenterUtils.getAppPath(appId) + File.separator + versionCode + ".zip";
        SmartWebUpgradeHelper smartWebUpgradeHelper = new SmartWebUpgradeHelper(context, upgradeInfo, path);
        File file = new File(path);
        if (upgradeInfo.isSmartUpgrade() && file.exists()) {
            currentDownloadUrl = upgradeInfo.getSmart_url();
        } else {
            currentDownloadUrl = upgradeInfo.getUpgrade_url();
        }

        smartWebUpgradeHelper.startDownload(false, onAPPUpgradeListener);
    }

    /**
     * The app is marked as downloading after the download is started. `onDownloadComplete` and
     * `onUpdateFail` clear the mark.
     */
    private void downloadUpgradeFile(Context context, AppUpgradeInfo upgradeInfo, AppInfo appInfo, PackageInfo packageInfo, OnAPPUpgradeListener onAPPUpgradeListener) {
        SmartUpgradeHelper smartUpgradeHelper = new SmartUpgradeHelper(
                context, upgradeInfo, appInfo);
        smartUpgradeHelper.startDownload(onAPPUpgradeListener);
        AppCenterDownloadManager.getInstance().addDownloadingApps(appInfo.getApp_id());
    }

    /**
     * Returns the live list, so changes made by callers affect the helper's own state.
     */
    public List<String> getInstallingApps() {
        return installingApps;
    }

    /**
     * Removes one occurrence; an id that is not present is ignored.
     */
    public void removeLoadingAppID(String app_id) {
        if (loadingAppIds.contains(app_id)) {
            loadingAppIds.remove(app_id);
        }
    }

    /**
     * True while at least one occurrence of the id remains.
     */
    public boolean loadingAppContain(String app_id) {
        return loadingAppIds.contains(app_id);
    }

    /**
     * Does nothing when no view is registered.
     */
    public void setLoadingViewVisibility(int visibility) {
        if (loadingView != null)
            loadingView.setVisibility(visibility);
    }

    /**
     * Null or empty ids are ignored. Otherwise one occurrence is removed from `installingApps`;
     * `loadingAppIds` is left untouched.
     */
    public void removeFromLoadingApps(String appId) {
        if(TextUtils.isEmpty(appId))
            return;
        installingApps.remove(appId);
    }
}

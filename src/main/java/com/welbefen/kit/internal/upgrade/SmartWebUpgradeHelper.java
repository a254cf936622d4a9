/*
 * Downloads and installs a web app package as a zip, either as a patch applied to a previous
 * package file supplied by the caller or as a full download. The constructor prepares a per-app
 * temp folder and picks the URL. startDownload deletes any leftover temp file, starts the
 * downloader and forwards its events to an OnAPPUpgradeListener. On completion a worker thread
 * builds the final zip, checks its MD5 against the expected fingerprint and hands it to
 * FileUtils.installAppPackage. A failed check in patch mode switches to the full URL and downloads
 * once more.
 */
package com.welbefen.kit.internal.upgrade;

import android.app.Activity;
import android.content.Context;

import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.MD5Util;
import com.welbefen.kit.internal.core.downloader.DownloaderListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.utils.logutils.MXLog;
import com.special.AndroidSmartUpdates.helper.PatchHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SmartWebUpgradeHelper {
    private final Context mContext;

    private String appsRootPath;
    private String appDownloadTempPath;
    /**
     * Base package file for patching; patch mode is chosen only when this file exists.
     */
    private String lastUpgradefilePath;
    private AppUpgradeInfo appInfo;

    private String downloadURL = null;
    private boolean isNeedPatchAPK = false;
    /**
     * Set on the first retry and never reset, so the helper retries at most once.
     */
    private boolean isDownloadRetryed = false;
    private boolean mobileNetworkEnable = true;
    private PatchHelper patchHelper;
    private AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener;
    /**
     * Static, so one map is shared by every instance of this class.
     */
    public static Map<String, Boolean> appAutoLaunch = new HashMap<String, Boolean>();

    /**
     * Smart upgrade
     * 
     * @param context
     * @param appInfo
     *            - upgrade info
     */
    public SmartWebUpgradeHelper(Context context, AppUpgradeInfo appInfo, String lastUpgradefilePath) {
        // Fields are assigned before initInstance because it reads lastUpgradefilePath, mContext
        // and appInfo.
        this.lastUpgradefilePath = lastUpgradefilePath;
        this.mContext = context;
        this.appInfo = appInfo;
        initInstance();
    }

    private void initInstance() {
        appsRootPath = AppcenterUtils.getWebAppInstallRoot();
        // The temp folder is <webRoot>tmp/<appId>, one per app, so downloads of different apps do
        // not share temp files.
        appDownloadTempPath = appsRootPath + "tmp" + File.separator + appInfo.getApp_id();

        File lastUpgradefile = new File(lastUpgradefilePath);
        File tmpAppFolder = new File(appDownloadTempPath);
        if (!tmpAppFolder.exists()) {
            tmpAppFolder.mkdirs();
        }

        // There is no version comparison here: the smart flag together with the existence of the
        // caller's base file selects patch mode.
        if (appInfo.isSmartUpgrade() && lastUpgradefile.exists()) {
            downloadURL = appInfo.getSmart_url();
            isNeedPatchAPK = true;
            patchHelper = new PatchHelper(mContext);
        } else {
            downloadURL = appInfo.getUpgrade_url();
            isNeedPatchAPK = false;
        }
    }

    /**
     * No installed-version check is made, so every call downloads. The temp name is
     * <targetVersion>_temp.zip; for example version 7 downloads to 7_temp.zip and the result
     * becomes 7.zip.
     */
    public void startDownload(boolean mobileNetworkEnable, AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener) {
        this.onAPPUpgradeListener = onAPPUpgradeListener;
        this.mobileNetworkEnable = mobileNetworkEnable;
        final String fileName = appInfo.getVersion_code() + "_temp.zip";
        final FilePO filePO = new FilePO();
        filePO.setDownload_url(downloadURL);
        filePO.setName(fileName);
        filePO.setListener(new DownloaderListener() {

            @Override
            public void start() {
                SmartWebUpgradeHelper.this.onAPPUpgradeListener.onStart(null);
                filePO.setStatus(FileStatus.DOWNLOADING);
            }

            @Override
            public void progress(long receivedSize, long totalSize) {
                filePO.setStatus(FileStatus.DOWNLOADING);
                int percent = 0;
                if (receivedSize == 0) {
                    percent = 0;
                } else {
                    // Same arithmetic as the APK helper (300 of 1200 bytes gives 25), but every
                    // callback is forwarded, including repeats of the same percent.
                    percent = (int) ((receivedSize * 100) / totalSize);
                }
                SmartWebUpgradeHelper.this.onAPPUpgradeListener.onProgressUpdate(percent, null);
            }

            @Override
            public void error(String error) {
                filePO.setStatus(FileStatus.UNDOWNLOAD);
                // The downloader's error text is not passed on; the listener gets an MXError with
                // no message set.
                SmartWebUpgradeHelper.this.onAPPUpgradeListener.onUpdateFail(appInfo.getApp_id(), new MXError());
            }

            @Override
            public void completed() {
                SmartWebUpgradeHelper.this.onAPPUpgradeListener.onDownloadComplete(null);
                filePO.setStatus(FileStatus.DOWNLOADED);
                // Patching, copying, hashing and installing run on a new thread, so
                // onStartInstall, onInstallComplete and onUpdateFail are called from that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String fileCurrentName = appInfo.getVersion_code() + ".zip";

                            String finalPath = appDownloadTempPath + File.separator + fileCurrentName;
                            SmartWebUpgradeHelper.this.onAPPUpgradeListener.onStartInstall(null);
                            if (isNeedPatchAPK) {
                                String oldPath = appDownloadTempPath + File.separator + fileName;
                                String newPath = finalPath;

                                // In patch mode, finalPath is replaced by the path PatchHelper
                                // returns, and that path is what gets hashed and installed.
                                finalPath = patchHelper.patch(oldPath, newPath, lastUpgradefilePath);
                            } else {
                                File tmp = new File(appDownloadTempPath + File.separator + fileName);
                                // Full mode copies the download to <version>.zip and then deletes
                                // the temp file, instead of renaming it.
                                FileUtils.copyFileOrDir(tmp, new File(finalPath));
                                FileUtils.deleteFileOrDirectory(tmp);
                            }
                            if (MD5Util.getFileMD5String(new File(finalPath)).equalsIgnoreCase(appInfo.getFingerprint())) {
                                // Installs from finalPath using the temp folder, app id and
                                // version; onInstallComplete follows only if this returns without
                                // throwing.
                                FileUtils.installAppPackage(finalPath, appDownloadTempPath, appInfo.getApp_id(), appInfo.getVersion_code());

                            } else {
                                // A bad patch result leaves finalPath on disk and retries; a bad
                                // full download deletes it and fails.
                                if (isNeedPatchAPK) {
                                    retryDownload();
                                    return;
                                }
                                FileUtils.deleteFileOrDirectory(new File(finalPath));
                                SmartWebUpgradeHelper.this.onAPPUpgradeListener.onUpdateFail(appInfo.getApp_id(), new MXError());
                                return;
                            }
                            SmartWebUpgradeHelper.this.onAPPUpgradeListener.onInstallComplete(null);
                        } catch (Exception e) {
                            // Any exception, including one from the install step, is logged and
                            // reported as a failure with no retry.
                            MXLog.e("mx_app_warning", e);
                            SmartWebUpgradeHelper.this.onAPPUpgradeListener.onUpdateFail(appInfo.getApp_id(), new MXError());
                        }

                    }
                }).start();
            }
        });
        File appDownloadTempFolder = new File(appDownloadTempPath + File.separator);
        if (!appDownloadTempFolder.isDirectory()) appDownloadTempFolder.mkdirs();
        // A file from an earlier attempt with the same name is deleted first, so the download
        // writes a fresh file; on retry this clears the previous temp download.
        File file = new File(appDownloadTempPath + File.separator + filePO.getName());
        if (file.exists()) {
            file.delete();
        }
        DownloaderManager mydownload = DownloaderManager.getInstance(mContext);
        mydownload.startDownload(filePO, appDownloadTempPath, true, false, mobileNetworkEnable);
    }

    /**
     * start download
     * 
     * @param param
     *            - upgrade listener
     */
    public void startDownload(AppCenterManager.OnAPPUpgradeListener param) {
        startDownload(true, param);
    }

    private void retryDownload() {
        if (isDownloadRetryed) {
            onAPPUpgradeListener.onUpdateFail(appInfo.getApp_id(), new MXError());
            return;
        }
        // The retry always falls back to the full package URL and turns patch mode off, so the
        // second attempt does not depend on the base file.
        downloadURL = appInfo.getUpgrade_url();
        isNeedPatchAPK = false;
        // retryDownload is called from the worker thread. runOnUiThread moves the restart to the
        // UI thread and needs mContext to be an Activity.
        isDownloadRetryed = true;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                startDownload(mobileNetworkEnable, onAPPUpgradeListener);
            }
        });
    }

    /**
     * Callback contract for dismissing a notification by id and for delivering a chat message,
     * each with a Context.
     */
    public interface SmartUpgradeListener {
        void dismissNotification(Context context, int notificationId);

        void onChatNotify(Context context, ChatMessage message);
    }
}

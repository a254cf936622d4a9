/*
 * Downloads and installs a newer version of an installed app, either as a binary patch applied to
 * a locally kept copy of the current APK or as a full APK. The constructor reads the installed
 * version code and, only when it is older than the target, builds the storage paths and picks the
 * patch or full URL, which startDownload then uses. The downloader listener reports start,
 * progress, failure and completion to an OnAPPUpgradeListener. On completion the result is checked
 * against the expected MD5 fingerprint before it is moved into place and installed. Checksum
 * failures after patching and unexpected errors lead to at most one repeat download.
 */
package com.welbefen.kit.internal.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.MD5Util;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.downloader.DownloaderListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.utils.logutils.MXLog;
import com.special.AndroidSmartUpdates.helper.PatchHelper;

import java.io.File;
import java.io.IOException;

public class SmartUpgradeHelper {
    private final Context mContext;

    private String appsRootPath;
    private String appDownloadTempPath;
    /**
     * Path of the kept copy of the currently installed APK, named <installedVersion>.apk in the
     * app folder; the patch is applied to this file.
     */
    private String lastPatchFilePath;
    private String currentAppPath;
    /**
     * Final location of the new APK, <targetVersion>.apk in the app folder; if it already exists,
     * startDownload installs it without downloading.
     */
    private String upgradeApkPath;
    private AppUpgradeInfo info;
    private AppInfo appInfo;

    private String downloadURL = null;
    /**
     * True when downloadURL points at a patch rather than a full APK; it decides how the
     * downloaded file becomes an APK and whether a checksum mismatch retries.
     */
    private boolean isNeedPatchAPK = false;
    /**
     * Set by the first retry so that a second mismatch or error ends in onUpdateFail instead of
     * downloading again.
     */
    private boolean isRetryDownload = false;
    private boolean mobileNetworkEnable = true;
    private PatchHelper patchHelper;
    /**
     * The anonymous download listener reads this field, not a captured copy, so a later
     * startDownload on the same instance also redirects callbacks of an earlier download.
     */
    private AppCenterManager.OnAPPUpgradeListener onAPPUpgradeListener;
    /**
     * Last percent sent to the listener; progress callbacks with an unchanged percent are dropped.
     */
    private int lastPercent;

    /**
     * Smart upgrade
     * 
     * @param context
     * @param info
     *            - upgrade info
     * @param appInfo
     *            - app info
     */
    public SmartUpgradeHelper(Context context, AppUpgradeInfo info, AppInfo appInfo) {
        // A package that is not installed is treated as version 0.
        PackageInfo packageInfo = WBSysUtils.getPackageInfo(context, appInfo.getPackage_name());
        int currentVersionNumber = 0;
        if (packageInfo != null) {
            currentVersionNumber = packageInfo.versionCode;
        }
        this.mContext = context;
        this.info = info;
        this.appInfo = appInfo;
        initInstance(context, appInfo, currentVersionNumber);
    }

    private void initInstance(Context context, AppInfo appInfo, int currentVersionNumber) {
        // Already last version installed
        if (currentVersionNumber >= appInfo.getVersion_code()) {
            // Returning here leaves every path and downloadURL null; startDownload repeats the
            // same check before it uses them.
            return;
        }
        appsRootPath = AppcenterUtils.getAndroidAppInstallRoot();
        // The app folder is the install root joined directly with the app id, with no separator
        // added here. For example, upgrading from 12 to 15 uses <root><appId>/12.apk as the base
        // and <root><appId>/15.apk as the target.
        currentAppPath = appsRootPath + this.info.getApp_id();
        upgradeApkPath = currentAppPath + File.separator + this.info.getVersion_code() + ".apk";

        File currentAppFolder = new File(currentAppPath);
        if (!currentAppFolder.exists()) {
            currentAppFolder.mkdir();
        }

        appDownloadTempPath = appsRootPath + File.separator + "tmp";
        lastPatchFilePath = currentAppPath + File.separator + currentVersionNumber + ".apk";

        File currentAppFile = new File(lastPatchFilePath);
        File tmpAppFolder = new File(appDownloadTempPath);
        if (!tmpAppFolder.exists()) {
            tmpAppFolder.mkdirs();
        }

        // Patch mode needs both the server flag and the local base APK of the installed version:
        // with installed 12 and target 15, <appFolder>/12.apk must exist, otherwise the full APK
        // URL is used.
        if (this.info.isSmartUpgrade() && currentAppFile.exists() && currentVersionNumber < this.info.getVersion_code()) {
            downloadURL = this.info.getSmart_url();
            isNeedPatchAPK = true;
            patchHelper = new PatchHelper(context);
        } else {
            downloadURL = this.info.getUpgrade_url();
            isNeedPatchAPK = false;
        }
    }

    private void showError(int msg) {
        WBSysUtils.toast(this.mContext, this.mContext.getString(msg), Toast.LENGTH_SHORT);
    }

    /**
     * Download APK files
     */
    public void startDownload(boolean mobileNetworkEnable, AppCenterManager.OnAPPUpgradeListener param) {
        // Reads the installed version again, so an update installed after construction stops the
        // download here; in that case the listener gets no callback at all.
        PackageInfo packageInfo = WBSysUtils.getPackageInfo(mContext, appInfo.getPackage_name());
        int currentVersionNumber = 0;
        if (packageInfo != null) {
            currentVersionNumber = packageInfo.versionCode;
        }
        // Already last version installed
        if (currentVersionNumber >= appInfo.getVersion_code()) {
            return;
        }
        lastPercent = 0;
        // An APK left by an earlier verified download is installed directly. onInstallComplete
        // goes to param because the listener field is not yet set at this point.
        if (new File(upgradeApkPath).exists()) {
            WBSysUtils.installApk(mContext, upgradeApkPath);
            param.onInstallComplete(null);
            return;
        }
        this.onAPPUpgradeListener = param;
        this.mobileNetworkEnable = mobileNetworkEnable;
        // The temp name ends in .patch in both modes; for a full download the file is later
        // renamed to <version>.apk.
        final String fileName = info.getApp_id() + "_temp.patch";
        final FilePO filePO = new FilePO();
        filePO.setDownload_url(downloadURL);
        filePO.setName(fileName);
        filePO.setListener(new DownloaderListener() {

            @Override
            public void start() {
                filePO.setStatus(FileStatus.DOWNLOADING);
                onAPPUpgradeListener.onStart(null);
            }

            @Override
            public void progress(long receivedSize, long totalSize) {
                filePO.setStatus(FileStatus.DOWNLOADING);
                int percent = 0;
                // A receivedSize of 0 maps to 0 without dividing, so a zero totalSize at the start
                // does not throw. For example, 512 of 2048 bytes gives 51200 / 2048 = 25. Because
                // lastPercent starts at 0, the initial 0% update is skipped.
                if (receivedSize == 0) {
                    percent = 0;
                } else {
                    percent = (int) ((receivedSize * 100) / totalSize);
                }
                if (percent == lastPercent) {
                    return;
                }
                onAPPUpgradeListener.onProgressUpdate(percent, null);
                lastPercent = percent;
            }

            @Override
            public void error(String error) {
                filePO.setStatus(FileStatus.UNDOWNLOAD);
                MXError me = new MXError();
                me.setMessage(error);
                onAPPUpgradeListener.onUpdateFail(appInfo.getApp_id(), me);
            }

            @Override
            public void completed() {

                // The installed version is checked once more when the file arrives; if the app is
                // already current, this reports download complete and stops without patching or
                // installing.
                PackageInfo packageInfo = WBSysUtils.getPackageInfo(mContext, appInfo.getPackage_name());
                int currentVersionNumber = 0;
                if (packageInfo != null) {
                    currentVersionNumber = packageInfo.versionCode;
                }
                if (currentVersionNumber >= info.getVersion_code()) {
                    // Already last Version installed
                    onAPPUpgradeListener.onDownloadComplete(null);
                    return;
                }

                onAPPUpgradeListener.onDownloadComplete(null);
                String fileCurrentName = info.getVersion_code() + ".apk";
                String finalPath = appDownloadTempPath + File.separator + fileCurrentName;
                try {
                    // Patch mode passes the downloaded patch, the output path and the base APK to
                    // PatchHelper, while full mode renames the download to the same output path,
                    // so the checksum below always reads finalPath.
                    if (isNeedPatchAPK) {
                        String oldPath = appDownloadTempPath + File.separator + fileName;
                        String newPath = finalPath;

                        patchHelper.patch(oldPath, newPath, lastPatchFilePath);
                    } else {
                        new File(appDownloadTempPath + File.separator + fileName).renameTo(new File(finalPath));
                    }
                    // The fingerprint is compared as a case-insensitive MD5 hex string. Only a
                    // match moves the file to upgradeApkPath, deletes the old base APK and starts
                    // the install.
                    if (MD5Util.getFileMD5String(new File(finalPath)).equalsIgnoreCase(info.getFingerprint())) {
                        File appFolder = new File(currentAppPath);
                        if (!appFolder.exists()) {
                            appFolder.mkdirs();
                        }
                        boolean result = new File(finalPath).renameTo(new File(upgradeApkPath));
                        MXLog.d("SmartUpgradeHelper", "move result: " + result);
                        FileUtils.deleteFileOrDirectory(new File(lastPatchFilePath));
                        // File.delete removes a directory only when it is empty, so tmp stays in
                        // place if any file remains in it.
                        new File(appDownloadTempPath).delete();
                        WBSysUtils.installApk(mContext, upgradeApkPath);
                        onAPPUpgradeListener.onInstallComplete(null);
                    } else {
                        // A bad patch result gets one repeat download; a bad full APK fails at
                        // once.
                        if (isNeedPatchAPK) {
                            retryDownload();
                        } else {
                            onAPPUpgradeListener.onUpdateFail(appInfo.getApp_id(), new MXError());
                        }
                    }

                } catch (IOException e) {
                    // I/O errors fail with a toast and no retry, while any other Throwable from
                    // patching or hashing goes to retryDownload.
                    showError(R.string.mx_toast_download_error);
                    onAPPUpgradeListener.onUpdateFail(appInfo.getApp_id(), new MXError());
                } catch (Throwable e) {
                    retryDownload();
                }
            }
        });
        // Makes sure the temp folder exists before the downloader writes into it.
        File appDownloadTempFolder = new File(appDownloadTempPath + File.separator);
        if (!appDownloadTempFolder.isDirectory()) appDownloadTempFolder.mkdirs();
        DownloaderManager mydownload = DownloaderManager.getInstance(mContext);
        mydownload.startDownload(filePO, appDownloadTempPath, true, false, mobileNetworkEnable);
    }

    /**
     * start download
     * @param param - upgrade listener
     */
    public void startDownload(AppCenterManager.OnAPPUpgradeListener param) {
        // Passes true for mobileNetworkEnable.
        startDownload(true, param);
    }

    private void retryDownload() {
        // Only one retry per helper instance: the flag is never cleared, so a second call reports
        // onUpdateFail.
        if (isRetryDownload) {
            onAPPUpgradeListener.onUpdateFail(appInfo.getApp_id(), new MXError());
            return;
        }
        // The restart is posted with runOnUiThread, which needs mContext to be an Activity,
        // otherwise the cast throws ClassCastException. The retry keeps the current downloadURL
        // and patch mode.
        isRetryDownload = true;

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

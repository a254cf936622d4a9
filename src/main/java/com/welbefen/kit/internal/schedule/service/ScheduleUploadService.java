/*
 * Reads the interval from the host's configuration on each start command and keeps one repeating
 * task on the global scheduled thread pool. Each run hands a zip path and file name to LogUploader
 * along with a callback that reacts to the outcome. A missing, unreadable or non-positive interval
 * stops the service instead, and onDestroy cancels the task.
 */
package com.welbefen.kit.internal.schedule.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.LogConfigurator;
import com.welbefen.kit.utils.logutils.LogUploader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Uploads the kit's logs to the report interface every "mx_auto_upload_interval_time" minutes while
 * a user is logged in, as the push "upload_logs" action does on demand: the zip is removed and the
 * logs cleared once it is sent.
 */
public class ScheduleUploadService extends Service {

    /**
     * The single repeating task; null until the first valid start and again after onDestroy.
     */
    private ScheduledFuture<?> task;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String interval = ResourceUtil.getConfString(this, "mx_auto_upload_interval_time");
        long minutes = 0;
        try {
            // Example: "30" gives 30; a null setting gives 0, and "" or "abc" leave 0 after the
            // parse error is logged.
            minutes = interval == null ? 0 : Long.parseLong(interval.trim());
        } catch (NumberFormatException e) {
            MXLog.e("ScheduleUploadService", e);
        }
        if (minutes <= 0) {
            // Not sticky, so the system does not restart a service that has nothing to schedule.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Later start commands keep the existing schedule even if the configured interval has
        // changed, so runs never stack.
        if (task == null) {
            task = ThreadPoolManager.getGlobalScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    upload();
                }
            }, minutes, minutes, TimeUnit.MINUTES);
        }
        return START_STICKY;
    }

    private void upload() {
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        String folder = MXKit.getInstance().getKitConfiguration() == null ? null
                : MXKit.getInstance().getKitConfiguration().getSdCardFolder();
        // Without a logged-in user or a storage folder, the run is skipped until the next tick.
        if (user == null || TextUtils.isEmpty(folder)) {
            return;
        }
        // The zip is named after the app package and the user's login name, inside the kit's
        // storage folder.
        String fileName = getPackageName() + "_" + user.getLogin_name() + ".zip";
        final File zip = new File(folder, fileName);
        // The host's report address (setting "mx_log_report_url"); without it, the kit's built-in one.
        String url = ResourceUtil.getConfString(this, "mx_log_report_url");
        LogUploader.getInstance().uploadLog(this, url, zip.getAbsolutePath(), fileName, new HttpFileUploader.UploadCallback() {
            @Override
            public void onProgress(UploadFileWrapper fileWrapper) {
            }

            @Override
            public void onSingleComplete(UploadFileWrapper fileWrapper, String response) {
            }

            @Override
            public void onComplete(UploadFileWrapper fileWrapper) {
                // Runs only once the whole upload completes, never on failure.
                zip.delete();
                FileUtils.deleteSubFileOrDirectory(new File(LogConfigurator.getLogPath()), false);
            }

            @Override
            public void onFail(UploadFileWrapper fileWrapper, MXError e) {
                // After a failure the zip and logs are left in place for the next run.
                MXLog.log("error", "[ScheduleUploadService] upload failed: {}", e == null ? null : e.getMessage());
            }

            @Override
            public void onReupload(UploadFileWrapper fileWrapper) {
            }
        });
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            // false lets a run already in progress finish instead of interrupting it.
            task.cancel(false);
            task = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; the service is used only by starting it.
        return null;
    }
}

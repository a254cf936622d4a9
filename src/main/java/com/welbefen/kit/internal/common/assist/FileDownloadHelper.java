/*
 * Downloads one URL into the configured download root on a background task and records the
 * finished file in the file database. Start, progress and completion all share one status-bar
 * notification slot. checkAndDownload looks up the current identity's record for the URL and gives
 * an existing one to the listener's onDuplicate instead of downloading; otherwise startDownload
 * posts a "downloading" notification and runs DownloadThread. That task drives DefaultDownloader,
 * whose onDownloadStart, onDownloading and onDownloadComplete callbacks land on the same object,
 * and onPostExecute then turns the returned code into a toast or notification change. The fields
 * notification, downloadFile and errorMsg are shared between these callbacks and the task.
 */
package com.welbefen.kit.internal.common.assist;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.downloader.DownloadException;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadHelper {


    /**
     * Used for the notification service, the file database, string resources, toasts and the
     * downloader, and held for the helper's whole life.
     */
    private final Context mContext;

    /**
     * Serves both as the key for the duplicate lookup in checkAndDownload and as the address
     * passed to the downloader.
     */
    private String downloadURL = null;

    /**
     * Passed unchanged to DefaultDownloader.startDownload along with the URL.
     */
    private String cookie = null;

    /**
     * Optional; while it is null, checkAndDownload downloads even when a record for the URL
     * exists, and completion is only recorded in the database.
     */
    private FileDownloadListener fileDownloadListener;

    /**
     * 文件下载实体
     */
    private FilePO downloadFile = null;

    /**
     * Written by startToDownloadUpdateFile on the background thread and read by onPostExecute when
     * the result is MESSAGE_DOWNLOAD_CUSTOM_ERROR.
     */
    private String errorMsg = null;

    private NotificationManager mNotificationManager = null;

    /**
     * The last notification posted into the NOTIFICATION_ID slot by startDownload or
     * switchCompleteNotification; a non-null value is what makes those methods cancel the slot
     * before posting again.
     */
    private Notification notification = null;

    /**
     * Initialized at declaration so it already exists when the constructor calls initInstance,
     * which registers it with the downloader; an AsyncTask can be executed only once, so one
     * helper serves one startDownload call.
     */
    private DownloadThread mThread = new DownloadThread();


    //通知ID
    private static final int NOTIFICATION_ID = 998876;


    /**
     * Created in initInstance and used by startToDownloadUpdateFile both to download and to ask
     * whether a failure was generic.
     */
    private DefaultDownloader downloader;



    /**
     * Result codes returned by doInBackground and dispatched in onPostExecute; only COMPLETE skips
     * the error handling there.
     */
    private static final int MESSAGE_DOWNLOAD_COMPLETE = 0x0002;

    private static final int MESSAGE_DOWNLOAD_ERROR = 0x0003;

    private static final int MESSAGE_SDCARD_ERROR = 0x0004;

    private static final int MESSAGE_DOWNLOAD_CUSTOM_ERROR = 0x0005;

    /**
     * requestParams may be null, as the three-argument constructor passes, and is handed to the
     * downloader as is.
     */
    public FileDownloadHelper(Context context, String downloadURL, String cookie, RequestParams requestParams) {

        mContext = context;

        this.downloadURL = downloadURL;

        this.cookie = cookie;

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Must run after mContext is set, because the downloader receives the context here.
        initInstance(requestParams);
    }

    public FileDownloadHelper(Context context, String downloadURL, String cookie) {

        this(context, downloadURL, cookie, null);

    }


    /**
     * The root comes from the kit configuration; mkdirs also creates missing parent directories,
     * so a nested root works on first use.
     */
    private void initInstance(RequestParams requestParams) {

        File downloadFileRoot = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());

        if (!downloadFileRoot.exists()) {

            downloadFileRoot.mkdirs();

        }

        // mThread is passed as the listener, which is how the downloader's start, progress and
        // completion callbacks reach DownloadThread.
        downloader = new DefaultDownloader(downloadFileRoot, null, mThread);

        downloader.setContext(mContext);

        downloader.setRequestParams(requestParams);
    }


    /**
     * Must be set before checkAndDownload for a stored record to be reported through onDuplicate
     * rather than downloaded again.
     */
    public void setFileDownloadListener(FileDownloadListener fileDownloadListener) {
        this.fileDownloadListener = fileDownloadListener;
    }

    /**
     * 检查下载文件是否已经存在，如果存在且设置了监听器，则通知监听器；否则启动下载任务
     */
    public void checkAndDownload() {

        FileDBService fileService = FileDBService.getInstance(mContext);

        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // With no signed-in user the method returns silently: no lookup, no notification, no
        // download.
        if (account == null) {
            return;
        }

        // Records are scoped to the current identity, so the same URL downloaded under another
        // identity is not found.
        FilePO f = fileService.queryFileByURL(account.getCurrentIdentity().getId(), downloadURL);

        File downloadFiled = null;
        if (f != null) {

            // Root and stored name are joined with no separator added, e.g. root "/sdcard/dl/" and
            // name "a.pdf" give "/sdcard/dl/a.pdf".
            String filePath = MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + f.getName();

            downloadFiled = new File(filePath);

        }

        // Only the database record is checked; the File is not tested for existence, so
        // onDuplicate can receive a path that is no longer on disk.
        if (f != null && downloadFiled != null && fileDownloadListener != null) {

            fileDownloadListener.onDuplicate(f, downloadFiled);

            return;
        }


        startDownload();

    }


    /**
     * sdk支持版本：Android 3.0 (API level 11) 以上
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startDownload() {

        // Clears any notification left in the slot by an earlier run before the start notification
        // is posted.
        if (notification != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);

            notification = null;
        }

        // 构建通知栏Notification
        // 设置该通知的内容为：开始下载...
        Notification.Builder builder = new Notification.Builder(mContext);

        Intent mIntent = new Intent(Intent.ACTION_MAIN);

        PendingIntent mContentIntent = PendingIntent.getActivity(mContext, 0, mIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        builder.setSmallIcon(android.R.drawable.stat_sys_download); // 设置该通知的图标

        builder.setTicker(mContext.getString(R.string.mx_notification_downloading_message));

        builder.setWhen(System.currentTimeMillis());

        builder.setDefaults(Notification.DEFAULT_LIGHTS);

        builder.setContentIntent(mContentIntent);

        //最低版本的API level 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // Posted under the same ID that progress and completion use, so each later notification
        // replaces this one.
        mNotificationManager.notify(NOTIFICATION_ID, notification);

        // Starts the background download; no parameters are passed because doInBackground reads
        // the outer fields instead.
        mThread.execute();
    }

    /**
     * 以异步线程的方式下载文件
     */
    private class DownloadThread extends AsyncTask<Integer, Long, Integer> implements DefaultDownloader.DownloadListener {

        /**
         * 执行下载任务
         *
         * @return 下载结果
         */
        @Override
        protected Integer doInBackground(Integer... params) {

            MXLog.i("DownloadThread", "[doInBackground]");

            // Blocks until the download ends and returns one of the MESSAGE_ codes.
            return startToDownloadUpdateFile();
        }

        /**
         * 下载结束后处理结果
         */
        @Override
        protected void onPostExecute(Integer result) {


            MXLog.i("DownloadThread", "[onPostExecute]");

            // The completed notification is posted here with no file path, so it carries no
            // open-file intent. It runs only for a failed download, so the one posted by
            // onDownloadComplete is kept.
            if (notification != null && result != MESSAGE_DOWNLOAD_COMPLETE) {
                switchCompleteNotification(null);
            }


            // MESSAGE_DOWNLOAD_COMPLETE matches none of these branches and shows no toast. Each
            // error branch then cancels the notification.
            if (result == MESSAGE_DOWNLOAD_ERROR) {
                showError(R.string.mx_toast_download_error);
            } else if (result == MESSAGE_DOWNLOAD_CUSTOM_ERROR) {
                WBSysUtils.toast(mContext, errorMsg, Toast.LENGTH_SHORT);
                mNotificationManager.cancel(NOTIFICATION_ID);
            } else if (result == MESSAGE_SDCARD_ERROR) {
                showError(R.string.mx_toast_sdcard_not_existed);
            }

        }

        @Override
        protected void onProgressUpdate(Long... values) {

            // Progress is shown by onDownloading instead of publishProgress, so this only logs.
            MXLog.i("DownloadThread", "[onProgressUpdate]");
        }

        @Override
        public void onDownloadStart(FilePO file) {

            MXLog.i("DownloadThread", "[onDownloadStart]");

            // Must arrive before the other callbacks: onDownloading and onDownloadComplete
            // dereference downloadFile, and switchCompleteNotification posts nothing while it is
            // null.
            downloadFile = file;

        }

        @Override
        public void onDownloading(long progress, boolean isAppear) {
            MXLog.i("DownloadThread", "[onDownloading]progress:" + progress);
            // The downloader decides through isAppear whether this update is shown; progress is
            // cast to int and drawn against a maximum of 100, so 42 gives a bar 42 percent full.
            if (isAppear) {
                // This local shadows the field, so the field still holds the start notification;
                // the progress notification replaces it only through the shared ID.
                Notification notification = new Notification.Builder(mContext).setContentText(downloadFile.getName()).setSmallIcon(R.drawable.mx_download_file)
                        .setProgress(100, (int) progress, false)
                        .setAutoCancel(false)
                        .setContentTitle(mContext.getString(R.string.mx_notification_downloading_message))
                        .build();

                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onDownloadComplete(File file) {


            MXLog.i("DownloadThread", "[onDownloadComplete]");


            // Posted with the file path, giving the completion notification an intent that opens
            // the file, before the record is saved.
            switchCompleteNotification(file.getPath());

            // Size and path are taken from the file actually written, replacing whatever values
            // the record held.
            downloadFile.setSize(file.length());
            try {
                // getCanonicalPath can throw IOException; the absolute path is the fallback so the
                // record still gets a path.
                downloadFile.setLocal_file_path(file.getCanonicalPath());
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
                downloadFile.setLocal_file_path(file.getAbsolutePath());
            }


            FileDBService fileDBService = FileDBService.getInstance(mContext);

            List<FilePO> files = new ArrayList<FilePO>();
            files.add(downloadFile);
            // saveDownloadedFile takes a list, so the single record is wrapped in one.
            fileDBService.saveDownloadedFile(files);


            if (fileDownloadListener != null) {
                // The listener is told last, after the notification and the database save.
                fileDownloadListener.onComplete(file);
            }

        }


    }




    /**
     * Callbacks to the code that started the download: onDuplicate receives the stored record and
     * its expected location instead of a new download, onComplete the file just written.
     */
    public interface FileDownloadListener {

        void onDuplicate(FilePO f, File file);

        void onComplete(File file);

    }

    /**
     * 切换下载完成以后的通知进度条
     * 最低sdk的版本是11
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void switchCompleteNotification(String filePath) {

        if (notification != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);

            notification = null;

        }

        // Returning here leaves the slot empty, which is what happens when a download fails before
        // onDownloadStart.
        if (downloadFile == null) {
            return;
        }

        Notification.Builder builder = new Notification.Builder(mContext);

        builder.setSmallIcon(android.R.drawable.stat_sys_download_done); // 设置该通知的图标

        builder.setTicker(downloadFile.getName() + mContext.getString(R.string.mx_notification_file_download_complete_message));

        builder.setWhen(System.currentTimeMillis());

        builder.setDefaults(Notification.DEFAULT_LIGHTS);

        builder.setAutoCancel(true);



        notification = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.mx_download_file_complete)
                .setContentTitle(downloadFile.getName())
                .setContentText(mContext.getString(R.string.mx_notification_file_download_complete_message))
                .setAutoCancel(false)
                .build();

        // Assigning flags replaces every flag the builder set, leaving only FLAG_AUTO_CANCEL, so a
        // tap dismisses this notification.
        notification.defaults = Notification.DEFAULT_LIGHTS;

        notification.flags = Notification.FLAG_AUTO_CANCEL;

        if (!TextUtils.isEmpty(filePath)) {

            Intent intent = new Intent();

            intent.setAction(android.content.Intent.ACTION_VIEW);

            // This can allow multiple choices
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final Uri fileURI;

            File f = new File(filePath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                MXLog.e("FileViewTool", "[showAttachmentFile]Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");

                // The FileProvider authority is "mx.file.provider"; it is prefixed with the
                // package name and a dot for any package other than com.welbefen.client.
                String providerContext = "com.welbefen.client".equals(mContext.getPackageName()) ? "" : mContext.getPackageName() + ".";

                fileURI = FileProvider.getUriForFile(mContext, providerContext + "mx.file.provider", f);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } else {

                fileURI = Uri.parse("file://" + filePath);

            }

            // The MIME type comes from the download record, which lets the system pick a matching
            // viewer.
            intent.setDataAndType(fileURI, downloadFile.getContent_type());

            PendingIntent pendingIntent = null;

            try {

                // If creating the PendingIntent fails, pendingIntent stays null and the
                // notification is posted without a content intent.
                pendingIntent = PendingIntent.getActivity(mContext, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

            } catch (ActivityNotFoundException e) {

                WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_toast_can_not_open_this_file), Toast.LENGTH_SHORT);

            } catch (Exception e) {

                MXLog.e("FileViewTool", "[switchCompleteNotification]Exception:" + e.toString());

                MXLog.e("mx_app_warning", e);

            }

            builder.setContentIntent(pendingIntent);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }
        }


        // Same ID as the start and progress notifications, so this replaces whatever is showing.
        mNotificationManager.notify(NOTIFICATION_ID, notification);

    }




    /**
     * Used for the generic and storage errors; unlike the custom-error branch it checks the
     * manager for null before cancelling.
     */
    private void showError(int resId) {

        WBSysUtils.toast(mContext, resId, Toast.LENGTH_SHORT);

        if (mNotificationManager != null) {

            mNotificationManager.cancel(NOTIFICATION_ID);
        }

    }

    /**
     * Runs on the AsyncTask's background thread; only DownloadException is caught, so any other
     * exception propagates out of doInBackground.
     */
    private int startToDownloadUpdateFile() {

        try {

            downloader.startDownload(downloadURL, cookie);

            return MESSAGE_DOWNLOAD_COMPLETE;

        } catch (DownloadException e) {

            MXLog.e("mx_app_warning", e);

            // When isGenericError() is false, the exception message is shown as the toast text.
            if (!downloader.isGenericError()) {

                errorMsg = e.getMessage();

                return MESSAGE_DOWNLOAD_CUSTOM_ERROR;
            } else {

                return MESSAGE_DOWNLOAD_ERROR;
            }
        }

    }



}

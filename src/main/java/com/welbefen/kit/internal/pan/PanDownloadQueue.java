/*
 * Queues pan file downloads on a five-thread pool and tracks their progress percent in memory by
 * file id. Each DownloadRunnable hands a FilePO to the shared DownloaderManager. Its listener
 * stores the percent, pushes it to PanDownloadProgressUpdateHelper, and on completion or error
 * writes the download status to the pan provider and asks the UI to refresh. downloadUrlMap links
 * each id to its URL so cancelDownloadTask can cancel the task by URL.
 */
package com.welbefen.kit.internal.pan;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.downloader.DownloaderListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.pan.db.PanStoreContract;
import com.welbefen.kit.internal.pan.utils.PanUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PanDownloadQueue {
    private static PanDownloadQueue instance;
    // 需要下载的id
    private static Map<String, Integer> downloadQueue = Collections.synchronizedMap(new HashMap<String, Integer>());

    // key:pan.id,value:download_url
    private static Map<String, String> downloadUrlMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Assigned only when the first DownloadRunnable runs, so cancelDownloadTask has no effect
     * before any download has started.
     */
    private static DownloaderManager downloaderManager;
    public static final String PAN_DOWNLOAD_COMPLETE = "download_complete";
    public static final String PAN_DOWNLOAD_LOADING = "download_loading";


    public static PanDownloadQueue getInstance() {
        if (instance == null) {
            synchronized (PanDownloadQueue.class) {
                if (instance == null) {
                    instance = new PanDownloadQueue();
                }
            }
        }
        return instance;
    }


    /**
     * Runs at most five DownloadRunnable bodies at once; later submissions wait in the pool's
     * queue.
     */
    ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);

    private PanDownloadQueue() {

    }

    public void startDownload(Context context, String id, String fileName, String downloadPath, String downloadUrl) {
        // Entering 0 before queuing lets getDownloadStatus report loading at once, even while the
        // runnable still waits for a pool thread.
        downloadQueue.put(id, 0);
        fixedThreadPool.execute(new DownloadRunnable(context, id, fileName, downloadPath, downloadUrl));
    }

    public String getDownloadStatus(String id, String dbStatus) {
        // A stored "loading" status is confirmed only while this process has an entry for the id
        // that is not -1; otherwise it reads as "". Any other stored status is returned unchanged.
        if (TextUtils.equals(dbStatus, PAN_DOWNLOAD_LOADING)) {
            Integer percent = downloadQueue.get(id);
            if (percent != null) {
                if (percent != -1) {
                    return PAN_DOWNLOAD_LOADING;
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
        return dbStatus;
    }

    public void cancelDownloadTask(String fileId) {
        String downloadUrl;
        // Locks the map so the check and the removal happen together, and only one caller gets the
        // URL to cancel.
        synchronized (downloadUrlMap) {
            if (!downloadUrlMap.containsKey(fileId)) {
                return;
            }
            downloadUrl = downloadUrlMap.remove(fileId);
        }
        if (downloaderManager != null) {
            downloaderManager.cancelTask(downloadUrl);
        }
    }

    static class DownloadRunnable implements Runnable {
        Context context;
        String fileId;
        String fileName;
        String filePath;
        String downloadUrl;

        public DownloadRunnable(Context context, String fileId, String fileName, String filePath, String downloadUrl) {
            this.context = context;
            this.downloadUrl = downloadUrl;
            this.fileName = fileName;
            this.filePath = filePath;
            this.fileId = fileId;
        }

        @Override
        public void run() {
            downloaderManager = DownloaderManager.getInstance(this.context);
            FilePO po = new FilePO();
            po.setDownload_url(this.downloadUrl);
            po.setName(this.fileName);
            po.setListener(new DownloaderListener() {

                @Override
                public void start() {

                }

                @Override
                public void progress(long progress, long total) {
                    // Progress counts only while the id is still queued; completed removes it, so
                    // late callbacks are ignored.
                    if (downloadQueue.containsKey(fileId)) {
                        if (total == 0) {
                            return;
                        }
                        // The percent uses integer division before widening to double: 512 of 2048
                        // bytes gives 51200 / 2048 = 25.
                        double downloadRate = total != 0 ? (progress * 100) / total : 0;
                        downloadQueue.put(fileId, (int) downloadRate);
                        PanDownloadProgressUpdateHelper.getInstance().update(context, fileId, (int) downloadRate);
                    }
                }

                @Override
                public void completed() {
                    downloadQueue.remove(fileId);
                    UserAccount ua = MXCacheManager.getInstance().getCurrentUser();
                    // The last "/" segment of the id is used as the row's _id, so "a/123" updates
                    // row 123; an id with no "/" is used whole.
                    String[] fileIdArr = fileId.split("/");
                    if (ua != null && ua.getCurrentIdentity() != null && fileIdArr.length > 0) {
                        String remote_fid = fileIdArr[fileIdArr.length - 1];
                        String selection = "current_user_id = ? and _id = ? and exist_status = ? ";
                        String selectionArgs[] = new String[]{String.valueOf(ua.getCurrentIdentity().getId()), remote_fid, "Y"};

                        ContentValues values = new ContentValues();
                        values.put("file_download_status", PAN_DOWNLOAD_COMPLETE);
                        // Records where the file was written: the target directory plus the file
                        // name.
                        values.put("file_pan_local_path", filePath + File.separator + fileName);
                        context.getContentResolver().update(
                                PanStoreContract.PanEntry.getPanStoreUri(context),
                                values,
                                selection,
                                selectionArgs
                        );
                    }
                    PanUtils.PanUiChangeListener panUiChangeListener = PanUtils.getInstance().getPanUiChangeListener();
                    if (panUiChangeListener != null) {
                        panUiChangeListener.refreshData();
                    }
                    PanDownloadProgressUpdateHelper.getInstance().stop(fileId);
                    downloadUrlMap.remove(fileId);
                }

                @Override
                public void error(String message) {
                    UserAccount ua = MXCacheManager.getInstance().getCurrentUser();
                    String[] fileIdArr = fileId.split("/");
                    if (ua != null && ua.getCurrentIdentity() != null && fileIdArr.length > 0) {
                        String remote_fid = fileIdArr[fileIdArr.length - 1];
                        // The error update has no exist_status filter and resets the status to "",
                        // so the row no longer reads as loading.
                        String selection = "current_user_id = ? and _id = ? ";
                        String selectionArgs[] = new String[]{String.valueOf(ua.getCurrentIdentity().getId()), remote_fid};

                        ContentValues values = new ContentValues();
                        values.put("file_download_status", "");
                        context.getContentResolver().update(
                                PanStoreContract.PanEntry.getPanStoreUri(context),
                                values,
                                selection,
                                selectionArgs
                        );
                    }
                    PanUtils.PanUiChangeListener panUiChangeListener = PanUtils.getInstance().getPanUiChangeListener();
                    if (panUiChangeListener != null) {
                        panUiChangeListener.refreshData();
                    }
                    PanDownloadProgressUpdateHelper.getInstance().stop(fileId);
                    downloadUrlMap.remove(fileId);
                }
            });

            // Registered before the download starts, so cancelDownloadTask can find the URL while
            // the task runs.
            downloadUrlMap.put(fileId, this.downloadUrl);

            File f = new File(filePath);
            // Creates the target directory chain if it does not exist yet; the result of mkdirs is
            // not checked.
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            downloaderManager.startDownload(po, filePath, true, false);
        }
    }
}

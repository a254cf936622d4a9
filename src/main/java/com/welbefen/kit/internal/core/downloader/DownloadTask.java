/*
 * Downloads one FilePO's file into a directory on an AsyncTask, writing to a "<name>.tmp" file
 * that is renamed to the final name once its size checks out. doInBackground returns the length of
 * an already present file or runs download. download sends a GET with account headers, turns
 * 400/401/403/404 into DownloadException, resumes a partial temp file with a Range request, checks
 * free storage and streams the body through copy. Each write publishes progress to
 * onProgressUpdate on the main thread, which updates the size, percent and speed fields that copy
 * also reads; onPostExecute then picks the listener callback.
 */
package com.welbefen.kit.internal.core.downloader;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.ErrorHandler;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

/**
 * Async Task to download file
 *
 */
public class DownloadTask extends AsyncTask<Void, Long, Long> {
    private static final String TAG = "DownloadTask";

    /**
     * DEBUG gates the logging and also the stall timeout in copy, so setting it to false turns
     * that timeout off.
     */
    private static final boolean DEBUG = true;

    /**
     * Size in bytes of both the read buffer and the BufferedInputStream wrapper in copy.
     */
    private static final int BUFFER_SIZE = 8192;

    public static final String TEMP_SUFFIX = ".tmp";

    /**
     * Milliseconds that copy lets the measured speed stay at zero before throwing
     * ConnectTimeoutException.
     */
    public static final int TIME_OUT = 30 * 1000;

    private Context mContext;

    private FilePO filePO;

    private File tempFile;

    private File file;

    /**
     * totalSize is the Content-Length of the first response, or -1 when the server sends none.
     * downloadSize counts only the bytes written in this run, as last reported through
     * onProgressUpdate.
     */
    private long totalSize, downloadSize;

    /**
     * Bytes already in the temp file when a resume request is sent; reset to 0 when the server
     * answers with the whole file.
     */
    private long previousFileSize;

    private RandomAccessFile outputStream;

    private DownloadTaskListener listener;

    private HttpResponse response;

    /**
     * Assigned in download and set to null by copy's finally after closing, so the close in
     * doInBackground's finally runs only when copy was never reached.
     */
    private AndroidHttpClient client;

    private HttpGet httpGet;

    /**
     * Set only in doInBackground's catch; onPostExecute treats a non-null value as failure.
     */
    private MXError error = null;

    private boolean isNeedSaveDB = true;

    /**
     * True when the final file was already on disk at construction, in which case doInBackground
     * skips the network entirely.
     */
    private boolean isLocalFileExist = false;

    /**
     * Start time in milliseconds from onPreExecute, the base for totalTime and networkSpeed.
     */
    private long previousTime;

    private long totalTime;

    // download percent
    private long downloadPercent;

    // network speed
    private long networkSpeed;

    @SuppressWarnings("deprecation")
    public DownloadTask(Context context, FilePO filePO, String destinationDir, DownloadTaskListener listener)
            throws MalformedURLException {
        this.filePO = filePO;
        mContext = context;
        this.listener = listener;
        try {
            String filename = filePO.getName();
            // new File(name).getName() equals the name only when it has no path separator.
            // Together with the "." and ".." checks this keeps the file inside destinationDir; for
            // example "../a.txt" yields "a.txt" and is rejected.
            if (!new File(filename).getName().equals(filename) || ".".equals(filename) || "..".equals(filename)) {
                throw new MalformedURLException("Invalid file name: " + filename);
            }
            file = new File(destinationDir, filename);
            if (file.exists()) {
                isLocalFileExist = true;
            }
            tempFile = new File(destinationDir, filename + TEMP_SUFFIX);
        } catch (java.lang.NullPointerException e) {
            // A null file name makes new File throw, leaving file and tempFile null.
            MXLog.e("error", "file name is null");
            isLocalFileExist = false;
        }
    }

    public DownloadTask(Context context, FilePO filePO, String destinationDir) throws MalformedURLException {
        this(context, filePO, destinationDir, null);
    }

    public boolean isNeedSaveDB() {
        return isNeedSaveDB;
    }

    public void setNeedSaveDB(boolean isNeedSaveDB) {
        this.isNeedSaveDB = isNeedSaveDB;
    }

    public String getUrl() {
        return filePO.getDownload_url();
    }

    /**
     * Adds the bytes from before a resume to this run's bytes; 4,000,000 kept plus 1,000,000 new
     * gives 5,000,000.
     */
    public long getDownloadSize() {
        return previousFileSize + downloadSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public FilePO getFilePO() {
        return filePO;
    }

    public long getPreviousFileSize() {
        return previousFileSize;
    }

    public long getDownloadPercent() {
        return downloadPercent;
    }

    public long getNetworkSpeed() {
        return networkSpeed;
    }

    public long getPreviousTime() {
        return previousTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    @Override
    protected void onPreExecute() {
        previousTime = System.currentTimeMillis();
        if (listener != null) {
            listener.preDownload(this);
        }

    }

    @Override
    protected Long doInBackground(Void... params) {

        // With a file already present, its length is the result and no request is made.
        if (isLocalFileExist) {
            if (file != null) {
                if (DEBUG)
                    MXLog.i(TAG, "[doInBackground]file.length():" + file.length());
                return file.length();
            }
        }

        String url = "";
        // A URL not starting with "http", a test that also matches "https", is treated as a path
        // on the configured server host.
        if (filePO.getDownload_url().startsWith("http")) {
            url = filePO.getDownload_url();
        } else {
            url = MXKit.getInstance().getKitConfiguration().getServerHost() + filePO.getDownload_url();
        }
        // -1 stays as the result when download throws, which onPostExecute reads as failure.
        long result = -1;
        try {
            result = download(url);
            if (DEBUG)
                MXLog.i(TAG, "[doInBackground]result:" + result);
        } catch (Exception e) {
            error = ErrorHandler.handleException(mContext, e);
            if (DEBUG)
                MXLog.i(TAG, "[doInBackground]Exception:" + e);
            MXLog.e("mx_app_warning", e);
        } finally {
            if (client != null) {
                client.close();
            }

            // cancelDownload is called here on the background thread, not the main thread.
            if (isCancelled()) {
                if (DEBUG)
                    MXLog.v(TAG, "Download cancel " + (error != null ? error.getMessage() : null));
                if (listener != null) {
                    listener.cancelDownload(this);
                }
            }
        }
        if (DEBUG)
            MXLog.i(TAG, "[doInBackground]result return :" + result);
        return result;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (DEBUG)
            MXLog.i(TAG, "[onProgressUpdate]progress.length:" + progress.length);
        // Two values come only from the publishProgress(0L, totalSize) call in download. Single
        // values are cumulative byte counts from ProgressReportingRandomAccessFile.
        if (progress.length > 1) {// totalSize
            totalSize = progress[1];
            if (DEBUG)
                MXLog.i(TAG, "[onProgressUpdate]totalSize:" + totalSize);
        } else {
            totalTime = System.currentTimeMillis() - previousTime;
            downloadSize = progress[0];
            if (totalSize <= 0) {
                downloadPercent = 0;
            } else {
                // Percent includes resumed bytes and uses long integer division; 4,000,000 kept
                // plus 1,000,000 new of 10,000,000 gives 50.
                downloadPercent = (100 * (previousFileSize + downloadSize)) / totalSize;
            }
            // Speed is bytes per millisecond over the whole time since onPreExecute, counting only
            // this run's bytes; 1,000,000 bytes after 2,000 ms gives 500.
            networkSpeed = (downloadSize) / totalTime;
            if (DEBUG)
                MXLog.i(TAG, "[onProgressUpdate]downloadPercent:" + downloadPercent);
            if (listener != null) {
                listener.updateProcess(this);
            }
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        if (DEBUG)
            MXLog.i(TAG, "[onPostExecute]result:" + result);
        if (DEBUG)
            MXLog.i(TAG, "isLocalFileExist=" + isLocalFileExist + "====file==" + file + "===tempFile length==="
                    + (tempFile != null ? tempFile.length() : -1) + "====");
        // A file found at construction is reported as finished with its canonical path, without
        // touching the temp file.
        if (isLocalFileExist && file != null && listener != null) {
            try {
                filePO.setLocal_file_path(file.getCanonicalPath());
                listener.finishDownload(this);
            } catch (Exception e) {
                if (DEBUG)
                    MXLog.i(TAG, "[onPostExecute]Exception:" + e.toString());
                if (listener != null) {
                    listener.errorDownload(this, error);
                }
            }
        } else if (result != -1L && error == null) {
            // Reached after download returned normally with no recorded exception.
            if (DEBUG)
                MXLog.i(TAG, "====[onPostExecute]====" + tempFile.getAbsolutePath() + "=====[tempFile size]======="
                        + tempFile.length() + "===[totalSize]====" + totalSize);
            // Only a known size is checked; with totalSize -1 any temp file is accepted and
            // renamed. error is null on this path, so listeners must accept a null error.
            if (totalSize > 0 && tempFile.length() != totalSize) {
                // The total size don't match after download, we must delete
                // the temp file and report error.
                tempFile.delete();
                if (listener != null) {
                    listener.errorDownload(this, error);
                }
            } else {
                // Rename temp file to file
                tempFile.renameTo(file);
                // The canonical path is stored on the FilePO before finishDownload so the listener
                // can read it. getCanonicalPath may throw IOException, which is reported through
                // errorDownload instead.
                if (listener != null) {
                    try {
                        filePO.setLocal_file_path(file.getCanonicalPath());
                        listener.finishDownload(this);
                    } catch (Exception e) {
                        if (DEBUG)
                            MXLog.i(TAG, "[onPostExecute]Exception:" + e.toString());
                        if (listener != null) {
                            listener.errorDownload(this, error);
                        }
                    }
                }
            }
        } else {
            // Covers a result of -1 and any recorded exception.
            if (error != null) {
                if (DEBUG)
                    MXLog.v(TAG, "Download failed " + error.getMessage());
            }
            if (listener != null) {
                listener.errorDownload(this, error);
            }
        }
    }

    private long download(String url) throws NetworkErrorException, IOException, DownloadException {

        // Checks connectivity before opening a client, so no request is sent while offline.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            throw new NetworkErrorException("Network blocked.");
        }

        client = AndroidHttpClient.newInstance(MXKit.getInstance().getUseragent(), mContext);
        // Proxy setup failures are swallowed and the request goes out without the proxy.
        if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext)) {
            try {
                MXKit.getInstance().setHttpClientProxy(client);
            } catch (Exception exception) {

            }
        }
        httpGet = new HttpGet(url);
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        UserToken userToken = MXPreferenceEngine.getInstance(mContext).getUserToken();

        // Authorization and identity headers are added only when both a current user and a stored
        // token exist; otherwise the GET carries none of them.
        if (account != null && userToken != null) {
            if (null != userToken.getAccess_token() && !"".equals(userToken.getAccess_token())) {
                httpGet.addHeader("Authorization", "Bearer " + userToken.getAccess_token());
            }

            httpGet.addHeader("NETWORK-ID", String.valueOf(account.getCurrentIdentity().getNetwork_id()));
            int domainId = MXKit.getInstance().getCurrentDomainId(mContext);
            if (domainId > 0) {
                httpGet.addHeader("DOMAIN-ID", String.valueOf(domainId));
            }
            httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // Extra headers that MXKit supplies for this URL are appended after the fixed ones.
            HashMap<String, String> headers = MXKit.getInstance().getCustomHeaders(url);
            if (headers != null && headers.size() > 0) {
                Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    httpGet.addHeader(key, value);
                }
            }
        }

        response = client.execute(httpGet);

        int response_code = response.getStatusLine().getStatusCode();
        MXLog.w(TAG, "response_code===" + response_code);
        // Each of these four statuses throws with the response body as its message, or a localized
        // fallback string when the body is empty. Any other status continues to the size check.
        if (response_code == 404) {
            String response_msg = EntityUtils.toString(response.getEntity());
            if (!TextUtils.isEmpty(response_msg)) {
                throw new DownloadException(response_msg);
            } else {
                throw new DownloadException(mContext.getString(R.string.mx_file_download_error_404));
            }
        } else if (response_code == 400) {
            String response_msg = EntityUtils.toString(response.getEntity());
            if (!TextUtils.isEmpty(response_msg)) {
                throw new DownloadException(response_msg);
            } else {
                throw new DownloadException(mContext.getString(R.string.mx_file_download_error_400));
            }
        } else if (response_code == 401) {
            String response_msg = EntityUtils.toString(response.getEntity());
            if (!TextUtils.isEmpty(response_msg)) {
                throw new DownloadException(response_msg);
            } else {
                throw new DownloadException(mContext.getString(R.string.mx_file_download_error_401));
            }
        } else if (response_code == 403) {
            String response_msg = EntityUtils.toString(response.getEntity());
            if (!TextUtils.isEmpty(response_msg)) {
                throw new DownloadException(response_msg);
            } else {
                throw new DownloadException(mContext.getString(R.string.mx_file_download_error_403));
            }
        }
        // getContentLength gives -1 when the length is unknown.
        totalSize = response.getEntity().getContentLength();
        if (DEBUG)
            MXLog.v(TAG, "totalSize: " + totalSize);

        // A complete final file of the same length ends the download here, without writing the
        // temp file.
        if (file.exists() && totalSize == file.length()) {
            // Output file already exists and is complete. Skipping download
            if (DEBUG)
                MXLog.v(TAG, "Output file already exists. Skipping download.");
            return totalSize;
        }

        if (tempFile.exists()) {
            // Resume from the end of the partial temp file
            httpGet.addHeader("Range", "bytes=" + tempFile.length() + "-");
            // The Range header is added to the same request object, so the headers set above are
            // sent again.
            previousFileSize = tempFile.length();
            // The first client is closed and a fresh one opened before the ranged request goes
            // out.
            client.close();
            client = AndroidHttpClient.newInstance("DownloadTask", mContext);
            if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext)) {
                try {
                    MXKit.getInstance().setHttpClientProxy(client);
                } catch (Exception exception) {

                }
            }
            response = client.execute(httpGet);
            int resume_code = response.getStatusLine().getStatusCode();
            if (resume_code == 200) {
                // The server sent the whole file, so it replaces the partial one.
                tempFile.delete();
                previousFileSize = 0;
            } else if (resume_code != 206) {
                // Only 200 and 206 continue. On 416 the requested range is not satisfiable, so the
                // stale temp file is dropped before throwing; other codes keep it.
                if (resume_code == 416) {
                    tempFile.delete();
                }
                throw new DownloadException("Resume failed: " + resume_code);
            }
            if (DEBUG) {
                MXLog.v(TAG, "File is not complete, download now.");
                MXLog.v(TAG, "File length:" + tempFile.length() + " totalSize:" + totalSize);
            }
        }

        long storage = StorageUtils.getAvailableStorage();
        MXLog.i(null, "storage:" + storage + " totalSize:" + totalSize);
        // Only the missing bytes must fit: with totalSize 10,000,000 and 4,000,000 already in the
        // temp file, 6,000,000 bytes of free storage are needed.
        if (totalSize - tempFile.length() > storage) {
            throw new DownloadException("SD card no memory.");
        }

        // Opened in "rw" mode so existing bytes are kept; copy seeks to the end before appending.
        outputStream = new ProgressReportingRandomAccessFile(tempFile, "rw");
        MXLog.i(TAG, "[publishProgress] totalSize:" + totalSize);
        // The total is published in the second slot, where onProgressUpdate reads it.
        publishProgress(0L, totalSize);

        // Returns only the bytes written in this run, not counting previousFileSize, or -1 when
        // the entity has no content stream.
        long length = copy(response.getEntity().getContent(), outputStream);
        if ((previousFileSize + length) != totalSize && totalSize != -1 && isCancelled()) {
            throw new IOException("Download incomplete: " + length + " != " + totalSize);
        }
        MXLog.i(TAG,
                "===download===" + tempFile.getAbsolutePath() + "=======Download completed successfully.===="
                        + "=tempFile.length===" + tempFile.length());

        return length;
    }

    private long copy(final InputStream input, final RandomAccessFile out)
            throws IOException, NetworkErrorException {
        if (input == null || out == null) {
            return -1;
        }
        byte[] buffer = new byte[BUFFER_SIZE];

        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        if (DEBUG)
            MXLog.v(TAG, "length" + out.length());

        long count = 0;
        int n = 0;
        long startTime = -1;
        long endTime = -1;
        try {
            // Seeking to the current end appends after any resumed bytes instead of overwriting
            // them.
            out.seek(out.length());
            // Cancelling stops the loop at the next buffer, and the bytes read so far stay in the
            // temp file.
            while (!isCancelled()) {
                n = in.read(buffer, 0, BUFFER_SIZE);
                if (n == -1) {
                    break;
                }
                if (DEBUG)
                    MXLog.v(TAG, "write length " + n);
                out.write(buffer, 0, n);
                count += n;
                // Connectivity is rechecked after every buffer, so losing the network mid-transfer
                // throws NetworkErrorException.
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    throw new NetworkErrorException("Network blocked.");
                }

                if (DEBUG) {
                    // Time out when the measured speed stays zero too long
                    if (networkSpeed == 0) {
                        // networkSpeed is written on the main thread by onProgressUpdate. While it
                        // reads zero, the first sighting starts a timer and a later one past
                        // TIME_OUT throws; any nonzero speed resets the timer.
                        if (startTime <= 0) {
                            startTime = System.currentTimeMillis();
                        } else {
                            endTime = System.currentTimeMillis();
                            if ((endTime - startTime) > TIME_OUT) {
                                throw new ConnectTimeoutException("connection time out.");
                            }
                        }
                    } else {
                        startTime = -1;
                    }
                }

            }
        } finally {
            // Nulling the client here keeps doInBackground's finally from closing it again. Both
            // streams and the raw input are closed even on failure.
            client.close();
            client = null;
            out.close();
            in.close();
            input.close();
        }

        return count;
    }

    /**
     * Counts the bytes written through this file since it was opened and publishes the running
     * total after each write, which drives onProgressUpdate.
     */
    private final class ProgressReportingRandomAccessFile extends RandomAccessFile {
        private long progress = 0;

        public ProgressReportingRandomAccessFile(File file, String mode) throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            super.write(buffer, offset, count);
            progress += count;
            // Publishing a single value makes onProgressUpdate treat it as a byte count rather
            // than a total.
            publishProgress(progress);
        }
    }
}

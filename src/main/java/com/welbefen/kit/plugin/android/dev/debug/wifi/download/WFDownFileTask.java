/*
 * Downloads one archive from the configured debug server over HTTP on a background thread, then
 * unzips it into a folder named by the app id and deletes it. doInBackground builds the URL and
 * checks that the save path stays inside the tmp folder. downloadFile resumes from any partial
 * copy and streams the body through a RandomAccessFile subclass that publishes a running byte
 * count on each write. onProgressUpdate and onPostExecute pass progress and completion to the
 * listener held by WFSyncManager, and failures return -1 with onSyncError.
 */
package com.welbefen.kit.plugin.android.dev.debug.wifi.download;

import android.os.AsyncTask;
import android.webkit.ConsoleMessage;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFSyncListener;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFSyncManager;
import com.welbefen.kit.plugin.android.dev.debug.wifi.socket.Constant;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WFDownFileTask extends AsyncTask<Void, Long, Long> {

    private static final String Tag = "app3c";
    private static final int BUFFER_SIZE = 8 * 1024;
    private String filePath;
    private String appId;

    public WFDownFileTask(String filePath, String appId) {
        this.appId = appId;
        this.filePath = filePath;
    }

    @Override
    protected Long doInBackground(Void... params) {

        String webApp = AppcenterUtils.getWebAppDebugRoot();

        WFSyncListener wfSyncListener = WFSyncManager.getInstance().getWfSyncListener();

        //获取文件路径
        String encodedFileStr = filePath;
        try {
            // Rebuilds the string from its default-charset bytes, then percent-encodes the whole
            // path, separators included, so a path a/b c.zip is sent as a%2Fb+c.zip; on an
            // encoding error the raw path is used.
            encodedFileStr = new String(encodedFileStr.getBytes(), "UTF-8");
            encodedFileStr = URLEncoder.encode(encodedFileStr, "UTF-8");
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }



        String strUrl = "http://" + Constant.SERVER_HOST + ":" + Constant.SERVER_PORT + "/" + encodedFileStr;

        // Backslashes become the platform separator, so a path like dir\x.zip is saved under
        // tmp/dir/x.zip.
        String fixStr = filePath.replace("\\", File.separator);
        String savePath = webApp + "tmp" + File.separator +  fixStr;

        // A name such as ../x.zip resolves outside tmp and fails at once with -1 and onSyncError,
        // before any network request.
        if (!isWithinDir(new File(webApp + "tmp"), new File(savePath))) {
            MXLog.w(Tag, "文件路径无效： " + filePath);
            if (wfSyncListener != null) {
                wfSyncListener.onSyncError();
            }
            return -1L;
        }

        MXLog.w(Tag, "存储地址： " + savePath);
        MXLog.w(Tag, "文件： " + strUrl + "  开始下载...");


        long result = -1;
        try {

            // Any exception from the transfer skips the unzip and lands in the catch below.
            result = downloadFile(strUrl, savePath);

            MXLog.w(Tag, "所有文件下载完成......开始解压数据");
            //解压文件

            File fileXXX =new File(webApp + appId);
            if(!fileXXX.exists())
                fileXXX.mkdirs();
            MXLog.w(Tag, "解压目标路径：" + webApp + appId);
            FileUtils.unzipFile(savePath, webApp + appId);

            // The archive is removed only after a successful unzip, so a failed transfer leaves
            // its partial file in tmp as a resume point for the next attempt on the same path.
            File tmpFile = new File(savePath);
            tmpFile.delete();
            MXLog.w(Tag, "所有文件unZip完成......");
        } catch (Exception e) {
            MXLog.e("mx_app_warning",e);
            MXLog.w(Tag, "下载出现问题.....");
            // Reset to -1 so onPostExecute skips onSyncComplete.
            result = -1;
            if (wfSyncListener != null) {
                wfSyncListener.onSyncError();
            }
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        WFSyncListener wfSyncListener = WFSyncManager.getInstance().getWfSyncListener();
        if (wfSyncListener != null) {
            // Only values[0] is read, converted through its decimal string, which works only while
            // the count fits in an int.
            int progress =Integer.parseInt(String.valueOf(values[0])) ;
            wfSyncListener.onProgress(progress,appId);
        }

    }

    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        WFSyncListener wfSyncListener = WFSyncManager.getInstance().getWfSyncListener();
        // result is -1 after any failure, so completion fires only when both download and unzip
        // finished.
        if (wfSyncListener != null && result != null && result >= 0) {
            wfSyncListener.onSyncComplete(appId);
        }


    }

    /**
     * Compares canonical paths, which resolve .. segments and symlinks, against the base plus a
     * trailing separator, so a sibling like tmpX fails and so does tmp itself. An IOException
     * counts as outside.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            MXLog.e("mx_app_warning", e);
            return false;
        }
    }

    /**
     * Uses the host interceptor's HttpClient when one is registered, otherwise a
     * DefaultHttpClient. Returns the length on disk before the transfer plus every byte written: a
     * 3000-byte partial file followed by a 5000-byte reply gives 8000.
     */
    private long downloadFile(String strUrl, String filePath) throws Exception {
        HttpClient mHttpClient = null;
        MXKit.Interceptor interceptor = MXKit.getInstance().getInterceptor();
        if(interceptor != null){
            mHttpClient = interceptor.createHttpClient(null, null);
        }else{
            mHttpClient = new DefaultHttpClient();
        }

        HttpGet get = null;
        RandomAccessFile randomAccessFile = null;

        InputStream inputStream = null;
        BufferedInputStream bis = null;

        long start = 0;
        try {
            get = new HttpGet(strUrl);

            File file = new File(filePath);
            if (file.exists()) {
                start = file.length();

                //记录日志
                long existLength = file.length();
                MXLog.w(Tag, "已存在文件大小：" + existLength);
                // Asks only for the missing tail, e.g. bytes=3000- for a 3000-byte partial file.
                get.addHeader("Range", "bytes=" + start + "-");
            } else {
                File dir = file.getParentFile();
                // 如果不存在文件且文件夹不存在时 创建文件夹
                if(!dir.exists()){
                    dir.mkdirs();
                }
                file.createNewFile();
            }


            HttpResponse response = mHttpClient.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status but 206 means the body is the full file, so the partial copy is dropped.
            // A 200 restarts on an empty file, and any other status throws with the partial copy
            // already gone.
            if (statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                // 服务器未按断点续传返回，丢弃已存在的数据重新下载
                file.delete();
                if (statusCode != HttpStatus.SC_OK) {
                    throw new IOException("sync file status " + statusCode);
                }
                file.createNewFile();
            }
            HttpEntity he = response.getEntity();
            inputStream = he.getContent();
            // HttpClient reports -1 when the server sends no length.
            long fileLen = he.getContentLength();


            // 记录日志
            MXLog.w(Tag, "下载文件大小：" + fileLen);
            WFSyncListener wfSyncListener = WFSyncManager.getInstance().getWfSyncListener();

            // An unknown length reports an error and a log line to the listener, yet the transfer
            // still goes on.
            if (fileLen == -1 && wfSyncListener != null) {
                wfSyncListener.onSyncError();
                String str = "sync file length is -1";
                wfSyncListener.sendLog(WFSyncManager.getInstance().mendLogInfo(str, ConsoleMessage.MessageLevel.ERROR));
            }

            if (wfSyncListener != null) {
                // Expected total is bytes on disk plus the body length, e.g. 3000 + 5000 = 8000.
                wfSyncListener.startSync((int) (file.length() + fileLen));
            }


            // This first update carries the bytes already on disk; later updates from the write
            // hook count only bytes written in this run.
            publishProgress(file.length(), fileLen + file.length());

            //可以从中间开始写
            randomAccessFile = new ProgressReportingRandomAccessFile(file, "rw");

            int len = -1;
            byte[] buffer = new byte[BUFFER_SIZE];

            bis = new BufferedInputStream(inputStream, BUFFER_SIZE);


            //读取前先定位到文件末尾
            randomAccessFile.seek(randomAccessFile.length());

            long curPos = file.length();
            // Cancellation is checked before each read and ends the loop early, returning the
            // count reached so far.
            while (!isCancelled() && (len = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                randomAccessFile.write(buffer, 0, len);
                curPos += len;
            }


            MXLog.w(Tag, "文件： " + strUrl + "  下载完成...");
            return curPos;
        } catch (Exception e) {
            throw e;
        } finally {
            // Close failures are only logged, so they never replace an exception thrown by the
            // transfer.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    MXLog.w(Tag, e.getMessage());
                    MXLog.e("mx_app_warning", e);
                }

            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception e) {
                    MXLog.w(Tag, e.getMessage());
                    MXLog.e("mx_app_warning", e);
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
            }
        }
    }

    /**
     * Adds each three-argument write's count to a per-task total and publishes it, so the value
     * excludes bytes present before this run.
     */
    private final class ProgressReportingRandomAccessFile extends RandomAccessFile {

        private int progress = 0;

        public ProgressReportingRandomAccessFile(File file, String mode) throws FileNotFoundException {
            super(file, mode);

        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            super.write(buffer, offset, count);
            progress += count;
            publishProgress((long) (progress));
        }
    }
}

/*
 * Uploads a list of files one at a time over the tus resumable-upload protocol, reporting
 * progress, single-file completion, failure and batch completion through an UploadCallback. upload
 * stores the context, request parameters and list, then uploadNext picks the first file that still
 * needs sending. continueUpload starts an AsyncTask whose background step runs uploadToServer,
 * which may run a subclass pre-step and then starts a plain thread that runs tusUpload. When one
 * file succeeds, uploadNext runs again, so files are sent in sequence. stopFlag is shared by all
 * of these threads and halts the chain at several checkpoints.
 */
package com.welbefen.kit.internal.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.BaseCallBack;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.KeyStoreUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.logutils.MXLog;

import io.tus.android.client.TusAndroidUpload;
import io.tus.android.client.TusPreferencesURLStore;
import io.tus.java.client.ProtocolException;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseTusFileUploader {

    protected String LOGTAG = "TusFileUploader";

    /**
     * The batch itself, used by reference, not copied; each wrapper's status drives isComplete,
     * uploadNext, getIndicator and getGlobalProgress.
     */
    protected List<UploadFileWrapper> uploadFileInfos;

    /**
     * The task currently running; continueUpload cancels any previous one before starting the
     * next.
     */
    protected UploadThread uploadingThread;

    protected HttpFileUploader.UploadCallback callBack;

    protected Context mContext;

    protected RequestParams requestParams;
    /**
     * Set by stopUpload and cleared by upload; it is checked before each step and between chunks,
     * so a stop takes effect at the next checkpoint rather than mid-request.
     */
    protected boolean stopFlag = false;
    /**
     * When true, tusUpload replaces the authorization header with a fixed value and turns off
     * resuming.
     */
    private boolean isDiagnosis = false;

    /**
     * Resetting stopFlag lets a stopped uploader be reused; calling this again replaces all shared
     * fields for the new batch.
     */
    public void upload(Context context, List<UploadFileWrapper> fileInfos, RequestParams requestParams, HttpFileUploader.UploadCallback callBack) {
        MXLog.i(LOGTAG, "[upload]");
        this.mContext = context;
        this.stopFlag = false;
        this.callBack = callBack;
        this.requestParams = requestParams;
        this.uploadFileInfos = fileInfos;
        uploadNext();
    }

    /**
     * Cancelled files count as finished. An empty list is complete, so uploading no files reports
     * onComplete at once.
     */
    protected boolean isComplete() {
        for (UploadFileWrapper fileInfo : uploadFileInfos) {
            if (fileInfo.getUpluadStatus() != UploadFileWrapper.UPLOAD_STATUS_COMPLETE && fileInfo.getUpluadStatus() != UploadFileWrapper.UPLOAD_STATUS_CANCEL) {
                return false;
            }
        }
        return true;
    }

    /**
     * First cancelled file, or null; uploadNext passes it to onComplete when the batch is already
     * done.
     */
    protected UploadFileWrapper getCanceledFileWrapper() {
        for (UploadFileWrapper fileInfo : uploadFileInfos) {
            if (fileInfo.getUpluadStatus() == UploadFileWrapper.UPLOAD_STATUS_CANCEL) {
                return fileInfo;
            }
        }
        return null;
    }

    protected void uploadNext() {
        MXLog.i(LOGTAG, "[uploadNext]");
        if (stopFlag) return;

        if (isComplete()) {
            callBack.onComplete(getCanceledFileWrapper());
            return;
        }

        for (UploadFileWrapper fileInfo : uploadFileInfos) {

            if (fileInfo.getUpluadStatus() == UploadFileWrapper.UPLOAD_STATUS_COMPLETE) {
                continue;
            }

            fileInfo.ready();

            // A file the wrapper already reports as complete is marked complete without sending.
            // onComplete fires only if that leaves the whole batch done, and the loop moves on.
            if (fileInfo.isComplete() || fileInfo.getUpluadStatus() == UploadFileWrapper.UPLOAD_STATUS_COMPLETE) {
                MXLog.i(LOGTAG, "[uploadNext]fileInfo.isComplete():" + fileInfo.isComplete());
                fileInfo.updateStatus(UploadFileWrapper.UPLOAD_STATUS_COMPLETE);
                if (isComplete()) {
                    callBack.onComplete(fileInfo);
                }
            } else if (fileInfo.getUpluadStatus() != UploadFileWrapper.UPLOAD_STATUS_CANCEL && fileInfo.getUpluadStatus() != UploadFileWrapper.UPLOAD_STATUS_FAIL) {
                continueUpload(fileInfo);
                break;
            }
        }
    }

    protected void continueUpload(final UploadFileWrapper fileInfo) {
        MXLog.i(LOGTAG, "[continueUpload]");
        if (stopFlag) return;

        // Cancelling this task does not reach the thread that uploadToServer starts; that thread
        // stops only through stopFlag.
        if (uploadingThread != null) {
            uploadingThread.cancel(true);
            uploadingThread = null;
        }

        // Progress is reported before the task starts, so the caller learns which file is current.
        callBack.onProgress(fileInfo);
        uploadingThread = new UploadThread();
        uploadingThread.execute(fileInfo);
    }

    /**
     * Runs on the AsyncTask's background thread. The no-network case reports error code -1 through
     * callBack directly, so the file's status is left unchanged, unlike onFail.
     */
    public void uploadToServer(final UploadFileWrapper fileInfo) {
        MXLog.i(LOGTAG, "[uploadToServer]");

        if (mContext != null && !WBSysUtils.isNetworkConnected(mContext)) {
            MXError error = new MXError();
            error.setErrorCode(-1);
            error.setMessage(mContext.getString(R.string.mx_error_no_network));
            MXLog.i(LOGTAG, "[uploadToServer]network not Connect!!!!!!!!!!");
            callBack.onFail(fileInfo, error);
            return;
        }

        // Used only when a subclass's onPostTusUploadFile accepts it; on success it marks the file
        // complete and advances to the next file.
        final WBViewCallBack postFileWBViewCallBack = new WBViewCallBack(mContext) {

            @Override
            public void success(Object o) {
                super.success(o);
                fileInfo.updateStatus(UploadFileWrapper.UPLOAD_STATUS_COMPLETE);
                callBack.onSingleComplete(fileInfo, null);
                if (isComplete()) {
                    callBack.onComplete(fileInfo);
                } else {
                    uploadNext();
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                onFail(fileInfo, error);
            }
        };

        // Receives tusUpload's outcome. If the post hook returns false, the file is completed
        // here; if true, completion is left to postFileWBViewCallBack.
        final WBViewCallBack tusUploadWBViewCallBack = new WBViewCallBack(mContext) {

            @Override
            public void success(Object o) {
                if (!onPostTusUploadFile(fileInfo, postFileWBViewCallBack)) {
                    fileInfo.updateStatus(UploadFileWrapper.UPLOAD_STATUS_COMPLETE);
                    callBack.onSingleComplete(fileInfo, null);
                    if (isComplete()) {
                        callBack.onComplete(fileInfo);
                    } else {
                        uploadNext();
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                onFail(fileInfo, error);
            }
        };

        // When the pre hook returns true, it reports through this callback: a null result fails
        // the file, and a non-empty list supplies the FilePO from its first element. An empty list
        // neither starts nor fails the upload.
        if (!onPreTusUploadFile(fileInfo, new WBViewCallBack(mContext) {
            @Override
            public void success(Object o) {
                if (o == null) {
                    onFail(fileInfo, null);
                    return;
                }

                ArrayList filePojos = (ArrayList) o;

                if (!filePojos.isEmpty()) {
                    fileInfo.setDownloadFile((FilePO) filePojos.get(0));
                    // tusUpload blocks on network calls, so it gets its own thread; stopFlag is
                    // checked again because a stop may arrive while the hook runs.
                    new Thread() {
                        public void run() {
                            if (stopFlag) return;
                            tusUpload(fileInfo, tusUploadWBViewCallBack);
                        }
                    }.start();
                }

            }

            @Override
            public void failure(MXError error) {
                onFail(fileInfo, error);
            }
        })) {
            // tusUpload later writes the fingerprint into this FilePO, so one must be attached
            // before it runs.
            fileInfo.setDownloadFile(new FilePO());
            new Thread() {
                public void run() {
                    if (stopFlag) return;
                    tusUpload(fileInfo, tusUploadWBViewCallBack);
                }
            }.start();
        }
    }

    protected boolean onPreTusUploadFile(final UploadFileWrapper fileInfo, BaseCallBack baseCallBack) {
        return false;
    }

    protected boolean onPostTusUploadFile(final UploadFileWrapper fileInfo, WBViewCallBack baseCallBack) {
        return false;
    }

    /**
     * The parameter callBack shadows the field: most outcomes go to the parameter, but progress
     * and ProtocolException use this.callBack.
     */
    private void tusUpload(final UploadFileWrapper fileInfo, final WBViewCallBack callBack) {
        // A token that cannot be read is only logged; the upload goes on without authorization
        // headers.
        UserToken userToken = null;
        try {
            userToken = MXPreferenceEngine.getInstance(mContext).getUserToken();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        try {

            // Create a new TusClient instance
            TusClient client = new TusClient();
            client.setVpnEnable(MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext));

            try {
                // A trust store that fails to load is logged and the upload continues.
                TusClient.setTrustKeystore(KeyStoreUtils.getTrustStore(mContext));
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }

            // Configure tus HTTP endpoint. This URL will be used for creating new uploads
            // using the Creation extension
            client.setUploadCreationURL(getUrl());

            // Enable resumable uploads by storing the upload URL in the given SharedPreferences.
            SharedPreferences pref = mContext.getSharedPreferences("tus", Context.MODE_PRIVATE);
            // With this store, resumeOrCreateUpload resumes a partly sent file from its stored
            // upload URL instead of creating a new upload.
            client.enableResuming(new TusPreferencesURLStore(pref));

            //添加全局的Header
            Map<String, String> headerMap = new HashMap<String, String>();
            // Custom headers are added after AUTHORIZATION, so a custom header with the same key
            // replaces it. Without a token no headers are set.
            if (userToken != null) {
                headerMap.put("AUTHORIZATION", "Bearer " + userToken.getAccess_token());

                if (getUrl() != null) {
                    HashMap<String, String> customHeaders = MXKit.getInstance().getCustomHeaders(getUrl().toString());
                    if (customHeaders != null && customHeaders.size() > 0) {
                        for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                            headerMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                }

                client.setHeaders(headerMap);
            }
            // Disabling resuming makes each diagnostic attempt create a fresh upload; the map sent
            // still holds any custom headers added above.
            if (isDiagnosis) {
                headerMap.put("AUTHORIZATION", "Bearer 1111111111111111");
                client.disableResuming();
                client.setHeaders(headerMap);
            }

            // Create a new upload from an existing file.
            TusUpload upload = new TusAndroidUpload(fileInfo.getUploadFile().getFile(), mContext);

            try {
                // Create a new TusUploader based on the upload and initiate the upload
                final TusUploader uploader = client.resumeOrCreateUpload(upload);

                // Used only as a divisor inside the loop. An empty file sends no bytes, so the
                // loop body never runs and there is no division by zero.
                long totalBytes = upload.getSize();

                int byteNumInNBytes = MXKit.getInstance().getKitConfiguration().getUploadChunkSize(mContext);
                // Each uploadChunk call reads up to 20480 bytes, while each HTTP request carries
                // up to the configured payload size.
                uploader.setChunkSize(20480);

                int progress = 0;
                long offset;
                uploader.setRequestPayloadSize(byteNumInNBytes);

                // Stops when uploadChunk sends nothing or a stop is requested. Example: offset
                // 51200 of 204800 gives 51200*100/204800 = 25; the multiplication is done in long,
                // so large offsets do not overflow.
                while (!stopFlag && uploader.uploadChunk() > 0) {
                    offset = uploader.getOffset();
                    fileInfo.updateStatus(UploadFileWrapper.UPLOAD_STATUS_UPLOADING);
                    // 这里由于总长是long类型
                    progress = (int) (offset * 100 / totalBytes);
                    fileInfo.updateProgress(progress);
                    fileInfo.setEndIndex(offset);
                    this.callBack.onProgress(fileInfo);
                }

                // A stop leaves the upload unfinished and reports nothing; the stored URL allows a
                // later resume.
                if (stopFlag) return;

                String urlPath = uploader.getUploadURL().getPath();

                // The last path segment becomes the fingerprint: "/files/abc" gives "abc". The
                // length check matters because "/".split("/") is empty.
                if (!TextUtils.isEmpty(urlPath) && urlPath.split("/").length > 0) {
                    String path[] = urlPath.split("/");
                    fileInfo.getDownloadFile().setFingerprint(path[path.length - 1]);
                }
                uploader.finish();
                callBack.success(fileInfo);
            } catch (ProtocolException e) {
                MXError error = new MXError();
                error.setMessage(e.getMessage());
                error.setErrorCode(1004);
                this.callBack.onFail(fileInfo, error);
                MXLog.e("mx_app_warning", e);
            }

        } catch (final Exception e) {
            MXLog.e("mx_app_warning", e);
            uploadingThread.cancel(true);
            MXError error = new MXError();
            error.setMessage(e.toString());
            callBack.failure(error);
        }
    }

    /**
     * An explicit httpUrl wins. Otherwise the format face is used as is when it starts with
     * "http", or appended to the server host. If neither yields a URL, construction throws, the
     * error is logged and null is returned.
     */
    private URL getUrl() {
        URL url = null;
        String httpUrl = null;
        RequestParams _params = requestParams;
        MXInterface _interface = _params.getWbinterface();

        if (!TextUtils.isEmpty(_params.getHttpUrl())) {
            httpUrl = _params.getHttpUrl();
        }

        if (httpUrl == null) {
            if (_interface == null || _params.getFormatFace() == null) {

            } else {
                String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
                String faceNamePortion = _params.getFormatFace();
                if (!TextUtils.isEmpty(faceNamePortion)) {
                    if (faceNamePortion.startsWith("http")) {
                        httpUrl = _params.getFormatFace();
                    } else {
                        httpUrl = serverHost + _params.getFormatFace();
                    }
                } else {
                    httpUrl = _params.getFormatFace();
                }
            }
        }

        try {
            MXKit.Interceptor interceptor = MXKit.getInstance().getInterceptor();
            if (interceptor != null)
                url = interceptor.createUrl(httpUrl);
            else
                url = new URL(httpUrl);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        return url;
    }

    //根据endIndex 和 fileLength来计算总进度；
    //结果在0-100中。
    public int getGlobalProgress() {
        // Example: 50 of 100 bytes plus 0 of 300 gives 50*100/400 = 12.
        long allEndIndex = 0;
        long allFileLength = 0;

        for (UploadFileWrapper fileInfo : uploadFileInfos) {
            allEndIndex += fileInfo.getEndIndex();
            allFileLength += fileInfo.getFileLength();
        }

        // Returns 0 early when nothing has been sent.
        if (allEndIndex == 0) return 0;

        int allProgress = (int) (allEndIndex * 100L / allFileLength);

        return allProgress;
    }

    //格式为   x/y   x表示已完成的文件数；y表示要上传的文件数目，x = y时表示上传全部完成;
    public String getIndicator() {
        // Counts files complete by status or by wrapper; cancelled and failed files are not
        // counted, so three files with one done give "1/3".
        int current = 0;
        for (UploadFileWrapper fileInfo : uploadFileInfos) {
            if (fileInfo.getUpluadStatus() == UploadFileWrapper.UPLOAD_STATUS_COMPLETE || fileInfo.isComplete()) {
                current++;
            }
        }

        if (current < uploadFileInfos.size()) {
            return (current) + "/" + uploadFileInfos.size();
        } else {
            return uploadFileInfos.size() + "/" + uploadFileInfos.size();
        }
    }

    /**
     * Only sets the flag; no callback is fired for the stop.
     */
    public void stopUpload() {
        MXLog.i(LOGTAG, "[stopUpload]");
        stopFlag = true;
    }

    /**
     * The callback runs before the status changes, so it sees the previous status. A FAIL file is
     * skipped by uploadNext but blocks isComplete.
     */
    private void onFail(UploadFileWrapper info, MXError error) {
        MXLog.i(LOGTAG, "[onFail]");
        callBack.onFail(info, error);
        info.updateStatus(UploadFileWrapper.UPLOAD_STATUS_FAIL);
    }

    /**
     * Only doInBackground does work. It returns null, so onPostExecute has nothing to act on; the
     * upload itself finishes on the thread that uploadToServer starts.
     */
    private class UploadThread extends AsyncTask<UploadFileWrapper, Void, UploadFileWrapper> {
        public UploadThread() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected UploadFileWrapper doInBackground(UploadFileWrapper... uploadFileWrappers) {
            MXLog.i(LOGTAG, "[doInBackground]");
            UploadFileWrapper fileInfo = uploadFileWrappers[0];
            uploadToServer(fileInfo);
            return null;
        }

        @Override
        protected void onPostExecute(UploadFileWrapper responseString) {

        }
    }

    /**
     * 诊断用
     */
    public void setDiagnosis(boolean isDiagnosis) {
        // Read on each tusUpload call, so a change applies to the next file that starts.
        this.isDiagnosis = isDiagnosis;
    }

}

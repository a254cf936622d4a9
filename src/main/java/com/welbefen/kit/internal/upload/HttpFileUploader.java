/*
 * Uploads a list of file wrappers one file at a time, either through a chunked resumable uploader
 * or through a plain HTTP connection. The short upload method takes the chunked path only when it
 * is not disabled and the configured chunk size is positive; that path swaps the request interface
 * and falls back to the plain path when the chunked uploader fails with code 1004. The plain path
 * stores the context, callback, params and list in fields, then uploadNext picks the next file and
 * continueUpload runs uploadToServer on an AsyncTask; each connection progress callback schedules
 * another task until the file is done. stopUpload sets a flag that uploadNext and continueUpload
 * both check, and getGlobalProgress and getIndicator read whichever path is active.
 */
package com.welbefen.kit.internal.upload;

import static com.welbefen.kit.internal.upload.UploadFileWrapper.UPLOAD_STATUS_CANCEL;
import static com.welbefen.kit.internal.upload.UploadFileWrapper.UPLOAD_STATUS_COMPLETE;
import static com.welbefen.kit.internal.upload.UploadFileWrapper.UPLOAD_STATUS_FAIL;
import static com.welbefen.kit.internal.upload.UploadFileWrapper.UPLOAD_STATUS_NOT_START;
import static com.welbefen.kit.internal.upload.UploadFileWrapper.UPLOAD_STATUS_UPLOADING;

import android.content.Context;
import android.os.AsyncTask;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class HttpFileUploader {
    private String LOGTAG = HttpFileUploader.class.getSimpleName();
    private UploadCallback callBack;
    private RequestParams requestParams;
    private Context mContext;
    private HttpUploadConnection httpUploadConnection;
    private List<UploadFileWrapper> uploadFileInfos;
    private UploadThread uploadingThread;
    private BaseTusFileUploader tusFileUploader;
    /**
     * Checked at the start of uploadNext and continueUpload; cleared only when a plain upload
     * starts.
     */
    private boolean stopFlag = false;
    /**
     * Interface held by the request params before the chunked path replaced it, restored when a
     * 1004 failure falls back.
     */
    private MXInterface orginMXInterface;
    private boolean disableTus = false;
    private boolean isDiagnosis = false;

    public void upload(Context context, List<UploadFileWrapper> uploadFileInfos, RequestParams requestParams,
            UploadCallback callBack) {
        MXLog.i(LOGTAG, "[upload]");
        // A chunk size of zero or less selects the plain path even when the chunked path is not
        // disabled.
        if (disableTus || MXKit.getInstance().getKitConfiguration().getUploadChunkSize(context) <= 0) {
            doNormalUpload(context, uploadFileInfos, requestParams, callBack);
        } else {
            doTusUpload(context, uploadFileInfos, requestParams, false, callBack);
        }
    }

    /**
     * With onlyUseTus true the base chunked uploader is used and a 1004 failure goes to the
     * caller; with false this matches the four-argument upload.
     */
    public void upload(Context context, List<UploadFileWrapper> uploadFileInfos, RequestParams requestParams,
            boolean onlyUseTus, UploadCallback callBack) {
        if (onlyUseTus) {
            doTusUpload(context, uploadFileInfos, requestParams, true, callBack);
        } else {
            upload(context, uploadFileInfos, requestParams, callBack);
        }
    }

    private void doTusUpload(final Context context, final List<UploadFileWrapper> uploadFileInfos,
            final RequestParams requestParams, final boolean onlyUseTus, final UploadCallback callBack) {
        if (onlyUseTus) {
            tusFileUploader = new BaseTusFileUploader();
        } else {
            // The original interface is saved before it is overwritten so onFail can put it back
            // for the plain path.
            orginMXInterface = requestParams.getWbinterface();
            requestParams.setWbinterface(MXInterface.UPLOAD_FILE_TUS);
            tusFileUploader = new TusFileUploader();
        }
        UploadCallback mUploadCallback = new UploadCallback() {
            @Override
            public void onProgress(UploadFileWrapper wrapper) {
                callBack.onProgress(wrapper);
            }

            @Override
            public void onSingleComplete(UploadFileWrapper wrapper, String sendResponse) {
                callBack.onSingleComplete(wrapper, sendResponse);
            }

            @Override
            public void onComplete(UploadFileWrapper wrapper) {
                callBack.onComplete(wrapper);
            }

            @Override
            public void onFail(UploadFileWrapper wrapper, MXError e) {
                // Code 1004 resets the wrapper to not started and restores the interface; when
                // fallback is allowed the whole list restarts through doNormalUpload instead of
                // reporting the failure.
                if (e.getErrorCode() == 1004) {
                    wrapper.updateStatus(UPLOAD_STATUS_NOT_START);
                    requestParams.setWbinterface(orginMXInterface);
                    if (!onlyUseTus) {
                        doNormalUpload(context, uploadFileInfos, requestParams, callBack);
                    } else {
                        callBack.onFail(wrapper, e);
                    }
                } else {
                    callBack.onFail(wrapper, e);
                }
            }

            @Override
            public void onReupload(UploadFileWrapper fileWrapper) {
                callBack.onReupload(fileWrapper);
            }
        };
        // Set before upload so the flag is in place for the whole run.
        tusFileUploader.setDiagnosis(isDiagnosis);
        tusFileUploader.upload(context, uploadFileInfos, requestParams, mUploadCallback);
    }

    private void doNormalUpload(Context context, List<UploadFileWrapper> uploadFileInfos, RequestParams requestParams,
            UploadCallback callBack) {
        // Clearing this makes getGlobalProgress, getIndicator and stopUpload use the plain-path
        // fields.
        tusFileUploader = null;
        this.mContext = context;
        // Reset so that a list stopped earlier can be uploaded again.
        stopFlag = false;
        this.callBack = callBack;
        this.requestParams = requestParams;
        this.uploadFileInfos = uploadFileInfos;
        this.httpUploadConnection = new HttpUploadConnection(mContext);

        uploadNext();
    }

    /**
     * True when every wrapper is complete or canceled; an empty list is true, so uploadNext
     * reports completion at once.
     */
    private boolean isComplete() {
        for (UploadFileWrapper fileInfo : uploadFileInfos) {
            if ((fileInfo.getUpluadStatus() != UPLOAD_STATUS_COMPLETE && fileInfo.getUpluadStatus() != UPLOAD_STATUS_CANCEL)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first canceled wrapper, or null when none was canceled, is what uploadNext hands to
     * onComplete.
     */
    private UploadFileWrapper getCanceledFileWrapper() {
        for (UploadFileWrapper fileInfo : uploadFileInfos) {
            if (fileInfo.getUpluadStatus() == UPLOAD_STATUS_CANCEL) {
                return fileInfo;
            }
        }
        return null;
    }

    private void uploadNext() {
        MXLog.i(LOGTAG, "[uploadNext]");
        if (stopFlag) {
            return;
        }
        if (isComplete()) {
            callBack.onComplete(getCanceledFileWrapper());
            return;
        }
        // Only one file is started per call: completed ones are skipped, failed or canceled ones
        // are passed over, and the first startable one breaks the loop.
        for (UploadFileWrapper fileInfo : uploadFileInfos) {
            if (fileInfo.getUpluadStatus() == UPLOAD_STATUS_COMPLETE) {
                continue;
            }
            // ready is called before the isComplete check, so the check sees the wrapper's state
            // after that call.
            fileInfo.ready();
            if (!fileInfo.isComplete() && fileInfo.getUpluadStatus() != UPLOAD_STATUS_COMPLETE) {
                if (fileInfo.getUpluadStatus() == UPLOAD_STATUS_FAIL
                        || fileInfo.getUpluadStatus() == UPLOAD_STATUS_CANCEL) {
                    continue;
                }
                continueUpload(fileInfo);
                break;
            }
            MXLog.i(LOGTAG, "[uploadNext]fileInfo.isComplete():" + fileInfo.isComplete());
            // A wrapper with all its data sent but no complete status is marked complete here, and
            // completion fires if it was the last one.
            fileInfo.updateStatus(UPLOAD_STATUS_COMPLETE);
            if (isComplete()) {
                callBack.onComplete(fileInfo);
            }
        }
    }

    private void continueUpload(UploadFileWrapper fileWrapper) {
        MXLog.i(LOGTAG, "[continueUpload]");
        if (stopFlag) {
            return;
        }
        // The previous task is cancelled before a new one is made, so only one task is referenced
        // at a time.
        if (uploadingThread != null) {
            uploadingThread.cancel(true);
            uploadingThread = null;
        }
        // The caller hears progress before each chunk task starts.
        callBack.onProgress(fileWrapper);

        uploadingThread = new UploadThread();
        uploadingThread.execute(fileWrapper);
    }

    /**
     * Runs on the AsyncTask's background thread. Progress callbacks keep scheduling new tasks
     * until the wrapper is complete; the move to the next file happens in onSingleComplete, or in
     * onProgress once the file has failed or been canceled.
     */
    public void uploadToServer(final UploadFileWrapper fileWrapper) {
        MXLog.i(LOGTAG, "[uploadToServer]");
        // With a null context the network check is skipped; without a network the caller gets code
        // -1 with a localized message.
        if (mContext != null && !WBSysUtils.isNetworkConnected(mContext)) {
            MXError e = new MXError();
            e.setErrorCode(-1);
            e.setMessage(mContext.getString(R.string.mx_error_no_network));
            MXLog.i(LOGTAG, "[uploadToServer]network not Connect!!!!!!!!!!");
            callBack.onFail(fileWrapper, e);
            return;
        }

        httpUploadConnection.upload(mContext, fileWrapper, requestParams, new UploadCallback() {

            @Override
            public void onProgress(UploadFileWrapper fileWrapper) {
                // seek runs before the status check, on every progress event.
                fileWrapper.seek();
                MXLog.i(LOGTAG, "[uploadToServer][onProgress]" + fileWrapper.getProgress());
                // A failed or canceled wrapper stops taking chunks and the queue moves on to the
                // next file.
                if (fileWrapper.getUpluadStatus() == UPLOAD_STATUS_FAIL
                        || fileWrapper.getUpluadStatus() == UPLOAD_STATUS_CANCEL) {
                    uploadNext();
                    return;
                }
                fileWrapper.updateStatus(UPLOAD_STATUS_UPLOADING);
                callBack.onProgress(fileWrapper);
                if (fileWrapper.isComplete()) {
                    return;
                }
                continueUpload(fileWrapper);
            }

            @Override
            public void onFail(UploadFileWrapper fileWrapper, MXError e) {
                MXLog.i(LOGTAG, "[onFail]");
                // The caller is notified before the status becomes FAIL; this callback does not
                // advance the queue itself.
                callBack.onFail(fileWrapper, e);
                fileWrapper.updateStatus(UPLOAD_STATUS_FAIL);
            }

            @Override
            public void onSingleComplete(UploadFileWrapper fileWrapper, String sendResponse) {
                MXLog.i(LOGTAG, "[onSingleComplete]");
                // Marked complete before isComplete is checked, so this file counts toward
                // finishing the list.
                fileWrapper.updateStatus(UPLOAD_STATUS_COMPLETE);
                callBack.onSingleComplete(fileWrapper, sendResponse);
                if (isComplete()) {
                    onComplete(fileWrapper);
                } else {
                    uploadNext();
                }
            }

            @Override
            public void onComplete(UploadFileWrapper fileWrapper) {
                MXLog.i(LOGTAG, "[onComplete]");
                callBack.onComplete(fileWrapper);
            }

            @Override
            public void onReupload(UploadFileWrapper fileWrapper) {
                // The wrapper is reset before uploadNext searches the list again.
                fileWrapper.reset();
                callBack.onReupload(fileWrapper);
                uploadNext();
            }
        });
    }

    public int getGlobalProgress() {
        if (tusFileUploader != null) {
            return tusFileUploader.getGlobalProgress();
        } else {
            // Sums sent end indices against file lengths; for files of 100 and 300 with end
            // indices 100 and 50, 150 * 100 / 400 gives 37.
            long totalLength = 0;
            long totalSize = 0;
            for (UploadFileWrapper fileWrapper : uploadFileInfos) {
                totalLength += fileWrapper.getEndIndex();
                totalSize += fileWrapper.getFileLength();
            }
            // Only a zero sent total is guarded; the division then relies on a nonzero total size.
            if (totalLength == 0) {
                return 0;
            }
            return (int) ((totalLength * 100) / totalSize);
        }
    }

    public String getIndicator() {
        if (tusFileUploader != null) {
            return tusFileUploader.getIndicator();
        } else {
            // A file counts as done by status or by its own isComplete; with 3 files and 1 done
            // the result is "1/3", and the count never shows above the list size.
            int currentUploadIndex = 0;
            for (UploadFileWrapper fileWrapper : uploadFileInfos) {
                if (fileWrapper.getUpluadStatus() == UPLOAD_STATUS_COMPLETE || fileWrapper.isComplete()) {
                    currentUploadIndex++;
                }
            }
            return currentUploadIndex < uploadFileInfos.size() ? currentUploadIndex + "/" + uploadFileInfos.size()
                    : uploadFileInfos.size() + "/" + uploadFileInfos.size();
        }
    }

    public void stopUpload() {
        MXLog.i(LOGTAG, "[stopUpload]");
        if (tusFileUploader != null) {
            tusFileUploader.stopUpload();
        }
        // Only stops further scheduling; a task already running is not cancelled here.
        stopFlag = true;
    }

    /**
     * doInBackground returns null and onPostExecute does nothing, so results arrive only through
     * the connection callbacks.
     */
    private class UploadThread extends AsyncTask<UploadFileWrapper, Void, UploadFileWrapper> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected UploadFileWrapper doInBackground(UploadFileWrapper... params) {
            MXLog.i(LOGTAG, "[doInBackground]");
            UploadFileWrapper fileWrapper = params[0];
            uploadToServer(fileWrapper);
            return null;
        }

        @Override
        protected void onPostExecute(UploadFileWrapper fileWrapper) {

        }
    }

    /**
     * Events shared by both upload paths and by the wrappers built in doTusUpload and
     * uploadToServer.
     */
    public interface UploadCallback {
        void onProgress(UploadFileWrapper fileWrapper);

        void onSingleComplete(UploadFileWrapper fileWrapper, String resposne);

        void onComplete(UploadFileWrapper fileWrapper);

        void onFail(UploadFileWrapper fileWrapper, MXError e);

        void onReupload(UploadFileWrapper fileWrapper);
    }

    /**
     * Progress carries a percentage and a count string, the forms getGlobalProgress and
     * getIndicator produce.
     */
    public interface UploadUiCallback {
        void onProgress(UploadFileWrapper fileWrapper, int progress, String indicator);

        void onFail(UploadFileWrapper fileWrapper, MXError e);
        void onComplete(ArrayList<String> fileIds,List<UploadFileWrapper> fileWrapperList);
    }

    /**
     * Read by the four-argument upload when it chooses a path.
     */
    public void setDisableTus(boolean disableTus) {
        this.disableTus = disableTus;
    }

    /**
     * Passed on only to the chunked uploader in doTusUpload.
     */
    public void setDiagnosis(boolean diagnosis) {
        isDiagnosis = diagnosis;
    }

}

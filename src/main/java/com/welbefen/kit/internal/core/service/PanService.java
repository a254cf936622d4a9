/*
 * Wraps the pan file-store HTTP endpoints (download URL, delete, move, create folder, rename,
 * preview, group listing, forwarding to chats) and the two-step upload flow. Every network method
 * follows one pattern: fill a RequestParams with a method, an MXInterface endpoint and name/value
 * parameters, wrap the caller's WBViewCallBack in an MXHttpCallBack, and run it through
 * MXHttpClientAsync. Uploads first push bytes through HttpFileUploader. When the uploader reports
 * completion with a download file, postTusFile registers that file's fingerprint in the target
 * folder. Several callbacks also write to the local pan-store ContentProvider, keyed by the
 * current user's identity id and a row id, so local rows track upload status.
 */
package com.welbefen.kit.internal.core.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.pan.PanUploadQueue;
import com.welbefen.kit.internal.pan.db.PanStoreContract;
import com.welbefen.kit.internal.pan.object.PanUploadFinishInfo;
import com.welbefen.kit.internal.pan.panBean.PanDetails;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Has no fields; every method builds a fresh RequestParams and callback on each call, so calls do
 * not share request state.
 */
public class PanService {
    /**
     * Requests the download URL for one file: a GET with fid as the only parameter, whose result
     * goes to the view callback unchanged.
     */
    public void getDownloadUrl(String fid, WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.GET);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("fid", fid));
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.PAN_GET_DOWNLOAD_URL);
        // Pass-through callback, repeated in most methods here: success and failure are forwarded
        // to mCallBack untouched, with no local-store side effects.
        MXHttpCallBack callBack = new MXHttpCallBack() {
            public void success(Object object) {
                mCallBack.success(object);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The view callback is attached before execute, so it is in place when the asynchronous
        // response arrives.
        callBack.setViewCallBack(viewCallBack);
        MXHttpClientAsync asyncClient = new MXHttpClientAsync(callBack);
        asyncClient.execute(requestParams);
    }

    /**
     * Deletes a file with a DELETE request; the fid travels in the endpoint path via insertParam,
     * not as a parameter, which is why params is set to null.
     */
    public void delete(String fid, WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.DELETE);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        requestParams.setParams(null);
        requestParams.setWbinterface(MXInterface.PAN_DELETE.insertParam(fid));
        MXHttpCallBack callBack = new MXHttpCallBack() {
            public void success(Object object) {
                mCallBack.success(object);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);
        MXHttpClientAsync asyncClient = new MXHttpClientAsync(callBack);
        asyncClient.execute(requestParams);
    }

    /**
     * Moves a file with a PUT that sends only srcFid and destParent as parameters; the fid and
     * isCover arguments are not put into the request.
     */
    public void move(String fid, String srcFid, String destParent, boolean isCover,
                     WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.PUT);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("srcFid", srcFid));
        params.add(new BasicNameValuePair("destParent", destParent));
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.PAN_MOVE);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            public void success(Object object) {
                mCallBack.success(object);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);
        MXHttpClientAsync asyncClient = new MXHttpClientAsync(callBack);
        asyncClient.execute(requestParams);
    }

    /**
     * Creates a folder named name under the folder parent with a POST; both values are sent as
     * plain string parameters.
     */
    public void createDir(String parent, String name, WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.POST);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("parent", parent));
        params.add(new BasicNameValuePair("name", name));
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.PAN_CREATE_DIR);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            public void success(Object object) {
                mCallBack.success(object);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);
        MXHttpClientAsync asyncClient = new MXHttpClientAsync(callBack);
        asyncClient.execute(requestParams);
    }

    /**
     * Renames the file fid to name with a PUT request.
     */
    public void reName(String name, String fid, WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.PUT);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("fid", fid));
        params.add(new BasicNameValuePair("name", name));
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.PAN_RENAME);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            public void success(Object object) {
                mCallBack.success(object);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);
        MXHttpClientAsync asyncClient = new MXHttpClientAsync(callBack);
        asyncClient.execute(requestParams);
    }

    /**
     * Fetches preview data for fid with a GET; the response object is handed to the view callback
     * as is.
     */
    public void preview(String fid, WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.GET);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("fid", fid));
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.PAN_PREVIEW);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            public void success(Object object) {
                mCallBack.success(object);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);
        MXHttpClientAsync asyncClient = new MXHttpClientAsync(callBack);
        asyncClient.execute(requestParams);
    }

    /**
     * Fetches pan data for the group gid with a GET request.
     */
    public void group(String gid, WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.GET);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gid", gid));
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.PAN_GROUP);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            public void success(Object object) {
                mCallBack.success(object);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);
        MXHttpClientAsync asyncClient = new MXHttpClientAsync(callBack);
        asyncClient.execute(requestParams);
    }

    /**
     * 上传文件至微盘
     * @param mxFid         文件 id
     * @param pos           目标文件夹 fid
     * @param viewCallBack  WBViewCallBack
     */
    public void mxUploadToPan(int mxFid, long pos, final WBViewCallBack viewCallBack) {
        // Both ids are sent as decimal strings, e.g. mxFid 42 and pos 7 become "42" and "7".
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.POST);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mxfid", String.valueOf(mxFid)));
        params.add(new BasicNameValuePair("pos", String.valueOf(pos)));
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.PAN_MX_UPLOAD);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            public void success(Object object) {
                // The view callback hears of success before the local row is inserted, so a UI
                // that re-queries the store right away may not see the new file yet.
                mCallBack.success(object);
                // The response is cast to a fastjson JSONObject, so the HTTP layer must deliver
                // that type for this endpoint.
                JSONObject fileData = (JSONObject) object;
                UserAccount currentUser = MXCacheManager.getInstance()
                        .getCurrentUser();
                // Without a logged-in user that has a current identity there is no owner for the
                // row, so the local insert is skipped and only the callback fires.
                if (currentUser != null && null != currentUser.getCurrentIdentity()) {
                    // PanDetails builds the row from the server's file data plus the current user,
                    // and the row is inserted as a new entry in the pan store.
                    ContentValues values = PanDetails.setContentValues(fileData, currentUser);
                    getContext().getContentResolver().insert(
                            PanStoreContract.PanEntry
                                    .getPanStoreUri(getContext()), values);
                }
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);
        MXHttpClientAsync asyncClient = new MXHttpClientAsync(callBack);
        asyncClient.execute(requestParams);
    }

    /**
     * Uploads one local file and then registers it in the folder parent_id. Success and every
     * failure path report to viewCallBack and also post a PanUploadFinishInfo, tagged with
     * uniqueness, to PanUploadQueue.
     */
    public void uploadFile(final Context context, String _id, final long parent_id,
            final String fileName,
            String filePath, final String uniqueness, final HttpFileUploader.UploadCallback viewCallBack) {
        File file = new File(filePath);
        UploadFile uploadFile = new UploadFile(fileName, file);
        List<UploadFileWrapper> list = new ArrayList<>();
        UploadFileWrapper uploadFileWrapper = new UploadFileWrapper(uploadFile);
        // Start index 0 makes the uploader send the file from its first byte.
        uploadFileWrapper.setStartIndex(0);
        // _id is kept as the uploaded file id; the failure paths later take its last "/" segment
        // as the local row _id.
        uploadFileWrapper.setUploadedFileId(_id);
        list.add(uploadFileWrapper);
        RequestParams requestParams = new RequestParams();
        requestParams.setWbinterface(MXInterface.UPLOAD_FILE_TUS);
        HttpFileUploader httpFileUploader = new HttpFileUploader();
        // The uploader is stored in the queue's map under _id before the upload starts, so the
        // queue holds it for the whole transfer.
        PanUploadQueue.getInstance().setHttpFileUploaderMap(_id, httpFileUploader);
        httpFileUploader.upload(context, list, requestParams, true, new HttpFileUploader.UploadCallback() {
            @Override
            public void onProgress(final UploadFileWrapper uploadFile) {
                viewCallBack.onProgress(uploadFile);
            }

            /**
             * 上传成功
             * @param fileInfo UploadFileWrapper
             */
            @Override
            public void onComplete(final UploadFileWrapper fileInfo) {
                // Only a completed upload that carries a download file has a fingerprint; without
                // one the completion is treated as a failure in the else branch.
                if (fileInfo.getDownloadFile() != null) {
                    String uuid = fileInfo.getDownloadFile()
                            .getFingerprint();
                    // Second step: the fingerprint becomes the uuid in a PAN_UPLOAD request.
                    // postTusFile's own callback also updates the local row before this
                    // WBViewCallBack runs.
                    postTusFile(uuid, parent_id, fileName, fileInfo.getUploadedFileId(),
                            new WBViewCallBack(context) {
                                @Override
                                public void success(Object object) {
                                    // Order on success: default handling, then the caller's
                                    // onComplete, then the queue notification carrying the server
                                    // response as its object.
                                    super.success(object);
                                    viewCallBack.onComplete(fileInfo);
                                    //通过队列回调上传成功的结果
                                    PanUploadFinishInfo panUploadFinishInfo = new PanUploadFinishInfo();
                                    panUploadFinishInfo.setObject(object);
                                    panUploadFinishInfo.setError(false);
                                    panUploadFinishInfo.setUniqueness(uniqueness);
                                    PanUploadQueue.getInstance().callUploadFinish(panUploadFinishInfo);
                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                    viewCallBack.onFail(fileInfo, error);
                                    //通过队列回调上传失败的结果
                                    PanUploadFinishInfo panUploadFinishInfo = new PanUploadFinishInfo();
                                    // On failure the finish info carries the original upload
                                    // arguments (parent, fileName, filePath), so queue listeners
                                    // know which upload failed.
                                    panUploadFinishInfo.setError(true);
                                    // 设置上传的参数信息
                                    try {
                                        org.json.JSONObject uploadParamsJsonObject = new org.json.JSONObject();
                                        uploadParamsJsonObject.put("parent", parent_id);
                                        uploadParamsJsonObject.put("fileName", fileName);
                                        uploadParamsJsonObject.put("filePath", filePath);
                                        panUploadFinishInfo.setObject(uploadParamsJsonObject);
                                    } catch (Exception e) {
                                        MXLog.e("mx_app_warning", e);
                                    }
                                    // Only this failure path copies the server error message; the
                                    // other two failure paths leave errorMsg unset.
                                    panUploadFinishInfo.setErrorMsg(error.getMessage());
                                    panUploadFinishInfo.setUniqueness(uniqueness);
                                    PanUploadQueue.getInstance().callUploadFinish(panUploadFinishInfo);
                                }
                            });
                } else {
                    // Completion without a download file: the local row is marked upload_error,
                    // the same as a reported failure.
                    UserAccount currentUser = MXCacheManager.getInstance()
                            .getCurrentUser();
                    String uploadFileId = fileInfo.getUploadedFileId();
                    // For an id such as "files/abc/123" the last segment "123" is the row _id. For
                    // "/" split returns an empty array, which the length check guards against.
                    String[] split = uploadFileId.split("/");
                    if (currentUser != null && null != currentUser.getCurrentIdentity() && split.length > 0) {
                        String file_id = split[split.length - 1];
                        String condition = "current_user_id = ? and _id = ? ";
                        String[] params = {String.valueOf(currentUser.getCurrentIdentity().getId()), file_id};
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("file_upload_status", "upload_error");
                        context.getContentResolver().update(PanStoreContract.PanEntry.getPanStoreUri(context), contentValues,
                                condition, params);
                    }
                    // No server error exists here, so a freshly constructed MXError is passed to
                    // onFail.
                    viewCallBack.onFail(fileInfo, new MXError());
                    //通过队列回调上传失败的结果
                    PanUploadFinishInfo panUploadFinishInfo = new PanUploadFinishInfo();
                    panUploadFinishInfo.setError(true);
                    // 设置上传的参数信息
                    try {
                        org.json.JSONObject uploadParamsJsonObject = new org.json.JSONObject();
                        uploadParamsJsonObject.put("parent", parent_id);
                        uploadParamsJsonObject.put("fileName", fileName);
                        uploadParamsJsonObject.put("filePath", filePath);
                        panUploadFinishInfo.setObject(uploadParamsJsonObject);
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                    // This path posts a failure to the queue without an error message, but with
                    // the same upload-parameter payload as the other failure paths.
                    panUploadFinishInfo.setUniqueness(uniqueness);
                    PanUploadQueue.getInstance().callUploadFinish(panUploadFinishInfo);
                }
            }

            /**
             * 上传失败
             * @param uploadFile UploadFileWrapper
             * @param error  MXError
             */
            @Override
            public void onFail(UploadFileWrapper uploadFile, MXError error) {
                // Uploader-level failure: marks the local row upload_error (when a user identity
                // exists), forwards the error, then posts a failure finish info to the queue.
                UserAccount currentUser = MXCacheManager.getInstance()
                        .getCurrentUser();
                String uploadFileId = uploadFile.getUploadedFileId();
                String[] split = uploadFileId.split("/");
                if (currentUser != null && null != currentUser.getCurrentIdentity() && split.length > 0) {
                    String file_id = split[split.length - 1];
                    String condition = "current_user_id = ? and _id = ? ";
                    String[] params = {String.valueOf(currentUser.getCurrentIdentity().getId()), file_id};
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("file_upload_status", "upload_error");
                    // The update matches on both current_user_id and _id, so only the current
                    // identity's row for this file changes.
                    context.getContentResolver().update(PanStoreContract.PanEntry.getPanStoreUri(context), contentValues,
                            condition, params);
                }
                viewCallBack.onFail(uploadFile, error);
                //通过队列回调上传失败的结果
                PanUploadFinishInfo panUploadFinishInfo = new PanUploadFinishInfo();
                panUploadFinishInfo.setError(true);
                // 设置上传的参数信息
                try {
                    org.json.JSONObject uploadParamsJsonObject = new org.json.JSONObject();
                    uploadParamsJsonObject.put("parent", parent_id);
                    uploadParamsJsonObject.put("fileName", fileName);
                    uploadParamsJsonObject.put("filePath", filePath);
                    panUploadFinishInfo.setObject(uploadParamsJsonObject);
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
                // The uniqueness tag lets queue listeners match this finish info to the upload
                // they started.
                panUploadFinishInfo.setUniqueness(uniqueness);
                PanUploadQueue.getInstance().callUploadFinish(panUploadFinishInfo);
            }

            // Left empty: re-upload and single-file completion events are not passed on to the
            // caller or the queue.
            @Override
            public void onReupload(UploadFileWrapper uploadFile) {
            }

            @Override
            public void onSingleComplete(UploadFileWrapper fileInfo, String glideUrl) {
            }

        });
    }

    /**
     * Registers an already-transferred upload in folder pos under name, using the uploader's
     * fingerprint as uuid. When fileId is non-empty, the local row derived from it is updated on
     * either outcome.
     */
    public void postTusFile(String uuid, long pos, final String name, final String fileId,
                            WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.POST);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // pos is sent as its decimal string, e.g. 0 becomes "0".
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("pos", String.valueOf(pos)));
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.PAN_UPLOAD);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            public void success(Object object) {
                // The callback is forwarded before the local update, so listeners run while the
                // row may still show its previous status.
                mCallBack.success(object);
                JSONObject fileData = (JSONObject) object;
                // With no fileId there is no local row to update, so success ends after
                // forwarding.
                if (TextUtils.isEmpty(fileId)) {
                    return;
                }
                UserAccount currentUser = MXCacheManager.getInstance()
                        .getCurrentUser();
                String[] split = fileId.split("/");
                if (currentUser != null && null != currentUser.getCurrentIdentity() && split.length > 0) {
                    String file_id = split[split.length - 1];
                    String condition = "current_user_id = ? and _id = ? ";
                    String[] params = {String.valueOf(currentUser.getCurrentIdentity().getId()), file_id};
                    // The row is rebuilt from the server response and then forced to
                    // upload_complete, so any status PanDetails sets is overwritten.
                    ContentValues values = PanDetails.setContentValues(fileData, currentUser);
                    values.put("file_upload_status", "upload_complete");
                    getContext().getContentResolver().update(
                            PanStoreContract.PanEntry
                                    .getPanStoreUri(getContext()), values, condition, params);
                }
            }

            // Failure marks the row upload_error before forwarding, the reverse of the order used
            // on success.
            public void failure(MXError error) {
                if (!TextUtils.isEmpty(fileId)) {
                    UserAccount currentUser = MXCacheManager.getInstance()
                            .getCurrentUser();
                    String[] split = fileId.split("/");
                    if (currentUser != null && null != currentUser.getCurrentIdentity() && split.length > 0) {
                        String file_id = split[split.length - 1];
                        String condition = "current_user_id = ? and _id = ? ";
                        String[] params = {String.valueOf(currentUser.getCurrentIdentity().getId()), file_id};
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("file_upload_status", "upload_error");
                        getContext().getContentResolver().update(
                                PanStoreContract.PanEntry.getPanStoreUri(getContext()), contentValues, condition, params);
                    }
                }
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);
        MXHttpClientAsync asyncClient = new MXHttpClientAsync(callBack);
        asyncClient.execute(requestParams);
    }

    /**
     * Builds a path string by walking parent links in the local pan store, starting at fid. It
     * returns "" when fid is not a number, is 0, or when there is no user identity.
     */
    public String getSDPath(Context context, String fid) {
        // A non-numeric fid is logged and leaves _fid at 0, which makes the loop below exit on its
        // first pass.
        long _fid = 0;
        try {
            _fid = Long.parseLong(fid);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        String pathStr = "";
        String name = "";
        long parent = 0;
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser != null && null != currentUser.getCurrentIdentity()) {
            // Each pass looks up one record and moves to its parent. The walk ends at parent 0, at
            // a missing record, or at a null cursor.
            do {
                if (_fid == 0) {
                    break;
                }
                // Only rows with exist_status "Y" that belong to the current identity are matched,
                // so deleted or foreign entries end the walk.
                String[] selection_args = {String.valueOf(currentUser.getCurrentIdentity().getId()), String.valueOf(_fid), "Y"};
                Cursor cursor = context.getContentResolver().query(
                        PanStoreContract.PanEntry.getPanStoreUri(context), null,
                        "current_user_id = ? and fid = ? and exist_status = ? ",
                        selection_args, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Names are appended in visiting order, starting with fid's own record.
                        // For example, file "a.txt" (fid 5, parent 3) inside "docs" (fid 3, parent
                        // 0) gives "/a.txt/docs".
                        pathStr = pathStr + File.separator;
                        name = cursor.getString(cursor.getColumnIndex("name"));
                        pathStr = pathStr + name;
                        parent = cursor.getLong(cursor.getColumnIndex("parent"));

                        _fid = parent;
                    } else {
                        // 本地没有该记录时结束查找
                        _fid = 0;
                    }
                    // The cursor is closed on both the found and not-found branches before the
                    // next query opens a new one.
                    cursor.close();
                } else {
                    // A null cursor means the provider returned nothing, so the path built so far
                    // is returned.
                    break;
                }
            } while (true);
        }
        return pathStr;
    }

    /**
     * Forwards file fid to a chat. A group chat uses the multi-chat endpoint with parameter cid,
     * and a single chat uses the single-chat endpoint with parameter uid.
     */
    public void sendToChat(long fid, String targetID, boolean isSingleChat,
                           WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.POST);
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("fid", String.valueOf(fid)));
        // The endpoint and the target parameter are chosen together, so the id is always sent
        // under the name that endpoint expects.
        if (!isSingleChat) {
            requestParams.setWbinterface(MXInterface.PAN_FORWARD_TO_MUTIL_CHAT);
            params.add(new BasicNameValuePair("cid", String.valueOf(targetID)));
        } else {
            requestParams.setWbinterface(MXInterface.PAN_FORWARD_TO_SINGLE_CHAT);
            params.add(new BasicNameValuePair("uid", targetID));
        }
        requestParams.setParams(params);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            public void success(Object object) {
                mCallBack.success(object);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);
        MXHttpClientAsync asyncClient = new MXHttpClientAsync(callBack);
        asyncClient.execute(requestParams);
    }

    /**
     * Batch variant: uploads every wrapper in one uploader run. It reports only to viewCallBack;
     * it does not register with PanUploadQueue or post finish infos.
     */
    public void uploadFile(final Context context, List<UploadFileWrapper> wrappers, final long parent_id, final String fileName,
                           final HttpFileUploader.UploadCallback viewCallBack) {

        RequestParams requestParams = new RequestParams();
        requestParams.setWbinterface(MXInterface.UPLOAD_FILE_TUS);
        HttpFileUploader httpFileUploader = new HttpFileUploader();
        // Every wrapper that completes triggers its own postTusFile, all with the same parent_id
        // and fileName.
        httpFileUploader.upload(context, wrappers, requestParams, true, new HttpFileUploader.UploadCallback() {
            @Override
            public void onProgress(final UploadFileWrapper uploadFileWrapper) {
                viewCallBack.onProgress(uploadFileWrapper);
            }

            @Override
            public void onComplete(final UploadFileWrapper fileInfo) {
                // The same fingerprint check as the single-file variant: without a download file
                // there is nothing to register on the server.
                if (fileInfo.getDownloadFile() != null) {
                    String uuid = fileInfo.getDownloadFile()
                            .getFingerprint();
                    postTusFile(uuid, parent_id, fileName, fileInfo.getUploadedFileId(),
                            new WBViewCallBack(context) {
                                @Override
                                public void success(Object object) {
                                    super.success(object);
                                    // onComplete fires only after the server accepts the
                                    // registration, not when the bytes finish uploading.
                                    viewCallBack.onComplete(fileInfo);
                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                    viewCallBack.onFail(fileInfo, error);
                                }
                            });
                } else {
                    // Marks the row named by the last segment of the wrapper's uploaded id as
                    // upload_error, then reports failure with an empty MXError.
                    UserAccount currentUser = MXCacheManager.getInstance()
                            .getCurrentUser();
                    String uploadFileId = fileInfo.getUploadedFileId();
                    String[] split = uploadFileId.split("/");
                    if (currentUser != null && null != currentUser.getCurrentIdentity() && split.length > 0) {
                        String file_id = split[split.length - 1];
                        String condition = "current_user_id = ? and _id = ? ";
                        String[] params = {String.valueOf(currentUser.getCurrentIdentity().getId()), file_id};
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("file_upload_status", "upload_error");
                        context.getContentResolver().update(PanStoreContract.PanEntry.getPanStoreUri(context), contentValues,
                                condition, params);
                    }
                    viewCallBack.onFail(fileInfo, new MXError());
                }
            }

            // Uploader failure for one wrapper: the local row is marked upload_error if a user
            // identity exists, then the error is forwarded unchanged.
            @Override
            public void onFail(UploadFileWrapper uploadFileWrapper, MXError error) {
                UserAccount currentUser = MXCacheManager.getInstance()
                        .getCurrentUser();
                String uploadFileId = uploadFileWrapper.getUploadedFileId();
                String[] split = uploadFileId.split("/");
                if (currentUser != null && null != currentUser.getCurrentIdentity() && split.length > 0) {
                    String file_id = split[split.length - 1];
                    String condition = "current_user_id = ? and _id = ? ";
                    String[] params = {String.valueOf(currentUser.getCurrentIdentity().getId()), file_id};
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("file_upload_status", "upload_error");
                    context.getContentResolver().update(PanStoreContract.PanEntry.getPanStoreUri(context), contentValues,
                            condition, params);
                }
                viewCallBack.onFail(uploadFileWrapper, error);
            }

            // Left empty: re-upload and single-file completion events are ignored in the batch
            // flow.
            @Override
            public void onReupload(UploadFileWrapper uploadFileWrapper) {
            }

            @Override
            public void onSingleComplete(UploadFileWrapper uploadFILe, String glideUrl) {

            }
        });
    }

}

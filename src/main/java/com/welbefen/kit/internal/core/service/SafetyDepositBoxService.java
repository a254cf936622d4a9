/*
 * Wraps the strongbox server endpoints. Each request method fills a RequestParams with an HTTP
 * verb, optional form parameters and an MXInterface endpoint, then hands it to an
 * MXHttpClientAsync. An anonymous MXHttpCallBack turns the response into a value for the caller's
 * WBViewCallBack, so results and errors reach the caller only through that callback, never as
 * return values. Box contents are stored encrypted: getStrongBoxData decrypts each entry with
 * AESUtil, using a random code read from MXAPI storage under a per-account key, and parses it into
 * CollectionObject items. The two upload methods instead go through HttpFileUploader and report
 * through an UploadCallback.
 */
package com.welbefen.kit.internal.core.service;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.SafeDepositBoxInfo;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.parser.CollectionObjectParser;
import com.welbefen.kit.internal.common.util.AESUtil;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SafetyDepositBoxService {

    /**
     * Fetches the strongbox random code with a GET marked silent, and passes the response's
     * "randomcode" string to callBack, or null when the response body is null.
     */
    public void getRandomCode(WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setSilent(true);
        params.setWbinterface(MXInterface.STRONGBOX_RANDOM_CODE);
        MXHttpCallBack httpcallBack = new MXHttpCallBack() {
            @Override
            public void success(Object obj) {
                // The cast assumes the client delivers a JSON object for this endpoint; a body of
                // another type would throw here instead of reaching the callback.
                JSONObject responseJson = (JSONObject) obj;
                if (responseJson == null) {
                    mCallBack.success(null);
                    return;
                }
                String randomCode = responseJson.getString("randomcode");
                mCallBack.success(randomCode);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };
        // success and failure forward to mCallBack, so the view callback is attached before
        // execute sends the request; every method below repeats this order.
        httpcallBack.setViewCallBack(callBack);
        MXHttpClientAsync client = new MXHttpClientAsync(httpcallBack);
        client.execute(params);
    }

    /**
     * Posts the given string as the "data" form field to the strongbox data endpoint, and on
     * success hands back the raw response object, or null when it is null.
     */
    public void createStrongBoxData(String data,
                                    WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        paramsList.add(new BasicNameValuePair("data", data));
        params.setParams(paramsList);
        params.setWbinterface(MXInterface.STRONGBOX_DATA);
        MXHttpCallBack httpcallBack = new MXHttpCallBack() {
            @Override
            public void success(Object obj) {
                JSONObject responseJson = (JSONObject) obj;
                if (responseJson == null) {
                    mCallBack.success(null);
                    return;
                }
                mCallBack.success(obj);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };
        httpcallBack.setViewCallBack(callBack);
        MXHttpClientAsync client = new MXHttpClientAsync(httpcallBack);
        client.execute(params);
    }

    /**
     * Requests strongbox entries and decrypts each one into CollectionObject items. pageSize is
     * always sent, while a boxId of -1 leaves out the "id" parameter: (-1, 20) sends only
     * pageSize=20, and (7, 20) sends id=7 and pageSize=20.
     */
    public void getStrongBoxData(int boxId, int pageSize,
                                 WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        if (boxId != -1) {
            paramsList.add(new BasicNameValuePair("id", String.valueOf(boxId)));
        }
        paramsList
                .add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
        params.setParams(paramsList);
        params.setWbinterface(MXInterface.STRONGBOX_DATA);
        MXHttpCallBack httpcallBack = new MXHttpCallBack() {
            @Override
            public void success(Object obj) {
                JSONObject responseJson = (JSONObject) obj;
                if (responseJson == null) {
                    mCallBack.success(null);
                    return;
                }
                ArrayList<CollectionObject> collectList = new ArrayList<CollectionObject>();
                JSONArray strongBoxList = responseJson.getJSONArray("confidentialdata");
                // A missing or empty "confidentialdata" array yields an empty list rather than
                // null, so the caller gets the same type in both cases.
                if (strongBoxList == null || strongBoxList.isEmpty()) {
                    mCallBack.success(collectList);
                    return;
                }
                CollectionObjectParser parser = new CollectionObjectParser();
                for (int i = 0; i < strongBoxList.size(); i++) {
                    JSONObject strongBoxData = strongBoxList.getJSONObject(i);
                    String encryptedData = strongBoxData.getString("data");
                    MXLog.log("mxdebug",
                            "[SafetyDepositBoxService][getStrongBoxData] get StrongBox Data from server is {}",
                            encryptedData);
                    String decryptedData = null;
                    // The storage key uses the current account id, or 0 when there is no user:
                    // account 42 reads "randomcode_42" and no user reads "randomcode_0". The
                    // lookup runs again for every entry inside the loop.
                    UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                    int accountId = 0;
                    if (account != null) {
                        accountId = account.getAccount_id();
                    }
                    String randomCode = MXAPI.getInstance(mContext).getValue(mContext,
                            "randomcode_"
                                    + accountId);
                    String strongBoxId = strongBoxData.getString("id");
                    // A failure in one entry is logged and the loop moves on to the next entry.
                    // This covers decryption, JSON parsing and a non-numeric id. Items added from
                    // that entry before the failure stay in the list: if the first entry yields 3
                    // items and the second fails to decrypt, the caller still gets 3.
                    try {
                        // Decryption takes the fixed key string and the stored random code as its
                        // first two arguments, so the same random code must be present in storage
                        // for entries to decrypt.
                        decryptedData = AESUtil.decrypt(
                                "YOUR_AES_KEY", randomCode,
                                encryptedData);
                        MXLog.log("mxdebug",
                                "[SafetyDepositBoxService][getStrongBoxData] decrypted StrongBox data of id {}",
                                strongBoxId);
                        // The decrypted text must be a JSON array; each element is parsed on its
                        // own, and elements the parser rejects as null are skipped.
                        JSONArray realData = JSONArray.parseArray(decryptedData);
                        for (int j = 0; j < realData.size(); j++) {
                            CollectionObject collectionObject = parser
                                    .parseCollection(realData
                                            .getJSONObject(j));
                            if (collectionObject != null) {
                                //1.set strongbox id | 2.set safebox msg's flag
                                //set the first item for show
                                if (j == 0) {
                                    // Only the element at index 0 is flagged for display in the
                                    // list. If the parser returns null for index 0, no item from
                                    // that entry is flagged.
                                    collectionObject.setShowAtList(true);
                                }
                                // Every item from one entry carries that entry's id as its
                                // waterline id, which deleteStrongBoxData later places in the
                                // delete path. Integer.parseInt throws on a missing or non-numeric
                                // id, and the catch below handles that.
                                collectionObject.setWaterlineId(Integer.parseInt(strongBoxId));
                                collectionObject.setSafe_deposit_box(true);
                                collectList.add(collectionObject);
                            }
                        }
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                }
                // success is called once, after all entries have been processed, even when some of
                // them failed.
                mCallBack.success(collectList);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };
        httpcallBack.setViewCallBack(callBack);
        MXHttpClientAsync client = new MXHttpClientAsync(httpcallBack);
        client.execute(params);
    }

    /**
     * Deletes one item from a box with a DELETE request whose path is built from the item's
     * waterline id and file id; there is no form body.
     */
    public void deleteStrongBoxData(CollectionObject obj,
                                    WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.DELETE);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        // waterlineid 和 file_id的先后顺序不能换比如是/32/4,不能写/4/32
        if ("text_message".equals(obj.getMessage_type())) {
            // Text messages use 0 in the file-id slot. For waterline 32, a text item gives (32, 0)
            // and a file item with file id 4 gives (32, 4).
            params.setWbinterface(MXInterface.DELETE_STRONGBOX_DATA.insertParam(
                    obj.getWaterlineId(), 0));
        } else {
            params.setWbinterface(MXInterface.DELETE_STRONGBOX_DATA.insertParam(
                    obj.getWaterlineId(), obj.getFile_id()));
        }
        MXHttpCallBack httpcallBack = new MXHttpCallBack() {
            @Override
            public void success(Object obj) {
                // The response is passed through unchanged, with no null check or parsing.
                mCallBack.success(obj);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };
        httpcallBack.setViewCallBack(callBack);
        MXHttpClientAsync client = new MXHttpClientAsync(httpcallBack);
        client.execute(params);
    }

    /**
     * Looks up download and preview details for a strongbox file id, which is inserted into the
     * endpoint path.
     */
    public void getStrongBoxFileId(String fileId,
                                   WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setWbinterface(MXInterface.GET_STRONGBOX_FILE_ID.insertParam(fileId));
        MXHttpCallBack httpcallBack = new MXHttpCallBack() {
            @Override
            public void success(Object obj) {
                // The server may answer with a single object or an array. An object becomes one
                // SafeDepositBoxInfo, and an array becomes a list of them in response order. A
                // null or any other response type matches neither branch, so callBack gets no
                // success call.
                if (obj instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) obj;
                    if (responseJson == null) {
                        mCallBack.success(null);
                        return;
                    }
                    SafeDepositBoxInfo infor = new SafeDepositBoxInfo();
                    // fastjson's getIntValue gives 0 when "boxfileid" is absent, while the string
                    // fields become null.
                    infor.setBoxfileid(responseJson.getIntValue("boxfileid"));
                    infor.setFilename(responseJson.getString("filename"));
                    infor.setDldfile(responseJson.getString("dldfile"));
                    infor.setPrvUrl(responseJson.getString("prvUrl"));
                    mCallBack.success(infor);
                } else if (obj instanceof JSONArray) {
                    JSONArray responseArray = (JSONArray) obj;
                    if (responseArray == null) {
                        mCallBack.success(null);
                        return;
                    }
                    List<SafeDepositBoxInfo> safeDepositBoxInfos = new ArrayList<>();
                    for (int index = 0; index < responseArray.size(); index++) {
                        JSONObject responseJson = responseArray.getJSONObject(index);
                        SafeDepositBoxInfo infor = new SafeDepositBoxInfo();
                        infor.setBoxfileid(responseJson.getIntValue("boxfileid"));
                        infor.setFilename(responseJson.getString("filename"));
                        infor.setDldfile(responseJson.getString("dldfile"));
                        infor.setPrvUrl(responseJson.getString("prvUrl"));
                        safeDepositBoxInfos.add(infor);
                    }
                    mCallBack.success(safeDepositBoxInfos);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };
        httpcallBack.setViewCallBack(callBack);
        MXHttpClientAsync client = new MXHttpClientAsync(httpcallBack);
        client.execute(params);
    }

    /***
     * upload a single file
     * @param context
     * @param fileIdentifier
     * @param filePath
     * @param type
     * @param mCallBack
     */
    public void upload(final Context context, String fileIdentifier, String filePath, FileType type, HttpFileUploader.UploadCallback mCallBack) {

        // Wraps the single file into a one-element list so it takes the same HttpFileUploader path
        // as uploadSafeBoxFiles. The identifier and file type travel with the file inside
        // UploadFile.
        File uploadFile = new File(filePath);
        UploadFile mFile = new UploadFile(fileIdentifier, uploadFile);
        mFile.setFileType(type);
        UploadFileWrapper wrapper = new UploadFileWrapper(mFile);
        List<UploadFileWrapper> list = new ArrayList<>();
        list.add(wrapper);

        // Only the verb and the upload endpoint are set. Progress and outcome come back through
        // the UploadCallback, not a WBViewCallBack.
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setWbinterface(MXInterface.UPLOAD_FILE_TUS);
        HttpFileUploader uploader = new HttpFileUploader();
        uploader.upload(context, list, params, mCallBack);
    }

    /***
     * upload a list of files
     * @param context
     * @param list
     * @param mCallBack
     */
    public void uploadSafeBoxFiles(final Context context, List<UploadFileWrapper> list, HttpFileUploader.UploadCallback mCallBack) {
        // Uses the same request settings as upload; the caller builds the wrappers and the list is
        // passed on as given.
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setWbinterface(MXInterface.UPLOAD_FILE_TUS);
        HttpFileUploader uploader = new HttpFileUploader();
        uploader.upload(context, list, params, mCallBack);
    }

    /**
     * Sends a PUT that replaces the data of the box with the given id. Both values go as form
     * fields, with the id as a decimal string.
     */
    public void updateStrongBoxData(String data, int id,
                                    WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.PUT);
        params.setHeaders(null);
        params.setFiles(null);
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        paramsList.add(new BasicNameValuePair("data", data));
        paramsList.add(new BasicNameValuePair("id", String.valueOf(id)));
        params.setParams(paramsList);
        params.setWbinterface(MXInterface.UPDATE_STRONGBOX_DATA);
        MXHttpCallBack httpcallBack = new MXHttpCallBack() {
            @Override
            public void success(Object obj) {
                JSONObject responseJson = (JSONObject) obj;
                if (responseJson == null) {
                    mCallBack.success(null);
                    return;
                }
                mCallBack.success(obj);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };
        httpcallBack.setViewCallBack(callBack);
        MXHttpClientAsync client = new MXHttpClientAsync(httpcallBack);
        client.execute(params);
    }

    /**
     * Requests a preview URL for a file in a box and passes on the response's "prvUrl" string. The
     * result is null when the key is absent or the body is null.
     */
    public void previewStrongBoxData(int boxFileId, String fileName, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        paramsList.add(new BasicNameValuePair("boxfileid", String.valueOf(boxFileId)));
        paramsList.add(new BasicNameValuePair("filename", fileName));
        params.setParams(paramsList);
        params.setWbinterface(MXInterface.PREVIEW_STRONGBOX_DATA);
        MXHttpCallBack httpcallBack = new MXHttpCallBack() {
            @Override
            public void success(Object obj) {
                JSONObject responseJson = (JSONObject) obj;
                if (responseJson == null) {
                    mCallBack.success(null);
                    return;
                }
                String previewUrl = responseJson.getString("prvUrl");
                mCallBack.success(previewUrl);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };
        httpcallBack.setViewCallBack(callBack);
        MXHttpClientAsync client = new MXHttpClientAsync(httpcallBack);
        client.execute(params);
    }
}

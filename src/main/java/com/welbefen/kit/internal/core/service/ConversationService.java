package com.welbefen.kit.internal.core.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.parser.ConversationParser;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.core.push.MessageRepairer;
import com.welbefen.kit.internal.im.assist.ConversationMessageHelper;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.internal.im.util.ConversationMessageHistoryUtil;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Apart from uploadFileWrapperList, every method builds its own request and callback objects, so
 * calls on one instance do not share request state. Most success handlers end in
 * mCallBack.success, and several report server-side errors or empty bodies through success (with
 * null or an MXError) rather than through failure, so callers need to check the type and nullity
 * of the result.
 */
public class ConversationService {

    /**
     * Holds the wrappers of the upload started most recently on this instance by uploadVoiceFile
     * or uploadAttachments. It stays null until one of them gets past its empty-file check, and
     * each later upload replaces it, so removeUploadFile can only cancel files of that latest
     * upload.
     */
    private List<UploadFileWrapper> uploadFileWrapperList;

    /**
     * 上传完成后，设置fileId到message
     */
    public void uploadVoiceFile(final Context context, final ConversationMessage message,
            final HttpFileUploader.UploadCallback callBack) {
        // Only the first UploadFile of the message is uploaded, even when the list holds several.
        // A null or empty list returns before any request is made and without calling any method
        // on callBack, so the caller gets neither onFail nor onComplete.
        List<UploadFile> files = message.getUploadFiles();
        if (files == null || files.isEmpty())
            return;
        uploadFileWrapperList = new ArrayList<UploadFileWrapper>();
        UploadFile uploadFile = files.get(0);
        UploadFileWrapper uploadFileWrapper = new UploadFileWrapper(uploadFile);
        // The start index is the value that onProgress saves on the message and in the database,
        // so when an interrupted upload of the same message is started again it resumes from the
        // saved index instead of from the beginning.
        uploadFileWrapper.setStartIndex(message.getFile_upload_start_index());
        // The int conversation ID becomes the wrapper's string context ID through string
        // concatenation, for example 42 becomes "42".
        uploadFileWrapper.setContextID(message.getConversation_id() + "");
        uploadFileWrapperList.add(uploadFileWrapper);

        RequestParams params = new RequestParams();
        // Voice and attachment uploads both use this break-point upload interface; what differs
        // between the two methods is the descriptor they build in onSingleComplete.
        params.setWbinterface(MXInterface.UPLOAD_FILE_BREAK_POINT_CONVERSATION);
        HttpFileUploader uploadTask = new HttpFileUploader();
        uploadTask.upload(context, uploadFileWrapperList, params, new HttpFileUploader.UploadCallback() {

            @Override
            public void onProgress(UploadFileWrapper fileWrapper) {
                // The caller is told about progress first, then the new start index is copied onto
                // the message and the whole message row is rewritten. Every progress tick causes a
                // database write, which is what lets a later call resume from the last reported
                // index.
                callBack.onProgress(fileWrapper);
                message.setFile_upload_start_index(fileWrapper.getStartIndex());
                DBStoreHelper.getInstance(context).updateLocalMessage(message);
            }

            @Override
            public void onFail(UploadFileWrapper fileWrapper, MXError error) {
                // The local message is marked failed, and its conversation summary updated, before
                // the caller's onFail runs, so anything the caller reads from the database inside
                // onFail already shows the failed state.
                handleSendMessageFail(context, message);
                callBack.onFail(fileWrapper, error);
            }

            @Override
            public void onComplete(UploadFileWrapper fileWrapper) {
                callBack.onComplete(fileWrapper);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSingleComplete(UploadFileWrapper fileWrapper, String responseString) {
                // The response body is parsed loosely as Object. When it yields null, the file
                // must come from the wrapper's downloadFile and carry a non-zero file_id. If
                // neither holds, the message is marked failed and the method returns without a
                // descriptor, and callBack is not told by this handler.
                Object contentObj = JSON.parseObject(responseString, Object.class);
                FilePO file = null;
                int fileId = 0;
                if (contentObj == null) {
                    file = fileWrapper.getDownloadFile();
                    if (file == null || file.getFile_id() == 0) {
                        handleSendMessageFail(context, message);
                        return;
                    } else {
                        fileId = file.getFile_id();
                    }
                }
                // When the response parsed, the first element of the converted FilePO list is used
                // and its ID comes from getId. The fallback path above takes the ID from
                // getFile_id instead, so fileId comes from a different getter on each path.
                if (file == null) {
                    ArrayList<FilePO> fileList = (ArrayList<FilePO>) new FilePO().collectionConvert(contentObj,
                            FilePO.class);
                    file = fileList.get(0);
                    fileId = file.getId();
                }
                // 重命名录音文件名
                String voiceName = file.getName();
                // The local recording is renamed after the server-side ID, for example file ID 581
                // gives 581.amr; the old name is taken from the FilePO's name field.
                String voiceNameFinal = fileId + ".amr";
                ConversationCacheUtil.reNameVoiceFile(voiceName, voiceNameFinal);
                message.setFile_id(file.getId());
                // The descriptor that a later reply posts as attached[] has the form
                // voice_file:<id>; for file ID 581 it reads voice_file:581.
                message.setLocalAttach_json(String.format("voice_file:%d", fileId));
                // Only a message that already has a local row (non-zero id) is written back; a
                // message without one keeps the new file ID and descriptor only on the in-memory
                // object.
                if (message.getId() != 0) {
                    DBStoreHelper.getInstance(context).updateLocalMessage(message);
                }
            }

            @Override
            public void onReupload(UploadFileWrapper fileWrapper) {
                callBack.onReupload(fileWrapper);
            }
        });
    }

    /**
     * 上传完成后，设置fileId到message
     */
    public void uploadAttachments(final Context context, final ConversationMessage message,
            final HttpFileUploader.UploadCallback callBack) {
        // Follows the same upload flow as uploadVoiceFile: only the first file is uploaded, the
        // saved start index is resumed, and a null or empty file list returns without calling any
        // method on callBack.
        List<UploadFile> uploadFileList = message.getUploadFiles();
        if (uploadFileList == null || uploadFileList.isEmpty())
            return;

        uploadFileWrapperList = new ArrayList<UploadFileWrapper>();
        UploadFile uploadFile = uploadFileList.get(0);
        UploadFileWrapper uploadFileWrapper = new UploadFileWrapper(uploadFile);
        uploadFileWrapper.setStartIndex(message.getFile_upload_start_index());
        uploadFileWrapper.setContextID(message.getConversation_id() + "");
        uploadFileWrapperList.add(uploadFileWrapper);

        RequestParams params = new RequestParams();
        params.setWbinterface(MXInterface.UPLOAD_FILE_BREAK_POINT_CONVERSATION);
        HttpFileUploader uploadTask = new HttpFileUploader();
        uploadTask.upload(context, uploadFileWrapperList, params, new HttpFileUploader.UploadCallback() {

            @Override
            public void onProgress(UploadFileWrapper fileWrapper) {
                callBack.onProgress(fileWrapper);
                message.setFile_upload_start_index(fileWrapper.getStartIndex());
                DBStoreHelper.getInstance(context).updateLocalMessage(message);
            }

            @Override
            public void onFail(UploadFileWrapper fileWrapper, MXError error) {
                handleSendMessageFail(context, message);
                callBack.onFail(fileWrapper, error);
            }

            @Override
            public void onComplete(UploadFileWrapper fileWrapper) {
                callBack.onComplete(fileWrapper);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSingleComplete(UploadFileWrapper fileWrapper, String responseString) {
                // A non-empty response is converted to a FilePO list and its first entry is used;
                // an empty or null response falls back to the wrapper's downloadFile, which must
                // then be present because its ID is read next.
                FilePO file = null;
                if (!TextUtils.isEmpty(responseString)) {
                    Object contentObj = JSON.parseObject(responseString, Object.class);
                    ArrayList<FilePO> fileList = (ArrayList<FilePO>) new FilePO().collectionConvert(contentObj,
                            FilePO.class);
                    file = fileList.get(0);
                } else {
                    file = fileWrapper.getDownloadFile();
                }

                // The ID is taken from getId and falls back to getFile_id only when getId is 0, so
                // for example a FilePO with id 0 and file_id 77 yields 77, and one with id 12
                // yields 12 whatever its file_id is.
                int fileId = file.getId();
                if (file.getId() == 0) {
                    fileId = file.getFile_id();
                }
                message.setFile_id(fileId);
                // The descriptor prefix is chosen by the message's original-image flag: with the
                // flag set, ID 77 gives original_image:77; without it, uploaded_file:77. Either
                // string is what sendReplyMessage later posts as attached[].
                if (message.isOriginal_image()) {
                    message.setLocalAttach_json(String.format("original_image:%d", fileId));
                } else {
                    message.setLocalAttach_json(String.format("uploaded_file:%d", fileId));
                }
                if (message.getId() != 0) {
                    DBStoreHelper.getInstance(context).updateLocalMessage(message);
                }
            }

            @Override
            public void onReupload(UploadFileWrapper fileWrapper) {
                callBack.onReupload(fileWrapper);
            }
        });
    }

    /**
     * Fetches one conversation by ID on the given network, then walks the response's references
     * array to cache users, attach the matching graph, register OCU owners and cache categories,
     * and finally saves the conversation locally before returning it through success.
     */
    @SuppressWarnings("unchecked")
    public void getConversationInfo(final int conversationID, final int network_id, WBViewCallBack callBack) {
        MXLog.log("mxpush", "[ConversationService] conversationID is {} and network_id is {}", conversationID,
                network_id);
        RequestParams params = new RequestParams();
        params.setHeaders(null);
        params.setFiles(null);
        params.setRequestType(MXMethod.GET);
        params.setRequestNetWorkID(network_id);
        // The conversation ID is inserted into the endpoint path by insertParam; there are no form
        // parameters for this GET.
        params.setWbinterface(MXInterface.CONVERSATION_INFO.insertParam(conversationID));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                MXLog.log("mxpush", "[ConversationService] getConversationInfo success");
                JSONObject jsonObject = (JSONObject) result;
                // A null body is reported as success(null) rather than failure, so callers must
                // handle a null conversation in the success path.
                if (jsonObject == null) {
                    mCallBack.success(null);
                    return;
                }

                ConversationParser parser = new ConversationParser();
                // Only the first element of items is parsed. An absent or empty items array also
                // yields success(null), and in that case nothing is written to any cache or table.
                JSONArray array = (JSONArray) jsonObject.get("items");
                if ((array != null) && (array.size() != 0)) {
                    Conversation conversation = parser.parseConversation(mContext, array.getJSONObject(0));

                    if (conversation != null) {
                        // The references array is read without a null check, so a response whose
                        // items hold a conversation is expected to carry references as well.
                        JSONArray references = (JSONArray) jsonObject.get("references");

                        List<ConversationOCUOwner> conversationOCUOwner_List = new ArrayList<ConversationOCUOwner>();
                        List<ConversationOcuInfo> ocuInfo_List = new ArrayList<ConversationOcuInfo>();

                        // The double cast turns the raw iterator into an iterator of JSONObject,
                        // so every entry of references must be a JSON object or the cast fails on
                        // next().
                        Iterator<JSONObject> iterator = (Iterator<JSONObject>) (Iterator) references.iterator();
                        while (iterator.hasNext()) {
                            JSONObject obj = iterator.next();

                            String type = obj.getString("type");
                            if ("user".equals(type)) {
                                CachePerson person = new CachePerson().parseJson(obj);
                                MXCacheEngine.getInstance(mContext).saveCachePerson(person);

                            } else if ("graph".equals(type)) {
                                // A graph reference is attached only when the conversation has a
                                // non-empty graph_id that equals the reference's id; its full JSON
                                // is stored on the conversation and convertGraphInfo is then run
                                // on it. Graph references with other ids are ignored.
                                if ((conversation.getGraph_id() != null) && (!"".equals(conversation.getGraph_id()))
                                        && conversation.getGraph_id().equals(obj.getString("id"))) {
                                    conversation.setGraph_json(obj.toJSONString());
                                    conversation.convertGraphInfo();
                                }
                            } else if ("ocu".equals(type)) {
                                // Each OCU reference becomes an owner object with role code 3,
                                // bound to the conversation's current user. It is queued for the
                                // owner table only when ocu_info is present, because the OCU ID
                                // and OCU type set on the owner come from that nested object.
                                ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                                ocuOwner.setRole_code(3);
                                ocuOwner.setPublic_person_id(obj.getIntValue("id"));
                                ocuOwner.setAvatar_url(obj.getString("avatar_url"));
                                ocuOwner.setPerson_name(obj.getString("name"));
                                ocuOwner.setCurrent_user_id(conversation.getCurrent_user_id());

                                JSONObject ocuInfo = obj.getJSONObject("ocu_info");
                                if (ocuInfo != null) {
                                    ConversationOcuInfo object = new ConversationOcuInfo();
                                    object.construct(ocuInfo);
                                    object.setOcuUserID(ocuOwner.getPublic_person_id());
                                    // The OCU ID and type are stored on the owner as strings, so
                                    // ocu_info with id 12 and ocu_type 2 gives "12" and "2"; the
                                    // info object also records the public person ID as its OCU
                                    // user ID.
                                    ocuOwner.setOcuID(String.valueOf(object.getId()));
                                    ocuOwner.setOcuType(String.valueOf(object.getOcu_type()));

                                    ocuInfo_List.add(object);

                                    conversationOCUOwner_List.add(ocuOwner);
                                }
                                // The OCU reference is cached as a person whether or not it
                                // carried ocu_info, so its name and avatar are available from the
                                // person cache either way.
                                CachePerson person = new CachePerson().parseJson(obj);
                                MXCacheEngine.getInstance(mContext).saveCachePerson(person);

                            } else if ("category".equals(type)) {
                                ConversationCatalog catalog = null;
                                int catalogID = obj.getIntValue("id");
                                // Category IDs of 0, negative values and 1 are skipped; any other
                                // ID is parsed into a ConversationCatalog and, when parsing gives
                                // a non-null result, cached.
                                if (catalogID > 0 && catalogID != 1) {
                                    catalog = parser.parseConversationCatalog(obj);
                                }
                                if (catalog != null) {
                                    MXCacheManager.getInstance().cacheCatalog(catalog);
                                }
                            }
                        }

                        // Owner rows are synced only when at least one OCU reference carried
                        // ocu_info, so an empty list never reaches syncConversationOCUOwnerList.
                        if (!conversationOCUOwner_List.isEmpty()) {
                            DBStoreHelper.getInstance(mContext).syncConversationOCUOwnerList(
                                    conversationOCUOwner_List);

                        }

                        // updateConversation is called with true and its int result is stored as
                        // the unread count on the object returned to the caller, so the returned
                        // conversation carries the database's count rather than the one parsed
                        // from the response.
                        int unreadCount = DBStoreHelper.getInstance(mContext).updateConversation(conversation, true);
                        conversation.setUnread_messages_count(unreadCount);

                        // Both OCU caches are refreshed from the same list keyed by the
                        // conversation's current user; unlike the owner sync above, this runs even
                        // when the list is empty.
                        MXCacheManager.getInstance().cacheOcuList(ocuInfo_List, conversation.getCurrent_user_id());
                        MXCacheManager.getInstance().cacheOcuInfoList(ocuInfo_List, conversation.getCurrent_user_id());

                    }
                    // success receives the parsed conversation, which is null when
                    // parseConversation returned null; in that case no references were processed.
                    mCallBack.success(conversation);
                } else {
                    mCallBack.success(null);
                }
            }

            @Override
            public void failure(MXError error) {
                MXLog.log("mxpush", "[ConversationService] failure error is {}", error);
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);

    }

    /**
     * 发送截屏消息
     * 
     * @param isSendTextMessage
     * @param isSendInteractMessage
     * @param message
     * @param callBack
     */
    public void sendhotScreenMessage(boolean isSendTextMessage, boolean isSendInteractMessage, boolean isSecretMessage,
            ConversationMessage message, WBViewCallBack callBack) {
        // Delegates with isScreenShot set to true. That flag only takes effect when
        // isSendTextMessage and isSendInteractMessage are both false and the message has no share
        // link, because those branches are tested first in the full sendReplyMessage.
        sendReplyMessage(isSendTextMessage, isSendInteractMessage, isSecretMessage, true, message, callBack);
    }

    /**
     * 发送回复消息(非截屏)
     * 
     * @param isSendTextMessage
     * @param isSendInteractMessage
     * @param message
     * @param callBack
     */
    public void sendReplyMessage(boolean isSendTextMessage, boolean isSendInteractMessage, boolean isSecretMessage,
            ConversationMessage message, WBViewCallBack callBack) {
        // Delegates with isScreenShot set to false, so when the share-link, interact and text
        // branches all miss, the message falls through to the attachment branch and needs a
        // localAttach_json descriptor.
        sendReplyMessage(isSendTextMessage, isSendInteractMessage, isSecretMessage, false, message, callBack);
    }

    /**
     * 回复消息
     * 
     * @param isSendTextMessage
     *            发送类型为文本消息
     * @param isSendInteractMessage
     *            发送类型为卡片消息
     * @param message
     * @param callBack
     */
    public void sendReplyMessage(boolean isSendTextMessage, boolean isSendInteractMessage, boolean isSecretMessage,
            boolean isScreenShot, final ConversationMessage message, WBViewCallBack callBack) {
        // Builds the form fields through a fixed priority chain in which exactly one branch runs:
        // share link (unless text is requested), interact body, plain text, screenshot, and
        // finally the attachment descriptor. The text, screenshot and attachment branches can
        // abandon the send by returning early, and then neither the server nor the callback is
        // contacted and the message's send state is not changed.
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setSilent(false);

        List<NameValuePair> list = new ArrayList<NameValuePair>();

        ShareLink shareLink = message.getShareLink();
        // Only non-null, non-empty share link fields are copied, with thumbnail sent as image_url
        // and desc as description; a link with only url and title set produces a JSON object with
        // just those two keys, posted as the share_link field.
        if ((shareLink != null) && (!isSendTextMessage)) {
            JSONObject shareLinkJson = new JSONObject();
            if ((shareLink.getUrl() != null) && (!"".equals(shareLink.getUrl()))) {
                shareLinkJson.put("url", shareLink.getUrl());
            }
            if ((shareLink.getTitle() != null) && (!"".equals(shareLink.getTitle()))) {
                shareLinkJson.put("title", shareLink.getTitle());
            }
            if ((shareLink.getThumbnail() != null) && (!"".equals(shareLink.getThumbnail()))) {
                shareLinkJson.put("image_url", shareLink.getThumbnail());
            }
            if ((shareLink.getDesc() != null) && (!"".equals(shareLink.getDesc()))) {
                shareLinkJson.put("description", shareLink.getDesc());
            }
            if ((shareLink.getAppUrl() != null) && (!"".equals(shareLink.getAppUrl()))) {
                shareLinkJson.put("app_url", shareLink.getAppUrl());
            }
            if ((shareLink.getSource_id() != null) && (!"".equals(shareLink.getSource_id()))) {
                shareLinkJson.put("source_id", shareLink.getSource_id());
            }
            if ((shareLink.getSource_type() != null) && (!"".equals(shareLink.getSource_type()))) {
                shareLinkJson.put("source_type", shareLink.getSource_type());
            }

            list.add(new BasicNameValuePair("share_link", shareLinkJson.toJSONString()));
        } else if (isSendInteractMessage) {
            if (!TextUtils.isEmpty(message.getBody_text())) {
                JSONObject object = JSONObject.parseObject(message.getBody_text());
                if (object != null && !TextUtils.isEmpty(object.getString("data"))) {
                    list.add(new BasicNameValuePair("interact_body", object.getString("data")));
                }
            }
            list.add(new BasicNameValuePair("message_type", "interact_message"));

        } else if (isSendTextMessage) {
            // A null or empty body abandons the send with no callback; the message_type field is
            // added only for plugin messages, so ordinary text goes with body and local_id alone.
            if ((message == null) || (message.getBody_text() == null) || ("".equals(message.getBody_text())))
                return;
            list.add(new BasicNameValuePair("body", message.getBody_text()));

            // 插件发送的消息
            if ("plugin_message".equals(message.getMessage_type())) {
                list.add(new BasicNameValuePair("message_type", message.getMessage_type()));
            }
        } else if (isScreenShot) {// 用于发送截屏消息...

            // Screenshot notices are posted as the body text with message_type system; an empty
            // body abandons the send with no callback.
            if ((message == null) || (message.getBody_text() == null) || (TextUtils.isEmpty(message.getBody_text()))) {
                return;
            }

            list.add(new BasicNameValuePair("body", message.getBody_text()));
            list.add(new BasicNameValuePair("message_type", "system"));

        } else {
            // The fallback branch posts the upload descriptor, such as uploaded_file:77 or
            // voice_file:581, built by the upload methods. A message without a descriptor, for
            // example one whose upload never reached onSingleComplete, is not sent and the
            // callback is not called.
            if ((message == null) || (message.getLocalAttach_json() == null)
                    || ("".equals(message.getLocalAttach_json()))) {
                return;
            }
            list.add(new BasicNameValuePair("attached[]", message.getLocalAttach_json()));
        }

        // local_id accompanies every reply; the success handler uses it through
        // checkMessageLocalId and updateMessageByLocalId to find a stored row when the local
        // message has no row id.
        list.add(new BasicNameValuePair("local_id", message.getLocal_id()));

        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(list);
        // Secret messages use a separate reply interface; both variants take the conversation ID
        // as a path parameter.
        if (isSecretMessage) {
            params.setWbinterface(MXInterface.CONVERSATION_SECRET_REPLY.insertParam(message.getConversation_id()));
        } else {
            params.setWbinterface(MXInterface.CONVERSATION_REPLY.insertParam(message.getConversation_id()));
        }
        // A negative conversation ID is only logged; the request is still built and sent with that
        // ID in the path.
        if (message.getConversation_id() < 0) {
            MXLog.log("mxdebug",
                    "[ConversationService][sendReplyMessage]Conversation_id  < 0  replyMessage is {}", message);
        }
        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {
            @Override
            public void success(Object result) {
                // A null body counts as a failed send: the message is marked failed, yet the
                // callback receives success(null), not failure.
                JSONObject respBody = (JSONObject) result;
                if (respBody == null) {
                    handleSendMessageFail(mContext, message);
                    mCallBack.success(null);
                    return;
                }

                // Without a logged-in user the handler returns without calling the callback and
                // without changing the message's send state.
                UserAccount user = MXCacheManager.getInstance().getCurrentUser();
                if (user == null)
                    return;

                ConversationParser parser = new ConversationParser();
                // The response is parsed as the server's copy of the message; any positive file_id
                // it carries is also written back onto the local message object, which later steps
                // read.
                ConversationMessage createdMessage = parser.parseMessage(respBody);
                if ((createdMessage != null) && (createdMessage.getFile_id() > 0)) {
                    // 如果是视频或文件上传成功后的id设置到预览消息中
                    message.setFile_id(createdMessage.getFile_id());

                }

                if (createdMessage != null) {

                    // Image messages take thumbnail and open-preview URLs from the local message,
                    // replacing what the parser set, and the download URL only when the local one
                    // is non-empty. Video messages take thumbnail and preview URLs, file messages
                    // the download URL, so the stored copy keeps locally built URLs.
                    if (createdMessage.getMessageMode() == ConversationMessage.Mode.SENDER_IMAGE) {
                        createdMessage.setThumbnail_url(message.getThumbnail_url());
                        createdMessage.setOpen_preview_url(message.getOpen_preview_url());
                        // 将本地构造的downloadUrl设置到本地
                        if ((message.getDownload_url() != null) && (!"".equals(message.getDownload_url()))) {
                            createdMessage.setDownload_url(message.getDownload_url());
                        }
                    }
                    if (createdMessage.getMessageMode() == ConversationMessage.Mode.SENDER_VIDEO) {
                        createdMessage.setThumbnail_url(message.getThumbnail_url());
                        createdMessage.setPreview_url(message.getPreview_url());
                    }

                    if (createdMessage.getMessageMode() == ConversationMessage.Mode.SENDER_FILE) {
                        createdMessage.setDownload_url(message.getDownload_url());
                    }

                    // Forwarded messages take every media URL and the file ID from the local
                    // message, overriding the per-mode copies made just above.
                    if (message.isForward()) {
                        createdMessage.setDownload_url(message.getDownload_url());
                        createdMessage.setFile_id(message.getFile_id());

                        createdMessage.setOpen_preview_url(message.getOpen_preview_url());
                        createdMessage.setThumbnail_url(message.getThumbnail_url());
                        createdMessage.setPreview_url(message.getPreview_url());
                    }

                    // Plugin and interact messages with a non-empty body pass through
                    // resetMessageSenderId before they are stored.
                    if (("plugin_message".equals(createdMessage.getMessage_type()) || "interact_message"
                            .equals(createdMessage.getMessage_type()))
                            && !TextUtils.isEmpty(createdMessage.getBody_text())) {
                        ConversationMessageHelper.getInstance().resetMessageSenderId(createdMessage);
                    }

                    DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);

                    // If the new message ID is already in the read-sync history, the message is
                    // stored as read.
                    boolean isFromHistory = ConversationMessageHistoryUtil.getInstace().checkReadSyncMessageIdHistory(
                            createdMessage.getMessage_id());

                    if (isFromHistory) {
                        createdMessage.setUnread(false);
                    }

                    MXLog.log("mxdebug", "[mesage_send] receive http return result, message_id is "
                            + createdMessage.getMessage_id());

                    // A positive local row id means the message was stored before sending: the
                    // server copy takes over that row id and updates it. If the message belongs to
                    // the conversation currently open, and that current ID is not -999, the
                    // in-memory message cache replaces the old object with the server copy.
                    if (message.getId() > 0) {

                        createdMessage.setId(message.getId());

                        dbHelper.updateLocalMessage(createdMessage);

                        // 更新缓存中的消息
                        int currentconversationID = MXContext.getInstance().getCurrentConversationID();
                        if (currentconversationID != -999
                                && createdMessage.getConversation_id() == currentconversationID)
                            ConversationMessageCache.getInstance().replaceConversationMessage(message, createdMessage);
                    } else {
                        // Without a row id, the local_id is looked up under the current identity:
                        // an existing row is updated by local_id, otherwise the server copy is
                        // inserted as a new row under the account ID.
                        if (dbHelper.checkMessageLocalId(createdMessage.getLocal_id(), user.getCurrentIdentity()
                                .getId())) {
                            dbHelper.updateMessageByLocalId(createdMessage, user.getCurrentIdentity().getId());
                        } else {
                            dbHelper.insertMessage(createdMessage, user.getAccount_id(), false);
                        }
                    }

                    // MessageRepairer receives the stored server copy of the message.
                    MessageRepairer.getInstance().onNewMessage(mContext, createdMessage);

                    // checkConversationLastMessage is asked with the local message's ID; when it
                    // returns true, the conversation's last-message summary is rewritten from the
                    // server copy.
                    if (dbHelper.checkConversationLastMessage(createdMessage.getConversation_id(),
                            createdMessage.getCurrent_user_id(), message.getMessage_id())) {
                        dbHelper.updateConversationLastMessage(createdMessage, createdMessage.getConversation_id(),
                                createdMessage.getCurrent_user_id());
                    }

                    // success receives the server copy with the local URLs merged in, not the
                    // local message object.
                    mCallBack.success(createdMessage);
                } else {
                    // When the body does not parse as a message, it is read as an error: the
                    // message is marked failed and the MXError, or null, is passed to success
                    // rather than failure, so callers must check the result type.
                    MXError errorObj = parser.parseConversationMsgError(respBody);
                    handleSendMessageFail(mContext, message);
                    if (errorObj == null) {
                        mCallBack.success(null);
                    } else {
                        mCallBack.success(errorObj);
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                // On a transport failure the message is marked failed before the callback runs.
                // For messages typed system_message, the pair is also saved to preferences as
                // "<conversationId>&<messageId>", for example 42&1001.
                handleSendMessageFail(mContext, message);
                if (message.getMessage_type().equals("system_message")) {
                    MXSharePreferenceEngine.setFailScreenShotMsg(mContext,
                            message.getConversation_id() + "&" + message.getMessage_id());
                }
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(callBack);
        MXLog.log("mxdebug", "[mesage_send]before  MXHttpClientAsync execute");
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);

    }

    /**
     * 发送消息失败的处理流程
     * 
     * @param context
     * @param message
     */
    private void handleSendMessageFail(Context context, ConversationMessage message) {
        // Send state 2 is written to the local message row and then copied into the conversation's
        // last-message summary, so the chat list and the message view show the same state.
        message.setMessageSendState(2);
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
        dbHelper.updateLocalMessage(message);
        dbHelper.updateConversationLastMessage(message, message.getConversation_id(), message.getCurrent_user_id());
    }

    /**
     * 创建新会话(用于有内容，且有发送消息的新会话)
     * 
     * @param isSendTextMessage
     * @param message
     * @param userIds
     * @param deptIds
     * @param callBack
     */
    @SuppressWarnings("unchecked")
    public void createNewConversation(boolean isSendTextMessage, final ConversationMessage message, String userIds,
            String deptIds, WBViewCallBack callBack) {

        // Uses the same field rules as sendReplyMessage without the interact and screenshot
        // branches: a share link unless text is requested, else text, else the upload descriptor.
        // The recipient arguments then choose the endpoint, and an empty body, a missing
        // descriptor or no recipients abandons the call with no callback.
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);

        List<NameValuePair> list = new ArrayList<NameValuePair>();

        ShareLink shareLink = message.getShareLink();
        if ((shareLink != null) && (!isSendTextMessage)) {
            JSONObject shareLinkJson = new JSONObject();
            if ((shareLink.getUrl() != null) && (!"".equals(shareLink.getUrl()))) {
                shareLinkJson.put("url", shareLink.getUrl());
            }
            if ((shareLink.getTitle() != null) && (!"".equals(shareLink.getTitle()))) {
                shareLinkJson.put("title", shareLink.getTitle());
            }
            if ((shareLink.getThumbnail() != null) && (!"".equals(shareLink.getThumbnail()))) {
                shareLinkJson.put("image_url", shareLink.getThumbnail());
            }
            if ((shareLink.getDesc() != null) && (!"".equals(shareLink.getDesc()))) {
                shareLinkJson.put("description", shareLink.getDesc());
            }
            if ((shareLink.getAppUrl() != null) && (!"".equals(shareLink.getAppUrl()))) {
                shareLinkJson.put("app_url", shareLink.getAppUrl());
            }
            if ((shareLink.getSource_id() != null) && (!"".equals(shareLink.getSource_id()))) {
                shareLinkJson.put("source_id", shareLink.getSource_id());
            }
            if ((shareLink.getSource_type() != null) && (!"".equals(shareLink.getSource_type()))) {
                shareLinkJson.put("source_type", shareLink.getSource_type());
            }

            list.add(new BasicNameValuePair("share_link", shareLinkJson.toJSONString()));
        } else if (isSendTextMessage) {
            if ((message == null) || (message.getBody_text() == null) || ("".equals(message.getBody_text())))
                return;

            list.add(new BasicNameValuePair("body", message.getBody_text()));
            // 插件发送的消息
            if ("plugin_message".equals(message.getMessage_type())) {
                list.add(new BasicNameValuePair("message_type", message.getMessage_type()));
            }
        } else {
            if ((message == null) || (message.getLocalAttach_json() == null)
                    || ("".equals(message.getLocalAttach_json())))
                return;

            list.add(new BasicNameValuePair("attached[]", message.getLocalAttach_json()));

        }

        // Recipient routing: both user and dept IDs use the multi endpoint with both lists; users
        // only use multi when the comma list has more than one entry, else the single endpoint
        // with that user in the path; depts only use multi; neither sends nothing. For example
        // "7,9" goes to multi and "7" goes to the single endpoint for user 7.
        if ((userIds != null) && (!"".equals(userIds)) && (deptIds != null) && (!"".equals(deptIds))) {
            list.add(new BasicNameValuePair("direct_to_user_ids", userIds));
            list.add(new BasicNameValuePair("direct_to_dept_ids", deptIds));
            params.setWbinterface(MXInterface.CONVERSATION_NEW_MULTI);
        } else if ((userIds != null) && (!"".equals(userIds))) {
            String userString[] = userIds.split(",");
            if (userString.length > 1) {
                list.add(new BasicNameValuePair("direct_to_user_ids", userIds));
                params.setWbinterface(MXInterface.CONVERSATION_NEW_MULTI);
            } else {
                // The lone user ID must parse as an int; Integer.parseInt throws
                // NumberFormatException otherwise, for example on " 7" with a leading space,
                // before any request is made.
                params.setWbinterface(MXInterface.CONVERSATION_NEW_SINGLE.insertParam(Integer.parseInt(userString[0])));

            }

        } else if ((deptIds != null) && (!"".equals(deptIds))) {
            list.add(new BasicNameValuePair("direct_to_dept_ids", deptIds));
            params.setWbinterface(MXInterface.CONVERSATION_NEW_MULTI);
        } else {
            return;
        }

        // local_id is sent on every route, including the single endpoint where the recipient sits
        // in the path.
        list.add(new BasicNameValuePair("local_id", message.getLocal_id()));
        params.setParams(list);

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                JSONObject respBody = (JSONObject) result;
                if (respBody == null) {
                    handleSendMessageFail(mContext, message);
                    mCallBack.success(null);
                    return;
                }

                // Without a logged-in user the handler returns without a callback and without
                // changing the message.
                UserAccount user = MXCacheManager.getInstance().getCurrentUser();
                if (user == null)
                    return;

                List<ConversationMessage> downMessageList = new ArrayList<ConversationMessage>();
                ConversationParser parser = new ConversationParser();

                // A body whose code is 10001 is treated as a failed send: the message is marked
                // failed and the parsed MXError, or null, is passed to success rather than
                // failure.
                if (respBody.containsKey("code") && (respBody.getIntValue("code") == 10001)) {
                    MXError errorObj = parser.parseConversationMsgError(respBody);
                    handleSendMessageFail(mContext, message);
                    if (errorObj == null) {
                        mCallBack.success(null);
                    } else {
                        mCallBack.success(errorObj);
                    }
                    return;
                } else {
                    // references is scanned for the new conversation and for a category; if
                    // several entries of one type appear, the last one wins. The parsed
                    // conversation gets an unread count of 0.
                    JSONArray references = (JSONArray) respBody.get("references");
                    Iterator<JSONObject> reIter = (Iterator<JSONObject>) (Iterator) references.iterator();
                    ConversationCatalog catalog = null;
                    Conversation conversation = null;
                    while (reIter.hasNext()) {
                        JSONObject obj = reIter.next();
                        String type = obj.getString("type");
                        if ("conversation".equals(type)) {
                            conversation = parser.parseConversation(mContext, obj);
                            conversation.setUnread_messages_count(0);
                        } else if ("category".equals(type)) {
                            int catalogID = obj.getIntValue("id");
                            if (catalogID > 0 && catalogID != 1) {
                                catalog = parser.parseConversationCatalog(obj);
                            }
                        }
                    }

                    if (catalog != null) {
                        MXCacheManager.getInstance().cacheCatalog(catalog);
                    }

                    // Every parsable item is collected, but only the first one is merged with the
                    // local message and stored; any later items are parsed and then dropped.
                    JSONArray items = (JSONArray) respBody.get("items");
                    Iterator<JSONObject> iter = (Iterator<JSONObject>) (Iterator) items.iterator();

                    while (iter.hasNext()) {
                        JSONObject obj = iter.next();
                        ConversationMessage insertMsg = parser.parseMessage(obj);
                        if (insertMsg != null) {
                            downMessageList.add(insertMsg);
                        }
                    }
                    if (!downMessageList.isEmpty()) {

                        // Applies the same URL inheritance as sendReplyMessage for images, videos
                        // and forwarded messages; plain file messages get no special copy here.
                        ConversationMessage downMsg = downMessageList.get(0);
                        if (downMsg.getMessageMode() == ConversationMessage.Mode.SENDER_IMAGE) {
                            downMsg.setThumbnail_url(message.getThumbnail_url());
                            downMsg.setOpen_preview_url(message.getOpen_preview_url());
                            // 将本地构造的downloadUrl设置到本地
                            if ((message.getDownload_url() != null) && (!"".equals(message.getDownload_url()))) {
                                downMsg.setDownload_url(message.getDownload_url());
                            }
                        }
                        if (downMsg.getMessageMode() == ConversationMessage.Mode.SENDER_VIDEO) {
                            downMsg.setThumbnail_url(message.getThumbnail_url());
                            downMsg.setPreview_url(message.getPreview_url());
                        }

                        if (message.isForward()) {
                            downMsg.setDownload_url(message.getDownload_url());
                            downMsg.setFile_id(message.getFile_id());

                            downMsg.setOpen_preview_url(message.getOpen_preview_url());
                            downMsg.setThumbnail_url(message.getThumbnail_url());
                            downMsg.setPreview_url(message.getPreview_url());
                        }

                        DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);
                        // A non-zero row id makes the first item overwrite the local row;
                        // otherwise it is inserted as a new row under the account. Unlike
                        // sendReplyMessage, no local_id lookup is made here.
                        if (message.getId() != 0) {

                            downMsg.setId(message.getId());

                            dbHelper.updateLocalMessage(downMsg);
                        } else {
                            dbHelper.insertMessage(downMsg, user.getAccount_id(), false);
                        }
                        // success receives the conversation parsed from references, which is null
                        // when no conversation reference came back, even though the message was
                        // stored.
                        mCallBack.success(conversation);

                    } else {
                        // An empty items list counts as a failed send, reported as success(null).
                        handleSendMessageFail(mContext, message);
                        mCallBack.success(null);
                    }

                }

            }

            @Override
            public void failure(MXError error) {
                handleSendMessageFail(mContext, message);
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    /**
     * 点击用户头像，建立一个无消息的新会话
     * 
     * @param userId
     * @param callBack
     */
    public void createNewConversationWithOutMessage(String userId, WBViewCallBack callBack) {

        // Opens a direct conversation with one user by a GET on the single-conversation endpoint;
        // userId must parse as an int or the call throws before any request is made.
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        params.setWbinterface(MXInterface.CONVERSATION_NEW_SINGLE.insertParam(Integer.parseInt(userId)));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                JSONObject respBody = (JSONObject) result;
                if (respBody == null) {
                    mCallBack.success(null);
                    return;
                }

                Conversation conversation = null;
                ConversationParser parser = new ConversationParser();
                // The whole body is parsed as the conversation and its unread count is zeroed on
                // the returned object; nothing is written to the database or caches here.
                conversation = parser.parseConversation(mContext, respBody);
                conversation.setUnread_messages_count(0);

                mCallBack.success(conversation);
                return;
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);

    }

    /**
     * 用户选人后进入会话
     * 
     * @param userIds
     * @param deptIds
     * @param callBack
     */
    public void createNewMultiConversation(String userIds, String deptIds, WBViewCallBack callBack) {

        // Equivalent to the graph variant with a null graph, so no attached[] field is sent.
        createNewMultiConversationWithGraph(null, userIds, deptIds, callBack);
    }

    /**
     * 图谱
     * 
     * @param graphId
     *            图谱ID
     * @param userIds
     *            用户
     * @param deptIds
     *            部门
     * @param callBack
     *            回调函数
     */
    @SuppressWarnings("unchecked")
    public void createNewMultiConversationWithGraph(String graphId, String userIds, String deptIds,
            WBViewCallBack callBack) {
        // Posts the user and dept lists as given, null or empty values included; a non-null graph
        // ID adds attached[] with the value graph:<id>, for example graph:5. The response's
        // messages are stored only when they are new.
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("direct_to_user_ids", userIds));
        list.add(new BasicNameValuePair("direct_to_dept_ids", deptIds));
        if (graphId != null) {
            list.add(new BasicNameValuePair("attached[]", "graph:" + graphId));
        }
        params.setWbinterface(MXInterface.CONVERSATION_NEW_MULTI);
        params.setParams(list);

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                JSONObject respBody = (JSONObject) result;
                if (respBody == null) {
                    mCallBack.success(null);
                    return;
                }

                // Without a logged-in user the handler returns without calling the callback.
                UserAccount user = MXCacheManager.getInstance().getCurrentUser();
                if (user == null)
                    return;

                List<ConversationMessage> downMessageList = new ArrayList<ConversationMessage>();
                ConversationParser parser = new ConversationParser();

                Conversation conversation = null;
                JSONObject graphObject = null;
                ConversationCatalog catalog = null;
                // references is scanned for a graph, the conversation and a category, the last of
                // each type winning; the graph is attached afterwards only when its id equals the
                // conversation's non-empty graph_id.
                JSONArray references = (JSONArray) respBody.get("references");
                Iterator<JSONObject> reIter = (Iterator<JSONObject>) (Iterator) references.iterator();
                while (reIter.hasNext()) {
                    JSONObject obj = reIter.next();
                    String type = obj.getString("type");
                    if ("graph".equals(type)) {
                        graphObject = obj;
                    } else if ("conversation".equals(type)) {
                        conversation = parser.parseConversation(mContext, obj);
                    } else if ("category".equals(type)) {
                        int catalogID = obj.getIntValue("id");
                        if (catalogID > 0 && catalogID != 1) {
                            catalog = parser.parseConversationCatalog(obj);
                        }
                    }
                }
                if (catalog != null) {
                    MXCacheManager.getInstance().cacheCatalog(catalog);
                }

                if (conversation != null && graphObject != null && conversation.getGraph_id() != null
                        && !"".equals(conversation.getGraph_id())
                        && conversation.getGraph_id().equals(graphObject.getString("id"))) {
                    conversation.setGraph_json(graphObject.toJSONString());
                    conversation.convertGraphInfo();
                }

                JSONArray items = (JSONArray) respBody.get("items");

                Iterator<JSONObject> iter = (Iterator<JSONObject>) (Iterator) items.iterator();

                while (iter.hasNext()) {
                    JSONObject obj = iter.next();
                    ConversationMessage insertMsg = parser.parseMessage(obj);
                    if (insertMsg != null) {
                        // Messages that checkMessageHistory reports are skipped, so only messages
                        // not yet in the history are collected for insertion.
                        if (ConversationMessageHistoryUtil.getInstace().checkMessageHistory(insertMsg)) {
                            continue;
                        } else {
                            downMessageList.add(insertMsg);
                        }
                    }
                }
                // The conversation row is updated only when at least one new message was inserted;
                // with no new messages nothing is written, yet the conversation is still returned
                // through success.
                if (!downMessageList.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).insertMessageList(downMessageList, user.getAccount_id(), false);
                    if (conversation != null) {
                        DBStoreHelper.getInstance(mContext).updateConversation(conversation, true);
                    }

                }

                mCallBack.success(conversation);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };

        asyncCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    private boolean handleSomeoneAtMe(ConversationMessage message) {
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        if (user == null) {
            return false;
        }
        // A null message, or one whose sender is the current user, never counts as a mention.
        if ((message != null) && (message.getSender_id() != message.getCurrent_user_id())) {
            if (("text_message".equals(message.getMessage_type()))
                    || ("notice_message".equals(message.getMessage_type()))) {
                String bodyText = message.getBody_text();
                if ((bodyText == null) || ("".equals(bodyText))) {
                    return false;
                }
                if (bodyText.indexOf("@" + user.getCurrentIdentity().getName()) != -1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An OCU conversation counts as an app conversation when its owner row and the cached OCU info
     * yield a non-empty launch app ID; any missing link in that chain gives false.
     */
    protected boolean isAppConversation(Context context, Conversation conversation) {
        return !TextUtils.isEmpty(getLaunchAppId(context, conversation.getOcu_id(),
                conversation.getCurrent_user_id()));
    }

    private ConversationMessage getLastMessageOfConversation(int conversationId, List<ConversationMessage> messageList) {
        ConversationMessage maxMessage = null;

        Iterator<ConversationMessage> iter = messageList.iterator();
        while (iter.hasNext()) {
            ConversationMessage message = iter.next();
            if (maxMessage == null || (message.getConversation_id() == conversationId)
                    && (message.getMessage_id() > maxMessage.getMessage_id())) {
                maxMessage = message;
            }
        }
        return maxMessage;
    }

    /**
     * Returns null when the OCU info cannot be resolved, otherwise the info's launch app ID, which
     * may itself be null or empty.
     */
    public String getLaunchAppId(Context context, int ocuUserId, int currentUserId) {
        ConversationOcuInfo ocuInfo = getOcuInfoByOcuId(context, ocuUserId, currentUserId);
        if (ocuInfo == null) {
            return null;
        } else {
            return ocuInfo.getLaunch_app_id();
        }
    }

    /**
     * Resolves in three steps: the owner row for the OCU user and current user, then the logged-in
     * user, then the OCU cache keyed by the logged-in identity ID and the owner's OCU ID. Any step
     * that yields null makes the result null. The cache lookup uses the logged-in identity, not
     * the currentUserId argument.
     */
    public ConversationOcuInfo getOcuInfoByOcuId(Context context, int ocuUserId, int currentUserId) {
        ConversationOCUOwner ocuOwner = DBStoreHelper.getInstance(context).queryConversationOCUOwner(ocuUserId,
                currentUserId);
        if (ocuOwner == null) {
            return null;
        }
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        ConversationOcuInfo ocuInfo = MXCacheManager.getInstance().cachedOcu(
                String.valueOf(user.getCurrentIdentity().getId()), ocuOwner.getOcuID());
        if (ocuInfo == null) {
            return null;
        }
        return ocuInfo;
    }

    /**
     * 通过给定的消息map,给相应转换节点的会话对象设置相关信息
     * 
     * @param conversationList
     *            需要设置最后一条消息的会话列表
     * @param lastMessageMap
     *            通过查询得出的消息列表，每个会话只包含一条消息，即最后一条消息
     * @param unreadMap
     *            每个会话的未读数
     */
    private void handleConversationLastMessage(List<Conversation> conversationList,
            Map<Integer, ConversationMessage> lastMessageMap, Map<Integer, Integer> unreadMap) {
        if ((conversationList == null) || (conversationList.isEmpty()))
            return;

        // Null entries are skipped, and conversations without an entry in lastMessageMap are left
        // untouched, including their unread count.
        for (Conversation conversion : conversationList) {
            if (conversion == null) {
                continue;
            }
            ConversationMessage message = lastMessageMap.get(conversion.getConversation_id());
            if (message != null) {

                conversion.setLast_msg_id(message.getMessage_id());

                conversion.setLast_msg_system(message.getSystem());
                conversion.setLast_msg_sender_id(message.getSender_id());
                conversion.setLast_msg_type(message.getType());
                conversion.setLast_msg_att_id(message.getFile_id());
                conversion.setLast_msg_att_catalog(message.getMessage_type());
                conversion.setLast_msg_att_title(message.getName());
                conversion.setUpdate_at(message.getCreated_at());

                // Rich content and notification messages show their first article's title, share
                // links show the link title, and all other types show body text with tags removed.
                // A text longer than 100 characters is cut to its first 99, so a 150-character
                // title becomes 99 characters while one of exactly 100 stays whole.
                if (("rich_content_message".equals(message.getMessage_type()))
                        || ("notification".equals(message.getMessage_type()))) {
                    String title = message.getArticleList().get(0).getTitle();
                    if ((title != null) && (title.length() > 100))
                        title = title.substring(0, 99);
                    conversion.setLast_msg_article_title(title);
                } else if ("share_link".equals(message.getMessage_type())) {
                    String title = message.getShareLink().getTitle();
                    if ((title != null) && (title.length() > 100)) {
                        title = title.substring(0, 99);
                    }
                    conversion.setLast_msg_text(title);
                } else {
                    String bodyText = message.getBody_text();
                    if ((bodyText != null) && (!"".equals(bodyText))) {
                        // The non-greedy pattern removes each <...> span separately, so "<b>hi</b>
                        // there" becomes "hi there" instead of losing everything between the first
                        // < and the last >.
                        bodyText = bodyText.replaceAll("\\<.*?>", "");
                    }
                    if ((bodyText != null) && (bodyText.length() > 100))
                        bodyText = bodyText.substring(0, 99);
                    conversion.setLast_msg_text(bodyText);
                }

                conversion.setLast_msg_state(message.getMessageSendState());
                int unreadcount = 0;

                // A conversation missing from unreadMap gets an unread count of 0.
                if (unreadMap.containsKey(conversion.getConversation_id()))
                    unreadcount = unreadMap.get(conversion.getConversation_id()).intValue();
                conversion.setUnread_messages_count(unreadcount);

            }
        }

    }

    /**
     * Copies the OCU owner fields with role code 3, taking the avatar from getAvatar_urlForDB; the
     * current user ID is not copied, so the caller has to set it on the copy.
     */
    private ConversationOCUOwner cloneOcuOwner(ConversationOCUOwner ocuOwner) {
        ConversationOCUOwner copy = new ConversationOCUOwner();
        copy.setRole_code(3);
        copy.setPublic_person_id(ocuOwner.getPublic_person_id());
        copy.setAvatar_url(ocuOwner.getAvatar_urlForDB());
        copy.setPerson_name(ocuOwner.getPerson_name());
        copy.setOcuID(ocuOwner.getOcuID());
        copy.setOcuType(ocuOwner.getOcuType());

        return copy;
    }

    /**
     * Every received voice message gets new_flag set to "true"; messages of other modes keep
     * whatever flag they had.
     */
    private void combineNewVoiceMessageFlag(List<ConversationMessage> messageList) {
        Iterator<ConversationMessage> iter = messageList.iterator();
        while (iter.hasNext()) {
            ConversationMessage message = iter.next();
            if (message.getMessageMode() == ConversationMessage.Mode.RECEIVE_VOICE)
                message.setNew_flag("true");
        }
    }

    /**
     * Posts a data field holding a JSON array with one entry per map entry. For example {42:
     * message 1001} with userIdMap {1001: 7} sends
     * [{"conversation_id":42,"message_id":1001,"user_id":7}]; user_id is looked up by message ID.
     * A null or empty map sends nothing and never calls the callback.
     */
    private void markReceivedMessage(Map<Integer, ConversationMessage> messageMap, Map<Integer, Integer> userIdMap,
            WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        JSONArray jsonArray = new JSONArray();
        if ((messageMap != null) && (!messageMap.isEmpty())) {
            Iterator<Map.Entry<Integer, ConversationMessage>> iter = messageMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, ConversationMessage> entry = iter.next();
                JSONObject json = new JSONObject();
                json.put("conversation_id", entry.getKey());
                json.put("message_id", entry.getValue().getMessage_id());
                json.put("user_id", userIdMap.get(entry.getValue().getMessage_id()));
                jsonArray.add(json);
            }
            list.add(new BasicNameValuePair("data", jsonArray.toJSONString()));
            params.setHeaders(null);
            params.setFiles(null);
            params.setParams(list);
            params.setWbinterface(MXInterface.CONVERSATION_MARK_SEEN);
            // The view callback is handed straight to the HTTP client here, without an
            // MXHttpCallBack wrapper around it.
            MXHttpClientAsync httpClient = new MXHttpClientAsync(httpRequestCallBack);
            httpClient.execute(params);
        }
    }

    /**
     * 同步消息(全部已读)
     * 
     * @param httpRequestCallBack
     */
    public void markReadedMessage(int conversationID, WBViewCallBack httpRequestCallBack) {
        // Posts an empty field list to the conversation's mark-read endpoint and passes the result
        // through unchanged; no local state is touched here.
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);

        List<NameValuePair> list = new ArrayList<NameValuePair>();

        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_MARK_READ.insertParam(conversationID));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);

    }

    /**
     * The server DELETE runs first; the local conversation is deleted only on success, and the
     * callback receives the value returned by DBStoreHelper.deleteConversation. On failure the
     * local copy stays.
     */
    public void deleteConversation(final Conversation conversation, WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.DELETE);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setWbinterface(MXInterface.CONVERSATION_DELETE.insertParam(conversation.getConversation_id()));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(DBStoreHelper.getInstance(mContext)
                        .deleteConversation(conversation));
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    /**
     * Posts msg as the data field for the given article ID; a null success result is dropped, so
     * the callback is not called in that case.
     */
    public void singArticleData(String msg, int articleId, WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("data", msg));
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_MESSAGE_SIGN_DATA.insertParam(articleId));

        MXHttpCallBack callback = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                if (result != null) {
                    mCallBack.success(result);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(callback);
        httpClient.execute(params);
    }

    /**
     * Posts one user_id[] field per user and one dept_id[] field per dept, so both lists must be
     * non-null. The returned conversation's references are processed as in getConversationInfo,
     * but the conversation row itself is not updated here.
     */
    @SuppressWarnings("unchecked")
    public void inviteNewPeople(int conversationId, List<String> userIds, List<String> deptIds,
            WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (String re : userIds) {
            list.add(new BasicNameValuePair("user_id[]", re));
        }
        for (String re : deptIds) {
            list.add(new BasicNameValuePair("dept_id[]", re));
        }
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_INVITE.insertParam(conversationId));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                JSONObject jsonObject = (JSONObject) result;
                // A null body, or an absent or empty items array, returns without calling the
                // callback.
                if (jsonObject == null) {
                    return;
                }
                JSONArray array = (JSONArray) jsonObject.get("items");
                if ((array != null) && (array.size() != 0)) {
                    ConversationParser parser = new ConversationParser();
                    Conversation conversation = parser.parseConversation(mContext, array.getJSONObject(0));

                    if (conversation != null) {

                        JSONArray references = (JSONArray) jsonObject.get("references");

                        List<ConversationOCUOwner> conversationOCUOwner_List = new ArrayList<ConversationOCUOwner>();
                        List<ConversationOcuInfo> ocuInfo_List = new ArrayList<ConversationOcuInfo>();

                        Iterator<JSONObject> iterator = (Iterator<JSONObject>) (Iterator) references.iterator();
                        while (iterator.hasNext()) {
                            JSONObject obj = iterator.next();

                            String type = obj.getString("type");
                            if ("user".equals(type)) {
                                CachePerson person = new CachePerson().parseJson(obj);
                                MXCacheEngine.getInstance(mContext).saveCachePerson(person);

                            } else if ("graph".equals(type)) {
                                if ((conversation.getGraph_id() != null) && (!"".equals(conversation.getGraph_id()))
                                        && conversation.getGraph_id().equals(obj.getString("id"))) {
                                    conversation.setGraph_json(obj.toJSONString());
                                    conversation.convertGraphInfo();
                                }
                            } else if ("ocu".equals(type)) {
                                ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                                ocuOwner.setRole_code(3);
                                ocuOwner.setPublic_person_id(obj.getIntValue("id"));
                                ocuOwner.setAvatar_url(obj.getString("avatar_url"));
                                ocuOwner.setPerson_name(obj.getString("name"));
                                ocuOwner.setCurrent_user_id(conversation.getCurrent_user_id());

                                JSONObject ocuInfo = obj.getJSONObject("ocu_info");
                                if (ocuInfo != null) {
                                    ConversationOcuInfo object = new ConversationOcuInfo();
                                    object.construct(ocuInfo);
                                    object.setOcuUserID(ocuOwner.getPublic_person_id());
                                    ocuOwner.setOcuID(String.valueOf(object.getId()));
                                    ocuOwner.setOcuType(String.valueOf(object.getOcu_type()));

                                    ocuInfo_List.add(object);

                                    conversationOCUOwner_List.add(ocuOwner);
                                }
                                CachePerson person = new CachePerson().parseJson(obj);
                                MXCacheEngine.getInstance(mContext).saveCachePerson(person);

                            } else if ("category".equals(type)) {
                                ConversationCatalog catalog = null;
                                int catalogID = obj.getIntValue("id");
                                if (catalogID > 0 && catalogID != 1) {
                                    catalog = parser.parseConversationCatalog(obj);
                                }
                                if (catalog != null) {
                                    MXCacheManager.getInstance().cacheCatalog(catalog);
                                }
                            }
                        }

                        // Owner rows are synced only when some OCU reference carried ocu_info; the
                        // OCU caches below are refreshed even with an empty list.
                        if (!conversationOCUOwner_List.isEmpty()) {
                            DBStoreHelper.getInstance(mContext).syncConversationOCUOwnerList(
                                    conversationOCUOwner_List);

                        }
                        MXCacheManager.getInstance().cacheOcuList(ocuInfo_List, conversation.getCurrent_user_id());
                        MXCacheManager.getInstance().cacheOcuInfoList(ocuInfo_List, conversation.getCurrent_user_id());
                    }
                    // success receives the parsed conversation, which is null when
                    // parseConversation returned null.
                    mCallBack.success(conversation);

                } else {
                    return;
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    /**
     * Both the conversation and user IDs go into the DELETE path; the result is passed through
     * unchanged and no local member list is changed here.
     */
    public void deletePeople(int conversationId, int userId, WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.DELETE);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setWbinterface(MXInterface.CONVERSATION_DELETE_PEOPLE.insertParam(conversationId, userId));
        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    /**
     * Sends a PUT with the new name; the local conversation record is not renamed by this method.
     */
    public void changeConversationName(int conversationId, String newName, WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.PUT);
        params.setHeaders(null);
        params.setFiles(null);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("name", newName));
        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_CHANGE_NAME.insertParam(conversationId));
        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    /**
     * Fetches OCUs the user has not subscribed to, optionally filtered by category. Items whose
     * OCU info has no launch app ID are deleted from the local owner table and returned through
     * success; items that have one are only cached.
     */
    public void requestUnSubOCUList(final int currentUserId, int categoryId, WBViewCallBack callBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.GET);
        requestParams.setWbinterface(MXInterface.OCUS_UNSUBSCRIBED);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        if (categoryId != -1) {
            // The category id is sent as the "category_id" field. -1 means no filter.
            list.add(new BasicNameValuePair("category_id", String.valueOf(categoryId)));
        }
        requestParams.setParams(list);

        requestParams.setHeaders(null);
        requestParams.setFiles(null);

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                // An empty body lists no OCUs.
                JSONArray items = result == null ? new JSONArray() : (JSONArray) result;
                List<ConversationOCUOwner> ocuOwnerRemoveList = new ArrayList<ConversationOCUOwner>();
                List<WBPersonPO> personList = new ArrayList<WBPersonPO>();
                List<ConversationOcuInfo> ocuInfoList = new ArrayList<ConversationOcuInfo>();
                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    JSONObject item = (JSONObject) items.get(itemIndex);

                    ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                    WBPersonPO person = new WBPersonPO();

                    ocuOwner.setRole_code(3);
                    person.setRole_code(3);

                    ocuOwner.setPublic_person_id(item.getIntValue("id"));
                    person.setId(item.getIntValue("id"));

                    ocuOwner.setAvatar_url(item.getString("avatar_url"));
                    person.setAvatar_url(item.getString("avatar_url"));

                    ocuOwner.setPerson_name(item.getString("name"));
                    person.setName(item.getString("name"));

                    ocuOwner.setCurrent_user_id(currentUserId);

                    JSONObject ocuInfo = item.getJSONObject("ocu_info");

                    // A fresh info object is created even when ocu_info is absent, and the
                    // launch-app check below reads it in either case.
                    ConversationOcuInfo object = new ConversationOcuInfo();

                    if (ocuInfo != null) {
                        object.construct(ocuInfo);
                        object.setOcuUserID(ocuOwner.getPublic_person_id());
                        ocuOwner.setOcuID(String.valueOf(object.getId()));
                        ocuOwner.setOcuType(String.valueOf(object.getOcu_type()));

                        ocuInfoList.add(object);
                    }

                    // Only owners whose info has an empty launch app ID are collected; the same
                    // list is both deleted locally and handed to success.
                    if (TextUtils.isEmpty(object.getLaunch_app_id())) {
                        ocuOwnerRemoveList.add(ocuOwner);
                    }
                    personList.add(person);
                }
                if (!ocuOwnerRemoveList.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).removeConversationOCUOwnerList(ocuOwnerRemoveList);
                }
                // OCU caches are refreshed only when at least one item carried ocu_info, keyed by
                // currentUserId.
                if (!ocuInfoList.isEmpty()) {
                    MXCacheManager.getInstance().cacheOcuList(ocuInfoList, currentUserId);
                    MXCacheManager.getInstance().cacheOcuInfoList(ocuInfoList, currentUserId);
                }
                mCallBack.success(ocuOwnerRemoveList);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(requestParams);

    }

    /**
     * Loads the locally stored owners for currentUserId and hands them to requestOCUOwnerList with
     * no category filter; owners that end up unmatched are then deleted locally. The callback is a
     * new WBViewCallBack built for the context.
     */
    public void refreshOCUData(Context context, final int currentUserId, final int network_id, String key) {
        List<ConversationOCUOwner> list = loadOCUOwnerlList(context, currentUserId);
        requestOCUOwnerList(currentUserId, network_id, -1, list, new WBViewCallBack(context));
    }

    /**
     * Reconciles subscribed OCUs. ocuList holds the local owners and is changed in place: each
     * owner the server still lists, and each matching a cached service OCU, is removed, and
     * whatever remains is deleted from the database. Server items are saved as owners and cached,
     * and local OCU conversations linked to them are updated.
     */
    public void requestOCUOwnerList(final int currentUserId, final int network_id, int categoryId,
            final List<ConversationOCUOwner> ocuList, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setWbinterface(MXInterface.OCUS_SUBSCRIBED);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        if (categoryId != -1) {
            list.add(new BasicNameValuePair("category_id", String.valueOf(categoryId)));
        }
        params.setParams(list);

        params.setHeaders(null);
        params.setFiles(null);

        // With a network_id of -1 the request network is left unset.
        if (network_id != -1) {
            params.setRequestNetWorkID(network_id);
        }

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {

                // A null result calls success(null), when a callback is set, and leaves ocuList
                // and the tables unchanged.
                if (result == null) {
                    if (mCallBack != null) {
                        mCallBack.success(null);
                    }
                    return;
                }

                JSONObject jsonObject = (JSONObject) result;

                JSONArray items = jsonObject.getJSONArray("items");
                List<JSONObject> items_List = new ArrayList<JSONObject>();
                List<ConversationOCUOwner> ocuOwnerSubscriped = new ArrayList<ConversationOCUOwner>();
                List<ConversationOcuInfo> ocuInfoList = new ArrayList<ConversationOcuInfo>();

                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    JSONObject item = (JSONObject) items.get(itemIndex);
                    int itemId = item.getIntValue("id");
                    // Each server item removes at most one local owner with the same public person
                    // ID, because of the break; for example local owners [10, 11, 12] with server
                    // items [11] leave [10, 12] as candidates for deletion.
                    if (ocuList != null && !ocuList.isEmpty()) {
                        for (int ocuIndex = 0; ocuIndex < ocuList.size(); ocuIndex++) {
                            ConversationOCUOwner object = ocuList.get(ocuIndex);
                            if (object.getPublic_person_id() == itemId) {
                                ocuList.remove(object);
                                break;
                            }
                        }
                    }
                    items_List.add(item);
                }
                // Owners whose public person ID matches the OCU user ID of a cached service OCU
                // are also removed from the deletion candidates, even when the server response did
                // not list them.
                HashMap<String, ConversationOcuInfo> conversationOcuInfoMap = MXCacheManager.getInstance()
                        .cachedOcuinfos();
                if ((conversationOcuInfoMap != null) && (conversationOcuInfoMap.values() != null)) {
                    Iterator<ConversationOcuInfo> iterator = conversationOcuInfoMap.values().iterator();
                    while (iterator.hasNext()) {
                        ConversationOcuInfo conversation = iterator.next();
                        if (ocuList != null && !ocuList.isEmpty()) {
                            for (int ocuIndex = 0; ocuIndex < ocuList.size(); ocuIndex++) {
                                ConversationOCUOwner object = ocuList.get(ocuIndex);
                                if (conversation.isService_ocu()) {
                                    if (conversation.getOcuUserID() == object.getPublic_person_id()) {
                                        ocuList.remove(object);
                                        break;
                                    }
                                }

                            }
                        }

                    }
                }

                // Each server item becomes an owner with role code 3 for currentUserId, carrying
                // the server's top display order.
                for (JSONObject item : items_List) {
                    ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                    ocuOwner.setRole_code(3);

                    ocuOwner.setPublic_person_id(item.getIntValue("id"));
                    ocuOwner.setAvatar_url(item.getString("avatar_url"));
                    ocuOwner.setPerson_name(item.getString("name"));
                    ocuOwner.setCurrent_user_id(currentUserId);

                    ocuOwner.setTop_display_order(item.getIntValue("top_display_order"));

                    // A nested category with an ID other than 0, negatives or 1 is cached and
                    // gives the owner its catalog ID and notify flag; otherwise the owner's
                    // catalog fields keep their defaults.
                    JSONObject category = item.getJSONObject("category");
                    if (category != null) {
                        ConversationCatalog catalog = null;
                        int catalogID = category.getIntValue("id");
                        if (catalogID > 0 && catalogID != 1) {
                            ConversationParser parser = new ConversationParser();
                            catalog = parser.parseConversationCatalog(category);
                        }
                        if (catalog != null) {
                            MXCacheManager.getInstance().cacheCatalog(catalog);
                            ocuOwner.setCatalog_id(catalog.getId());
                            ocuOwner.setCatalog_notify(catalog.isNotify());
                        }
                    }

                    JSONObject ocuInfo = item.getJSONObject("ocu_info");

                    ConversationOcuInfo object = new ConversationOcuInfo();
                    if (ocuInfo != null) {
                        object.construct(ocuInfo);
                        object.setOcuUserID(ocuOwner.getPublic_person_id());
                        ocuOwner.setOcuID(String.valueOf(object.getId()));
                        ocuOwner.setOcuType(String.valueOf(object.getOcu_type()));

                        ocuInfoList.add(object);
                    }

                    ocuOwnerSubscriped.add(ocuOwner);

                    CachePerson person = new CachePerson().parseJson(item);
                    MXCacheEngine.getInstance(mContext).saveCachePerson(person);

                }

                // For each saved owner that has a local OCU conversation, display order is copied
                // from the owner. An owner catalog ID above 0 becomes the conversation's category;
                // with no catalog, an existing category is cleared and a missing one stays
                // missing. The avatar image cache for server host plus avatar URL is then cleared
                // and the conversation and its interlocutor name are rewritten.
                if (!ocuOwnerSubscriped.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).syncConversationOCUOwnerList(ocuOwnerSubscriped);

                    boolean needUpdateIconFlag = false;
                    Iterator<ConversationOCUOwner> iterator2 = ocuOwnerSubscriped.iterator();
                    while (iterator2.hasNext()) {
                        ConversationOCUOwner ocuOwner = iterator2.next();
                        Conversation conversation = DBStoreHelper.getInstance(mContext).queryConversationByOcuID(
                                ocuOwner.getPublic_person_id(), ocuOwner.getCurrent_user_id());
                        if (conversation != null) {
                            needUpdateIconFlag = true;
                            if (conversation.getDisplay_order() != ocuOwner.getTop_display_order()) {
                                conversation.setDisplay_order(ocuOwner.getTop_display_order());
                            }
                            if ((conversation.getCategory_id() == null) || ("".equals(conversation.getCategory_id()))) {
                                if (ocuOwner.getCatalog_id() > 0) {
                                    conversation.setCategory_id(String.valueOf(ocuOwner.getCatalog_id()));
                                }
                            } else {
                                if (ocuOwner.getCatalog_id() > 0) {
                                    conversation.setCategory_id(String.valueOf(ocuOwner.getCatalog_id()));
                                } else {
                                    conversation.setCategory_id(null);
                                }
                            }
                            WBSysUtils.clearImageLoaderCache(MXKit.getInstance().getKitConfiguration()
                                    .getServerHost()
                                    + conversation.getAvatar_url());
                            DBStoreHelper.getInstance(mContext).updateConversation(conversation, false, true);
                            DBStoreHelper.getInstance(mContext).updateConversationInterlocutorUserName(conversation);
                        }
                    }

                    // One refresh covers all updated conversations: the refresh mark is saved, the
                    // chat list reloaded and the unseen dispatch sent, but only when mContext is
                    // non-null.
                    if (needUpdateIconFlag) {
                        if (mContext != null) {
                            MXContext.getInstance().saveConversationRefreshMark();
                            ChatController.getInstance().refreshChatList(mContext);
                            WBSysUtils.sendDispatchUnseen(mContext, false);
                        }
                    }
                }
                if (!ocuInfoList.isEmpty()) {
                    MXCacheManager.getInstance().cacheOcuList(ocuInfoList, currentUserId);
                    MXCacheManager.getInstance().cacheOcuInfoList(ocuInfoList, currentUserId);
                }
                // Owners still left in ocuList were not listed by the server and do not match a
                // cached service OCU, so their rows are deleted.
                if ((ocuList != null) && !ocuList.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).removeConversationOCUOwnerList(ocuList);
                }

                // success receives only the owners built from the server response, not the deleted
                // ones.
                if (mCallBack != null) {
                    mCallBack.success(ocuOwnerSubscriped);
                }

            }

            @Override
            public void failure(MXError error) {
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };

        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);

    }

    /**
     * Reads the owner list for identityId through queryConversationOCUOwnerList; refreshOCUData
     * uses this list as the set of deletion candidates.
     */
    public List<ConversationOCUOwner> loadOCUOwnerlList(Context context, int identityId) {
        return DBStoreHelper.getInstance(context).queryConversationOCUOwnerList(identityId);
    }

    /**
     * Same as loadOCUOwnerlList but through queryAllConversationOCUOwnerList.
     */
    public List<ConversationOCUOwner> loadAllOCUOwnerlList(Context context, int identityId) {
        return DBStoreHelper.getInstance(context).queryAllConversationOCUOwnerList(identityId);
    }

    /**
     * Following sends a POST with an empty field list and unfollowing a DELETE with no params,
     * both to the same OCU path; no local owner rows are changed here.
     */
    public void syncOCUOwnerToServer(boolean isFollow, int ocuUserID, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        if (isFollow) {
            params.setRequestType(MXMethod.POST);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            params.setParams(list);
        } else {
            params.setRequestType(MXMethod.DELETE);
            params.setParams(null);
        }
        params.setWbinterface(MXInterface.OCUS_SUBSCRIBED_SYNC.insertParam(ocuUserID));
        params.setHeaders(null);
        params.setFiles(null);
        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);
    }

    /**
     * Deletes the OCU's chat conversation when one exists, then removes the owner info and sets
     * the conversation refresh mark; the int from removeConversationOCUOwnerInfo is returned.
     */
    public int removeOcuOwnerInfo(Context context, int currentID, int deleteID) {
        DBStoreHelper helper = DBStoreHelper.getInstance(context);
        Conversation conversation = helper.queryConversationByOcuID(deleteID, currentID);
        if (conversation != null) {
            helper.deleteConversationInChat(conversation);
        }
        int result = helper.removeConversationOCUOwnerInfo(currentID, deleteID);
        MXContext.getInstance().saveConversationRefreshMark();
        return result;
    }

    /**
     * Fetches an OCU's details by OCU user ID with with_subscripted set to true and caches the
     * person and, when present, the OCU info. Only when the OCU is subscribed locally is the owner
     * saved and the avatar cache cleared for the first OCU conversation that lists this OCU among
     * its interlocutors.
     */
    public void requestOCUOwnerDetail(final int ocuID, final int currentID, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);

        params.setWbinterface(MXInterface.OCUS_DETAIL_BY_OCU_USER_ID.insertParam(ocuID));
        List<NameValuePair> list = new ArrayList<NameValuePair>();

        list.add(new BasicNameValuePair("with_subscripted", String.valueOf("true")));
        params.setParams(list);

        params.setHeaders(null);
        params.setFiles(null);

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                // A null result returns without calling the callback.
                if (result == null) {
                    return;
                }

                JSONObject object = (JSONObject) result;

                ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                ocuOwner.setRole_code(3);

                ocuOwner.setPublic_person_id(object.getIntValue("id"));
                ocuOwner.setAvatar_url(object.getString("avatar_url"));
                ocuOwner.setPerson_name(object.getString("name"));
                // following comes from the response; requestOCUOwnerDetailByOcuID reads
                // followed_by_current instead.
                ocuOwner.setFollowing(object.getBooleanValue("following"));
                ocuOwner.setCurrent_user_id(currentID);
                ocuOwner.setSignature(object.getString("signature"));

                CachePerson person = new CachePerson().parseJson(object);
                MXCacheEngine.getInstance(mContext).saveCachePerson(person);

                JSONObject ocuInfo = object.getJSONObject("ocu_info");
                if (ocuInfo != null) {
                    ConversationOcuInfo info = new ConversationOcuInfo();
                    info.construct(ocuInfo);
                    info.setOcuUserID(ocuOwner.getPublic_person_id());
                    MXCacheManager.getInstance().cacheOcu(info, currentID);
                    MXCacheManager.getInstance().cacheOcuinfo(info, currentID);

                    ocuOwner.setOcuID(String.valueOf(info.getId()));
                    ocuOwner.setOcuType(String.valueOf(info.getOcu_type()));
                    if (checkOcuSubscribed(mContext, currentID, ocuOwner.getPublic_person_id())) {
                        DBStoreHelper.getInstance(mContext).syncConversationOCUOwner(ocuOwner);
                        boolean needUpdateIconFlag = false;
                        List<Conversation> conversationList = DBStoreHelper.getInstance(mContext)
                                .queryOcuConversationList(currentID);
                        Iterator<Conversation> iterator = conversationList.iterator();
                        while (iterator.hasNext()) {
                            Conversation conversation = iterator.next();
                            String interlocutorUserIds = conversation.getInterlocutor_user_ids();
                            if ((interlocutorUserIds != null) && (!"".equals(interlocutorUserIds))) {
                                // interlocutor_user_ids is split on commas and compared as whole
                                // strings, so "3,15,27" contains OCU user 15 but not OCU user 1.
                                List<String> interlocutorUserIdList = Arrays.asList(interlocutorUserIds.split(","));
                                if (interlocutorUserIdList.contains(String.valueOf(ocuOwner.getPublic_person_id()))) {
                                    WBSysUtils.clearImageLoaderCache(MXKit.getInstance().getKitConfiguration()
                                            .getServerHost()
                                            + conversation.getAvatar_url());
                                    needUpdateIconFlag = true;
                                    // The loop stops at the first matching conversation, so only
                                    // that conversation's avatar cache is cleared.
                                    break;
                                }
                            }
                        }
                        if (needUpdateIconFlag) {
                            MXContext.getInstance().saveConversationRefreshMark();
                            ChatController.getInstance().refreshChatList(mContext);
                            WBSysUtils.sendDispatchUnseen(mContext, false);
                        }
                    }

                }

                // success receives the owner even when ocu_info was absent, in which case its OCU
                // ID and type stay unset.
                mCallBack.success(ocuOwner);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);

    }

    /**
     * Works like requestOCUOwnerDetail but looks the OCU up by OCU ID and reads
     * followed_by_current; the owner row is saved whenever ocu_info is present, without a
     * subscription check.
     */
    public void requestOCUOwnerDetailByOcuID(String ocuID, final int currentID, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);

        params.setWbinterface(MXInterface.OCUS_DETAIL_BY_OCU_ID.insertParam(ocuID));
        params.setParams(null);

        params.setHeaders(null);
        params.setFiles(null);

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                if (result == null) {
                    return;
                }

                JSONObject object = (JSONObject) result;

                ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                ocuOwner.setRole_code(3);

                ocuOwner.setPublic_person_id(object.getIntValue("id"));
                ocuOwner.setAvatar_url(object.getString("avatar_url"));
                ocuOwner.setPerson_name(object.getString("name"));

                ocuOwner.setCurrent_user_id(currentID);
                ocuOwner.setSignature(object.getString("signature"));
                ocuOwner.setFollowed_by_current(object.getBooleanValue("followed_by_current"));

                CachePerson person = new CachePerson().parseJson(object);
                MXCacheEngine.getInstance(mContext).saveCachePerson(person);

                JSONObject ocuInfo = object.getJSONObject("ocu_info");
                if (ocuInfo != null) {
                    ConversationOcuInfo info = new ConversationOcuInfo();
                    info.construct(ocuInfo);
                    info.setOcuUserID(ocuOwner.getPublic_person_id());
                    MXCacheManager.getInstance().cacheOcu(info, currentID);
                    MXCacheManager.getInstance().cacheOcuinfo(info, currentID);

                    ocuOwner.setOcuID(String.valueOf(info.getId()));
                    ocuOwner.setOcuType(String.valueOf(info.getOcu_type()));
                    DBStoreHelper.getInstance(mContext).syncConversationOCUOwner(ocuOwner);
                    boolean needUpdateIconFlag = false;
                    List<Conversation> conversationList = DBStoreHelper.getInstance(mContext).queryOcuConversationList(
                            currentID);
                    Iterator<Conversation> iterator = conversationList.iterator();
                    while (iterator.hasNext()) {
                        Conversation conversation = iterator.next();
                        String interlocutorUserIds = conversation.getInterlocutor_user_ids();
                        if ((interlocutorUserIds != null) && (!"".equals(interlocutorUserIds))) {
                            List<String> interlocutorUserIdList = Arrays.asList(interlocutorUserIds.split(","));
                            if (interlocutorUserIdList.contains(String.valueOf(ocuOwner.getPublic_person_id()))) {
                                WBSysUtils.clearImageLoaderCache(MXKit.getInstance().getKitConfiguration()
                                        .getServerHost()
                                        + conversation.getAvatar_url());
                                needUpdateIconFlag = true;
                                break;
                            }
                        }
                    }
                    if (needUpdateIconFlag) {
                        MXContext.getInstance().saveConversationRefreshMark();
                        ChatController.getInstance().refreshChatList(mContext);
                        WBSysUtils.sendDispatchUnseen(mContext, false);
                    }
                }

                mCallBack.success(ocuOwner);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);

    }

    /**
     * Delegates to checkConversationOCUOwnerSubscribed; requestOCUOwnerDetail uses it to decide
     * whether to save the owner row.
     */
    public boolean checkOcuSubscribed(Context context, int currentID, int ocuUserId) {
        return DBStoreHelper.getInstance(context).checkConversationOCUOwnerSubscribed(currentID, ocuUserId);
    }

    /**
     * A GET with both the conversation and message IDs in the path; the result is passed through
     * unchanged.
     */
    public void handleConversationAPIEvent(int conversationId, int messageId, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setWbinterface(MXInterface.CONVERSATION_API_EVENT.insertParam(conversationId, messageId));
        params.setParams(null);
        params.setHeaders(null);
        params.setFiles(null);
        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);
    }

    /**
     * Returns the first conversation in items, or null when items is absent or empty; nothing is
     * stored locally. A null body returns without calling the callback.
     */
    public void requestConversationByOcu(int ocuId, WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setWbinterface(MXInterface.CONVERSATION_QUERY_BY_OCU.insertParam(ocuId));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                JSONObject jsonObject = (JSONObject) result;
                if (jsonObject == null) {
                    return;
                }
                JSONArray array = (JSONArray) jsonObject.get("items");
                Conversation conversation = null;
                if ((array != null) && (array.size() > 0)) {
                    ConversationParser parser = new ConversationParser();
                    conversation = parser.parseConversation(mContext, array.getJSONObject(0));
                }
                mCallBack.success(conversation);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    public void syncHistoryMessage(final Context context, int conversationID, int update_at, List<Integer> sdkVersion,
            WBViewCallBack callBack) {
    }

    /**
     * Reconciles local contact conversations with the server's multi-party list. Server
     * conversations already among local contacts are left as they are, ones known locally
     * elsewhere get state 3, unknown ones get state 2 and are inserted, and local contacts missing
     * from the server list are deleted.
     */
    @SuppressWarnings("unchecked")
    public void syncMultiConversationFromServer(WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setWbinterface(MXInterface.CONVERSATION_SYNC_MULTI);

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                JSONObject respBody = (JSONObject) result;
                if (respBody == null) {
                    mCallBack.success(null);
                    return;
                }

                // Without a logged-in user the handler returns without calling the callback.
                UserAccount user = MXCacheManager.getInstance().getCurrentUser();
                if (user == null) {
                    return;
                }
                ConversationParser parser = new ConversationParser();

                // Only user references are used here; each is saved to the person cache.
                JSONArray references = (JSONArray) respBody.get("references");
                Iterator<JSONObject> referenceIterator = (Iterator<JSONObject>) (Iterator) references.iterator();
                while (referenceIterator.hasNext()) {
                    JSONObject obj = referenceIterator.next();

                    String type = obj.getString("type");
                    if ("user".equals(type)) {
                        CachePerson person = new CachePerson().parseJson(obj);
                        MXCacheEngine.getInstance(mContext).saveCachePerson(person);
                    }
                }

                DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);

                int current_identity_id = user.getCurrentIdentity().getId();

                List<Conversation> localContactConversationList = dbHelper
                        .queryContactConversationList(current_identity_id);

                List<Conversation> downConversationList = new ArrayList<Conversation>();

                JSONArray items = (JSONArray) respBody.get("items");
                Iterator<JSONObject> itemIterator = (Iterator<JSONObject>) (Iterator) items.iterator();
                while (itemIterator.hasNext()) {
                    JSONObject obj = itemIterator.next();
                    Conversation conversation = parser.parseConversation(mContext, obj);
                    if (conversation != null) {
                        downConversationList.add(conversation);
                    }
                }

                List<Conversation> saveConversationList = new ArrayList<Conversation>();
                if (!downConversationList.isEmpty()) {
                    Iterator<Conversation> iterator = downConversationList.iterator();
                    while (iterator.hasNext()) {
                        Conversation conversation = iterator.next();

                        // List.remove matches through Conversation.equals; each match is removed,
                        // so the list ends up holding only the local contacts the server did not
                        // return.
                        boolean remove = localContactConversationList.remove(conversation);
                        if (!remove) {
                            // A conversation that exists locally but was not a contact gets state
                            // 3 through updateConversationState; an unknown one gets state 2 and
                            // is queued for insertion.
                            if (dbHelper.checkConversationExist(conversation.getConversation_id(), current_identity_id)) {
                                conversation.setState(3);
                                dbHelper.updateConversationState(conversation);
                            } else {
                                conversation.setState(2);
                                saveConversationList.add(conversation);
                            }
                        }
                    }

                    if (!localContactConversationList.isEmpty()) {
                        Iterator<Conversation> iterator2 = localContactConversationList.iterator();
                        while (iterator2.hasNext()) {
                            Conversation localContact = iterator2.next();

                            dbHelper.deleteConversationInContact(localContact);
                        }
                    }

                    // success receives only the newly inserted conversations. An empty server list
                    // skips every local change, including the deletions, and reports
                    // success(null).
                    dbHelper.insertContactConversationList(saveConversationList);
                    MXContext.getInstance().saveConversationRefreshMark();
                    mCallBack.success(saveConversationList);
                } else {
                    mCallBack.success(null);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);

    }

    /**
     * Adding posts the ID as a form field to the add endpoint; removing puts the ID in the DELETE
     * path.
     */
    public void syncMultiConversationToServer(boolean isAdd, int conversationId,
            WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setHeaders(null);
        params.setFiles(null);
        if (isAdd) {
            params.setRequestType(MXMethod.POST);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("id", String.valueOf(conversationId)));
            params.setParams(list);
            params.setWbinterface(MXInterface.CONVERSATION_ADD_MULTI);
        } else {
            params.setRequestType(MXMethod.DELETE);
            params.setParams(null);
            params.setWbinterface(MXInterface.CONVERSATION_DELETE_MULTI.insertParam(conversationId));
        }

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    /**
     * Fetches the conversations of one graph and attaches each one's graph reference by graph_id
     * through a map; the results are returned but not stored locally.
     */
    @SuppressWarnings("unchecked")
    public void syncGraphConversationFromServer(WBViewCallBack httpRequestCallBack, int graphID) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setWbinterface(MXInterface.CONVERSATION_GRAPH_MULTI.insertParam(graphID));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                JSONObject respBody = (JSONObject) result;
                if (respBody == null) {
                    mCallBack.success(null);
                    return;
                }

                ConversationParser parser = new ConversationParser();

                JSONArray references = (JSONArray) respBody.get("references");

                Map<String, JSONObject> downGraphMap = new HashMap<String, JSONObject>();

                Iterator<JSONObject> referenceIterator = (Iterator<JSONObject>) (Iterator) references.iterator();
                while (referenceIterator.hasNext()) {
                    JSONObject obj = referenceIterator.next();

                    String type = obj.getString("type");
                    if ("user".equals(type)) {
                        CachePerson person = new CachePerson().parseJson(obj);
                        MXCacheEngine.getInstance(mContext).saveCachePerson(person);
                    } else if ("graph".equals(type)) {
                        // Graph references are keyed by id, so a later reference with the same id
                        // replaces an earlier one.
                        downGraphMap.put(obj.getString("id"), obj);
                    }
                }

                List<Conversation> downConversationList = new ArrayList<Conversation>();

                JSONArray items = (JSONArray) respBody.get("items");
                Iterator<JSONObject> itemIterator = (Iterator<JSONObject>) (Iterator) items.iterator();
                while (itemIterator.hasNext()) {
                    JSONObject obj = itemIterator.next();
                    Conversation conversation = parser.parseConversation(mContext, obj);
                    if (conversation != null) {
                        downConversationList.add(conversation);
                    }
                }

                List<Conversation> saveConversationList = new ArrayList<Conversation>();
                if (!downConversationList.isEmpty()) {
                    Iterator<Conversation> iterator = downConversationList.iterator();
                    while (iterator.hasNext()) {
                        Conversation conversation = iterator.next();

                        if ((conversation.getGraph_id() != null) && (!"".equals(conversation.getGraph_id()))) {
                            JSONObject graphObj = downGraphMap.get(conversation.getGraph_id());
                            if (graphObj != null) {
                                conversation.setGraph_json(graphObj.toJSONString());
                                conversation.convertGraphInfo();
                            }
                        }
                        saveConversationList.add(conversation);
                    }

                    // An empty server list is reported as success(null) rather than an empty list.
                    mCallBack.success(saveConversationList);
                } else {
                    mCallBack.success(null);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);

    }

    /**
     * isNotify is sent verbatim as remind, so the caller supplies the exact string value.
     */
    public void syncConversationNotifyToServer(String isNotify, int conversationId,
            WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setHeaders(null);
        params.setFiles(null);
        params.setRequestType(MXMethod.PUT);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("remind", isNotify));
        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_SYNC_NOTIFY.insertParam(conversationId));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);

    }

    public void setConversationNewAdmin(int conversationID, String userIDList, WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setHeaders(null);
        params.setFiles(null);
        params.setRequestType(MXMethod.POST);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // The whole userIDList string is sent as one user_id field without splitting.
        list.add(new BasicNameValuePair("user_id", userIDList));
        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_SET_NEW_ADMIN.insertParam(conversationID));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    public void syncConversationInviteToServer(String isInvite, int conversationId,
            WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setHeaders(null);
        params.setFiles(null);
        params.setRequestType(MXMethod.PUT);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // isInvite is sent verbatim as invite_confirm.
        list.add(new BasicNameValuePair("invite_confirm", isInvite));
        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_SYNC_INVITE.insertParam(conversationId));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);

    }

    public void syncConversationNameModifyToServer(String isonlyadminchangename, int conversationId,
            WBViewCallBack httpRequestCallBack) {
        RequestParams params = new RequestParams();
        params.setHeaders(null);
        params.setFiles(null);
        params.setRequestType(MXMethod.PUT);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // The flag string is sent verbatim as only_admin_change_name.
        list.add(new BasicNameValuePair("only_admin_change_name", isonlyadminchangename));
        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_NAME_MODIFY.insertParam(conversationId));

        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(httpRequestCallBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);

    }

    /**
     * Posts the graph's url, app_url, title, description and image fields to the graph-create
     * endpoint.
     */
    public void createGraph(Activity activity, final ConversationGraph conversationGraph, String[] multiImages,
            final WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.POST);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("url", conversationGraph.getUrl()));
        list.add(new BasicNameValuePair("app_url", conversationGraph.getApp_url()));
        list.add(new BasicNameValuePair("title", conversationGraph.getTitle()));
        list.add(new BasicNameValuePair("description", conversationGraph.getDescription()));
        list.add(new BasicNameValuePair("image", conversationGraph.getImage()));

        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setParams(list);
        requestParams.setWbinterface(MXInterface.CONVERSATION_GRAPH_CREATE);

        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object result) {
                // The handler calls viewCallBack directly instead of going through mCallBack.
                viewCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                viewCallBack.failure(error);
            }
        };

        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync client = new MXHttpClientAsync(callBack);
        client.execute(requestParams);
    }

    /**
     * Flags as cancelled each wrapper of the latest upload whose UploadFile is the same object,
     * compared by identity, as one of the message's files; it does nothing when no upload has run
     * on this instance.
     */
    public void removeUploadFile(ConversationMessage message) {
        if ((uploadFileWrapperList == null) || (uploadFileWrapperList.isEmpty()))
            return;
        List<UploadFile> uploadFileList = message.getUploadFiles();
        if ((uploadFileList == null) || (uploadFileList.isEmpty())) {
            return;
        }

        for (UploadFile file : uploadFileList) {
            for (UploadFileWrapper localFile : uploadFileWrapperList) {
                if (localFile.getUploadFile() == file) {
                    localFile.updateStatus(UploadFileWrapper.UPLOAD_STATUS_CANCEL);
                }
            }
        }
    }

    /**
     * 设置会话为删除.
     * 
     * @param context
     * @param conversation
     * @param callBack
     */
    public void removeLocalConversation(Context context, Conversation conversation, WBViewCallBack callBack) {
        // A null conversation does nothing and the callback is not called.
        List<Conversation> conversationList = new ArrayList<Conversation>();
        if (conversation != null) {
            conversationList.add(conversation);
            removeLocalConversations(context, conversationList, callBack);
        }
    }

    /**
     * 设置会话为删除.
     * 
     * @param context
     * @param conversationList
     * @param callBack
     */
    public void removeLocalConversations(Context context, List<Conversation> conversationList, WBViewCallBack callBack) {
        // All or nothing: if the cached OCU info of any OCU conversation reports it as not
        // removable, none is deleted and the callback gets failure(null); otherwise every
        // conversation is deleted from the chat list and success(null) follows. An owner row
        // missing for an OCU conversation does not block removal.
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
        boolean canBeRemoved = true;
        if (conversationList != null && !conversationList.isEmpty()) {
            for (Conversation conversation : conversationList) {
                if (conversation.isOCUConversation()) {
                    ConversationOCUOwner owner = dbHelper.queryConversationOCUOwner(conversation.getOcu_id(),
                            conversation.getCurrent_user_id());
                    if (owner != null) {
                        // An owner whose OCU is not cached does not block removal.
                        ConversationOcuInfo cachedInfo = MXCacheManager.getInstance()
                                .cachedOcu(String.valueOf(conversation.getCurrent_user_id()), owner.getOcuID());
                        if (cachedInfo != null && !cachedInfo.isRemovable()) {
                            canBeRemoved = false;
                            break;
                        }
                    }
                }
            }
        }
        // 如果是ocu关注会话，判断ocu的isRemovable()状态，如果是false，不能删除ocu会话.
        if (canBeRemoved) {
            for (Conversation conversation : conversationList) {
                dbHelper.deleteConversationInChat(conversation);
            }
            if (callBack != null) {
                callBack.success(null);
            }
        } else {
            if (callBack != null) {
                callBack.failure(null);
            }
        }
    }

    /**
     * Removes the given conversations without checking whether they are removable.
     * 
     * @param context
     * @param conversationList
     * @param callBack
     */
    public void forceRemoveLocalConversations(Context context, List<Conversation> conversationList,
            WBViewCallBack callBack) {
        // A null or empty list still reports success(null); otherwise each conversation is deleted
        // with no removability check.
        if (conversationList == null || conversationList.isEmpty()) {
            if (callBack != null) {
                callBack.success(null);
            }
            return;
        }

        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
        for (Conversation conversation : conversationList) {
            dbHelper.deleteConversationInChat(conversation);
        }
        if (callBack != null) {
            callBack.success(null);
        }
    }

    /**
     * Both IDs go into the DELETE path; the result is passed through unchanged and no local
     * message is changed here.
     */
    public void revokeConversationMessage(int conversationId, int messageId, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.DELETE);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setWbinterface(MXInterface.CONVERSATION_REVOKE_MESSAGE.insertParam(conversationId, messageId));
        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        asyncCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    public void addConversationVip(int conversationId, String string, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // The caller's string is sent unchanged as user_ids.
        list.add(new BasicNameValuePair("user_ids", string));

        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_ADD_VIP.insertParam(conversationId));
        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        httpCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);
    }

    public void deleteConversationVip(int conversationId, int id, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.DELETE);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setWbinterface(MXInterface.CONVERSATION_DELETE_VIP.insertParam(conversationId, id));
        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        asyncCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    /**
     * Reading and writing the announcement share one path; this GET passes the result through
     * unchanged.
     */
    public void getConversationAnnounce(int conversationId, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setWbinterface(MXInterface.CONVERSATION_ANNOUNCE.insertParam(conversationId));
        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        asyncCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    public void setConversationAnnounce(int conversationId, String announceStr, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.PUT);
        params.setHeaders(null);
        params.setFiles(null);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("notice_text", announceStr));

        // Null or empty text sends only_save true and any other text false, so "Meeting at 3"
        // sends false; notice_text is always sent.
        if (TextUtils.isEmpty(announceStr)) {
            list.add(new BasicNameValuePair("only_save", "true"));
        } else {
            list.add(new BasicNameValuePair("only_save", "false"));
        }

        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_ANNOUNCE.insertParam(conversationId));
        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        httpCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);
    }

    public void storeFileTocloud(String fileId, String cloudId, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // The file ID is sent as fileId and the cloud folder as parentId.
        list.add(new BasicNameValuePair("fileId", fileId));
        list.add(new BasicNameValuePair("parentId", cloudId));
        params.setParams(list);
        params.setWbinterface(MXInterface.STORE_FILE_TO_CLOUD_STORAGE);
        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        asyncCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    /**
     * A POST with no params to the desktop logout endpoint; the result is passed through
     * unchanged.
     */
    public void kickOffDesktop(WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        params.setWbinterface(MXInterface.DESKTOP_LOGOUT);
        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);
    }

    public void muteIfDesktopLogin(boolean isAutoClosed, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // The boolean is sent as the literal string true or false to the current-preference
        // endpoint.
        if (isAutoClosed) {
            list.add(new BasicNameValuePair("mute_if_desktop_login", "true"));
        } else {
            list.add(new BasicNameValuePair("mute_if_desktop_login", "false"));
        }

        params.setParams(list);
        params.setWbinterface(MXInterface.CURRENT_PREFERENCE);
        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        httpCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);
    }

    public int getlocalLastMessageId(Context mContext, UserAccount user) {
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(mContext);
        // Passes the constant 1 together with the current identity ID; user must be non-null and
        // have a current identity.
        return dbHelper.getlocalLastMessageId(1, user.getCurrentIdentity().getId());
    }

    /**
     * Reads the stored last message of one conversation straight from DBStoreHelper.
     */
    public ConversationMessage getLastMessageByConversationId(Context context, int conversationID) {
        return DBStoreHelper.getInstance(context).getLastMessageByConversationId(conversationID);
    }

    /**
     * Posts fd and cd to the online document preview endpoint and forwards the result to the
     * callback.
     */
    public void startSendOnlineDoc(String cd, String fd, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("fd", fd));
        list.add(new BasicNameValuePair("cd", cd));

        params.setParams(list);
        params.setWbinterface(MXInterface.MX_ONLINEDOC_PREVIEW);
        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
                JSONObject jsonObject = (JSONObject) result;
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        httpCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);
    }

    /**
     * message_ids is always sent; is_secret_chat, and with subFlag also file_ids, are added only
     * for secret chats. The response is read as a JSON array of numeric strings converted to
     * Integer, so ["101","102"] gives [101, 102]; a null response gives success(null).
     */
    public void markMessageRead(String ids, String file_ids, boolean subFlag, boolean is_secret_chat,
            WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("message_ids", ids));
        if (is_secret_chat) {
            list.add(new BasicNameValuePair("is_secret_chat", "true"));
            if (subFlag) {
                list.add(new BasicNameValuePair("file_ids", file_ids));
            }
        }

        params.setWbinterface(MXInterface.CONVERSATION_MESSAGE_RECEIPT);
        params.setParams(list);

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @SuppressWarnings("unchecked")
            @Override
            public void success(Object result) {

                JSONArray jsonArr = (JSONArray) result;

                if (jsonArr != null) {
                    List<Integer> readIdsList = new ArrayList<Integer>();
                    // Each element must be a string holding an int; the unchecked cast means a
                    // non-string element throws ClassCastException in the loop, and a non-numeric
                    // one throws NumberFormatException.
                    for (String s : (List<String>) (List) jsonArr) {
                        readIdsList.add(Integer.valueOf(s));
                    }

                    mCallBack.success(readIdsList);
                    return;
                }

                mCallBack.success(null);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        httpCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);
    }

    /**
     * Each bound is sent only when positive, so 0 or a negative value leaves that end open: from
     * 100 and to 0 sends only from_message_id=100. This GET shares the receipt endpoint with the
     * POST in markMessageRead and sets silent to true.
     */
    public void pullUnredMessage(int fromMessageId, int toMessageId, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        params.setSilent(true);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        if (fromMessageId > 0) {
            list.add(new BasicNameValuePair("from_message_id", String.valueOf(fromMessageId)));
        }

        if (toMessageId > 0) {
            list.add(new BasicNameValuePair("to_message_id", String.valueOf(toMessageId)));
        }

        MXLog.log("mxmessage", "[pullUnredMessage] [GET] param fromMessageId is " + fromMessageId + " toMessageId is "+ toMessageId);
        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_MESSAGE_RECEIPT);

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        httpCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);

    }

    /**
     * Looks up the secret conversation for the user given as uid, inserts it as a local
     * conversation and returns it. It uses the context argument, not mContext, for parsing and
     * storage, and with no logged-in user it returns without calling the callback.
     */
    public void getSecretConversationInfo(final Context context, String userId, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("uid", userId));

        params.setParams(list);
        params.setWbinterface(MXInterface.CONVERSATION_SECRET_INFO);
        MXHttpCallBack asyncCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                JSONObject jsonObject = (JSONObject) result;
                if (jsonObject == null) {
                    mCallBack.success(null);
                    return;
                }

                UserAccount user = MXCacheManager.getInstance().getCurrentUser();
                if (user == null)
                    return;

                Conversation conversation = null;
                ConversationParser parser = new ConversationParser();
                conversation = parser.parseConversation(context, jsonObject);

                DBStoreHelper.getInstance(context).insertLocalConversation(conversation);
                mCallBack.success(conversation);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        asyncCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(asyncCallBack);
        httpClient.execute(params);
    }

    public void disssoveConversation(int conversationId, WBViewCallBack callback) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.DELETE);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        // The conversation ID goes into the DELETE path; the result is passed through and no local
        // data changes here.
        params.setWbinterface(MXInterface.BREAK_UP_CONV.insertParam(conversationId));
        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        httpCallBack.setViewCallBack(callback);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(params);
    }

    /**
     * 检索ocu
     * 
     * 
     * @param currentId
     * @param key
     * @param categoryId
     * @param callBack
     */
    public void searchUnsubscribedOcus(final int currentId, String key, int categoryId, WBViewCallBack callBack) {
        // Processes results the same way as requestUnSubOCUList, with the search key inserted into
        // the path; a null result is reported as success(null) when a callback is set.
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.GET);
        requestParams.setWbinterface(MXInterface.SEARCH_OCUS_UNSUBSCRIBED.insertParam(key));

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        if (categoryId != -1) {
            list.add(new BasicNameValuePair("category_id", String.valueOf(categoryId)));
        }
        requestParams.setParams(list);

        requestParams.setHeaders(null);
        requestParams.setFiles(null);

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                if (result == null) {
                    if (mCallBack != null) {
                        mCallBack.success(null);
                    }
                    return;
                }

                JSONArray items = (JSONArray) result;
                List<ConversationOCUOwner> ocuOwnerRemoveList = new ArrayList<ConversationOCUOwner>();
                List<WBPersonPO> personList = new ArrayList<WBPersonPO>();
                List<ConversationOcuInfo> ocuInfoList = new ArrayList<ConversationOcuInfo>();

                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    JSONObject item = (JSONObject) items.get(itemIndex);

                    ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
                    WBPersonPO person = new WBPersonPO();

                    ocuOwner.setRole_code(3);
                    person.setRole_code(3);

                    ocuOwner.setPublic_person_id(item.getIntValue("id"));
                    person.setId(item.getIntValue("id"));

                    ocuOwner.setAvatar_url(item.getString("avatar_url"));
                    person.setAvatar_url(item.getString("avatar_url"));

                    ocuOwner.setPerson_name(item.getString("name"));
                    person.setName(item.getString("name"));

                    ocuOwner.setCurrent_user_id(currentId);

                    JSONObject ocuInfo = item.getJSONObject("ocu_info");

                    ConversationOcuInfo object = new ConversationOcuInfo();

                    if (ocuInfo != null) {
                        object.construct(ocuInfo);
                        object.setOcuUserID(ocuOwner.getPublic_person_id());
                        ocuOwner.setOcuID(String.valueOf(object.getId()));
                        ocuOwner.setOcuType(String.valueOf(object.getOcu_type()));

                        ocuInfoList.add(object);
                    }

                    // Only owners whose info has an empty launch app ID are deleted locally and
                    // returned; owners that have one are only cached.
                    if (TextUtils.isEmpty(object.getLaunch_app_id())) {
                        ocuOwnerRemoveList.add(ocuOwner);
                    }
                    personList.add(person);
                }
                if (!ocuOwnerRemoveList.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).removeConversationOCUOwnerList(ocuOwnerRemoveList);
                }
                if (!ocuInfoList.isEmpty()) {
                    MXCacheManager.getInstance().cacheOcuList(ocuInfoList, currentId);
                    MXCacheManager.getInstance().cacheOcuInfoList(ocuInfoList, currentId);
                }
                mCallBack.success(ocuOwnerRemoveList);

            }

            @Override
            public void failure(MXError error) {
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };

        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
        httpClient.execute(requestParams);
    }

}

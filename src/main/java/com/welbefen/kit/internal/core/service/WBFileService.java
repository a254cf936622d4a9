/*
 * Runs the kit's file operations: uploading one attachment, listing, searching, following and
 * deleting files on the server, and listing downloaded files from the local database. Each network
 * method fills a RequestParams with method, endpoint and query pairs and runs it through an
 * MXHttpClientAsync with an anonymous MXHttpCallBack, whose success and failure hand results to
 * mCallBack. List responses go through parseFilePO into DecorateFilePO objects, which then get a
 * label naming where the file came from and a download status from DownloaderManager. Server lists
 * first feed their user and group references into the person and group caches, while local lists
 * read the origin type and id stored with each file. Several paths read the current user's
 * identity from MXCacheManager, so they need a logged-in user with an identity.
 */
package com.welbefen.kit.internal.core.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.DecorateFilePO;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Has no fields of its own; each call builds its own request and callback, so no state is carried
 * from one call to the next.
 */
public class WBFileService {

    /**
     * Uploads the file at the given path as a POST to the upload endpoint. On success the caller
     * gets one uploaded_file:<id> string per file the server returned, e.g. a returned id of 57
     * gives uploaded_file:57. A null response is passed on as null, not as an empty list.
     */
    public void uploadSingleAttachment(String fileName, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setHeaders(null);
        params.setRequestType(MXMethod.POST);
        params.setWbinterface(MXInterface.UPLOAD_FILE);
        List<UploadFile> files = new ArrayList<UploadFile>();
        UploadFile uploadFile = new UploadFile(new File(fileName));
        files.add(uploadFile);
        // Only this method puts a file list on the request; every other request here sets files to
        // null.
        params.setFiles(files);

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @SuppressWarnings("unchecked")
            public void success(Object responseObj) {
                if (responseObj != null) {
                    // collectionConvert turns the raw response into FilePO objects, and only each
                    // object's id is used after that.
                    List<FilePO> filePOs = new FilePO().collectionConvert(responseObj, FilePO.class);
                    ArrayList<String> result = new ArrayList<String>();
                    for (FilePO filePO : filePOs) {
                        // The %d pattern needs an integral id, and the reference carries neither
                        // the file name nor a URL.
                        String attachmntUrl = String.format("uploaded_file:%d", filePO.getId());
                        result.add(attachmntUrl);
                    }
                    mCallBack.success(result);
                } else {
                    mCallBack.success(null);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The view callback is attached before execute because the result arrives later, through
        // the callback rather than through a return value.
        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync wbHttpClientAsync = new MXHttpClientAsync(httpCallBack);
        wbHttpClientAsync.execute(params);
    }

    /**
     * Lists one page of server files of one kind with no name filter, by passing a null file name
     * so that the private overload adds no q pair. Of the three ids, fileType decides which is
     * used: userID for FILE_OWN_BY_USERS, groupID for FILE_GROUP, topicID for FILE_ABOUT_TOPIC;
     * the rest are ignored.
     */
    public void getFileList(FileQueryType fileType, int groupID, int userID, int topicID, int currentPage,
                            WBViewCallBack callBack) {

        getFileList(fileType, groupID, userID, topicID, currentPage, null, callBack);
    }

    /**
     * Builds a paged GET whose endpoint depends on fileType, then turns the response into
     * DecorateFilePO objects labelled with where each file was shared. A non-empty fileName adds a
     * q search term.
     */
    private void getFileList(FileQueryType fileType, int groupID, int userID, int topicID,
                             int currentPage, String fileName, WBViewCallBack callBack) {
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        final RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);

        // Types that take an id have it inserted into the endpoint path; FILE_FOLLOW_BY_ME and
        // FILE_UPLOAD_BY_ME use fixed endpoints, and any other type leaves the endpoint unset.
        switch (fileType) {
            case FILE_FOLLOW_BY_ME:
                params.setWbinterface(MXInterface.GET_FOLLOWED_FILE_LIST);
                break;

            case FILE_UPLOAD_BY_ME:
                params.setWbinterface(MXInterface.GET_UPLOADED_FILE_LIST);
                break;

            case FILE_OWN_BY_USERS:
                params.setWbinterface(MXInterface.GET_USER_FILE_LIST.insertParam(userID));
                break;

            case FILE_GROUP:
                params.setWbinterface(MXInterface.GET_GROUP_FILE_LIST.insertParam(groupID));
                break;

            case FILE_ABOUT_TOPIC:
                params.setWbinterface(MXInterface.GET_TOPIC_FILE_LIST.insertParam(topicID));
                break;

            default:
                break;
        }


        // The page size is fixed at 20. is_followed_by always carries the current identity's id,
        // so a missing current user or identity throws before the request is sent.
        paramList.add(new BasicNameValuePair("limit", "20"));
        paramList.add(new BasicNameValuePair("is_followed_by", String
                .valueOf(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId())));
        paramList.add(new BasicNameValuePair("page", String.valueOf(currentPage)));
        // Uri.encode percent-encodes the term, e.g. a space becomes %20; null and empty names add
        // no q pair.
        if (!TextUtils.isEmpty(fileName)) {
            paramList.add(new BasicNameValuePair("q", Uri.encode(fileName)));
        }

        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(paramList);

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {
            public void success(Object responseObject) {
                FilePO filePO = new FilePO();
                // The response is expected to be a map holding an items list of files and a
                // references array of related users and groups; the casts fail on any other shape.
                HashMap<String, Object> items = (HashMap<String, Object>) responseObject;
                List<FilePO> storedFileList = filePO.collectionConvert(items.get("items"), FilePO.class);
                JSONArray refrenceArray = (JSONArray) items.get("references");
                // 获取缓存中得圈子列表
                HashMap<String, GroupPO> cachedGroups = MXCacheManager.getInstance().cachedGroups();
                HashMap<String, GroupPO> newSubGroups = new HashMap<String, GroupPO>();
                // References are sorted by their type field: users go to the person cache, groups
                // are merged with any cached copy, and references of other types are ignored.
                for (Object obj : refrenceArray) {
                    JSONObject jb = (JSONObject) obj;
                    String type = jb.getString("type");
                    if ("user".equals(type)) {
                        CachePerson cachePerson = new CachePerson().parseJson(jb);
                        MXCacheEngine.getInstance(mContext).saveCachePerson(cachePerson);
                    } else if ("group".equals(type)) {// 如果是圈子获取缓存中得圈子信息，与之更新处理后，将其继续缓存
                        // Cached groups are keyed by the string form of the id, so the integer id
                        // is converted before the lookup, e.g. 42 becomes "42".
                        String groupID = String.valueOf(jb.getIntValue("id"));
                        GroupPO group = cachedGroups.get(groupID);
                        // A group already in the cache keeps its other fields and takes only the
                        // new name and avatar; a group not in the cache is built whole from the
                        // reference JSON.
                        if (group != null) {
                            group.setName(jb.getString("name"));
                            group.setAvatar_url(jb.getString("avatar_url"));
                        } else {
                            group = (GroupPO) new GroupPO().mapToBean(jb);
                        }
                        newSubGroups.put(String.valueOf(group.getId()), group);
                    }

                }

                // Collected groups are written back in a single call, only when at least one group
                // reference was seen, and before the file loop below reads groups through
                // getGroupById.
                if (!newSubGroups.isEmpty()) {
                    MXCacheManager.getInstance().cacheGroups(newSubGroups);
                }

                List<DecorateFilePO> resultFileList = new ArrayList<DecorateFilePO>();
                for (FilePO storedFile : storedFileList) {

                    // parseFilePO copies the server fields, then the label is chosen: a
                    // conversation id takes precedence over a group id, and a file with neither
                    // gets the generic unknown label.
                    DecorateFilePO decorateFilePO = parseFilePO(storedFile);
                    MXCacheManager cacheManager = MXCacheManager.getInstance();
                    if (!TextUtils.isEmpty(decorateFilePO.getConversation_id())) {
                        String conversationID = decorateFilePO.getConversation_id();
                        // The conversation id is stored as original_id, so every conversation file
                        // has its origin id set even when the conversation is not found locally.
                        decorateFilePO.setOriginal_id(conversationID);

                        // The conversation is read from the local database by numeric id and the
                        // current identity; Integer.parseInt throws NumberFormatException if the
                        // id is not a plain integer.
                        Conversation conversation = DBStoreHelper
                                .getInstance(mContext).queryConversationByID(
                                        Integer.parseInt(conversationID),
                                        cacheManager.getCurrentUser()
                                                .getCurrentIdentity().getId());

                        if (null != conversation) {
                            // The origin codes written here match the ones embellishFilePO
                            // switches on for stored files. isMultiUser is checked before
                            // isOCUConversation, so a conversation that reports both gets code 1.
                            if (conversation.isMultiUser()) {
                                // 1: multi-user conversation
                                decorateFilePO.setOriginal_type(String
                                        .valueOf(1));
                                // An unnamed multi-user conversation is labelled with the
                                // interlocutor user name instead of a conversation name.
                                if (TextUtils.isEmpty(conversation.getName())) {
                                    decorateFilePO
                                            .setFileCreator(String
                                                    .format(mContext
                                                            .getString(R.string.mx_my_loadup_conversation_multi),
                                                            conversation
                                                                    .getInterlocutor_user_name()));

                                } else {

                                    // A named secret chat gets a fixed label with no name filled
                                    // in, so its name never appears in the list.
                                    if (conversation.isSecretChat()) {
                                        decorateFilePO
                                                .setFileCreator(mContext
                                                        .getResources()
                                                        .getString(
                                                                R.string.mx_conversation_secret_file_download_to));
                                    } else {
                                        decorateFilePO.setFileCreator(String
                                                .format(mContext
                                                        .getString(R.string.mx_my_loadup_conversation_multi),
                                                        conversation.getName()));
                                    }

                                }

                            } else if (conversation.isOCUConversation()) {
                                // 3: OCU conversation
                                decorateFilePO.setOriginal_type(String
                                        .valueOf(3));
                                decorateFilePO
                                        .setFileCreator(String.format(mContext
                                                .getString(R.string.mx_my_loadup_conversation_ocu), conversation
                                                .getInterlocutor_user_name()));

                            } else {
                                // 2: single-user conversation
                                decorateFilePO.setOriginal_type(String
                                        .valueOf(2));
                                // Any conversation that is neither multi-user nor OCU is treated
                                // as a one-to-one chat and named after the other user.
                                decorateFilePO
                                        .setFileCreator(String.format(mContext
                                                .getString(R.string.mx_my_loadup_conversation_to),
                                                conversation.getInterlocutor_user_name()));
                            }

                        } else {
                            // When the conversation is not in the local database, the origin type
                            // is left as the server sent it and only the label says unknown.
                            decorateFilePO
                                    .setFileCreator(mContext
                                            .getString(R.string.mx_my_loadup_unknow_conversation));
                        }

                    } else if (!TextUtils.isEmpty(decorateFilePO.getGroup_id())) {
                        // 4: group (circle)
                        decorateFilePO.setOriginal_type(String.valueOf(4));
                        // original_id takes the group id string unchanged and then serves as the
                        // cache key for getGroupById.
                        decorateFilePO.setOriginal_id(String.valueOf(decorateFilePO.getGroup_id()));
                        // getGroupById returns null for a group that the current identity does not
                        // display, so such files get the unknown circle label even when the group
                        // is cached.
                        GroupPO group = getGroupById(decorateFilePO.getOriginal_id());
                        if (null != group) {
                            decorateFilePO
                                    .setFileCreator(String
                                            .format(mContext
                                                            .getString(R.string.mx_my_loadup_circle),
                                                    group.getName()));
                        } else {
                            decorateFilePO
                                    .setFileCreator(mContext.getString(R.string
                                            .mx_my_loadup_unknow_circle));
                        }
                    } else {
                        decorateFilePO.setFileCreator(mContext
                                .getString(R.string.mx_my_loadup_unknow));

                    }
                    // The download status is looked up per file, after all label fields are set.
                    decorateFilePO.setFileStatus(DownloaderManager.getInstance(mContext).getFileStauts(decorateFilePO));
                    resultFileList.add(decorateFilePO);
                }
                // The labelled list is delivered in a single success call, in the order of the
                // server's items; an empty items list gives an empty list.
                mCallBack.success(resultFileList);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync wbHttpClientAsync = new MXHttpClientAsync(httpCallBack);
        wbHttpClientAsync.execute(params);
    }

    /**
     * Sends one request to the FOLLOW_FILE endpoint for the given file id with an empty parameter
     * list, and passes the raw response on unchanged.
     */
    public void followFile(int fileId, boolean follow, WBViewCallBack callBack) {
        // 根据是否关注，确定是GET方法还是DELETE方法
        ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
        final RequestParams params = new RequestParams();
        if (!follow) {
            params.setRequestType(MXMethod.DELETE);
        } else {
            params.setRequestType(MXMethod.GET);
        }


        params.setWbinterface(MXInterface.FOLLOW_FILE.insertParam(fileId));
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(paramList);

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {
            public void success(Object responseObject) {
                mCallBack.success(responseObject);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync wbHttpClientAsync = new MXHttpClientAsync(httpCallBack);
        wbHttpClientAsync.execute(params);

    }

    public void deleteUploadedFile(int fileID, WBViewCallBack callBack) {

        // The single id becomes a one-item id string, e.g. 12 becomes "12", so deleting one file
        // and deleting many use the same request.
        deleteUploadedFiles(String.valueOf(fileID), callBack);
    }

    /**
     * Returns synchronously, with no network call, the files that the local database records as
     * downloaded by userID, labelled by embellishFilePO.
     */
    public List<DecorateFilePO> getDownLoadFile(Context context, int userID) {
        return embellishFilePO(context, userID, FileDBService.getInstance(context)
                .getDownloadedFileByUser(userID));
    }

    /**
     * Local, synchronous name search over stored files; the matching is done by
     * FileDBService.fuzzyQueryFileByName, and the results get the same labelling as
     * getDownLoadFile.
     */
    public List<DecorateFilePO> fuzzyQueryFileByName(Context context, int userID, String filter) {

        return embellishFilePO(context, userID, FileDBService.getInstance(context)
                .fuzzyQueryFileByName(userID, filter));
    }

    /**
     * Labels locally stored files from the origin type and id saved with each one, not from server
     * references. userID is the identity used for conversation lookups, and the creator's cached
     * person supplies the name for single-user and unrecognised origins.
     */
    private List<DecorateFilePO> embellishFilePO(Context context, int userID,
                                                 List<FilePO> fileList) {

        List<DecorateFilePO> fileResultList = new ArrayList<DecorateFilePO>();
        for (FilePO filePO : fileList) {

            DecorateFilePO decorateFilePO = parseFilePO(filePO);
            CachePerson cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(context,
                    decorateFilePO.getCreator_id());

            String original_type = decorateFilePO.getOriginal_type();

            // Both values start at 0 and are parsed in order, so a failure keeps whatever was
            // parsed before it: a null or non-numeric type leaves both at 0 and falls to default,
            // while type "1" with id "abc" gives type 1 and conversation id 0.
            int originalType = 0;
            int originalID = 0;
            try {
                originalType = Integer.parseInt(original_type);
                originalID = Integer.parseInt(decorateFilePO.getOriginal_id());
            } catch (Exception e) {
                e.printStackTrace();
            }


            switch (originalType) {
                case 1: // multi-user conversation
                    // Multi-user origins are resolved through the local conversation table; a
                    // conversation that is not found gets the unknown chat label.
                    Conversation multiConversation = DBStoreHelper
                            .getInstance(context)
                            .queryConversationByID(originalID, userID);
                    if (multiConversation != null) {
                        if (TextUtils.isEmpty(multiConversation.getName())) {
                            decorateFilePO
                                    .setFileCreator(String
                                            .format(context
                                                            .getString(R.string.mx_conversation_file_pick_download_origin_multi),
                                                    multiConversation.getInterlocutor_user_name()));

                        } else {
                            // As in the server lists, a named secret chat shows a fixed label in
                            // place of its name.
                            if (multiConversation.isSecretChat()) {
                                decorateFilePO
                                        .setFileCreator(context
                                                .getResources()
                                                .getString(
                                                        R.string.mx_conversation_secret_file_download_from));
                            } else {
                                decorateFilePO
                                        .setFileCreator(String
                                                .format(context
                                                                .getString(R.string.mx_conversation_file_pick_download_origin_multi),
                                                        multiConversation.getName()));
                            }

                        }

                    } else {
                        decorateFilePO
                                .setFileCreator(context
                                        .getString(R.string.mx_conversation_file_pick_download_origin_unkown_chat));
                    }

                    break;

                case 2: // single-user conversation
                    // Single-user origins are named after the creator's cached person; when there
                    // is none, no label is set here.
                    if (cachePerson != null) {
                        decorateFilePO
                                .setFileCreator(String.format(context
                                                .getString(R.string.mx_conversation_file_pick_download_origin),
                                        cachePerson.getName()));
                    }

                    break;

                case 3: // OCU conversation
                    Conversation ocuConversation = DBStoreHelper
                            .getInstance(context)
                            .queryConversationByID(originalID, userID);
                    if (ocuConversation != null) {
                        // An unnamed OCU conversation falls back to the interlocutor user name;
                        // both branches use the same format string.
                        if (TextUtils.isEmpty(ocuConversation.getName())) {
                            decorateFilePO.setFileCreator(String
                                    .format(context
                                                    .getString(R.string.mx_conversation_file_pick_download_origin_ocu),
                                            ocuConversation.getInterlocutor_user_name()));

                        } else {
                            decorateFilePO.setFileCreator(String
                                    .format(context
                                                    .getString(R.string.mx_conversation_file_pick_download_origin_ocu),
                                            ocuConversation.getName()));
                        }


                    } else {
                        decorateFilePO
                                .setFileCreator(context
                                        .getString(R.string.mx_conversation_file_pick_download_origin_unkown_ocu));

                    }
                    break;

                case 4: // group (circle)
                    // The group is resolved from the original_id string, not from the parsed
                    // integer, so a group origin is still looked up when its id failed to parse.
                    GroupPO group = getGroupById(decorateFilePO.getOriginal_id());
                    if (null != group) {
                        decorateFilePO.setFileCreator(String
                                .format(context
                                                .getString(R.string.mx_conversation_file_pick_download_origin_circle),
                                        group.getName()));
                    } else {
                        decorateFilePO
                                .setFileCreator(context
                                        .getString(R.string.mx_conversation_file_pick_download_origin_unkown_circle));
                    }
                    break;

                case 5: // link
                    // Link and mail origins need no lookup and get fixed labels.
                    decorateFilePO
                            .setFileCreator(context
                                    .getString(R.string.mx_conversation_file_pick_download_origin_link));
                    break;

                case 6: // mail
                    decorateFilePO
                            .setFileCreator(context
                                    .getString(R.string.mx_conversation_file_pick_download_origin_mail));
                    break;

                default:
                    // Any other type, including 0 after a failed parse, names the creator when
                    // cached and otherwise falls back to the link label.
                    if (cachePerson != null) {
                        decorateFilePO
                                .setFileCreator(String.format(context
                                                .getString(R.string.mx_conversation_file_pick_download_origin),
                                        cachePerson.getName()));
                    } else {
                        decorateFilePO
                                .setFileCreator(context
                                        .getString(R.string.mx_conversation_file_pick_download_origin_link));
                    }
                    break;
            }


            // The status lookup comes after the label, as in the server lists.
            decorateFilePO.setFileStatus(DownloaderManager.getInstance(context).getFileStauts(decorateFilePO));
            fileResultList.add(decorateFilePO);
        }


        // The result has one entry per stored file, in database order; an empty input gives an
        // empty list.
        return fileResultList;
    }

    /**
     * Copies each listed field from the FilePO into a new DecorateFilePO; fileCreator and
     * fileStatus are not set here and are filled in by the callers. A FilePO field that is not
     * copied here is missing from every list this class returns.
     */
    private DecorateFilePO parseFilePO(FilePO filePO) {
        DecorateFilePO decorateFilePO = new DecorateFilePO();
        decorateFilePO.setAccess_control(filePO.getAccess_control());
        decorateFilePO.setApi_url(filePO.getApi_url());
        decorateFilePO.setCatalog(filePO.getCatalog());
        decorateFilePO.setConversation_id(filePO.getConversation_id());
        decorateFilePO.setCreated_at(filePO.getCreated_at());
        decorateFilePO.setCreator_id(filePO.getCreator_id());
        decorateFilePO.setDescription(filePO.getDescription());
        decorateFilePO.setDownload_url(filePO.getDownload_url());
        decorateFilePO.setGroup_id(filePO.getGroup_id());
        decorateFilePO.setIcon(filePO.getIcon());
        decorateFilePO.setId(filePO.getId());
        decorateFilePO.setFile_id(filePO.getFile_id());
        decorateFilePO.setIs_followed_by(filePO.isIs_followed_by());
        decorateFilePO.setName(filePO.getName());
        decorateFilePO.setPreview_url(filePO.getPreview_url());
        decorateFilePO.setSize(filePO.getSize());
        decorateFilePO.setThumbnail_url(filePO.getThumbnail_url());
        decorateFilePO.setType(filePO.getType());
        decorateFilePO.setUpdate_at(filePO.getUpdate_at());
        decorateFilePO.setUpdate_count(filePO.getUpdate_count());
        decorateFilePO.setOpen_preview_url(filePO.getOpen_preview_url());
        decorateFilePO.setListener(filePO.getListener());
        decorateFilePO.setStatus(filePO.getStatus());
        decorateFilePO.setContent_type(filePO.getContent_type());
        decorateFilePO.setDownload_at(filePO.getDownload_at());
        decorateFilePO.setOriginal_image(filePO.isOriginal_image());
        decorateFilePO.setOwa_url(filePO.getOwa_url());
        decorateFilePO.setFingerprint(filePO.getFingerprint());
        decorateFilePO.setOriginal_id(filePO.getOriginal_id());
        decorateFilePO.setOriginal_type(filePO.getOriginal_type());
        decorateFilePO.setLocal_file_path(filePO.getLocal_file_path());
        decorateFilePO.setFile_pointer(filePO.getFile_pointer());

        return decorateFilePO;
    }

    /**
     * Returns the cached group for the id only when the current identity's display groups contain
     * that id, and otherwise returns null even if the group is cached. The key scan compares with
     * TextUtils.equals, so it finds the same entry as a direct get on that key.
     */
    private GroupPO getGroupById(String groupID) {
        HashMap<String, GroupPO> cachedGroups = MXCacheManager.getInstance().cachedGroups();
        // The visibility check runs before the cache scan and needs a current user with an
        // identity.
        if (!MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getDisplayGroups()
                .contains(groupID)) {
            return null;
        }
        Iterator<String> it = cachedGroups.keySet().iterator();
        String key;
        while (it.hasNext()) {
            key = it.next();
            if (TextUtils.equals(key, groupID)) {
                return cachedGroups.get(key);
            }
        }
        return null;
    }

    /**
     * Deletes uploaded files with one DELETE request. fileIdList is inserted into the endpoint
     * path exactly as given, so formatting several ids is left to the caller. The raw response is
     * passed on unchanged.
     */
    public void deleteUploadedFiles(String fileIdList, WBViewCallBack callBack) {
        ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
        final RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.DELETE);
        params.setWbinterface(MXInterface.DELETE_UPLOAD_FILES.insertParam(fileIdList));
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(paramList);

        MXHttpCallBack httpCallBack = new MXHttpCallBack() {
            public void success(Object responseObject) {
                mCallBack.success(responseObject);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync wbHttpClientAsync = new MXHttpClientAsync(httpCallBack);
        wbHttpClientAsync.execute(params);
    }

    /**
     * Searches uploaded files by keyword with one unpaged GET to the uploaded-file endpoint. With
     * no current user, no identity or an empty keyword it returns without calling the callback, so
     * the caller gets neither success nor failure.
     */
    public void searchUploadedFiles(String keyword, WBViewCallBack callBack) {
        UserAccount userAcount = MXCacheManager.getInstance().getCurrentUser();
        if (userAcount == null || userAcount.getCurrentIdentity() == null || TextUtils.isEmpty(keyword)) {
            return;
        }
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("is_followed_by", String.valueOf(userAcount
                .getCurrentIdentity().getId())));
        // Unlike getFileList, the keyword is sent without Uri.encode, and no limit or page pair is
        // added.
        paramList.add(new BasicNameValuePair("q", keyword));

        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setWbinterface(MXInterface.GET_UPLOADED_FILE_LIST);

        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(paramList);
        MXHttpCallBack httpCallBack = new MXHttpCallBack() {

            @SuppressWarnings("unchecked")
            public void success(Object responseObject) {

                // The response handling matches getFileList: references update the person and
                // group caches, then each file is labelled by conversation or group and given a
                // download status.
                FilePO filePO = new FilePO();
                HashMap<String, Object> items = (HashMap<String, Object>) responseObject;
                List<FilePO> storedFileList = filePO.collectionConvert(items.get("items"),
                        FilePO.class);
                JSONArray refrenceArray = (JSONArray) items.get("references");
                // 获取缓存中得圈子列表
                HashMap<String, GroupPO> cachedGroups = MXCacheManager.getInstance()
                        .cachedGroups();
                HashMap<String, GroupPO> newSubGroups = new HashMap<String, GroupPO>();
                for (Object obj : refrenceArray) {
                    JSONObject jb = (JSONObject) obj;
                    String type = jb.getString("type");
                    if ("user".equals(type)) {
                        CachePerson cachePerson = new CachePerson().parseJson(jb);
                        MXCacheEngine.getInstance(mContext).saveCachePerson(cachePerson);
                    } else if ("group".equals(type)) {// 如果是圈子获取缓存中得圈子信息，与之更新处理后，将其继续缓存
                        // Group references become string keys here too, e.g. 42 becomes "42", to
                        // match the cached group map.
                        String groupID = String.valueOf(jb.getIntValue("id"));
                        GroupPO group = cachedGroups.get(groupID);
                        if (group != null) {
                            group.setName(jb.getString("name"));
                            group.setAvatar_url(jb.getString("avatar_url"));
                        } else {
                            group = (GroupPO) new GroupPO().mapToBean(jb);
                        }
                        newSubGroups.put(String.valueOf(group.getId()), group);
                    }
                }

                // As in getFileList, updated groups are written back before any file is labelled.
                if (!newSubGroups.isEmpty()) {
                    MXCacheManager.getInstance().cacheGroups(newSubGroups);
                }

                List<DecorateFilePO> resultFileList = new ArrayList<DecorateFilePO>();
                for (FilePO storedFile : storedFileList) {

                    DecorateFilePO decorateFilePO = parseFilePO(storedFile);
                    MXCacheManager cacheManager = MXCacheManager.getInstance();
                    // A conversation id again takes precedence over a group id when the label is
                    // chosen.
                    if (!TextUtils.isEmpty(decorateFilePO.getConversation_id())) {
                        String conversationID = decorateFilePO.getConversation_id();
                        decorateFilePO.setOriginal_id(conversationID);

                        // This lookup reads the current identity again when the response arrives,
                        // not the userAcount read when the request was built.
                        Conversation conversation = DBStoreHelper
                                .getInstance(mContext).queryConversationByID(
                                        Integer.parseInt(conversationID),
                                        cacheManager.getCurrentUser().getCurrentIdentity()
                                                .getId());

                        if (null != conversation) {
                            if (conversation.isMultiUser()) {
                                // 1: multi-user conversation
                                decorateFilePO.setOriginal_type(String
                                        .valueOf(1));
                                if (TextUtils.isEmpty(conversation.getName())) {
                                    decorateFilePO
                                            .setFileCreator(String
                                                    .format(mContext
                                                                    .getString(R.string.mx_my_loadup_conversation_multi),
                                                            conversation
                                                                    .getInterlocutor_user_name()));

                                } else {
                                    if (conversation.isSecretChat()) {
                                        decorateFilePO
                                                .setFileCreator(mContext
                                                        .getResources()
                                                        .getString(
                                                                R.string.mx_conversation_secret_file_download_to));
                                    } else {
                                        decorateFilePO.setFileCreator(String
                                                .format(mContext
                                                                .getString(R.string.mx_my_loadup_conversation_multi),
                                                        conversation.getName()));
                                    }

                                }

                            } else if (conversation.isOCUConversation()) {
                                // 3: OCU conversation
                                decorateFilePO.setOriginal_type(String
                                        .valueOf(3));
                                decorateFilePO
                                        .setFileCreator(String.format(mContext
                                                        .getString(R.string.mx_my_loadup_conversation_ocu),
                                                conversation.getInterlocutor_user_name()));

                            } else {
                                // 2: single-user conversation
                                decorateFilePO.setOriginal_type(String
                                        .valueOf(2));
                                decorateFilePO.setFileCreator(String.format(
                                        mContext.getString(R.string.mx_my_loadup_conversation_to),
                                        conversation.getInterlocutor_user_name()));
                            }

                        } else {
                            // A conversation missing from the local database keeps the server's
                            // origin type and gets the unknown conversation label.
                            decorateFilePO.setFileCreator(mContext
                                    .getString(R.string.mx_my_loadup_unknow_conversation));
                        }

                    } else if (!TextUtils.isEmpty(decorateFilePO.getGroup_id())) {
                        // 4: group (circle)
                        decorateFilePO.setOriginal_type(String.valueOf(4));
                        decorateFilePO.setOriginal_id(String.valueOf(decorateFilePO.getGroup_id()));
                        // As in getFileList, a group hidden from the current identity's display
                        // groups gets the unknown circle label.
                        GroupPO group = getGroupById(decorateFilePO.getOriginal_id());
                        if (null != group) {
                            decorateFilePO
                                    .setFileCreator(String
                                            .format(mContext
                                                            .getString(R.string.mx_my_loadup_circle),
                                                    group.getName()));
                        } else {
                            decorateFilePO.setFileCreator(mContext
                                    .getString(R.string.mx_my_loadup_unknow_circle));
                        }
                    } else {
                        decorateFilePO.setFileCreator(mContext
                                .getString(R.string.mx_my_loadup_unknow));

                    }
                    decorateFilePO.setFileStatus(DownloaderManager.getInstance(mContext).getFileStauts(decorateFilePO));
                    resultFileList.add(decorateFilePO);
                }
                // The labelled files arrive in one success call, in the server's item order.
                mCallBack.success(resultFileList);
            }

            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        httpCallBack.setViewCallBack(callBack);
        MXHttpClientAsync wbHttpClientAsync = new MXHttpClientAsync(httpCallBack);
        wbHttpClientAsync.execute(params);
    }
}

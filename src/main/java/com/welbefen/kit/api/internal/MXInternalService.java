package com.welbefen.kit.api.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.MXHttpRequestInfo;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXDomain;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXUser;
import com.welbefen.kit.api.callback.AppInfoCallback;
import com.welbefen.kit.api.callback.AppLaunchCallback;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.api.callback.UserCallback;
import com.welbefen.kit.internal.common.DownloadedFileActivity;
import com.welbefen.kit.internal.common.MXCollectionActivity;
import com.welbefen.kit.internal.common.NetListActivity;
import com.welbefen.kit.internal.common.bean.PCOnlineStatus;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.Domain;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactDetailMeQRActivity;
import com.welbefen.kit.internal.contact.WorkCircleMyMessageActivity;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.internal.core.service.SafetyDepositBoxService;
import com.welbefen.kit.internal.core.service.WBUserService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.circle.CircleTopicsListActivity;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.http.NameValuePair;

/**
 * What MXAPI does for the host app: opens the kit's screens, looks people and apps up, starts
 * chats, reads unread counts and marks, and sends the host's own HTTP requests through the kit's
 * client (with its server host, token and headers). Calls that need a logged-in user do nothing
 * without one.
 */
public class MXInternalService {

    private static MXInternalService instance;

    private Context context;

    private MXInternalService(Context context) {
        this.context = context;
    }

    public static synchronized MXInternalService getInstance(Context context) {
        if (instance == null) {
            instance = new MXInternalService(context);
        } else {
            instance.setContext(context);
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private UserIdentity currentIdentity() {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        return account == null ? null : account.getCurrentIdentity();
    }

    private void start(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public MXCurrentUser getCurrentUser() {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        UserIdentity identity = currentIdentity();
        if (identity == null) {
            return null;
        }
        MXCurrentUser user = new MXCurrentUser();
        user.setAccountId(account.getAccount_id());
        user.setLoginName(account.getLogin_name());
        user.setEmail(account.getEmail());
        user.setId(identity.getId());
        user.setName(identity.getName());
        user.setAvatarUrl(identity.getAvatar_url());
        user.setMobile(identity.getMobile());
        user.setDept_id(identity.getDept_id());
        user.setDept_code(identity.getDept_code());
        user.setDept_name(identity.getDept_name());
        user.setDept_ref_id(identity.getDept_ref_id());
        user.setId_number(identity.getId_number());
        user.setNetworkID(identity.getNetwork_id());
        user.setNetworkName(identity.getNetwork_name());
        user.setNetwork_unique_name(identity.getNetwork_unique_name());
        List<MXDomain> domains = new ArrayList<MXDomain>();
        for (Domain joined : identity.getDomainMap().values()) {
            MXDomain domain = new MXDomain();
            domain.setId(joined.getId());
            domain.setName(joined.getName());
            domains.add(domain);
        }
        user.setDomains(domains);
        return user;
    }

    public void viewCurrentUser() {
        UserIdentity identity = currentIdentity();
        if (identity != null) {
            WBSysUtils.viewPersonInfo(context, identity.getId());
        }
    }

    public void viewCurrentUserQRCode() {
        UserIdentity identity = currentIdentity();
        if (identity != null) {
            Intent intent = new Intent(context, ContactDetailMeQRActivity.class);
            intent.putExtra(ContactDetailMeQRActivity.USER_AVATAR_URL, identity.getAvatar_url());
            intent.putExtra(ContactDetailMeQRActivity.USER_NAME, identity.getName());
            start(intent);
        }
    }

    public void viewFavorite() {
        start(new Intent(context, MXCollectionActivity.class));
    }

    public void viewMessages() {
        start(new Intent(context, WorkCircleMyMessageActivity.class));
    }

    public void viewUploadedFile() {
        Intent intent = new Intent(context, DownloadedFileActivity.class);
        intent.putExtra(DownloadedFileActivity.REQUEST_TYPE_KEY, DownloadedFileActivity.REQUEST_TYPE_UPLOADED);
        start(intent);
    }

    public void viewDownloadedFile() {
        Intent intent = new Intent(context, DownloadedFileActivity.class);
        intent.putExtra(DownloadedFileActivity.REQUEST_TYPE_KEY, DownloadedFileActivity.REQUEST_TYPE_DOWNLOADED);
        start(intent);
    }

    public void viewNetlist() {
        start(new Intent(context, NetListActivity.class));
    }

    public void viewTopics() {
        Intent intent = new Intent(context, CircleTopicsListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        start(intent);
    }

    public void viewPersonInfo(String personID) {
        try {
            viewPersonInfo(Integer.parseInt(personID.trim()));
        } catch (NumberFormatException e) {
            MXLog.e("MXInternalService", "not a person id: " + personID);
        }
    }

    public void viewPersonInfo(int personID) {
        if (personID > 0) {
            WBSysUtils.viewPersonInfo(context, personID);
        }
    }

    /** Opens the chat with a public (ocu) account, fetching the conversation when it is not local. */
    public void startOcuChat(String personID) {
        final UserIdentity identity = currentIdentity();
        if (identity == null || TextUtils.isEmpty(personID)) {
            return;
        }
        ConversationOcuInfo ocuInfo = MXCacheManager.getInstance().cachedOcuinfo(identity.getId(), personID);
        if (ocuInfo == null && !TextUtils.isDigitsOnly(personID)) {
            return;
        }
        int ocuUserId = ocuInfo != null ? ocuInfo.getOcuUserID() : Integer.parseInt(personID);
        Conversation conversation = DBStoreHelper.getInstance(context)
                .queryConversationByInterlocutor(ocuUserId, identity.getId(), null, false);
        if (conversation != null) {
            openConversation(conversation);
            return;
        }
        new ConversationService().requestConversationByOcu(ocuUserId, new WBViewCallBack(context) {
            @Override
            public void success(Object result) {
                if (result != null) {
                    Conversation created = (Conversation) result;
                    created.setDraft("true");
                    openConversation(created);
                }
            }
        });
    }

    private void openConversation(Conversation conversation) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("conversation_object", conversation);
        WBSysUtils.handleUnreadMessage(context, conversation, intent);
        start(intent);
    }

    public void openConversation(int conversationId, CallbackContext callbackContext) {
        UserIdentity identity = currentIdentity();
        Conversation conversation = identity == null ? null
                : DBStoreHelper.getInstance(context).queryConversationByID(conversationId, identity.getId());
        if (conversation == null) {
            if (callbackContext != null) {
                callbackContext.error("conversation " + conversationId + " not found");
            }
            return;
        }
        MXUIEngine.getInstance().getChatManager().autoEnterChat(context, conversationId);
        if (callbackContext != null) {
            callbackContext.success();
        }
    }

    /** Looks a user up by login name and gives it to the callback (onFail when unknown). */
    public void personInfo(String loginName, final UserCallback callback) {
        callback.onLoading();
        findUsers(new String[]{loginName}, new WBViewCallBack(context) {
            @Override
            @SuppressWarnings("unchecked")
            public void success(Object result) {
                List<MXUser> users = (List<MXUser>) result;
                if (users.isEmpty()) {
                    callback.onFail(new MXError());
                } else {
                    callback.onResult(users.get(0));
                    callback.onSuccess();
                }
            }

            @Override
            public void failure(MXError error) {
                callback.onFail(error);
            }
        });
    }

    /** As personInfo, with the user as JSON. */
    public void personInfo(String loginName, final MXJsonCallBack callback) {
        callback.onLoading();
        findUsers(new String[]{loginName}, new WBViewCallBack(context) {
            @Override
            @SuppressWarnings("unchecked")
            public void success(Object result) {
                List<MXUser> users = (List<MXUser>) result;
                if (users.isEmpty()) {
                    callback.onFail(new MXError());
                } else {
                    callback.onResult(JSON.toJSONString(users.get(0)));
                    callback.onSuccess();
                }
            }

            @Override
            public void failure(MXError error) {
                callback.onFail(error);
            }
        });
    }

    private void findUsers(String[] loginNames, final WBViewCallBack callback) {
        new WBUserService().getSyncUserIdsFromLoginnames(new WBViewCallBack(context) {
            @Override
            @SuppressWarnings("unchecked")
            public void success(Object result) {
                List<MXUser> users = new ArrayList<MXUser>();
                if (result != null) {
                    for (WBPersonPO person : (List<WBPersonPO>) result) {
                        MXUser user = new MXUser();
                        user.setId(person.getId());
                        user.setEmail(person.getEmail());
                        user.setName(person.getName());
                        user.setLoginName(person.getLogin_name());
                        user.setAvatarUrl(person.getAvatar_url());
                        user.setDept_id(person.getDept_id());
                        user.setDept_code(person.getDept_code());
                        user.setDept_name(person.getDept_name());
                        user.setMobile(person.getCellvoice1());
                        users.add(user);
                    }
                }
                callback.success(users);
            }

            @Override
            public void failure(MXError error) {
                callback.failure(error);
            }
        }, loginNames);
    }

    public void chat(String[] loginNames) {
        chat(loginNames, null);
    }

    /**
     * Opens a chat with the users named: the one-to-one conversation (a local draft when there is
     * none yet) for one other person, a new group conversation for several.
     */
    public void chat(String[] loginNames, final MXApiCallback callback) {
        final UserIdentity identity = currentIdentity();
        if (identity == null) {
            return;
        }
        if (callback != null) {
            callback.onLoading();
        }
        findUsers(loginNames, new WBViewCallBack(context) {
            @Override
            @SuppressWarnings("unchecked")
            public void success(Object result) {
                List<String> ids = new ArrayList<String>();
                for (MXUser user : (List<MXUser>) result) {
                    if (user.getId() != identity.getId() && !ids.contains(String.valueOf(user.getId()))) {
                        ids.add(String.valueOf(user.getId()));
                    }
                }
                if (ids.isEmpty()) {
                    if (callback != null) {
                        callback.onFail(new MXError());
                    }
                    return;
                }
                if (ids.size() == 1) {
                    int userId = Integer.parseInt(ids.get(0));
                    Conversation conversation = DBStoreHelper.getInstance(context)
                            .queryConversationByInterlocutor(userId, identity.getId(), null, false);
                    if (conversation == null) {
                        conversation = new Conversation();
                        conversation.setMulti_user("false");
                        conversation.setInterlocutor_user_ids(String.valueOf(userId));
                        conversation.setCreator_id(identity.getId());
                        conversation.setTop_at("");
                        conversation.setUpdate_at(String.valueOf(System.currentTimeMillis()));
                        conversation.setDraft("true");
                        conversation.setCurrent_user_id(identity.getId());
                        conversation.setConversation_id(conversation.hashCode());
                    }
                    openConversation(conversation);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    return;
                }
                new ConversationService().createNewMultiConversation(TextUtils.join(",", ids), null, new WBViewCallBack(context) {
                    @Override
                    public void success(Object created) {
                        if (created == null) {
                            if (callback != null) {
                                callback.onFail(new MXError());
                            }
                            return;
                        }
                        MXContext.getInstance().saveConversationRefreshMark();
                        openConversation((Conversation) created);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void failure(MXError error) {
                        if (callback != null) {
                            callback.onFail(error);
                        }
                    }
                });
            }

            @Override
            public void failure(MXError error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /** Unread chat messages in all the user's networks. */
    public int getAllNetworkConversationTotalUnreadMessageCount() {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null || account.getNetworkIdentifyMap().isEmpty()) {
            return 0;
        }
        String ids = TextUtils.join(",", account.getNetworkIdentifyMap().values());
        return Math.max(0, DBStoreHelper.getInstance(context).getAllConversationUnreadMessageCount(ids));
    }

    /** Unread chat messages in the network (current true), or in all the other networks (false). */
    public int getConversationTotalUnreadMessageCount(boolean current, int networkId) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null) {
            return 0;
        }
        if (current) {
            int userId = getNetworkUserID(networkId);
            return userId == 0 ? 0 : Math.max(0, DBStoreHelper.getInstance(context).getConversationTotalUnreadMessageCount(userId));
        }
        List<String> others = new ArrayList<String>();
        for (Map.Entry<String, String> entry : account.getNetworkIdentifyMap().entrySet()) {
            if (!entry.getKey().equals(String.valueOf(networkId))) {
                others.add(entry.getValue());
            }
        }
        return others.isEmpty() ? 0
                : Math.max(0, DBStoreHelper.getInstance(context).getAllConversationUnreadMessageCount(TextUtils.join(",", others)));
    }

    public int getSecretConversationTotalUnreadMessageCount(int conversationUid) {
        return Math.max(0, DBStoreHelper.getInstance(context).getSecretConversationTotalUnreadMessageCount(conversationUid));
    }

    /** The user's id in the network, 0 when the user is not in it. */
    public int getNetworkUserID(int networkId) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        String id = account == null ? null : account.getNetworkIdentifyMap().get(String.valueOf(networkId));
        return id == null ? 0 : Integer.parseInt(id);
    }

    public boolean checkCircleUnreadMark(int networkId) {
        int userId = getNetworkUserID(networkId);
        return userId != 0 && MXPreferenceEngine.getInstance(context).checkCircleTotalUnreadMark(String.valueOf(userId));
    }

    /** Makes the network the current one; false when the user is not in it. */
    public boolean switchNetwork(Context context, int networkId) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null || getNetworkUserID(networkId) == 0) {
            return false;
        }
        MXUIEngine.getInstance().getChatManager().switchNetwork(networkId);
        return true;
    }

    public void forceRefreshCircle() {
        context.sendBroadcast(new Intent("com.welbefen.forcerefresh"), MXKit.getInstance().getAppSignaturePermission());
    }

    /** The circle reloads itself the next time it shows. */
    public void setCircleAutoRefresh() {
        MXContext.getInstance().saveCircleRefreshMark();
    }

    /** Creates a shared graph (link card) and gives the server's answer as JSON. */
    public void createGraph(Activity activity, ConversationGraph graph, String[] selectableIds, final MXJsonCallBack callBack) {
        callBack.onLoading();
        new ConversationService().createGraph(activity, graph, selectableIds, new WBViewCallBack(activity) {
            @Override
            public void success(Object result) {
                callBack.onResult(result == null ? null : JSON.toJSONString(result));
                callBack.onSuccess();
            }

            @Override
            public void failure(MXError error) {
                callBack.onFail(error);
            }
        });
    }

    /** The apps of the user's app center. */
    public void getAppCenterInfos(AppInfoCallback callBack) {
        UserIdentity identity = currentIdentity();
        if (identity == null) {
            callBack.onFail(new MXError());
            return;
        }
        callBack.onLoading();
        List<MXAppInfo> apps = new ArrayList<MXAppInfo>();
        for (AppInfo app : new AppCenterService().loadAppList(context, identity.getId())) {
            MXAppInfo info = new MXAppInfo();
            info.setId(app.getId());
            info.setAppID(app.getApp_id());
            info.setOid(app.getOid());
            info.setName(app.getName());
            info.setAvatarUrl(app.getAvatar_url());
            info.setType(app.getType());
            apps.add(info);
        }
        callBack.onResult(apps);
        callBack.onSuccess();
    }

    /** Launches the app, with onTap as the query of its launch address. */
    public void launchAppInfo(MXAppInfo appInfo, String onTap, boolean isSingle, AppLaunchCallback callback) {
        NativeOperation operation = new NativeOperation();
        operation.construct(UrlAppLaunchHelper.NATIVE_LAUNCH_APP + appInfo.getAppID()
                + (TextUtils.isEmpty(onTap) ? "" : "?" + onTap));
        UrlAppLaunchHelper.getInstance().launch(context, operation, callback);
    }

    public void invokeRequest(MXHttpRequestInfo info, MXRequestCallBack back) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.valueOf(info.getMethod().toUpperCase()));
        params.setHttpUrl(info.getRequestUrl());
        params.setParams(info.getParams());
        params.setParameters(info.getParamsStr());
        params.setContentType(info.getContentType());
        params.setAjax(info.isAjax());
        params.setSilent(info.isSilent());
        if (info.getHeaders() != null) {
            params.setHeaders(new TreeMap<String, String>(info.getHeaders()));
        }
        if (info.getFileUrls() != null && !info.getFileUrls().isEmpty()) {
            List<UploadFile> files = new ArrayList<UploadFile>();
            for (String path : info.getFileUrls()) {
                files.add(new UploadFile(new File(path.startsWith("file://") ? path.substring(7) : path)));
            }
            params.setFiles(files);
        }
        send(params, back);
    }

    /** A request with the method first: as the ten-argument form, with no body, content type or cookies. */
    public void invokeRequest(String method, String url, List<NameValuePair> params, TreeMap<String, String> headers,
                              List<String> checkTokenPath, MXRequestCallBack back) {
        invokeRequest(method, url, params, null, null, headers, null, checkTokenPath, false, back);
    }

    /**
     * A request to paths (on the server host, or a full URL). The cookies the WebView holds for
     * cookiesDomain go along; for an address containing one of checkTokenPath the user's token is
     * sent even when it is not on the server host. Every caller (through MXAPI's overloads too)
     * passes the HTTP method first and the address second, e.g. ("POST", "/api/v1/registers").
     */
    public void invokeRequest(String method, String paths, List<NameValuePair> queryValues, String requestBody,
                              String contentType, TreeMap<String, String> headers, List<String> cookiesDomain,
                              List<String> checkTokenPath, boolean isAjax, MXRequestCallBack back) {
        TreeMap<String, String> allHeaders = headers == null ? new TreeMap<String, String>() : new TreeMap<String, String>(headers);
        if (cookiesDomain != null) {
            List<String> cookies = new ArrayList<String>();
            for (String domain : cookiesDomain) {
                String cookie = CookieManager.getInstance().getCookie(domain);
                if (!TextUtils.isEmpty(cookie)) {
                    cookies.add(cookie);
                }
            }
            if (!cookies.isEmpty()) {
                allHeaders.put("Cookie", TextUtils.join("; ", cookies));
            }
        }
        if (checkTokenPath != null && paths != null && MXPreferenceEngine.getInstance(context).getUserToken() != null) {
            for (String path : checkTokenPath) {
                if (path != null && paths.contains(path)) {
                    allHeaders.put("Authorization", "Bearer " + MXPreferenceEngine.getInstance(context).getUserToken().getAccess_token());
                    break;
                }
            }
        }
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.valueOf(method.toUpperCase()));
        params.setHttpUrl(paths);
        params.setParams(queryValues);
        params.setParameters(requestBody);
        params.setContentType(contentType);
        params.setAjax(isAjax);
        params.setHeaders(allHeaders.isEmpty() ? null : allHeaders);
        send(params, back);
    }

    private void send(RequestParams params, MXRequestCallBack back) {
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(back);
        new MXHttpClientAsync(callBack).execute(params);
    }

    public void requestSMSVerifyCode(String phoneNumber, final MXApiCallback callback) {
        callback.onLoading();
        new WBUserService().requestSMSVerifyCode(phoneNumber, new WBViewCallBack(context) {
            @Override
            public void success(Object result) {
                callback.onSuccess();
            }

            @Override
            public void failure(MXError error) {
                callback.onFail(error);
            }
        });
    }

    /** The SMS code for a phone, after the graphic code (verifyCode) of the captcha gsPath. */
    public void requestSMSVerifyCode(String phoneCode, String verifyCode, String gsPath, MXRequestCallBack handler) {
        new WBUserService().requestSMSVerifyCode(phoneCode, gsPath, verifyCode, handler);
    }

    public void requestGraphicVerifyCode(MXRequestCallBack back) {
        new WBUserService().requestGraphicVerifyCode(back);
    }

    /** Deletes the conversation's messages on this device. */
    public void removeConversationMessage(int conversationId) {
        UserIdentity identity = currentIdentity();
        if (identity == null) {
            throw new IllegalStateException("no user");
        }
        DBStoreHelper db = DBStoreHelper.getInstance(context);
        List<ConversationMessage> messages = db.queryMessageList(conversationId, identity.getId(), 0, Integer.MAX_VALUE);
        if (messages != null && !messages.isEmpty()) {
            db.deleteMessages(messages, identity.getId());
        }
        ConversationMessageCache.getInstance().clearConversationMessages(conversationId);
        ChatController.getInstance().refreshChatList(context);
    }

    /** Forgets the downloaded files and deletes them from the download folder. */
    public void deleteMyDownloadFiles(Context context) {
        FileDBService.getInstance(context).deleteMyDownloadFiles();
        String root = MXKit.getInstance().getKitConfiguration().getDownloadFileRoot();
        if (!TextUtils.isEmpty(root)) {
            FileUtils.deleteSubFileOrDirectory(new File(root), false);
        }
    }

    /**
     * Turns "mute while a desktop client is online" for the network's account on when it is off
     * and off when it is on; the server's answer goes to the callback.
     */
    public void disturbSet(int networkId, MXRequestCallBack callback) {
        final int userId = getNetworkUserID(networkId);
        final PCOnlineStatus status = MXCacheManager.getInstance().getPCOnlineStatus(userId);
        final boolean mute = status == null || !status.isMute_if_desktop_login();
        final MXRequestCallBack back = callback;
        new ConversationService().muteIfDesktopLogin(mute, new WBViewCallBack(context) {
            @Override
            public void success(Object result) {
                if (status != null) {
                    status.setMute_if_desktop_login(mute);
                    MXCacheManager.getInstance().setPCOnlineStatus(status, userId);
                }
                back.success(result);
            }

            @Override
            public void failure(MXError error) {
                back.failure(error);
            }
        });
    }

    /** Asks the server for the safety box's random code and keeps it for the current account. */
    public void getSafetyDepositRandomCode(final Context context, int networkId) {
        final UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null) {
            return;
        }
        new SafetyDepositBoxService().getRandomCode(new WBViewCallBack(context) {
            @Override
            public void success(Object result) {
                if (result != null) {
                    MXAPI.getInstance(context).saveKeyValue(context, "randomcode_" + account.getAccount_id(), (String) result);
                }
            }
        });
    }

    /** Gives the unread mail count as {"unread_count": n}. */
    public void checkNewMail(Context context, MXRequestCallBack callback) {
        JSONObject result = new JSONObject();
        result.put("unread_count", MXMail.getInstance().queryMailUnreadCount(context));
        callback.success(result);
    }
}

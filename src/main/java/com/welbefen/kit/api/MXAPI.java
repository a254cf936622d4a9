/*
 * Gives host apps one entry point into the kit's chat, circle, contacts, web, mail and security
 * features. Most instance methods hand off to a static MXInternalService and quietly do nothing,
 * or return a default, when that service is null. The other methods build Intents for kit
 * activities, park share payloads in the MXContext singleton before starting a selector, or call
 * preference, cache, database and crypto helpers directly. getInstance(context) creates the
 * service on its first call, and each later call swaps in the caller's context. Pickers that
 * report a result back store their callback in MXCallbackHost, and only the returned key travels
 * in the Intent.
 */
package com.welbefen.kit.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.AddressContactsCallback;
import com.welbefen.kit.api.callback.AppInfoCallback;
import com.welbefen.kit.api.callback.AppLaunchCallback;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.api.callback.UserCallback;
import com.welbefen.kit.api.internal.App2AppBlankActivity;
import com.welbefen.kit.api.internal.MXCallbackHost;
import com.welbefen.kit.api.internal.MXInternalService;
import com.welbefen.kit.internal.circle.NewMessageShareGraphActivity;
import com.welbefen.kit.internal.circle.NewMessageTextActivity;
import com.welbefen.kit.internal.common.ContactsConfigActivity;
import com.welbefen.kit.internal.common.SafetyDepositBoxNewActivity;
import com.welbefen.kit.internal.common.SystemChangePasswordActivity;
import com.welbefen.kit.internal.common.bean.TunnelWhite;
import com.welbefen.kit.internal.common.bean.TunnelWhiteList;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.AESUtil;
import com.welbefen.kit.internal.common.util.CommonUtils;
import com.welbefen.kit.internal.common.util.MD5Util;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactPublicGridActivity;
import com.welbefen.kit.internal.contact.GroupContactActivity;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.http.KeyStoreUtils;
import com.welbefen.kit.internal.core.http.MXCustomTrustManager;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.internal.screenlock.PasswordEntryHelper;
import com.welbefen.kit.internal.screenlock.SystemSettingGesturePasswordActivity;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerIdentifyDialog;
import com.welbefen.kit.internal.sso.SSOLoginActivity;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.permission.rom.RomUtils;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.chat.LocationActivity;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.ui.domain.DomainActivity;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.Serializable;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.http.NameValuePair;

public class MXAPI {


    /**
     * Log tag used whenever this class catches and logs an exception.
     */
    private final static String TAG = "mx_app_warning";
    /**
     * Created on the first getInstance call and reused after that; the constructor is private, so
     * there is no other way to get one.
     */
    private static MXAPI instance = null;
    /**
     * Static, so every caller shares it. It stays null until getInstance runs, which is why each
     * forwarding method checks it before use.
     */
    private static MXInternalService mInternalService;

    private MXAPI() {

    }

    /**
     * Builds the singleton and the service once; after that it only resets the service's context.
     * The newest caller's context applies to everyone: if activity A calls this and then activity
     * B does, A's later calls run against B's context.
     */
    public static MXAPI getInstance(Context context) {
        if (instance == null) {
            instance = new MXAPI();
        }

        if (mInternalService == null) {
            mInternalService = MXInternalService.getInstance(context);
        } else {
            mInternalService.setContext(context);
        }

        return instance;
    }

    /**
     * 获取当前用户的信息
     *
     * @return null 或者MXUser 对象.
     */
    public MXCurrentUser currentUser() {
        // Returns null rather than throwing when getInstance has never been called.
        if (mInternalService != null) {
            return mInternalService.getCurrentUser();
        } else {
            return null;
        }
    }

    public int getCurrentUserPermission() {
        // Reads the cached account, not the service, so this works even before getInstance has
        // been called.
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        if (user == null || user.getCurrentIdentity() == null) {
            // Falls back to 1 when there is no cached user or no current identity; otherwise it
            // returns that identity's utype unchanged.
            return 1;
        } else {
            return user.getCurrentIdentity().getUtype();
        }
    }

    /**
     * 访问当前用户信息界面
     */
    public void viewCurrentUser() {
        if (mInternalService != null) {
            mInternalService.viewCurrentUser();
        }
    }

    public void viewCurrentUserQRCode() {
        if (mInternalService != null) {
            mInternalService.viewCurrentUserQRCode();
        }
    }

    /**
     * 访问收藏
     */
    public void viewFavorite() {
        if (mInternalService != null) {
            mInternalService.viewFavorite();
        }
    }

    public void viewMessages() {
        if (mInternalService != null) {
            mInternalService.viewMessages();
        }
    }

    /**
     * 访问上传文件信息界面
     */
    public void viewUploadedFile() {
        if (mInternalService != null) {
            mInternalService.viewUploadedFile();
        }
    }

    /**
     * 访问下载文件界面
     */
    public void viewDownloadedFile() {
        if (mInternalService != null) {
            mInternalService.viewDownloadedFile();
        }
    }

    /**
     * 访问我的网络列表界面
     */
    public void viewNetworkList() {
        if (mInternalService != null) {
            mInternalService.viewNetlist();
        }
    }

    /**
     * Forwards the ID unchanged; unlike viewPersonInfo, a null or empty ID is not filtered out
     * here.
     */
    public void startOcuChat(String personID) {
        if (mInternalService != null) {
            mInternalService.startOcuChat(personID);
        }
    }

    /**
     * 访问指定用户的信息界面
     *
     * @param personID
     */
    public void viewPersonInfo(String personID) {
        // A null or empty ID is dropped silently, with no feedback to the caller.
        if (personID == null || "".equals(personID))
            return;

        if (mInternalService != null) {
            mInternalService.viewPersonInfo(personID);
        }
    }


    /**
     * 查询指定用户的信息，需要填写指定用户的账号名。
     *
     * @param loginName : 用户的账号名称
     * @param callback  回调函数，会返回用户的信息
     */
    public void personInfo(String loginName, UserCallback callback) {
        // An empty or null login name returns at once, and the callback is never called, so
        // callers should not wait on it in that case.
        if (loginName == null || "".equals(loginName))
            return;

        if (mInternalService != null) {
            mInternalService.personInfo(loginName, callback);
        }
    }

    /**
     * 查询指定用户的信息，需要填写指定用户的账号名。
     *
     * @param loginName : 用户的账号名称
     * @param back      回调函数，会返回用户的信息
     */
    public void personInfo(String loginName, MXJsonCallBack back) {
        // Same guard as the UserCallback overload: an empty name means the JSON callback is never
        // called.
        if (loginName == null || "".equals(loginName))
            return;

        if (mInternalService != null) {
            mInternalService.personInfo(loginName, back);
        }
    }

    public void chat(String[] loginName, MXApiCallback callback) {
        // A null or zero-length array returns without calling the callback.
        if (loginName == null || loginName.length == 0)
            return;

        if (mInternalService != null) {
            mInternalService.chat(loginName, callback);
        }
    }

    public void chat(String[] loginName) {
        if (loginName == null || loginName.length == 0)
            return;

        if (mInternalService != null) {
            mInternalService.chat(loginName);
        }
    }

    /**
     * 打开对话界面
     *
     * @param conversation_id
     */
    public void openConversation(int conversation_id) {
        // Delegates with a null CallbackContext, so no Cordova result is sent back.
        openConversation(conversation_id, null);
    }

    public void openConversation(int conversation_id, final CallbackContext context) {
        // Conversation IDs of zero or below are ignored. shareToChatAuto, by contrast, accepts
        // zero.
        if (conversation_id <= 0)
            return;

        if (mInternalService != null) {
            mInternalService.openConversation(conversation_id, context);
        }

    }

    /**
     * MX提供的默认打开群聊列表界面
     *
     * @param context
     */
    public void showGroupchatList(Context context) {
        // Starts the group chat list with a plain Intent and no flags, so the given context has to
        // be one that can start activities.
        Intent i = new Intent(context, GroupContactActivity.class);
        context.startActivity(i);
    }

    /**
     * MX提供的默认打开外部单元界面
     *
     * @param context
     */
    public void showOCUList(Context context) {
        Intent i = new Intent(context, ContactPublicGridActivity.class);
        context.startActivity(i);
    }

    /**
     * MX提供的修改密码界面
     *
     * @param context
     */
    public void changePassword(Context context) {
        Intent i = new Intent(context, SystemChangePasswordActivity.class);
        context.startActivity(i);
    }

    /**
     * 重设密码，内部使用webview实现
     *
     * @param context
     */
    public void resetPassword(Context context, String path) {
        // An empty or null path returns before WebView support is switched on.
        if (TextUtils.isEmpty(path))
            return;
        // Turns WebView support on before the web activity starts.
        WBSysUtils.setWebViewEnabled(context, true);
        Intent i = new Intent(context, MXWebActivity.class);
        // A relative path gets the configured server host put in front of it, so "/pwd/reset"
        // becomes host + "/pwd/reset". Anything starting with "http", which includes "https", is
        // used as it is.
        if (!path.startsWith("http")) {
            path = MXKit.getInstance().getKitConfiguration().getServerHost() + path;
        }
        i.putExtra("MXKIT_WEB_LAUNCH_URL", path);
        i.putExtra("MXKIT_WEB_LAUNCH_TITLE", context.getResources()
                .getString(R.string.mx_web_page_title_reset_password));
        // This config hides the option menu and the toolbar but keeps the page title. Its launch
        // URL is the already-prefixed path, so it matches the URL extra.
        AppPluginConfig config = new AppPluginConfig();
        config.setHideOptionMenu(true);
        config.setHideToolbar(true);
        config.setHideWebViewTitle(false);
        config.setLaunchUrl(path);
        i.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", config);
        context.startActivity(i);
    }

    public void contactsConfig(Context context) {
        Intent i = new Intent(context, ContactsConfigActivity.class);
        context.startActivity(i);
    }

    public void selectUser(Context context, String title, boolean isMulit, boolean hasAllItem, UserCallback callback) {
        // The callback is registered first. A null key means registration failed, and then no
        // activity starts at all.
        String key = MXCallbackHost.getInstance().putCallback(callback);
        if (key == null)
            return;

        // App2AppBlankActivity picks its flow from app2appType; both selectUser overloads use the
        // same value, 100.
        Intent i = new Intent(context, App2AppBlankActivity.class);
        i.putExtra("app2appType", 100);
        i.putExtra("callbackKey", key);
        i.putExtra("mxinterface_selectuser", isMulit);
        i.putExtra("mxinterface_selectuser_all", hasAllItem);
        i.putExtra("mxinterface_selectuser_title", title);
        context.startActivity(i);
    }

    /**
     * Same as the overload above, plus a list of preselected person IDs.
     */
    public void selectUser(Context context, String title, boolean isMulit, boolean hasAllItem, List<String> selected, UserCallback callback) {
        String key = MXCallbackHost.getInstance().putCallback(callback);
        if (key == null)
            return;

        Intent i = new Intent(context, App2AppBlankActivity.class);
        i.putExtra("app2appType", 100);
        i.putExtra("callbackKey", key);
        i.putExtra("mxinterface_selectuser", isMulit);
        // The cast only passes if the runtime List is Serializable, such as an ArrayList.
        // Otherwise it throws ClassCastException before the activity starts; a null list passes.
        i.putExtra("mxinterface_selectuser_person_id", (Serializable) selected);
        i.putExtra("mxinterface_selectuser_all", hasAllItem);
        i.putExtra("mxinterface_selectuser_title", title);
        context.startActivity(i);
    }

    public void selectAddressContacts(Context context, String title, AddressContactsCallback callback) {
        // Same callback-key pattern as selectUser, but with its own app2appType (103) and title
        // extra.
        String key = MXCallbackHost.getInstance().putCallback(callback);
        if (key == null)
            return;
        Intent i = new Intent(context, App2AppBlankActivity.class);
        i.putExtra("app2appType", 103);
        i.putExtra("mxinterface_select_address_title", title);
        i.putExtra("callbackKey", key);
        context.startActivity(i);
    }

    /**
     * 分享到聊天
     *
     * @param context
     * @param link
     */
    public void shareToChat(Context context, ShareLink link) {
        // Sends the link with is_need_share_confirm set to false and no app name.
        Intent i = new Intent(context, App2AppBlankActivity.class);
        i.putExtra("app2appType", 101);
        i.putExtra("is_need_share_confirm", false);
        i.putExtra("SHARE_LINK", link);
        context.startActivity(i);
    }

    /**
     * 分享到聊天，带应用名称
     *
     * @param context
     * @param link
     * @param appName
     * @param confirmAfterShare
     */
    public void shareToChat(Context context, ShareLink link, String appName, boolean confirmAfterShare) {
        // This overload never sets is_need_share_confirm, so the receiver gets its own default for
        // it. It adds the app name and the confirm-after-share flag instead.
        Intent i = new Intent(context, App2AppBlankActivity.class);
        i.putExtra("app2appType", 101);
        i.putExtra("SHARE_LINK", link);
        i.putExtra("com.welbefen.intent.share.APP_NAME", appName);
        i.putExtra("app2app_confirm_after_share", confirmAfterShare);
        context.startActivity(i);
    }

    /**
     * 分享位置信息到系统聊天
     *
     * @param context   提供打开Activity 的环境
     * @param name      位置的名称
     * @param address   位置的地址
     * @param url       位置的地图缩略图地址
     * @param latitude  纬度
     * @param longitude 经度
     */
    public void shareLocationToChat(Context context, String name, String address, String url, double latitude, double longitude) {
        // Packs the location fields into one JSON string and sends it as a custom chat message of
        // type "mx_location". Latitude and longitude are stored as JSON numbers, not strings.
        Intent i = new Intent(context, App2AppBlankActivity.class);
        i.putExtra("app2appType", 104);
        JSONObject json = new JSONObject();
        json.put("MXLocationImage", url);
        json.put("MXLocationName", name);
        json.put("MXLocationAddress", address);
        json.put("MXLatitude", latitude);
        json.put("MXLongitude", longitude);
        MXChatPluginMessge message = new MXChatPluginMessge(json.toString(), "mx_location");
        i.putExtra("CUSTOM_MESSAGE", message);
        context.startActivity(i);
    }

    /**
     * 自动分享到聊天
     *
     * @param context
     * @param shareLink
     * @param conversationId
     * @param jsonCallBack
     */
    public void shareToChatAuto(final Context context, ShareLink shareLink, int conversationId,
                                final MXJsonCallBack jsonCallBack) {
        // A negative conversation ID or a null link fails at once through the callback, so
        // jsonCallBack must not be null. An ID of 0 gets past this check.
        if (conversationId < 0 || shareLink == null) {
            MXError error = new MXError();
            error.setMessage("\u53c2\u6570\u9519\u8bef");
            jsonCallBack.onFail(error);
            return;
        }
        // The chat manager does the actual share and reports back through the same callback.
        MXUIEngine.getInstance().getChatManager().shareToChatAuto(context, conversationId, shareLink, jsonCallBack);
    }

    /**
     * 分享到圈子
     *
     * @param context
     * @param link
     * @param appName
     * @param confirmAfterShare
     */
    public void shareToCircle(Context context, ShareLink link, String appName, boolean confirmAfterShare) {
        // Unlike the chat version, this one asks the receiver for share confirmation
        // (is_need_share_confirm true). It also passes the app name and the confirm-after-share
        // flag.
        Intent i = new Intent(context, App2AppBlankActivity.class);
        i.putExtra("app2appType", 102);
        i.putExtra("SHARE_LINK", link);
        i.putExtra("is_need_share_confirm", true);
        i.putExtra("com.welbefen.intent.share.APP_NAME", appName);
        i.putExtra("app2app_confirm_after_share", confirmAfterShare);
        context.startActivity(i);
    }

    /**
     * 分享到圈子
     *
     * @param context
     * @param link
     */
    public void shareToCircle(Context context, ShareLink link) {
        // The short form turns share confirmation off and sends no app name.
        Intent i = new Intent(context, App2AppBlankActivity.class);
        i.putExtra("app2appType", 102);
        i.putExtra("is_need_share_confirm", false);
        i.putExtra("SHARE_LINK", link);
        context.startActivity(i);
    }

    /**
     * 自动分享到圈子
     *
     * @param context 宿主上下文
     * @param circleId 圈子ID
     * @param frompackage 来源包名
     * @param shareLink 分享的内容
     * @param apiCallback 分享的回调
     */
    public void shareToCircleAuto(Context context, int circleId, ShareLink shareLink, String frompackage, final MXApiCallback apiCallback) {
        // Same guard as shareToChatAuto, except the error text comes from a string resource, so
        // context must not be null either.
        if (circleId < 0 || shareLink == null) {
            MXError error = new MXError();
            error.setMessage(context.getResources().getString(R.string.mx_error_msg_parameter_error));
            apiCallback.onFail(error);
            return;
        }
        MXUIEngine.getInstance().getCircleManager().shareToCircle(context, circleId, shareLink, frompackage, apiCallback);
    }


    /**
     * 文本分享到聊天
     *
     * @param context
     * @param text
     */
    public void shareTextToChat(Context context, String text) {
        // A null text is ignored, but an empty string still opens the selector.
        if (text == null) {
            return;
        }

        // The content itself is not put in the Intent. It is parked in MXContext, and the Intent
        // carries only the data-type code. The codes line up between chat and circle: 0 text, 1
        // one image, 2 several images, 7 a file path, 8 several file URIs.
        Intent intent = new Intent(context, ConversationSelecterActivity.class);
        intent.putExtra("app2app_data_type", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        MXContext.getInstance().setHoldedShareContent(text);
        context.startActivity(intent);
    }

    /**
     * 图片分享到聊天
     *
     * @param context
     * @param imageUri
     */
    public void shareImageToChat(Context context, Uri imageUri) {
        if (imageUri == null) {
            return;
        }

        // Same parking pattern as shareTextToChat, with data-type code 1 for a single image URI.
        Intent intent = new Intent(context, ConversationSelecterActivity.class);
        intent.putExtra("app2app_data_type", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        MXContext.getInstance().setHoldedShareContent(imageUri);
        context.startActivity(intent);
    }

    /**
     * 多张图片分享到聊天
     *
     * @param context
     * @param imageUris
     */
    public void shareImagesToChat(Context context, List<Uri> imageUris) {
        // A null or empty list is treated as nothing to share.
        if (imageUris == null || imageUris.isEmpty()) {
            return;
        }

        Intent intent = new Intent(context, ConversationSelecterActivity.class);
        intent.putExtra("app2app_data_type", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        MXContext.getInstance().setHoldedShareContent(imageUris);
        context.startActivity(intent);
    }

    /**
     * 分享文件到聊天
     *
     * @param context
     * @param filePath
     */
    public void shareFileToChat(Context context, String filePath) {
        // TextUtils.isEmpty catches both null and "".
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        Intent intent = new Intent(context, ConversationSelecterActivity.class);
        intent.putExtra("app2app_data_type", 7);
        // The single-file share starts in a new task. The other chat shares use
        // FLAG_ACTIVITY_TASK_ON_HOME.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MXContext.getInstance().setHoldedShareContent(filePath);
        context.startActivity(intent);
    }

    /**
     * 多个文件分享到聊天
     *
     * @param context
     * @param fileUris
     */
    public void shareFilesToChat(Context context, List<Uri> fileUris) {
        if (fileUris == null || fileUris.isEmpty()) {
            return;
        }

        Intent intent = new Intent(context, ConversationSelecterActivity.class);
        intent.putExtra("app2app_data_type", 8);
        intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        MXContext.getInstance().setHoldedShareContent(fileUris);
        context.startActivity(intent);
    }

    /**
     * 分享到邮件
     */
    public void shareToMail(Context context, Uri shareUri) {
        if (shareUri == null) {
            return;
        }
        // Opens the mail composer, passing the caller's package name as the browser application_id
        // extra. The URI is parked in MXContext, not put in the Intent.
        Intent mailIntent = new Intent(context, MessageCompose.class);
        mailIntent.putExtra("com.android.browser.application_id", context.getPackageName());
        MXContext.getInstance().setHoldedShareContent(shareUri);
        context.startActivity(mailIntent);
    }

    /**
     * 文本分享到微圈
     *
     * @param context
     * @param text
     */
    public void shareTextToCircle(Context context, String text) {
        if (text == null) {
            return;
        }

        // Builds a link card from the text. The thumbnail is the server host plus a fixed image
        // path and the app version, so version "3.1" gives host + "/images/update.png?vc=3.1". The
        // URL is the first URL found in the text, and the title is the whole text.
        ShareLink shareLink = new ShareLink();
        shareLink.setThumbnail(MXKit.getInstance().getKitConfiguration().getServerHost() + "/images/update.png?vc=" + MXKit.getInstance().getAppVersionName());
        shareLink.setUrl(CommonUtils.getFirstURLFromTextContent(text));
        shareLink.setTitle(text);
        Intent intent = new Intent(context, NewMessageShareGraphActivity.class);
        intent.putExtra("app2app_data_type", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
        MXContext.getInstance().setHoldedShareContent(text);

        // Needs a cached current user with a current identity, because both are dereferenced
        // without checks. That identity's ID picks which circle share draft to clear before the
        // compose screen opens.
        int currentNetworkId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        MXPreferenceEngine.getInstance(context).clearCircleShareDraft(currentNetworkId);
        context.startActivity(intent);
    }

    /**
     * 图片分享到微圈
     *
     * @param context
     * @param imageUri
     */
    public void shareImageToCircle(Context context, Uri imageUri) {
        if (imageUri == null) {
            return;
        }

        // Images go to NewMessageTextActivity, while text goes to the share-graph activity. The
        // data-type codes are the same as in the chat shares.
        Intent intent = new Intent(context, NewMessageTextActivity.class);
        intent.putExtra("app2app_data_type", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        MXContext.getInstance().setHoldedShareContent(imageUri);
        context.startActivity(intent);
    }

    /**
     * 多张图片分享到微圈
     *
     * @param context
     * @param imageUris
     */
    public void shareImagesToCircle(Context context, List<Uri> imageUris) {
        // A null or empty list returns without opening anything.
        if (imageUris == null || imageUris.isEmpty()) {
            return;
        }

        Intent intent = new Intent(context, NewMessageTextActivity.class);
        intent.putExtra("app2app_data_type", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        MXContext.getInstance().setHoldedShareContent(imageUris);
        context.startActivity(intent);
    }

    /**
     * 分享文件到微圈
     *
     * @param context
     * @param filePath
     */
    public void shareFileToCircle(Context context, String filePath) {
        // Starts in a new task like shareFileToChat, but with no emptiness check on filePath here.
        Intent intent = new Intent(context, NewMessageTextActivity.class);
        intent.putExtra("app2app_data_type", 7);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MXContext.getInstance().setHoldedShareContent(filePath);
        context.startActivity(intent);
    }

    /**
     * 多个文件分享到微圈
     *
     * @param context
     * @param fileUris
     */
    public void shareFilesToCircle(Context context, List<Uri> fileUris) {
        // A null or empty list returns early, the same as the chat variant.
        if (fileUris == null || fileUris.isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, NewMessageTextActivity.class);
        intent.putExtra("app2app_data_type", 8);
        intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        MXContext.getInstance().setHoldedShareContent(fileUris);
        context.startActivity(intent);
    }

    /**
     * The network ID string goes into the "appId" extra, and the source package into
     * "package_name".
     */
    public void startSSOLogin(Context context, String networkId, String sourcePackage) {
        Intent intent = new Intent(context, SSOLoginActivity.class);
        intent.setFlags((Intent.FLAG_ACTIVITY_TASK_ON_HOME));
        intent.putExtra("appId", networkId);
        intent.putExtra("package_name", sourcePackage);
        context.startActivity(intent);
    }

    /**
     * 获取所有有未读消息的网络消息数量
     *
     * @return
     */
    public int queryAllNetworkChatUnread() {
        // Returns 0 when the service is missing, which looks the same as having no unread
        // messages.
        int number = 0;
        if (mInternalService != null) {
            number = mInternalService.getAllNetworkConversationTotalUnreadMessageCount();
        }
        return number;
    }

    /**
     * 获取当前网络消息未读数量
     *
     * @param networkId
     * @return
     */
    public int queryNetworkChatUnread(int networkId) {
        int number = 0;
        if (mInternalService != null) {
            // Passing true counts the given network; queryNonCurrentNetworkChatUnread passes false
            // to the same service method.
            number = mInternalService.getConversationTotalUnreadMessageCount(true, networkId);
        }
        return number;

    }

    /**
     * 获取密聊消息未读数
     *
     * @param conversationUid
     * @return 未读数
     */
    public int queryNetworkSecretChatUnread(int conversationUid) {
        int number = 0;
        if (mInternalService != null) {
            // Looked up by conversation UID, not network ID; returns 0 when the service is
            // missing.
            number = mInternalService.getSecretConversationTotalUnreadMessageCount(conversationUid);
        }
        return number;
    }

    /**
     * 获取非当前网络消息未读数量
     *
     * @param networkId
     * @return
     */
    public int queryNonCurrentNetworkChatUnread(int networkId) {
        int number = 0;
        if (mInternalService != null) {
            // Same service call as queryNetworkChatUnread, but with the flag false.
            number = mInternalService.getConversationTotalUnreadMessageCount(false, networkId);
        }
        return number;
    }

    /**
     * 查询是否有未读的圈子消息
     */
    public boolean checkNetworkCircleUnread(int networkId) {
        boolean isUnRead = false;
        if (mInternalService != null) {
            // Returns false both when there is no unread circle mark and when the service is
            // missing.
            isUnRead = mInternalService.checkCircleUnreadMark(networkId);
        }
        return isUnRead;
    }


    /**
     * 切换网络
     *
     * @param context
     * @param networkId
     */
    public boolean switchNetwork(Context context, int networkId) {
        boolean result = false;
        // Returns true only when the service exists and reports that the switch succeeded.
        if (mInternalService != null && mInternalService.switchNetwork(context, networkId)) {
            result = true;
        }
        return result;
    }

    /**
     * 强制刷新微圈
     */
    public void forceRefreshCircle() {
        if (mInternalService != null) {
            mInternalService.forceRefreshCircle();
        }
    }

    /**
     * 设置微圈自动刷新标志
     */
    public void setCircleAutoRefresh() {
        if (mInternalService != null) {
            mInternalService.setCircleAutoRefresh();
        }
    }

    /**
     * Forwards the graph, the selectable IDs and the callback; when the service is null the
     * callback is never called.
     */
    public void createGraph(Activity context, ConversationGraph graph, String[] selectableIds, MXJsonCallBack jsonCallBack) {
        if (mInternalService != null) {
            mInternalService.createGraph(context, graph, selectableIds, jsonCallBack);
        }
    }

    /**
     * 获取应用中心应用
     *
     * @param callBack
     */
    public void getAppCenterInfos(AppInfoCallback callBack) {
        if (mInternalService != null) {
            mInternalService.getAppCenterInfos(callBack);
        }
    }

    /**
     * 打开应用
     *
     * @param mxAppInfo
     * @param appLaunchCallback
     */
    @Deprecated
    public void launchAppInfo(MXAppInfo mxAppInfo, AppLaunchCallback appLaunchCallback) {
        // The deprecated overloads chain down: this one adds a null onTap, and the next adds
        // isBackgroundLaunch = false.
        launchAppInfo(mxAppInfo, null, appLaunchCallback);
    }

    /**
     * 打开应用
     *
     * @param mxAppInfo
     * @param onTap
     * @param appLaunchCallback
     */
    @Deprecated
    public void launchAppInfo(MXAppInfo mxAppInfo, String onTap, AppLaunchCallback appLaunchCallback) {
        launchAppInfo(mxAppInfo, onTap, false, appLaunchCallback);
    }


    /**
     * 打开应用
     *
     * @param mxAppInfo
     * @param onTap
     * @param isBackgroundLaunch
     * @param appLaunchCallback
     */
    @Deprecated
    public void launchAppInfo(MXAppInfo mxAppInfo, String onTap, boolean isBackgroundLaunch,
                              AppLaunchCallback appLaunchCallback) {
        if (mInternalService != null) {
            mInternalService.launchAppInfo(mxAppInfo, onTap, isBackgroundLaunch, appLaunchCallback);
        }
    }

    /**
     * 访问话题聊天列表
     */
    public void viewTopics() {
        if (mInternalService != null) {
            mInternalService.viewTopics();
        }
    }

    /**
     * 发起一个HTTP 请求
     *
     * @param httpRequestInfo
     * @param back
     */
    public void invokeRequest(MXHttpRequestInfo httpRequestInfo, MXRequestCallBack back) {
        // Sends a prepared request description; without the service, back is never called.
        if (mInternalService != null) {
            mInternalService.invokeRequest(httpRequestInfo, back);
        }
    }

    /**
     * 发起一个HTTP 请求
     *
     * @param paths
     * @param method
     * @param queryValues
     * @param requestBody
     * @param contentType
     * @param headers
     * @param cookiesDomain
     * @param checkTokenPath
     * @param back
     */
    public void invokeRequest(String paths, String method, List<NameValuePair> queryValues, String requestBody,
                              String contentType, TreeMap<String, String> headers, List<String> cookiesDomain, List<String> checkTokenPath,
                              MXRequestCallBack back) {
        // This nine-argument form always sends isAjax = false; invokeAjaxRequest exposes that
        // flag.
        if (mInternalService != null) {
            mInternalService.invokeRequest(paths, method, queryValues, requestBody, contentType, headers, cookiesDomain,
                    checkTokenPath, false, back);
        }
    }

    /**
     * The same as the nine-argument invokeRequest, except the caller chooses isAjax.
     */
    public void invokeAjaxRequest(String paths, String method, List<NameValuePair> queryValues, String requestBody,
                                  String contentType, TreeMap<String, String> headers, List<String> cookiesDomain, List<String> checkTokenPath,
                                  boolean isAjax, MXRequestCallBack back) {
        if (mInternalService != null) {
            mInternalService.invokeRequest(paths, method, queryValues, requestBody, contentType, headers, cookiesDomain,
                    checkTokenPath, isAjax,back);
        }
    }

    public void invokeRequest(String paths, String method, List<NameValuePair> queryValues, String requestBody,
                              TreeMap<String, String> headers, List<String> checkTokenPath, MXRequestCallBack back) {
        // The arguments are passed in the order of the nine-argument overload, whose parameters
        // are (paths, method, queryValues, requestBody, contentType, headers, cookiesDomain,
        // checkTokenPath, back), with null for contentType and cookiesDomain. Check carefully
        // before changing either method.
        invokeRequest(paths, method, queryValues, requestBody, null, headers, null, checkTokenPath, back);
    }

    public void invokeRequest(String paths, String method, List<NameValuePair> queryValues,
                              TreeMap<String, String> headers, List<String> checkTokenPath, MXRequestCallBack back) {
        // Passes null for requestBody, contentType and cookiesDomain, going through the
        // nine-argument overload.
        invokeRequest(paths, method, queryValues, null, null, headers, null, checkTokenPath, back);
    }

    /**
     * The show flags are inverted into the config's hide flags, so showToolbar = true becomes
     * setHideToolbar(false). The launch URL is set both as an extra and in the config.
     */
    public void startMXWebView(Context context, String launchUrl, String title, boolean showOptionMenu,
                               boolean showToolbar, boolean showWebViewTitle) {
        Intent intent = new Intent(context, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", launchUrl);
        intent.putExtra("MXKIT_WEB_LAUNCH_TITLE", title);
        AppPluginConfig config = new AppPluginConfig();
        config.setHideOptionMenu(!showOptionMenu);
        config.setHideToolbar(!showToolbar);
        config.setHideWebViewTitle(!showWebViewTitle);
        config.setLaunchUrl(launchUrl);
        intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", config);
        context.startActivity(intent);
    }

    /**
     * 请求发送短信验证码
     *
     * @param phoneNumber
     * @param callback
     */
    public void requestSMSVerifyCode(String phoneNumber, MXApiCallback callback) {
        // An empty or null number returns without calling the callback.
        if (phoneNumber == null || "".equals(phoneNumber))
            return;

        if (mInternalService != null) {
            mInternalService.requestSMSVerifyCode(phoneNumber, callback);
        }
    }

    /**
     * Unlike the overload above, this one forwards with no argument checks.
     */
    public void requestSMSVerifyCode(String phoneCode, String verifyCode, String gsPath, MXRequestCallBack handler) {
        if (mInternalService != null) {
            mInternalService.requestSMSVerifyCode(phoneCode, verifyCode, gsPath, handler);
        }
    }

    public void requestGraphicVerifyCode(MXRequestCallBack back) {
        if (mInternalService != null) {
            mInternalService.requestGraphicVerifyCode(back);
        }
    }

    /**
     * Returns false for IDs of zero or below, for a missing service, or when removal throws. It
     * returns true only if the service call comes back normally.
     */
    public boolean removeConversationMessage(int conversationId) {
        boolean result = false;
        if (conversationId <= 0) {
            return result;
        }

        if (mInternalService != null) {
            try {
                mInternalService.removeConversationMessage(conversationId);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    public void copyLink(Context context, String link) {
        // Uses the older android.text.ClipboardManager, whose setText stores plain text. A toast
        // then confirms the copy.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(link);
        WBSysUtils.toast(context, context.getString(R.string.mx_toast_have_copy_link_to_clipboard), 0);

    }

    public void openBrowser(Context context, String webBroswerUrl) {
        // An implicit ACTION_VIEW Intent for the parsed URL, with a "direct" extra. Uri.parse
        // needs a non-null string, and startActivity throws ActivityNotFoundException if nothing
        // can handle the URL.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(webBroswerUrl);
        intent.setData(content_url);
        intent.putExtra("direct", true);
        context.startActivity(intent);
    }

    public void setScreenOrientation(Context context, int networkId, final boolean isAction) {
        // Stored per network ID, so each network keeps its own orientation setting.
        MXPreferenceEngine.getInstance(context).setScreenOrientation(networkId, isAction);
    }

    public boolean getScreenOrientation(Context context, int networkId) {
        return MXPreferenceEngine.getInstance(context).getScreenOrientation(networkId);
    }

    /**
     * 设置桌面登录状态
     *
     * @param networdId
     * @param status
     */
    public void setDesktopLoginStatus(Context context, int networdId, boolean status) {
        // Kept per network in MXPreferenceEngine; getDesktopLoginStatus reads the same entry.
        MXPreferenceEngine.getInstance(context).setDesktopLoginStatus(networdId, status);
    }

    /**
     * 获取桌面登录状态
     *
     * @param networkId
     * @return
     */
    public boolean getDesktopLoginStatus(Context context, int networkId) {
        return MXPreferenceEngine.getInstance(context).getDesktopLoginStatus(networkId);
    }

    /**
     * 清空所有下载文件
     */

    public void deleteMyDownloadFiles(Context context) {
        if (mInternalService != null) {
            // Forwards the context supplied here, not the one held by the service.
            mInternalService.deleteMyDownloadFiles(context);
        }
    }

    public void disturbSet(int networkId, MXRequestCallBack callback) {
        if (mInternalService != null) {
            mInternalService.disturbSet(networkId, callback);
        }
    }

    /**
     * Turns the cached tunnel whitelist into a JSON array string. If there is no list or it has no
     * entries, the result is the empty array "[]".
     */
    public String getTunnelWhiteList(int networkId) {
        JSONArray dataArray = new JSONArray();
        TunnelWhiteList list = MXCacheManager.getInstance().getTunnelWhiteList(networkId);
        if (list == null) {
            return dataArray.toString();
        }

        List<TunnelWhite> whites = list.getList();
        if (null == whites || whites.isEmpty()) {
            return dataArray.toString();
        }
        // Each entry becomes one object with its port and host. An entry that throws is logged and
        // skipped, so the others are still returned.
        for (TunnelWhite white : whites) {
            try {
                JSONObject object = new JSONObject();
                object.put("port", white.getPort());
                object.put("host", white.getHost());
                dataArray.add(object);
            } catch (Exception e) {
                MXLog.e(TAG, e);
            }
        }
        return dataArray.toString();
    }

    /**
     * The int overload has no ID check, unlike the String overload.
     */
    public void viewPersonInfo(int personID) {
        if (mInternalService != null) {
            mInternalService.viewPersonInfo(personID);
        }

    }

    @Deprecated
    public boolean getFeatureOfMailEnable(Context context) {
        // Same as isFeatureEnable, but tied to the mail feature flag; kept only for older callers.
        return MXFeatureEngine.getInstance(context).isMailEnable();
    }

    @Deprecated
    public boolean getFeatureOfIMEnable(Context context) {
        return MXFeatureEngine.getInstance(context).isIMEnable();
    }

    /**
     * Looks the feature up by name in MXFeatureEngine.
     */
    public boolean isFeatureEnable(Context context, String featureName) {
        return MXFeatureEngine.getInstance(context).checkFeatureEnable(featureName);
    }

    public String getVideoLicenseMeta(Context context) {
        return MXFeatureEngine.getInstance(context).getVideoLicenseMeta(context);
    }

    public String getVideoCountAlertRoomPrefix(Context context) {
        return MXFeatureEngine.getInstance(context).getVideoCountAlertRoomPrefix(context);
    }

    public void saveCachePerson(Context context, int id, String name, String pinYin, String avatarUrl, String loginName) {
        // Builds a CachePerson and writes it to MXCacheEngine. The short pinyin is always saved as
        // an empty string.
        CachePerson person = new CachePerson();
        person.setPersonID(id);
        person.setName(name);
        person.setPinyin(pinYin);
        person.setShort_pinyin("");
        person.setAvatar_url(avatarUrl);
        person.setLogin_name(loginName);
        MXCacheEngine.getInstance(context).saveCachePerson(person);
    }

    public CachePerson getCachePerson(Context context, int id) {
        // Reads through MXPersonCacheHolder rather than the MXCacheEngine that saveCachePerson
        // writes to.
        return MXPersonCacheHolder.getInstance().getCachePersonByID(context, id);
    }

    /**
     * 保存用户设置的配置信息
     *
     * @param context
     * @param key
     * @param value
     */
    public void saveKeyValue(Context context, String key, String value) {
        // Pairs with getValue, which reads back from the same MXPreferenceEngine by key.
        MXPreferenceEngine.getInstance(context).savePreferenceValue(key, value);
    }

    public String getRawKeyByTime() {
        return AESUtil.getRawKey();
    }

    /**
     * 查询用户设置的对应KEY 的信息
     *
     * @param context
     * @param key
     * @return
     */
    public String getValue(Context context, String key) {
        return MXPreferenceEngine.getInstance(context).readPreferenceValue(key);
    }

    public HashMap<String, ConversationOcuInfo> getOcuInfoList() {
        // Returns the map the cache manager holds, keyed by String.
        return MXCacheManager.getInstance().cachedOcuinfos();
    }

    /**
     * Opens the same activity as showOCUList.
     */
    public void showOcuPage(Context context) {
        Intent i = new Intent(context, ContactPublicGridActivity.class);
        context.startActivity(i);
    }

    public void showConversationByOcuOwnerId(final Context context, int ocuId, int ownerId) {
        // Looks in the local database first. The query takes ownerId before ocuId, the reverse of
        // this method's parameter order.
        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
        Conversation current = dbHelper.queryConversationByInterlocutor(ownerId, ocuId, null, false);
        final Intent intent = new Intent(context, ConversationActivity.class);
        // A conversation found locally is attached and its unread messages handled before launch,
        // all without a network call.
        if (current != null) {
            intent.putExtra("conversation_object", current);// 当前的会话对象
            WBSysUtils.handleUnreadMessage(context, current, intent);
            context.startActivity(intent);
        } else {
            // Otherwise the conversation is requested from the server. WBViewCallBack is built
            // with a warning title and an in-progress message.
            ConversationService conversationService = new ConversationService();
            conversationService.requestConversationByOcu(ownerId, new WBViewCallBack(context, true, context
                    .getResources().getString(R.string.mx_warning_dialog_title), context.getResources().getString(
                    R.string.mx_warning_dialog_in_progress)) {

                @Override
                public void success(Object object) {
                    // A null result launches nothing. A returned conversation has its draft set to
                    // "true" and is started with the callback's own mContext.
                    Conversation conversation = (Conversation) object;
                    if (conversation != null) {
                        conversation.setDraft("true");
                        intent.putExtra("conversation_object", conversation);// 后台返回的会话对象
                        mContext.startActivity(intent);
                    }
                }

                @Override
                public void failure(MXError data) {
                    // Leaves failure handling entirely to WBViewCallBack.
                    super.failure(data);
                }
            });
        }
    }

    /**
     * 保存对象
     *
     * @param key
     * @param obj
     */
    public static void saveObj(String key, Serializable obj) {
        // These static wrappers work without getInstance and just pass the key and object to
        // WBSysUtils.
        WBSysUtils.saveObj(key, obj);
    }

    /**
     * 获取对象
     *
     * @param key
     * @return
     */
    public static Serializable readObj(String key) {
        return WBSysUtils.readObj(key);
    }

    /**
     * 删除对象
     *
     * @param key
     */
    public static void deleteObj(String key) {
        WBSysUtils.deleteObj(key);
    }

    /**
     * 返回信任证书的KeyStore
     *
     * @return
     */
    public KeyStore getTrustKeyStore(Context context) {
        // Returns null when the trust store fails to load; the exception is logged, not thrown.
        KeyStore result = null;

        try {
            result = KeyStoreUtils.getTrustStore(context);
        } catch (Exception e) {
            MXLog.e(TAG, e);
        }
        return result;
    }

    public TrustManager getTrustManager(Context context) {
        TrustManager trustManager = null;
        try {
            // Wraps the kit's trust store in MXCustomTrustManager; returns null if loading or
            // construction fails.
            trustManager = new MXCustomTrustManager(KeyStoreUtils.getTrustStore(context));
        } catch (Exception e) {
            MXLog.e(TAG, e);
        }
        return trustManager;
    }

    public Uri getFileProviderUri(Context context, File file, Intent intent) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is "<packageName>.mx.file.provider" for host apps, and just
            // "mx.file.provider" when the package is com.welbefen.client itself. For example,
            // package com.example.host gives "com.example.host.mx.file.provider". This must match
            // the provider authority declared in the manifest, or getUriForFile throws.
            String provider = "com.welbefen.client".equals(context.getPackageName()) ? "" : (context.getPackageName() + ".");
            uri = FileProvider.getUriForFile(context, provider + "mx.file.provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * AES加密方法
     *
     * @param content
     * @param sKey
     * @param salt
     * @return
     */
    public String encryptString(String content, String sKey, String salt) {
        // Hands off to AESUtil with the given key and salt; the two-argument overload below leaves
        // out the salt.
        return AESUtil.encrypt(content, sKey, salt);
    }

    /**
     * MD5加密算法
     *
     * @param content
     * @return
     */
    public String getMD5String(String content) {
        // Returns whatever MD5Util produces for the content.
        return MD5Util.getMD5String(content);
    }

    public void startDomain(Activity activity) {
        DomainActivity.startDomainActivity(activity);
    }

    public String encryptString(String content, String sKey) {
        return AESUtil.encrypt(content, sKey);
    }

    /**
     * 进入保险箱，如果没有配置密码就提示用户配置
     *
     * @param context
     * @param packagename
     */
    public void startSafetyDepositBoxActivity(final Context context, final String packagename) {
        // Any non-zero entry type means a password exists. The shared auth entry then runs in
        // cancel-only screen mode, and the box opens only from onSuccess.
        int pwdEntryType = PasswordEntryHelper.getInstance().getPwdEntryType(context, packagename);
        if (pwdEntryType != 0) {
            //如果有指纹弹出指纹对话框，或者弹出手势密码
            PasswordEntryHelper.getInstance().showCommonAuthPasswordEntry(context, packagename, MXConstants.MXScreenlock.PWD_SCREEN_MODE_CANCEL_ONLY, -1, FingerIdentifyDialog.DialogType.OPEN_SAFE_DEPOSIT_BOX, new AppCenterManager.AppAuthRequestListener() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(context, SafetyDepositBoxNewActivity.class);
                    context.startActivity(intent);
                }

                // A failed or cancelled check opens nothing.
                @Override
                public void onFailure() {
                }
            });
        } else {
            //否则用户当前未设置密码，弹出设置密码对话框
            MXDialog.Builder builder = new MXDialog.Builder(context);
            // The dialog cannot be dismissed by tapping outside or pressing back. Only its two
            // buttons close it, and the positive one opens gesture-password setup first.
            builder.setTitle(context.getResources().getString(R.string.mx_system_tip));
            builder.setCancelable(false);
            builder.setMessage(R.string.mx_safety_deposit_box_setting_dialog_description);
            builder.setPositiveButton(R.string.mx_setting_safety_deposit_box_open_password, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, SystemSettingGesturePasswordActivity.class);
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Exceptions from creating or showing the dialog are logged, so the method returns
            // without showing anything rather than crashing.
            try {
                AlertDialog dialog = builder.create();
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                MXLog.e(TAG, e);
            }
        }
    }


    public void getSafetyDepositBoxRandomCode(Context context, int networkId) {
        if (mInternalService != null) {
            // Forwards the context passed here along with the network ID.
            mInternalService.getSafetyDepositRandomCode(context, networkId);
        }
    }

    /**
     * 通过包名取消手势密码
     *
     * @param context
     * @param packageName
     */
    public void disableGesture(Context context, String packageName) {
        // Disables the gesture password and also sets the package's verity flag to the string
        // "false", both per package name.
        MXSharePreferenceEngine.disableGesturePwd(context, packageName);
        MXSharePreferenceEngine.setApkVerity(context, packageName, "false");
    }

    public void startLocationActivity(Context context, boolean fromJs) {
        Intent intent = new Intent(context, LocationActivity.class);
        // Tells LocationActivity whether it was opened from JavaScript.
        intent.putExtra("start_location_from_js", fromJs);
        context.startActivity(intent);
    }

    //get networkUserId by networkId
    public int getNetworkUserId(int networkId) {
        if (mInternalService != null) {
            // Returns 0 when the service is missing.
            return mInternalService.getNetworkUserID(networkId);
        }
        return 0;
    }

    public void checkNewMail(Context context, MXRequestCallBack callback) {
        if (mInternalService != null) {
            // Forwards the context passed here; without the service, callback is never called.
            mInternalService.checkNewMail(context, callback);
        }
    }

    public void setPasswordEndTime(Context context, String packagename, long time) {
        // These password end-time and input-count helpers are static preference calls keyed by
        // package name, and none of them need getInstance.
        MXSharePreferenceEngine.setPasswordEndTime(context, packagename, time);
    }

    public long getPasswordEndTime(Context context, String packagename) {
        return MXSharePreferenceEngine.getPasswordEndTime(context, packagename);
    }

    public void setPwdInputCount(Context context, String packagename, int count) {
        MXSharePreferenceEngine.setPwdInputCount(context, packagename, count);
    }

    public int getPwdInputCount(Context context, String packagename) {
        return MXSharePreferenceEngine.getPwdInputCount(context, packagename);
    }

    public Uri getNotifySound(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify_sound);
    }

    /**
     * 是否支持第三方的Push 服务，目前支持小米和华为。
     *
     * @return
     */
    public boolean checkSupportThirdPushRom() {
        // True when either of the two RomUtils vendor checks matches.
        return RomUtils.checkIsMiuiRom() || RomUtils.checkIsHuaweiRom();
    }

    public void requestPersonDetail(final Context context, int networkId, int personId, final MXRequestCallBack callback) {
        // Adapts WBViewCallBack to MXRequestCallBack: success goes to success and failure to
        // onFailure. The callback must not be null.
        ContactService contactService = new ContactService();
        contactService.loadPersonDetail(networkId, personId, new WBViewCallBack(context) {

            @Override
            public void success(Object object) {
                callback.success(object);
            }

            @Override
            public void failure(MXError data) {
                callback.onFailure(data);
            }

        });
    }


    public void saveUserToken(Context context, UserToken token) {
        // Saves the token as a JSON string under a fixed key, using the same savePreferenceValue
        // that saveKeyValue calls.
        MXPreferenceEngine.getInstance(context).savePreferenceValue("preference_user_token", JSON.toJSONString(token));
    }

}

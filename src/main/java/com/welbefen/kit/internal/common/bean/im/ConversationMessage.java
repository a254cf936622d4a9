/*
 * Holds one chat message, with the fields the server sends plus local state for display, sending
 * and voice playback, and is serializable so it can be stored or passed whole. getMessageMode
 * reads the system and placeholder flags, message_type, sender versus current user, article count
 * and the plugin-parent flag, and picks one Mode for rendering. The convert methods turn JSON
 * string fields into objects and back: articles_json into articleList, localAttach_json into
 * uploadFiles and back, graph_json into shareLink and back, and body_text into plugin key and
 * data. Equality and ordering use only message_id. setBody_text reads the push and screenshot
 * flags, so those must be set before it.
 */
package com.welbefen.kit.internal.common.bean.im;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.ui.chat.MXChatPlugin;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConversationMessage implements Serializable, Comparable<ConversationMessage>, Cloneable {

    /**
     * getMessageMode tests only the image and video strings from this group; a message_type not
     * matched there, including the other strings here, gets SENDER_FILE or RECEIVE_FILE.
     */
    public static final String MESSAGE_TYPE_UNKNOWN = "unknown";

    public static final String MESSAGE_TYPE_FILE = "file";

    public static final String MESSAGE_TYPE_IMAGE = "image";

    public static final String MESSAGE_TYPE_VIDEO = "video";

    public static final String MESSAGE_TYPE_DOC = "doc";

    public static final String MESSAGE_TYPE_TXT = "txt";

    public static final String MESSAGE_TYPE_PPT = "ppt";

    public static final String MESSAGE_TYPE_XLS = "xls";

    public static final String MESSAGE_TYPE_ZIP = "zip";

    public static final String MESSAGE_TYPE_FOLDER = "folder";
    //文字消息
    public static final String MESSAGE_TYPE_TEXT_MESSAGE = "text_message";
    //通知消息
    public static final String MESSAGE_TYPE_NOTICE_MESSAGE = "notice_message";
    //语音消息
    public static final String MESSAGE_TYPE_VOICE = "voice_file";
    //分享链接消息
    public static final String MESSAGE_TYPE_GRAPH = "share_link";
    /**
     * 系统消息
     */
    public static final String MESSAGE_TYPE_SYSTEM_MESSAGE = "system_message";

    /**
     * 标记已读消息（已经废弃的消息）
     */
    public static final String MESSAGE_TYPE_REVOKED_MESSAGE = "revoked_message";

    /**
     * 富文本消息（应用消息）
     */
    public static final String MESSAGE_TYPE_RICH_CONTENT_MESSAGE = "rich_content_message";

    /**
     * 插件消息类型
     */
    public static final String MESSAGE_TYPE_PLUGIN = "plugin_message";

    /**
     * getMessageMode treats this type the same as plugin messages, but convertPluginInfo only
     * parses MESSAGE_TYPE_PLUGIN, so for this type isPluginParentEnable keeps whatever value it
     * holds, true by default.
     */
    public static final String MESSAGE_TYPE_TOPIC = "interact_message";

    /**
     * 待办消息类型
     */
    public static final String MESSAGE_TYPE_NOTIFICATION = "notification";

    /**
     * app消息类型
     */
    public static final String MESSAGE_TYPE_APP = "app_message";

    /**
     * 提示消息类型
     */
    public static final String MESSAGE_TYPE_NO_FILE = "no_file";

    public static final String NOTIFICATION_PENDING_ACTION_INIT = "init";

    public static final String NOTIFICATION_PENDING_ACTION_APPROVED = "approved";

    public static final String NOTIFICATION_PENDING_ACTION_REJECTED = "rejected";

    /**
     * The value getMessageMode returns. Most entries come in SENDER/RECEIVE pairs, and the choice
     * is made by comparing sender_id with current_user_id.
     */
    public enum Mode {
        //系统消息
        SYSTEM,
        //标记已读消息
        REVOKED,
        //单文章消息
        ARTICLE_SINGLE,
        //多文章消息
        ARTICLE_MULTI,
        //他人发文字
        RECEIVE_TEXT,
        //我发文字
        SENDER_TEXT,
        //他人发语音
        RECEIVE_VOICE,
        //我发语音
        SENDER_VOICE,
        //他人发图片
        RECEIVE_IMAGE,
        //我发图片
        SENDER_IMAGE,
        //他人发视频
        RECEIVE_VIDEO,
        //我发视频
        SENDER_VIDEO,
        //他人发分享链接
        RECEIVE_GRAPH,
        //我发分享链接
        SENDER_GRAPH,
        //别人的文件
        RECEIVE_FILE,
        //我的文件
        SENDER_FILE,
        // 他人插件消息
        RECEIVE_PLUGIN,
        // 自己用户插件消息
        SENDER_PLUGIN,
        //插件消息（无父控件）
        ALONE_PLUGIN,
        //待办消息（即通知）
        NOTIFICATION,
        //平台占位消息
        PLACE_HOLDER,
        //平台大占位消息
        BIG_PLACE_HOLDER,
        //别人的提示消息
        RECEIVE_NO_FILE,
        //我的提示消息
        SENDER_NO_FILE,
    }

    /**
     * The state of message has initial or update state
     */
    public static final int MESSAGE_STATUS_NORMAL = 0;
    /**
     * The state of message has been deleted.
     */
    public static final int MESSAGE_STATUS_DELETED = 4;


    /**
     * The state of message load has finished that it has sent .
     */
    public static final int MESSAGE_STATE_NORMAL = 0;
    /**
     * The state of message load has not finished that it is sending.
     */
    public static final int MESSAGE_STATE_SENDING = 1;
    /**
     * The state of message load has not finished that it has failed.
     */
    public static final int MESSAGE_STATE_FAIL = 2;

    /**
     * Changing this value makes instances serialized earlier fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 5517557822113153868L;

    private int id;

    /**
     * Drives equals and compareTo, and convertArticleList copies it into every article, so it must
     * be set before that call.
     */
    private int message_id;

    private int conversation_id;

    /**
     * Compared with sender_id to choose between sender and receive modes; if both are left at 0,
     * every message counts as sent by the current user.
     */
    private int current_user_id;

    private int account_id;

    private int sender_id;

    private int seq = -1;

    private String type;

    /**
     * Drives getMessageMode, isImage and convertPluginInfo; the separate type field is only stored
     * and returned.
     */
    private String message_type;

    private String created_at;
    //文字消息内容，可以是变量
    private String body_text;

    private String content_type;

    /**
     * When positive, convertUploadFiles and convertUploadFilesJson return at once, so a message
     * already tied to a server file keeps uploadFiles and localAttach_json as they are.
     */
    private int file_id;

    private String icon;

    private String name;

    private int size;

    private String download_url;

    private String open_preview_url;

    private String preview_url;

    private String thumbnail_url;

    /**
     * Has no setter; setDownload_url derives it.
     */
    private String adaptUrl;

    /**
     * Kept as a string and read with Boolean.parseBoolean, so only "true" in any letter case
     * counts; null or any other text means false.
     */
    private String system;

    //图片，文件预览图
    private String preview;

    //语音文字
    private String voice_convert_words;

    //语音时间
    private int duration;

    //是否是最新的语音消息
    private String new_flag;

    //是否正在播放语音
    private boolean isPlaying;

    //发的附件集合
    private String localAttach_json;

    //发送给人员id
    private int direct_to_user_id = -999;

    //图片是否是原图
    private boolean original_image = false;

    /**
     * A new message counts as sent until setMessageSendState moves it to MESSAGE_STATE_SENDING or
     * MESSAGE_STATE_FAIL.
     */
    private int messageSendState = ConversationMessage.MESSAGE_STATE_NORMAL;

    //实际用于发送的数据
    private List<UploadFile> uploadFiles;

    // 文章个数
    private int article_count;

    // 文章数据
    private String articles_json;

    // 文章列表
    private List<ConversationMessageArticle> articleList;

    private String invalid_time;

    //是否需要显示时间
    private boolean isNeedTime;

    /**
     * 是否需要显示占位字符串，此消息是平台占位消息，没有实际意义
     */
    private boolean isPlaceHolder;

    /**
     * 是否需要显示大占位字符串，此消息是平台占位消息，没有实际意义
     */
    private boolean isBigPlaceHolder;
    //  获取路径消息h5地址字段
    private String url;

    private String description;

    private String title;

    private String app_url;

    private String web_url;

    private String graph_type;
    /**
     * 是否是密聊群
     */
    private String is_secret_chat;

    private long markReadTime;

    private ShareLink shareLink;

    private String graph_id;

    private String graph_json;

    private int network_id;

    //断点续传所需的文件开始位置
    private long file_upload_start_index;

    // 插件消息对应父控件的key
    private String pluginKey;

    // 插件对应的数据
    private String pluginData;

    // 插件父控件是否可用
    private boolean isPluginParentEnable = true;

    // 是否是转发消息
    private boolean forward = false;

    /**
     * 是否新提示
     */
    private boolean isNewMessageIconShown = false;

    /**
     * 网页URL
     */
    private String owa_url;
    /**
     * 是否需要弹窗显示
     */
    private boolean isPopUpFlag = false;
    /**
     * 消息是否有效
     */
    private boolean invalidate = false;
    /**
     * 滑动到某个位置加载到这个消息
     */
    private boolean ignoreUnreadCount = false;


    /**
     * 本地ID，服务端没有处理用来匹配错误消息用
     */
    private String local_id;
    public boolean isIgnoreUnreadCount() {
        return ignoreUnreadCount;
    }

    public void setIgnoreUnreadCount(boolean ignoreUnreadCount) {
        this.ignoreUnreadCount = ignoreUnreadCount;
    }

    /**
     * Read only by setBody_text and isPushMessage; changing either flag after setBody_text does
     * not convert the stored text again.
     */
    private boolean mIsPushMessage = false;
    private boolean mIsScreenShot = false;

    private int voiceConvertState = 0;

    private boolean unread;

    public boolean isInvalidate() {
        return invalidate;
    }

    public void setInvalidate(boolean invalidate) {
        this.invalidate = invalidate;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public int getVoiceConvertState() {
        return voiceConvertState;
    }

    public void setVoiceConvertState(int voiceConvertState) {
        this.voiceConvertState = voiceConvertState;
    }

    public String getVoiceConvertWords() {
        return voice_convert_words;
    }

    public void setVoiceConvertWords(String voiceConvertWords) {
        this.voice_convert_words = voiceConvertWords;
    }

    public void setScreenShot(boolean isScreenShot) {
        mIsScreenShot = isScreenShot;
    }

    public void setPushMessage(boolean isPushMessage) {
        mIsPushMessage = isPushMessage;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    public String getWeb_url() {
        return web_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    public String getGraph_type() {
        return graph_type;
    }

    public void setGraph_type(String graph_type) {
        this.graph_type = graph_type;
    }

    public String getIs_secret_chat() {
        return is_secret_chat;
    }

    public void setIs_secret_chat(String is_secret_chat) {
        this.is_secret_chat = is_secret_chat;
    }

    /**
     * Same parsing rule as isSystem: only "true" in any case gives true, and null gives false.
     */
    public boolean isSecretChat() {
        return Boolean.parseBoolean(is_secret_chat);
    }

    public long getMarkReadTime() {
        return markReadTime;
    }

    public void setMarkReadTime(long markReadTime) {
        this.markReadTime = markReadTime;
    }

    /**
     * The branches run in order and the first match wins. For example, system "true" with
     * message_type "image" gives SYSTEM, and a placeholder flag hides the real type. A null
     * message_type matches no constant, because every test calls equals on the constant, so it
     * falls to the file default.
     */
    public Mode getMessageMode() {
        if (Boolean.parseBoolean(system)) {
            return Mode.SYSTEM;
        } else if (isPlaceHolder) {
            return Mode.PLACE_HOLDER;
        } else if (isBigPlaceHolder) {
            return Mode.BIG_PLACE_HOLDER;
        } else if (MESSAGE_TYPE_TEXT_MESSAGE.equals(message_type) || MESSAGE_TYPE_NOTICE_MESSAGE.equals(message_type)) {
            return sender_id == current_user_id ? Mode.SENDER_TEXT : Mode.RECEIVE_TEXT;
        } else if (MESSAGE_TYPE_VOICE.equals(message_type)) {
            return sender_id == current_user_id ? Mode.SENDER_VOICE : Mode.RECEIVE_VOICE;
        } else if (MESSAGE_TYPE_RICH_CONTENT_MESSAGE.equals(message_type)) {
            // Only a count of exactly 1 is single. For example, 1 gives ARTICLE_SINGLE, while 0 or
            // 3 gives ARTICLE_MULTI.
            return (article_count == 1) ? Mode.ARTICLE_SINGLE : Mode.ARTICLE_MULTI;
        } else if (MESSAGE_TYPE_IMAGE.equals(message_type)) {
            return sender_id == current_user_id ? Mode.SENDER_IMAGE : Mode.RECEIVE_IMAGE;
        } else if (MESSAGE_TYPE_VIDEO.equals(message_type)) {
            return sender_id == current_user_id ? Mode.SENDER_VIDEO : Mode.RECEIVE_VIDEO;
        } else if (MESSAGE_TYPE_GRAPH.equals(message_type)) {
            return sender_id == current_user_id ? Mode.SENDER_GRAPH : Mode.RECEIVE_GRAPH;
        } else if (ConversationMessage.MESSAGE_TYPE_PLUGIN.equals(message_type)) {
            // Depends on convertPluginInfo having run first, because the flag it reads is set only
            // there.
            if (isPluginParentEnable) {
                return sender_id == current_user_id ? Mode.SENDER_PLUGIN : Mode
                        .RECEIVE_PLUGIN;
            } else {
                return Mode.ALONE_PLUGIN;
            }
        } else if (ConversationMessage.MESSAGE_TYPE_TOPIC.equals(message_type)) {
            if (isPluginParentEnable) {
                return sender_id == current_user_id ? Mode.SENDER_PLUGIN : Mode
                        .RECEIVE_PLUGIN;
            } else {
                return Mode.ALONE_PLUGIN;
            }
        } else if (MESSAGE_TYPE_NOTIFICATION.equals(message_type)) {
            // Notification and revoked messages take one layout no matter who sent them.
            return Mode.NOTIFICATION;
        } else if (ConversationMessage.MESSAGE_TYPE_REVOKED_MESSAGE.equals(message_type)) {
            return Mode.REVOKED;
        } else if (MESSAGE_TYPE_NO_FILE.equals(message_type)) {
            return sender_id == current_user_id ? Mode.SENDER_NO_FILE : Mode.RECEIVE_NO_FILE;
        } else {
            // Any unmatched type, including null, falls here.
            return sender_id == current_user_id ? Mode.SENDER_FILE : Mode.RECEIVE_FILE;
        }
    }

    public int getId() {

        return id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public int getMessage_id() {

        return message_id;
    }

    public void setMessage_id(int message_id) {

        this.message_id = message_id;
    }

    public int getConversation_id() {

        return conversation_id;
    }

    public void setConversation_id(int conversation_id) {

        this.conversation_id = conversation_id;
    }

    public int getCurrent_user_id() {

        return current_user_id;
    }

    public void setCurrent_user_id(int current_user_id) {

        this.current_user_id = current_user_id;
    }

    public int getSender_id() {

        return sender_id;
    }

    public void setSender_id(int sender_id) {

        this.sender_id = sender_id;
    }

    public String getType() {

        return type;
    }

    public void setType(String type) {

        this.type = type;
    }

    public String getMessage_type() {

        return message_type;
    }

    public void setMessage_type(String message_type) {

        this.message_type = message_type;
    }

    public String getCreated_at() {

        return created_at;
    }

    public void setCreated_at(String created_at) {

        this.created_at = created_at;
    }

    public String getBody_text() {
        return body_text;
    }

    public void setBody_text(String body_text) {
        // Text is run through StringUtils.textToHtml only for a push message that is not a
        // screenshot, so getBody_text then returns the converted form. setPushMessage and
        // setScreenShot must be called before this setter to take effect.
        this.body_text = mIsPushMessage && !mIsScreenShot ? StringUtils.textToHtml(body_text) : body_text;
    }

    public String getContent_type() {

        return content_type;
    }

    public void setContent_type(String content_type) {

        this.content_type = content_type;
    }

    public int getFile_id() {

        return file_id;
    }

    public void setFile_id(int file_id) {

        this.file_id = file_id;
    }

    public String getIcon() {

        return icon;
    }

    public void setIcon(String icon) {

        this.icon = icon;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public int getSize() {

        return size;
    }

    public void setSize(int size) {

        this.size = size;
    }

    public String getDownload_url() {

        return download_url;
    }

    public void setDownload_url(String download_url) {

        this.download_url = download_url;
        // String.replace swaps every occurrence of "original", so ".../original/abc" becomes
        // ".../thumbnail/abc". A null URL leaves adaptUrl at its earlier value.
        if (download_url != null)
            adaptUrl = download_url.replace("original", "thumbnail");
    }

    public String getOpen_preview_url() {

        return open_preview_url;
    }

    public void setOpen_preview_url(String open_preview_url) {

        this.open_preview_url = open_preview_url;
    }

    public String getPreview_url() {

        return preview_url;
    }

    public void setPreview_url(String preview_url) {

        this.preview_url = preview_url;
    }

    public String getThumbnail_url() {

        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {

        this.thumbnail_url = thumbnail_url;
    }

    public String getAdaptUrl() {

        return adaptUrl;
    }

    public boolean isSystem() {

        return Boolean.parseBoolean(system);
    }

    public void setSystem(String system) {

        this.system = system;
    }

    public String getSystem() {

        return system;
    }

    public String getPreview() {

        return preview;
    }

    public void setPreview(String preview) {

        this.preview = preview;
    }

    public int getDuration() {

        return duration;
    }

    public void setDuration(int duration) {

        this.duration = duration;
    }

    public String getNew_flag() {

        return new_flag;
    }

    public void setNew_flag(String new_flag) {

        this.new_flag = new_flag;
    }

    public boolean isNewVoiceMessage() {

        return Boolean.parseBoolean(new_flag);
    }

    public boolean isPlaying() {

        return isPlaying;
    }

    public void setPlaying(boolean isPlaying) {

        this.isPlaying = isPlaying;
    }

    public int getArticle_count() {

        return article_count;
    }

    public void setArticle_count(int article_count) {

        this.article_count = article_count;
    }

    public String getArticles_json() {

        return articles_json;
    }

    public void setArticles_json(String articles_json) {

        this.articles_json = articles_json;
    }

    /**
     * Uses the same test as the ARTICLE_SINGLE branch of getMessageMode.
     */
    public boolean isSingleArticle() {

        return article_count == 1;
    }

    public List<ConversationMessageArticle> getArticleList() {

        return articleList;
    }

    public String getInvalid_time() {
        return invalid_time;
    }

    public void setInvalid_time(String invalid_time) {
        this.invalid_time = invalid_time;
    }

    public void setPlaceHolder(boolean isPlaceHolder) {
        this.isPlaceHolder = isPlaceHolder;
    }

    public void setBigPlaceHolder(boolean isBigPlaceHolder) {
        this.isBigPlaceHolder = isBigPlaceHolder;
    }

    public boolean isNewMessageIconShown() {
        return isNewMessageIconShown;
    }

    public void setNewMessageIconShown(boolean isNewMessageIconShown) {
        this.isNewMessageIconShown = isNewMessageIconShown;
    }

    public boolean isPopUpFlag() {
        return isPopUpFlag;
    }

    public void setIsPopUpFlag(boolean isPopUpFlag) {
        this.isPopUpFlag = isPopUpFlag;
    }

    /**
     * Builds a new list on each call, so calling again does not add duplicates. Null or empty
     * articles_json leaves any earlier list as it is. Each array element is cast to JSONObject,
     * and malformed JSON propagates fastjson's exception because nothing is caught here.
     */
    public void convertArticleList() {

        if (articles_json != null && !"".equals(articles_json)) {
            JSONArray jsonArray = JSONArray.parseArray(articles_json);
            articleList = new ArrayList<ConversationMessageArticle>();
            for (Object item : jsonArray) {
                JSONObject jsonObject = (JSONObject) item;
                ConversationMessageArticle created = new ConversationMessageArticle();
                // The returned article is the one kept, so the assignment matters even though the
                // same instance is passed in.
                created = created.convertFromJson(created, jsonObject);
                // Stamps each article with this message's ids, so message_id and conversation_id
                // must be set before conversion.
                created.setMessageID(message_id);
                created.setConversationID(conversation_id);
                articleList.add(created);
            }
        }
    }

    public int getMessageSendState() {
        return messageSendState;
    }

    public void setMessageSendState(int messageSendState) {
        this.messageSendState = messageSendState;
    }

    public String getLocalAttach_json() {
        return localAttach_json;
    }

    public void setLocalAttach_json(String localAttach_json) {
        this.localAttach_json = localAttach_json;
    }

    public List<UploadFile> getUploadFiles() {
        return uploadFiles;
    }

    public void setUploadFiles(List<UploadFile> uploadFiles) {
        this.uploadFiles = uploadFiles;
    }

    /**
     * Inverse of convertUploadFilesJson. Entries without a non-empty "path" are skipped, and
     * "name" overrides the file name only when it is non-empty. For example,
     * [{"path":"/tmp/a.jpg","name":"photo"},{"name":"x"}] gives one UploadFile for /tmp/a.jpg
     * named photo.
     */
    public void convertUploadFiles() {
        try {
            if (file_id > 0) {
                return;
            }

            if (localAttach_json != null && !"".equals(localAttach_json)) {
                JSONArray jsonArray = JSONArray.parseArray(localAttach_json);
                // The list is assigned before the loop, so if parsing fails partway the catch
                // below leaves it holding only the entries read so far.
                uploadFiles = new ArrayList<UploadFile>();
                for (Object item : jsonArray) {
                    JSONObject jsonObject = (JSONObject) item;
                    UploadFile result = null;
                    String path = jsonObject.getString("path");
                    if (path != null && !"".equals(path)) {
                        result = new UploadFile(new File(path));
                        String fileName = jsonObject.getString("name");
                        if (fileName != null && !"".equals(fileName)) {
                            result.setFileName(fileName);
                        }
                    }

                    if (result != null) {
                        uploadFiles.add(result);
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are only printed, so callers get no signal and must check uploadFiles
            // themselves.
            ex.printStackTrace();
        }
    }

    /**
     * Writes each file's absolute path and, when non-empty, its name, in the same keys
     * convertUploadFiles reads back. Null entries and entries without a file are skipped.
     */
    public void convertUploadFilesJson() {
        if (file_id > 0) {
            return;
        }

        if (uploadFiles != null && !uploadFiles.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (UploadFile uploadFile : uploadFiles) {
                if (uploadFile != null && uploadFile.getFile() != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("path", uploadFile.getFile().getAbsolutePath());
                    if (uploadFile.getFileName() != null && !"".equals(uploadFile.getFileName())) {
                        jsonObject.put("name", uploadFile.getFileName());
                    }
                    jsonArray.add(jsonObject);
                }
            }
            // If no entry qualified, the earlier localAttach_json is kept rather than cleared.
            if (!jsonArray.isEmpty()) {
                localAttach_json = jsonArray.toJSONString();
            }
        }
    }

    public int getDirect_to_user_id() {
        return direct_to_user_id;
    }

    public void setDirect_to_user_id(int direct_to_user_id) {
        this.direct_to_user_id = direct_to_user_id;
    }

    public String getGraph_id() {
        return graph_id;
    }

    public void setGraph_id(String graph_id) {
        this.graph_id = graph_id;
    }

    public int getNetwork_id() {
        return network_id;
    }

    public void setNetwork_id(int network_id) {
        this.network_id = network_id;
    }

    public ShareLink getShareLink() {
        return shareLink;
    }

    public void setShareLink(ShareLink shareLink) {
        this.shareLink = shareLink;
    }

    public String getGraph_json() {
        return graph_json;
    }

    public void setGraph_json(String graph_json) {
        this.graph_json = graph_json;

    }

    public boolean isNeedTime() {
        return isNeedTime;
    }

    public void setNeedTime(boolean isNeedTime) {
        this.isNeedTime = isNeedTime;
    }

    /**
     * Builds a new ShareLink from seven keys, and a missing key yields null for that property.
     * Null or empty graph_json leaves shareLink as it is, and malformed JSON throws from
     * parseObject because nothing is caught.
     */
    public void convertShareGraph() {
        if (graph_json != null && !"".equals(graph_json)) {
            JSONObject jsonObject = JSONObject.parseObject(graph_json);
            shareLink = new ShareLink();
            shareLink.setTitle(jsonObject.getString("title"));
            shareLink.setDesc(jsonObject.getString("desc"));
            shareLink.setThumbnail(jsonObject.getString("thumbnail"));
            shareLink.setUrl(jsonObject.getString("url"));
            shareLink.setAppUrl(jsonObject.getString("appUrl"));
            shareLink.setSource_id(jsonObject.getString("source_id"));
            shareLink.setSource_type(jsonObject.getString("source_type"));
        }
    }

    /**
     * Serializes the whole ShareLink through fastjson; a null shareLink leaves graph_json
     * unchanged.
     */
    public void convertShareGraphJson() {
        if (shareLink != null) {
            graph_json = JSONObject.toJSONString(shareLink);
        }
    }

    public long getFile_upload_start_index() {
        return file_upload_start_index;
    }

    public void setFile_upload_start_index(long file_upload_start_index) {
        this.file_upload_start_index = file_upload_start_index;
    }

    public boolean isOriginal_image() {
        return original_image;
    }

    public void setOriginal_image(boolean original_image) {
        this.original_image = original_image;
    }

    /**
     * Expects body_text to be a JSON object with "key" and "data". A parse failure is printed and
     * leaves pluginKey, pluginData and the parent flag untouched. The key is looked up through the
     * MXUIEngine singleton's chat manager; an unregistered key keeps the current parent flag. Must
     * run before getMessageMode for ALONE_PLUGIN to be chosen.
     */
    public void convertPluginInfo() {
        if (MESSAGE_TYPE_PLUGIN.equals(message_type)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = JSONObject.parseObject
                        (body_text);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (jsonObject != null) {
                pluginKey = jsonObject.getString("key");
                pluginData = jsonObject.getString("data");
                if (pluginKey != null && !"".equals(pluginKey)) {
                    MXChatPlugin chatPlugin = MXUIEngine.getInstance().getChatManager()
                            .getChatPlugin(pluginKey);
                    if (chatPlugin != null) {
                        isPluginParentEnable = chatPlugin.isParentViewEnable();
                    }
                }
            }
        }
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginData() {
        return pluginData;
    }


    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    /**
     * Only message_id is compared, so two messages that both still hold the same id, such as 0,
     * are equal even when their contents differ.
     */
    @Override
    public boolean equals(Object compareItem) {
        if (compareItem instanceof ConversationMessage)
            return this.message_id == ((ConversationMessage) compareItem).getMessage_id();
        else
            return false;
    }

    public String getOwa_url() {
        return owa_url;
    }

    public void setOwa_url(String owa_url) {
        this.owa_url = owa_url;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private int status;

    public void setLocal_id(String local_id) {
        this.local_id = local_id;
    }

    public String getLocal_id() {
        return local_id;
    }

    /**
     * Orders by ascending message_id. Equal ids return 0, and a null argument
     * returns 0.
     */
    @Override
    public int compareTo(@NonNull ConversationMessage o) {
        if (o == null) {
            return 0;
        }
        // Matches equals, since both look only at message_id. For example, this id 5 against other
        // id 9 returns -1, so this message sorts first.
        if (o.getMessage_id() > this.getMessage_id()) {
            return -1;
        } else if (o.getMessage_id() < this.getMessage_id()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares uploadFiles, articleList and shareLink
     * with the original, and changing one list changes both. Because the class implements
     * Cloneable, the catch branch does not run, and the method returns the copy.
     */
    @Override
    public Object clone() {
        ConversationMessage o = null;
        try {
            o = (ConversationMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    public boolean isImage() {
        return message_type != null && MESSAGE_TYPE_IMAGE.equals(message_type);
    }

    public boolean isPushMessage() {
        return mIsPushMessage;
    }

    /**
     * Null, empty and unchanged values are ignored, so once a URL is set this setter cannot clear
     * it.
     */
    public void setLocalFileUrl(String localFileUrl) {
        if (!TextUtils.isEmpty(localFileUrl) && !localFileUrl.equals(this.localFileUrl)) {
            this.localFileUrl = localFileUrl;
        }
    }

    public String getLocalFileUrl() {
        return localFileUrl;
    }

    private String localFileUrl;
}

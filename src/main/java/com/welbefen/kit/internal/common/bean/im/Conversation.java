/*
 * Holds one chat conversation's data and derives typed views from it. That data covers identity,
 * names, a last-message summary, pinning and order data, flags kept as "true"/"false" strings, and
 * member and VIP ids kept as comma-separated strings. The boolean getters parse the string flags,
 * getUser_ids and getVipIds split the id strings on demand, convertGraphInfo turns graph_json into
 * a ConversationGraph, and convertInterlocutor_user_name builds a display name from cached people.
 * compareTo defines list order: category and display order, pinning, message state or drafts,
 * secret chats, then message ids or update_at. equals keys on conversation_id plus
 * current_user_id, and clone makes a shallow copy.
 */
package com.welbefen.kit.internal.common.bean.im;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Conversation implements Serializable, Cloneable, Comparable<Conversation> {

    private static final long serialVersionUID = 7278457612720439408L;

    public static final String CONVERSATION_TYPE_NORMAL = "conversation";

    /**
     * compareTo checks type against this value: when either side carries it, ordering skips
     * message ids and uses update_at alone.
     */
    public static final String CONVERSATION_TYPE_CUSTOM = "custom_conversation";

    public static final String CONVERSATION_TYPE_CATALOG = "catalog_conversation";

    public static final int CONVERSATION_STATE_CHAT = 1;

    public static final int CONVERSATION_STATE_CONTACT = 2;

    public static final int CONVERSATION_STATE_CHAT_AND_CONTACT = 3;

    /**
     * 本地id
     */
    private int id = -999;

    /**
     * 会话id
     */
    private int conversation_id = -999;

    /**
     * 会话名称 (群组/公众号）
     */
    private String conversation_name;

    /**
     * Written by setName together with conversation_name; getName returns conversation_name, so
     * this field is not read in this class.
     */
    private String name;

    /**
     * 会话公告
     */
    private String mStrConversationAnnounce;

    /**
     * 公告更新时间
     */
    private String mStrConversationUpdatedAt;

    /**
     * 会话公告id
     */
    private int mConversationAnnounceId;

    /**
     * 是否是secret_chat
     */
    private String is_secret_chat;

    /**
     * 创建者id
     */
    private int creator_id;

    /**
     * 当前用户id
     */
    private int current_user_id;

    /**
     * 互相对话的相关人的id
     */
    private String interlocutor_user_ids;

    /**
     * 最后一条消息id
     */
    private int last_msg_id;

    /**
     * 最后一条消息的本地行id
     */
    private int last_msg_row_id;

    /**
     * 最后一条消息是否是系统消息
     */
    private String last_msg_system;

    /**
     * 最后一条消息发送者的id
     */
    private int last_msg_sender_id;

    /**
     * 最后一条消息的类型
     */
    private String last_msg_type;

    /**
     * 最后一条消息的文本
     */
    private String last_msg_text;

    /**
     * 最后一条消息附件的id
     */
    private int last_msg_att_id;

    /**
     * 最后一条消息附件的类别
     */
    private String last_msg_att_catalog;

    /**
     * 最后一条消息文件的标题
     */
    private String last_msg_att_title;

    /**
     * 会话信息更新时间
     */
    private String update_at;

    /**
     * 当前会话的消息总数
     */
    private int msg_count;

    /**
     * 当前会话的未读消息数
     */
    private int unread_messages_count;

    /**
     * 是否是群组、true 群组，false 不是群
     */
    private String multi_user;

    /**
     * 本地存储：会话是否被删除
     */
    private boolean needDelete;

    /**
     * 置顶的时间
     */
    private String top_at;

    /**
     * 是否是置顶会话，true 是
     */
    public boolean isTop() {
        // Any non-null, non-empty top_at counts as pinned; its value is never inspected. compareTo
        // applies the same test through TextUtils.isEmpty(top_at).
        return top_at != null && !"".equals(top_at);
    }

    /**
     * 会话的类型 catalog_conversation 目录会话
     */
    private String type;

    /**
     * 如果会话类型是catalog_conversation 会有个外部链接
     */
    private String web_url;

    /**
     * 如果会话类型是catalog_conversation 会有个android 应用 url
     */
    private String api_url;

    /**
     * OCU会话的ID
     */
    private int ocu_id = -999;

    /**
     * OCU会话的最后一条文章的标题
     */
    private String last_msg_article_title;

    /**
     * OCU会话的最后一条文章id
     */
    private int feed_id;

    /**
     * A null or empty category_id marks a conversation as uncategorised, which compareTo ranks
     * ahead of categorised ones when it is pinned or has a positive display_order.
     */
    private String category_id;

    /**
     * 是否是OCU会话
     */
    public boolean isOCUConversation() {
        // ocu_id starts at -999 and only a positive value marks an OCU conversation, so both that
        // initial value and 0 read as not OCU.
        return ocu_id > 0;
    }

    /**
     * 显示顺序
     */
    private int display_order;

    /**
     * 是否置顶
     */
    private String fixed = "false";

    /**
     * 头像地址
     */
    private String avatar_url;

    /**
     * 组成员
     */
    private String interlocutor_user_name;

    /**
     * 与群合并的graph-id
     */
    private String graph_id;

    /**
     * 是否是草稿
     */
    private String draft = "false";

    /**
     * 是否提醒
     */
    private String notify = "true";

    /**
     * 会话是否需要邀请
     */
    private String invite_confirm;

    /**
     * 仅管理员修改名称
     */
    private String only_admin_change_name;

    /**
     * graph info json 字符串
     */
    private String graph_json;

    /**
     * graph info 实体
     */
    private ConversationGraph graphInfo;

    /**
     * 会话中最后一条消息的状态
     */
    private int last_msg_state = 0;

    /**
     * 在数据表中的状态
     */
    private int state;

    /**
     * 草稿箱文本
     */
    private String draftText;

    /**
     * 消息顺序，可取值asc(默认)，desc
     */
    private String message_order = "asc";

    private String custom_key;

    /**
     * version
     */
    private int version;

    /**
     * 用户禁止退群
     */
    private boolean forbid_exit;

    private boolean allow_exist;

    /**
     * 搜索结果，是否是本地搜索群结果
     */
    private boolean searchResult;

    /**
     * 本地搜索结果的命中的群名
     */
    private String searchHitName;

    /**
     * 是否是密聊
     */
    public boolean isSecretChat() {
        // Boolean.parseBoolean yields true only for "true" in any letter case; null, empty or any
        // other text gives false, so an unset is_secret_chat reads as false.
        return Boolean.parseBoolean(is_secret_chat);
    }

    /**
     * 是否被置顶，默认是false
     */
    public boolean isFixed() {
        // fixed starts as "false", so this stays false until setFixed stores "true".
        return Boolean.parseBoolean(fixed);
    }

    /**
     * 是否是草稿
     */
    public boolean isDraft() {
        // draft starts as "false", so this is false until setDraft stores "true"; it is separate
        // from draftText, which compareTo checks instead.
        return Boolean.parseBoolean(draft);
    }

    /**
     * 是否提醒
     */
    public boolean isNotify() {
        // notify starts as "true", so a new conversation reports notifications on until setNotify
        // changes it.
        return Boolean.parseBoolean(notify);
    }

    /**
     * 邀请确认
     */
    public boolean isInvite() {
        // invite_confirm has no initial value, so this is false until a "true" string is set.
        return Boolean.parseBoolean(invite_confirm);
    }

    /**
     * 重新转换graph json字符串为graph实体信息
     */
    public void convertGraphInfo() {
        // A null or empty graph_json returns early and keeps any graphInfo already present, for
        // example one given through setGraphInfo.
        if (graph_json == null || "".equals(graph_json)) {
            return;
        }
        // The text must parse as a JSON object; fastjson's parseObject throws on malformed input.
        JSONObject object = JSONObject.parseObject(graph_json);

        // Each call replaces graphInfo with a fresh ConversationGraph. getIntValue gives 0 for a
        // missing id and getString gives null for other missing keys; the JSON key thumbnail_url
        // is stored as the image.
        graphInfo = new ConversationGraph();
        graphInfo.setId(object.getIntValue("id"));
        graphInfo.setTitle(object.getString("title"));
        graphInfo.setDescription(object.getString("description"));
        graphInfo.setApp_url(object.getString("app_url"));
        graphInfo.setImage(object.getString("thumbnail_url"));
        graphInfo.setUrl(object.getString("url"));
        graphInfo.setType(object.getString("type"));
    }

    /**
     * 仅管理员修改名称
     */
    public boolean isOnlyAdminChangeName() {
        return Boolean.parseBoolean(only_admin_change_name);
    }

    /**
     * 支持群组，是群组
     */
    public boolean isMultiUser() {
        // Drives convertInterlocutor_user_name: only conversations where this is false can hide
        // the current user's own name from the built list.
        return Boolean.parseBoolean(multi_user);
    }

    public int getDisplay_order() {
        return display_order;
    }

    public void setDisplay_order(int display_order) {
        this.display_order = display_order;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setMulti_user(String multi_user) {
        this.multi_user = multi_user;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWeb_url() {
        return web_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public String getLast_msg_article_title() {
        return last_msg_article_title;
    }

    public void setLast_msg_article_title(String last_msg_article_title) {
        this.last_msg_article_title = last_msg_article_title;
    }

    public int getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(int feed_id) {
        this.feed_id = feed_id;
    }

    public boolean isNeedDelete() {
        return needDelete;
    }

    public void setNeedDelete(boolean needDelete) {
        this.needDelete = needDelete;
    }

    public String getTop_at() {
        return top_at;
    }

    public void setTop_at(String top_at) {
        this.top_at = top_at;
    }

    public int getOcu_id() {
        return ocu_id;
    }

    public void setOcu_id(int ocu_id) {
        this.ocu_id = ocu_id;
    }

    public String getGraph_id() {
        return graph_id;
    }

    public void setGraph_id(String graph_id) {
        this.graph_id = graph_id;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getNotify() {
        return notify;
    }

    public void setNotify(String notify) {
        this.notify = notify;
    }

    public String getInvite_confirm() {
        return invite_confirm;
    }

    public void setInvite_confirm(String invite_confirm) {
        this.invite_confirm = invite_confirm;
    }

    public String getOnly_admin_change_name() {
        return only_admin_change_name;
    }

    public void setOnly_admin_change_name(String only_admin_change_name) {
        this.only_admin_change_name = only_admin_change_name;
    }

    public void setFixed(String fixed) {
        this.fixed = fixed;
    }

    public String getFixed() {
        return fixed;
    }

    public String getIs_secret_chat() {
        return is_secret_chat;
    }

    public void setIs_secret_chat(String is_secret_chat) {
        this.is_secret_chat = is_secret_chat;
    }

    public String getMulti_user() {
        return multi_user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(int conversation_id) {
        this.conversation_id = conversation_id;
    }

    public String getConversation_name() {
        return conversation_name;
    }

    public void setConversation_name(String conversation_name) {
        this.conversation_name = conversation_name;
    }

    public String getmStrConversationAnnounce() {
        return mStrConversationAnnounce;
    }

    public void setmStrConversationAnnounce(String mStrConversationAnnounce) {
        this.mStrConversationAnnounce = mStrConversationAnnounce;
    }

    public String getmStrConversationUpdatedAt() {
        return mStrConversationUpdatedAt;
    }

    public void setmStrConversationUpdatedAt(String mStrConversationUpdatedAt) {
        this.mStrConversationUpdatedAt = mStrConversationUpdatedAt;
    }

    public int getmConversationAnnounceId() {
        return mConversationAnnounceId;
    }

    public void setmConversationAnnounceId(int mConversationAnnounceId) {
        this.mConversationAnnounceId = mConversationAnnounceId;
    }

    public int getCreator_id() {
        return creator_id;
    }

    public void setCreator_id(int creator_id) {
        this.creator_id = creator_id;
    }

    public int getCurrent_user_id() {
        return current_user_id;
    }

    public void setCurrent_user_id(int current_user_id) {
        this.current_user_id = current_user_id;
    }

    public String getInterlocutor_user_ids() {
        return interlocutor_user_ids;
    }

    public void setInterlocutor_user_ids(String interlocutor_user_ids) {
        this.interlocutor_user_ids = interlocutor_user_ids;
    }

    public int getLast_msg_id() {
        return last_msg_id;
    }

    public void setLast_msg_id(int last_msg_id) {
        this.last_msg_id = last_msg_id;
    }

    public int getLast_msg_row_id() {
        return last_msg_row_id;
    }

    public void setLast_msg_row_id(int last_msg_row_id) {
        this.last_msg_row_id = last_msg_row_id;
    }

    public String getLast_msg_system() {
        return last_msg_system;
    }

    public void setLast_msg_system(String last_msg_system) {
        this.last_msg_system = last_msg_system;
    }

    public int getLast_msg_sender_id() {
        return last_msg_sender_id;
    }

    public void setLast_msg_sender_id(int last_msg_sender_id) {
        this.last_msg_sender_id = last_msg_sender_id;
    }

    public String getLast_msg_type() {
        return last_msg_type;
    }

    public void setLast_msg_type(String last_msg_type) {
        this.last_msg_type = last_msg_type;
    }

    public String getLast_msg_text() {
        return last_msg_text;
    }

    public void setLast_msg_text(String last_msg_text) {
        this.last_msg_text = last_msg_text;
    }

    public int getLast_msg_att_id() {
        return last_msg_att_id;
    }

    public void setLast_msg_att_id(int last_msg_att_id) {
        this.last_msg_att_id = last_msg_att_id;
    }

    public String getLast_msg_att_catalog() {
        return last_msg_att_catalog;
    }

    public void setLast_msg_att_catalog(String last_msg_att_catalog) {
        this.last_msg_att_catalog = last_msg_att_catalog;
    }

    public String getLast_msg_att_title() {
        return last_msg_att_title;
    }

    public void setLast_msg_att_title(String last_msg_att_title) {
        this.last_msg_att_title = last_msg_att_title;
    }

    public String getUpdate_at() {
        return update_at;
    }

    public void setUpdate_at(String update_at) {
        this.update_at = update_at;
    }

    public int getMsg_count() {
        return msg_count;
    }

    public void setMsg_count(int msg_count) {
        this.msg_count = msg_count;
    }

    public int getUnread_messages_count() {
        return unread_messages_count;
    }

    public void setUnread_messages_count(int unread_messages_count) {
        this.unread_messages_count = unread_messages_count;
    }

    public String getGraph_json() {
        return graph_json;
    }

    public void setGraph_json(String graph_json) {
        this.graph_json = graph_json;
    }

    public ConversationGraph getGraphInfo() {
        return graphInfo;
    }

    public void setGraphInfo(ConversationGraph graphInfo) {
        this.graphInfo = graphInfo;
    }

    public int getLast_msg_state() {
        return last_msg_state;
    }

    public void setLast_msg_state(int last_msg_state) {
        this.last_msg_state = last_msg_state;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Cached member id array: setUser_ids stores it, and getUser_ids overwrites it whenever
     * interlocutor_user_ids is non-empty.
     */
    private String[] user_ids = new String[]{};

    public String[] getUser_ids() {

        // The comma string takes precedence over the cached array; only when it is null or empty
        // does the array from setUser_ids, or the empty default, come back. String.split drops
        // trailing empty pieces, so "3,7," yields {"3","7"}.
        if (!TextUtils.isEmpty(interlocutor_user_ids)) {
            user_ids = interlocutor_user_ids.split(",");
        }

        return user_ids;
    }

    public void setUser_ids(String[] user_ids) {
        // Keeps both forms in step. The joined string ends with a comma, so {"3","7"} becomes
        // "3,7,", which getUser_ids splits back into the same two ids. A null array fails inside
        // Arrays.asList.
        this.user_ids = user_ids;
        interlocutor_user_ids = convertIdsToString(user_ids);
    }

    public String getName() {
        return conversation_name;
    }

    public void setName(String name) {
        this.name = name;
        this.conversation_name = name;

    }

    public String getDraftText() {
        return draftText;
    }

    public void setDraftText(String draftText) {
        this.draftText = draftText;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getInterlocutor_user_name() {
        return interlocutor_user_name;
    }

    public void setInterlocutor_user_name(String interlocutor_user_name) {
        this.interlocutor_user_name = interlocutor_user_name;
    }

    /**
     * 将会话的人务名字转化为String
     */
    public String convertInterlocutor_user_name(Context context, int displayCount) {
        StringBuilder builder = new StringBuilder();
        // With no member ids, the stored interlocutor_user_name is returned as it is, possibly
        // null, and nothing is rebuilt.
        if (interlocutor_user_ids == null || "".equals(interlocutor_user_ids)) {
            return interlocutor_user_name;
        }

        String[] userIds = interlocutor_user_ids.split(",");
        // Only the first displayCount ids are read: with 12 ids and displayCount 10, ids 11 and 12
        // are ignored. Ids skipped below are not replaced by later ones, so fewer names can
        // result, and a displayCount of 0 or less yields an empty string.
        int maxCount = userIds.length;
        if (maxCount > displayCount) {
            maxCount = displayCount;
        }

        for (int i = 0; i < maxCount; i++) {
            // Empty entries, such as the one between the commas in "3,,7", are skipped.
            if (userIds[i] == null || "".equals(userIds[i])) {
                continue;
            }

            // The current identity is read from MXCacheManager on every pass, so a current user
            // must be loaded before this method runs.
            int currentUserId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();

            // 单聊时若还有其他人，则不显示当前用户自己的名字
            if (!isMultiUser()) {
                if (StringUtils.containsOtherExceptCurrentContent(userIds, currentUserId)) {
                    if (Boolean.valueOf(multi_user) == false && TextUtils.equals(String.valueOf(currentUserId), userIds[i])) {
                        continue;
                    }
                }
            }

            // Names come only from MXPersonCacheHolder; a person missing from that cache is left
            // out rather than shown by id.
            CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(context, userIds[i]);
            if (person == null) {
                continue;
            }

            builder.append(person.getName() + ",");
        }

        String result = builder.toString();
        // Every appended name carries a trailing comma, so whenever at least one name was added
        // the last character is that comma and is cut: "A,B," becomes "A,B".
        if (result.indexOf(",") != -1) {
            result = result.substring(0, result.length() - 1);

        }
        // The result overwrites interlocutor_user_name even when it is empty, so a later call with
        // no ids returns this cached text.
        interlocutor_user_name = result;

        return interlocutor_user_name;
    }

    /**
     * 将会话的人务名字转化为String
     */
    public String convertInterlocutor_user_name(Context context) {
        // Applies a limit of ten names through the overload above.
        return convertInterlocutor_user_name(context, 10);
    }

    public boolean isSearchResult() {
        return searchResult;
    }

    public void setSearchResult(boolean searchResult) {
        this.searchResult = searchResult;
    }

    public String getSearchHitName() {
        return searchHitName;
    }

    public void setSearchHitName(String searchHitName) {
        this.searchHitName = searchHitName;
    }

    public String getMessage_order() {
        return message_order;
    }

    public void setMessage_order(String message_order) {
        this.message_order = message_order;
    }

    public String getCustom_key() {
        return custom_key;
    }

    public void setCustom_key(String custom_key) {
        this.custom_key = custom_key;
    }

    /**
     * VIP ids as one comma-separated string; addVip appends to it, while getVipIds and checkVip
     * split it again on each call.
     */
    private String vip_ids;

    public String getVip_ids() {
        return vip_ids;
    }

    private String[] mVipIds = new String[]{};

    public String[] getVipIds() {
        // Recomputed from vip_ids on every call, so mVipIds only mirrors the last result; null or
        // empty vip_ids gives an empty array.
        mVipIds = convertIdsToArray(vip_ids);
        return mVipIds;
    }

    public List<String> getVipIDList() {
        // Copies into a new ArrayList because Arrays.asList is fixed-size; changes to the returned
        // list do not reach vip_ids.
        return new ArrayList<>(Arrays.asList(getVipIds()));
    }

    private String[] convertIdsToArray(String ids) {
        String result[] = {};
        if (ids != null && !"".equals(ids)) {
            result = ids.split(",");
        }
        return result;
    }

    private String convertIdsToString(String[] ids) {
        // Puts a comma after every id, including the last: {"3","7"} gives "3,7," and an empty
        // array gives "". Readers that split the result rely on String.split dropping the trailing
        // empty piece.
        List<String> list = Arrays.asList(ids);
        StringBuilder builder = new StringBuilder();
        for (String id : list) {
            builder.append(id);
            builder.append(",");
        }
        return builder.toString();
    }

    public void setVip_ids(String vip_ids) {
        this.vip_ids = vip_ids;
    }

    public void setClose_friends(String[] ids) {
        // Replaces vip_ids with the joined ids, trailing comma included.
        this.vip_ids = convertIdsToString(ids);
    }

    public void addVip(String user_id) {
        // The first id is stored bare and later ones get a comma prefix, so adding "3" then "7"
        // gives "3,7". Duplicates are not checked: adding "3" twice stores "3,3".
        if (vip_ids == null || "".equals(vip_ids)) {
            vip_ids = user_id;
        } else {
            vip_ids += "," + user_id;
        }
    }

    public boolean checkVip(String user_id) {
        if (vip_ids != null && !"".equals(vip_ids)) {
            // Compares whole tokens with String.equals, so for "12,34" checkVip("1") is false
            // while checkVip("12") is true.
            String[] vipIDs = vip_ids.split(",");
            List<String> vips = Arrays.asList(vipIDs);
            return vips.contains(user_id);
        }

        return false;
    }

    private boolean isSomeoneAtMe = false;

    public boolean isSomeoneAtMe() {
        return isSomeoneAtMe;
    }

    public void setSomeoneAtMe(boolean isSomeoneAtMe) {
        this.isSomeoneAtMe = isSomeoneAtMe;
    }

    @Override
    public boolean equals(Object otherObject) {
        // Identity is the server conversation id together with the viewing user's id, so one
        // conversation loaded for two users compares unequal; the local id and all other fields
        // are ignored. A null argument fails instanceof and gives false.
        if (!(otherObject instanceof Conversation))
            return false;
        return conversation_id == ((Conversation) otherObject).getConversation_id() && current_user_id == ((Conversation) otherObject).getCurrent_user_id();
    }

    @Override
    public Object clone() {
        Conversation stu = null;
        try {
            // Object.clone makes a shallow copy: graphInfo and both id arrays are shared with the
            // original object.
            stu = (Conversation) super.clone();
        } catch (CloneNotSupportedException e) {
            MXLog.e("mx_app_warning", e);
        }
        return stu;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isForbid_exit() {
        return forbid_exit;
    }

    public void setForbid_exit(boolean forbid_exit) {
        this.forbid_exit = forbid_exit;
    }

    @Override
    public int compareTo(Conversation another) {
        // A negative result lists this conversation first. The rules below are tried in order and
        // the first one that decides ends the comparison. A null argument compares as equal.
        if (another == null) {
            return 0;
        }

        // An uncategorised conversation with a positive display_order goes ahead of a categorised
        // one; the next check is the mirror case.
        if (TextUtils.isEmpty(getCategory_id()) && !TextUtils.isEmpty(another.getCategory_id()) && display_order > 0) {
            return -1;
        }
        if (!TextUtils.isEmpty(getCategory_id()) && TextUtils.isEmpty(another.getCategory_id()) && another.getDisplay_order() > 0) {
            return 1;
        }
        // A pinned uncategorised conversation also goes ahead of a categorised one; a categorised
        // side's own display_order or top_at never lifts it in these four checks.
        if (TextUtils.isEmpty(getCategory_id()) && !TextUtils.isEmpty(another.getCategory_id()) && !TextUtils.isEmpty(top_at)) {
            return -1;
        }
        if (!TextUtils.isEmpty(getCategory_id()) && TextUtils.isEmpty(another.getCategory_id()) && !TextUtils.isEmpty(another.getTop_at())) {
            return 1;
        }
        // Between two uncategorised conversations the larger display_order comes first: 5 against
        // 2 returns -1. Equal orders, including both 0, fall through to the pinning test.
        if (TextUtils.isEmpty(getCategory_id()) && TextUtils.isEmpty(another.getCategory_id()) && display_order > another.getDisplay_order()) {
            return -1;
        }
        if (TextUtils.isEmpty(getCategory_id()) && TextUtils.isEmpty(another.getCategory_id()) && display_order < another.getDisplay_order()) {
            return 1;
        }
        // With both uncategorised and display_order equal, the pinned one comes first.
        if (TextUtils.isEmpty(getCategory_id()) && TextUtils.isEmpty(another.getCategory_id()) && !TextUtils.isEmpty(top_at) && TextUtils.isEmpty(another.getTop_at())) {
            return -1;
        }
        if (TextUtils.isEmpty(getCategory_id()) && TextUtils.isEmpty(another.getCategory_id()) && TextUtils.isEmpty(top_at) && !TextUtils.isEmpty(another.getTop_at())) {
            return 1;
        }

        // Once either side has a non-zero last_msg_state, update_at alone decides, later first;
        // both values must parse as longs here or Long.valueOf throws.
        if (last_msg_state != 0 || another.getLast_msg_state() != 0) {
            if (Long.valueOf(update_at) > Long.valueOf(another.getUpdate_at())) {
                return -1;
            }
            if (Long.valueOf(update_at) < Long.valueOf(another.getUpdate_at())) {
                return 1;
            }
            if (Long.valueOf(update_at) == Long.valueOf(another.getUpdate_at())) {
                return 0;
            }
        }

        // The same update_at comparison decides when either side has draft text, so message ids
        // below are never consulted for such pairs.
        if (TextUtils.isEmpty(draftText) == false || TextUtils.isEmpty(another.getDraftText()) == false) {
            if (Long.valueOf(update_at) > Long.valueOf(another.getUpdate_at())) {
                return -1;
            }
            if (Long.valueOf(update_at) < Long.valueOf(another.getUpdate_at())) {
                return 1;
            }
            if (Long.valueOf(update_at) == Long.valueOf(another.getUpdate_at())) {
                return 0;
            }
        }

        // Between two secret chats the one with top_at set comes first. When neither has top_at,
        // the later update_at comes first; equal times return 0.
        if (isSecretChat() && another.isSecretChat() && !TextUtils.isEmpty(top_at) && TextUtils.isEmpty(another.top_at)) {
            return -1;
        }

        if (isSecretChat() && another.isSecretChat() && TextUtils.isEmpty(top_at) && !TextUtils.isEmpty(another.top_at)) {
            return 1;
        }

        if (isSecretChat() && another.isSecretChat() && TextUtils.isEmpty(top_at) && TextUtils.isEmpty(another.top_at)) {
            if (Long.valueOf(update_at) > Long.valueOf(another.getUpdate_at())) {
                return -1;
            } else if (Long.valueOf(update_at) < Long.valueOf(another.getUpdate_at())) {
                return 1;
            } else {
                return 0;
            }
        }

        // 自定义会话不按消息id排序，只按更新时间排序
        if (!CONVERSATION_TYPE_CUSTOM.equals(type) && !CONVERSATION_TYPE_CUSTOM.equals(another.getType())) {
            // If either side has no local row id (0), server message ids are compared instead. A
            // higher last_msg_id wins, unless the lower one has a later update_at, which then wins.
            if (last_msg_row_id == 0 || another.getLast_msg_row_id() == 0) {
                if (last_msg_id > another.getLast_msg_id()) {
                    // Example: last_msg_id 90 against 80 normally returns -1, but if this
                    // update_at is 1000 and the other's is 2000 it returns 1.
                    if (Long.valueOf(update_at) < Long.valueOf(another.getUpdate_at())) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                if (last_msg_id < another.getLast_msg_id()) {
                    if (Long.valueOf(update_at) > Long.valueOf(another.getUpdate_at())) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

                // Equal message ids return 0 without looking at update_at.
                if (last_msg_id == another.getLast_msg_id()) {
                    return 0;
                }
            } else {
                // With both local row ids present, the higher row id comes first and update_at is
                // not consulted: 40 against 35 returns -1.
                if (last_msg_row_id > another.getLast_msg_row_id()) {
                    return -1;
                }
                if (last_msg_row_id < another.getLast_msg_row_id()) {
                    return 1;
                }

                if (last_msg_row_id == another.getLast_msg_row_id()) {
                    return 0;
                }
            }
        }

        // Reached only when at least one side has the custom type, since every non-custom pair has
        // already returned; the later update_at comes first.
        if (Long.valueOf(update_at) > Long.valueOf(another.getUpdate_at())) {
            return -1;
        }
        if (Long.valueOf(update_at) < Long.valueOf(another.getUpdate_at())) {
            return 1;
        }
        if (Long.valueOf(update_at) == Long.valueOf(another.getUpdate_at())) {
            return 0;
        }


        return 0;
    }

    /**
     * Copies the summary fields from the message, taking update_at from its created_at and the
     * local row id from its id, so compareTo then orders this conversation by that message.
     * last_msg_text and last_msg_state are left as they were.
     */
    public void updateLastMessage(ConversationMessage message) {
        setLast_msg_id(message.getMessage_id());
        setLast_msg_system(message.getSystem());
        setLast_msg_sender_id(message.getSender_id());
        setLast_msg_type(message.getType());
        setLast_msg_att_id(message.getFile_id());
        setLast_msg_att_catalog(message.getMessage_type());
        setLast_msg_att_title(message.getName());
        setUpdate_at(message.getCreated_at());
        setLast_msg_row_id(message.getId());
    }

    public boolean isCurrentUserInGroupChat() {
        // Goes through getUser_ids, which re-splits the comma string and refreshes the cached
        // array. Fewer than two ids gives false even when the only id is the current user: "7"
        // with current user 7 is false, while "3,7" is true.
        String[] user_ids = getUser_ids();
        if (user_ids == null || user_ids.length <= 1) {
            return false;
        }

        for (String id : user_ids
                ) {
            if (String.valueOf(current_user_id).equals(id)) {
                return true;
            }
        }

        return false;
    }

    public boolean currentUserIsCreator() {
        // Plain id equality. Both fields start at 0, so a conversation with neither set reports
        // the current user as creator.
        return this.creator_id == current_user_id;
    }
}

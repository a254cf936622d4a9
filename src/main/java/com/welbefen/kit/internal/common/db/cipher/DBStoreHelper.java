/*
 * Stores and reads the chat client's local data in one SQLCipher database behind a process-wide
 * singleton: conversations, messages, public-account owners, personal and VIP contacts, recent
 * mail addresses, app-store entries, missing message seqs and pending read markers. Each record
 * type has a private put/get pair that maps object fields to columns and back. Public methods
 * build ContentValues or SQL and go through the private rawQuery, insert, update and delete
 * wrappers, which check that the database is usable first. Many public methods hold the shared
 * uniqueInstance lock, so writes from different threads run one at a time. getInstance must be
 * called before any other method, because it sets the context and opens the database, and close()
 * resets everything so that the next getInstance opens it again.
 */
package com.welbefen.kit.internal.common.db.cipher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.wheel.Common;
import com.welbefen.kit.internal.mail.entity.MailContact;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * <p>
 * 封装对话数据库操作
 */
public class DBStoreHelper {
    /**
     * Table names used by the write wrappers. Several queries spell the same names inline in their
     * SQL, so renaming a table means editing those strings as well.
     */
    private static final String TABLE_OCUOWNER_LIST = "ocu_info_list";
    private static final String TABLE_APPSTORE_APP_LIST = "appstore_app_list";
    private static final String TABLE_CONVERSATION_LIST = "conversation_list";
    private static final String TABLE_CONVERSATION_MESSAGE_LIST = "message_list";
    private static final String TABLE_MISSING_MESSAGE = "missing_message";
    private static final String TABLE_MAIL_ADDRESS_RECENT = "mail_contact_list";
    private static final String TABLE_PERSONAL_CONTACT_LIST = "personal_contact_list";
    private static final String TABLE_MESSAGE_MARKER_LIST = "message_marker_list";
    private static final String TABLE_VIP_CONTACT_LIST = "vip_contact_list";

    private boolean flag = false;

    /**
     * Kept static so that every caller shares one helper, one access object and one database
     * handle. close() sets all three back to null.
     */
    private static DBStoreHelper sStoreHelper = null;
    private static ConversationDbAccess db = null;
    /**
     * Lock object for creating the singleton and for serialising database work. Java monitors are
     * reentrant, so a locked method can call another locked method, for example updateAppList
     * calling queryAppById.
     */
    private static final Object uniqueInstance = new Object();
    /**
     * The application context, overwritten on every getInstance call. It is used for preferences,
     * config flags and string resources, and is null after close().
     */
    private static Context mContext;
    /**
     * The one handle used for both reads and writes. A few query methods use it directly instead
     * of going through rawQuery, so those need the database to be open already.
     */
    private static SQLiteDatabase mWriteDatabase;


    /**
     * Private so that instances come only from getInstance.
     */
    private DBStoreHelper() {
    }


    public static DBStoreHelper getInstance(Context context) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold on to a short-lived component. It is refreshed even when the instance already
        // exists.
        mContext = context.getApplicationContext();
        if (sStoreHelper == null) {
            synchronized (uniqueInstance) {
                if (sStoreHelper == null) {
                    sStoreHelper = new DBStoreHelper();
                    db = new ConversationDbAccess(mContext);
                    mWriteDatabase = db.getDatabase(mContext);

                    try {
                        // Turning off synchronous makes SQLite stop waiting for the disk to
                        // confirm each write. Writes get faster, but recent changes can be lost on
                        // a power cut. A failure here is only logged and does not stop the helper
                        // from being returned. execSQL skips the statement quietly when the
                        // database is not ready.
                        sStoreHelper.execSQL("PRAGMA synchronous = OFF");
                    } catch (Exception e) {
                        MXLog.log("mxpush", "[DBStoreHelper]DBStoreHelper instance error!");
                        MXLog.e("DBStoreHelper", e);
                    }
                }
            }
        }
        return sStoreHelper;
    }


    /**
     * Closes the access object and then the handle under the lock, and clears the singleton and
     * context. Get a fresh helper from getInstance after this, since that is what sets mContext
     * again.
     */
    public void close() {
        synchronized (uniqueInstance) {
            if (db != null) {
                db.close();
                db = null;
            }
            if (mWriteDatabase != null) {
                mWriteDatabase.close();
                mWriteDatabase = null;
            }

            sStoreHelper = null;
            mContext = null;
        }

    }

    /**
     * Writes every stored conversation column except the row id and last_msg_row_id. graph_id,
     * graph_json and catalog_id are put only when non-empty: an insert leaves them NULL, and an
     * update made with these values does not blank an existing value. Unread totals depend on
     * catalog_id IS NULL to tell uncatalogued conversations apart. The someone-at-me and
     * forbid-exit booleans go into EXT_1 and EXT_2 as the text "true" or "false".
     */
    private void putConversationValues(Conversation conversation, ContentValues values) {
        values.put("conversation_id", conversation.getConversation_id());
        values.put("conversation_name", conversation.getConversation_name());
        values.put("creator_id", conversation.getCreator_id());
        values.put("current_user_id", conversation.getCurrent_user_id());
        values.put("feed_id", conversation.getFeed_id());
        values.put("interlocutor_user_ids", conversation.getInterlocutor_user_ids());
        values.put("last_msg_id", conversation.getLast_msg_id());
        values.put("last_msg_system", conversation.getLast_msg_system());
        values.put("last_msg_sender_id", conversation.getLast_msg_sender_id());
        values.put("last_msg_type", conversation.getLast_msg_type());
        values.put("last_msg_text", conversation.getLast_msg_text());
        values.put("last_msg_att_id", conversation.getLast_msg_att_id());
        values.put("last_msg_att_catalog", conversation.getLast_msg_att_catalog());
        values.put("last_msg_att_title", conversation.getLast_msg_att_title());
        values.put("last_msg_article_title", conversation.getLast_msg_article_title());
        values.put("ocu_id", conversation.getOcu_id());
        values.put("update_at", conversation.getUpdate_at());
        values.put("msg_count", conversation.getMsg_count());
        values.put("unread_msg_count", conversation.getUnread_messages_count());
        values.put("multi_user", conversation.getMulti_user());
        values.put("type", conversation.getType());
        values.put("web_url", conversation.getWeb_url());
        values.put("api_url", conversation.getApi_url());
        values.put("top_at", conversation.getTop_at());
        values.put("display_order", conversation.getDisplay_order());
        values.put("is_secret_chat", conversation.getIs_secret_chat());
        values.put("is_draft", conversation.getDraft());
        // An empty graph_id is left out so that queryConversationByInterlocutor's "graph_id is
        // null" branch still matches the row.
        if (conversation.getGraph_id() != null && !"".equals(conversation.getGraph_id()))
            values.put("graph_id", conversation.getGraph_id());
        if (conversation.getGraph_json() != null && !"".equals(conversation.getGraph_json()))
            values.put("graph_json", conversation.getGraph_json());
        values.put("last_msg_state", conversation.getLast_msg_state());
        values.put("is_notify", conversation.getNotify());
        values.put("avatar_url", conversation.getAvatar_url());
        values.put("state", conversation.getState());
        values.put("invite_confirm", conversation.getInvite_confirm());
        values.put("only_admin_change_name", conversation.getOnly_admin_change_name());
        values.put("draft_text", conversation.getDraftText());
        // A NULL catalog_id puts the conversation in the main unread sum of
        // getConversationTotalUnreadMessageCount instead of the per-catalog path.
        if (conversation.getCategory_id() != null && !"".equals(conversation.getCategory_id()))
            values.put("catalog_id", conversation.getCategory_id());
        values.put("interlocutor_user_names", conversation.getInterlocutor_user_name());
        values.put("vip_user_ids", conversation.getVip_ids());
        values.put("message_order", conversation.getMessage_order());
        values.put("custom_key", conversation.getCustom_key());
        // Stored as text. getConversationValues reads it back with Boolean.parseBoolean, so
        // anything other than "true" reads as false.
        values.put("EXT_1", String.valueOf(conversation.isSomeoneAtMe()));
        values.put("version", conversation.getVersion());
        values.put("EXT_2", String.valueOf(conversation.isForbid_exit()));
        values.put("fixed", conversation.getFixed());
    }


    /**
     * Fills a conversation from the current cursor row. The cursor must come from SELECT * on
     * conversation_list, because each column is looked up by name. The call to convertGraphInfo
     * comes after graph_id and graph_json are read, so moving it earlier would run it before those
     * fields are set from this row.
     */
    private void getConversationValues(Conversation conversation, Cursor cursor) {
        conversation.setId(cursor.getInt(cursor.getColumnIndex("id")));
        conversation.setConversation_id(cursor.getInt(cursor.getColumnIndex("conversation_id")));
        conversation.setConversation_name(cursor.getString(cursor.getColumnIndex("conversation_name")));
        conversation.setCreator_id(cursor.getInt(cursor.getColumnIndex("creator_id")));
        conversation.setCurrent_user_id(cursor.getInt(cursor.getColumnIndex("current_user_id")));
        conversation.setFeed_id(cursor.getInt(cursor.getColumnIndex("feed_id")));
        conversation.setInterlocutor_user_ids(cursor.getString(cursor.getColumnIndex("interlocutor_user_ids")));
        conversation.setLast_msg_id(cursor.getInt(cursor.getColumnIndex("last_msg_id")));
        conversation.setLast_msg_system(cursor.getString(cursor.getColumnIndex("last_msg_system")));
        conversation.setLast_msg_sender_id(cursor.getInt(cursor.getColumnIndex("last_msg_sender_id")));
        conversation.setLast_msg_type(cursor.getString(cursor.getColumnIndex("last_msg_type")));
        conversation.setLast_msg_text(cursor.getString(cursor.getColumnIndex("last_msg_text")));
        conversation.setLast_msg_att_id(cursor.getInt(cursor.getColumnIndex("last_msg_att_id")));
        conversation.setLast_msg_att_catalog(cursor.getString(cursor.getColumnIndex("last_msg_att_catalog")));
        conversation.setLast_msg_att_title(cursor.getString(cursor.getColumnIndex("last_msg_att_title")));
        conversation.setLast_msg_article_title(cursor.getString(cursor.getColumnIndex("last_msg_article_title")));
        conversation.setOcu_id(cursor.getInt(cursor.getColumnIndex("ocu_id")));
        conversation.setUpdate_at(cursor.getString(cursor.getColumnIndex("update_at")));
        conversation.setMsg_count(cursor.getInt(cursor.getColumnIndex("msg_count")));
        conversation.setUnread_messages_count(cursor.getInt(cursor.getColumnIndex("unread_msg_count")));
        conversation.setMulti_user(cursor.getString(cursor.getColumnIndex("multi_user")));
        conversation.setType(cursor.getString(cursor.getColumnIndex("type")));
        conversation.setWeb_url(cursor.getString(cursor.getColumnIndex("web_url")));
        conversation.setApi_url(cursor.getString(cursor.getColumnIndex("api_url")));
        conversation.setTop_at(cursor.getString(cursor.getColumnIndex("top_at")));
        conversation.setDisplay_order(cursor.getInt(cursor.getColumnIndex("display_order")));
        conversation.setDraft(cursor.getString(cursor.getColumnIndex("is_draft")));
        conversation.setGraph_id(cursor.getString(cursor.getColumnIndex("graph_id")));
        conversation.setGraph_json(cursor.getString(cursor.getColumnIndex("graph_json")));
        conversation.convertGraphInfo();
        conversation.setLast_msg_state(cursor.getInt(cursor.getColumnIndex("last_msg_state")));
        String notify = cursor.getString(cursor.getColumnIndex("is_notify"));
        // A NULL or empty is_notify reads as "true", so such conversations count as notifying on
        // the Java side.
        conversation.setNotify(notify == null || "".equals(notify) ? "true" : notify);
        conversation.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar_url")));
        conversation.setState(cursor.getInt(cursor.getColumnIndex("state")));
        conversation.setInvite_confirm(cursor.getString(cursor.getColumnIndex("invite_confirm")));
        conversation.setOnly_admin_change_name(cursor.getString(cursor.getColumnIndex("only_admin_change_name")));
        conversation.setDraftText(cursor.getString(cursor.getColumnIndex("draft_text")));
        conversation.setCategory_id(cursor.getString(cursor.getColumnIndex("catalog_id")));
        conversation.setInterlocutor_user_name(cursor.getString(cursor.getColumnIndex("interlocutor_user_names")));
        conversation.setVip_ids(cursor.getString(cursor.getColumnIndex("vip_user_ids")));
        // An unset message_order defaults to "asc".
        String whereConvertArticleList = cursor.getString(cursor.getColumnIndex("message_order"));
        conversation.setMessage_order(whereConvertArticleList == null || "".equals(whereConvertArticleList) ? "asc"
                : whereConvertArticleList);
        conversation.setCustom_key(cursor.getString(cursor.getColumnIndex("custom_key")));
        // parseBoolean returns false for NULL, so rows without EXT_1 read as not at-me.
        conversation.setSomeoneAtMe(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("EXT_1"))));
        conversation.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
        conversation.setForbid_exit(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("EXT_2"))));
        // last_msg_row_id is written only by updateConversationLastMessage, which is why
        // putConversationValues never sets it.
        conversation.setLast_msg_row_id(cursor.getInt(cursor.getColumnIndex("last_msg_row_id")));
        conversation.setIs_secret_chat(cursor.getString(cursor.getColumnIndex("is_secret_chat")));
        conversation.setFixed(cursor.getString(cursor.getColumnIndex("fixed")));
    }


    /**
     * Maps a message to message_list columns. account_id comes from the caller, not the message.
     * Send state, original_image and unread are stored as text, and getMessageValues parses them
     * back.
     */
    private void putMessageValues(int account_id, ConversationMessage message, ContentValues values) {
        values.put("message_id", message.getMessage_id());
        values.put("conversation_id", message.getConversation_id());
        values.put("current_user_id", message.getCurrent_user_id());
        values.put("sender_id", message.getSender_id());
        values.put("type", message.getType());
        values.put("created_at", message.getCreated_at());
        values.put("message_type", message.getMessage_type());
        values.put("body_text", message.getBody_text());
        values.put("article_count", message.getArticle_count());
        values.put("articles_json", message.getArticles_json());
        values.put("content_type", message.getContent_type());
        values.put("file_id", message.getFile_id());
        values.put("icon", message.getIcon());
        values.put("name", message.getName());
        values.put("size", message.getSize());
        values.put("duration", message.getDuration());
        values.put("new_flag", message.getNew_flag());
        values.put("download_url", message.getDownload_url());
        values.put("open_preview_url", message.getOpen_preview_url());
        values.put("preview", message.getPreview());
        values.put("preview_url", message.getPreview_url());
        values.put("thumbnail_url", message.getThumbnail_url());
        values.put("system", message.getSystem());
        values.put("state", String.valueOf(message.getMessageSendState()));
        values.put("local_attach", message.getLocalAttach_json());
        values.put("graph_json", message.getGraph_json());
        values.put("file_upload_start_index", message.getFile_upload_start_index());
        values.put("original_image", String.valueOf(message.isOriginal_image()));
        values.put("owa_url", message.getOwa_url());
        values.put("seq", message.getSeq());
        values.put("account_id", account_id);
        values.put("status", message.getStatus());
        values.put("unread", String.valueOf(message.isUnread()));
        values.put("mark_read_time", message.getMarkReadTime());
        values.put("is_secret_chat", message.getIs_secret_chat());
        values.put("local_id", message.getLocal_id());
        // The local file path goes into EXT_1 only for non-push messages with a non-empty path. An
        // update built from a push message therefore keeps the path already stored.
        if (!message.isPushMessage() && !TextUtils.isEmpty(message.getLocalFileUrl())) {
            values.put("EXT_1", message.getLocalFileUrl());
        }
    }

    /**
     * Fills a message from a SELECT * row of message_list. The convert* calls are placed after the
     * columns read above them, so moving one changes which fields are already set when it runs.
     */
    private void getMessageValues(ConversationMessage message, Cursor cursor) {
        message.setId(cursor.getInt(cursor.getColumnIndex("id")));
        message.setMessage_id(cursor.getInt(cursor.getColumnIndex("message_id")));
        message.setConversation_id(cursor.getInt(cursor.getColumnIndex("conversation_id")));
        message.setCurrent_user_id(cursor.getInt(cursor.getColumnIndex("current_user_id")));
        message.setSender_id(cursor.getInt(cursor.getColumnIndex("sender_id")));
        message.setType(cursor.getString(cursor.getColumnIndex("type")));
        message.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
        message.setMessage_type(cursor.getString(cursor.getColumnIndex("message_type")));
        message.setBody_text(cursor.getString(cursor.getColumnIndex("body_text")));
        message.setArticle_count(cursor.getInt(cursor.getColumnIndex("article_count")));
        message.setArticles_json(cursor.getString(cursor.getColumnIndex("articles_json")));
        message.setContent_type(cursor.getString(cursor.getColumnIndex("content_type")));
        message.setFile_id(cursor.getInt(cursor.getColumnIndex("file_id")));
        message.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
        message.setName(cursor.getString(cursor.getColumnIndex("name")));
        message.setSize(cursor.getInt(cursor.getColumnIndex("size")));
        message.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        message.setNew_flag(cursor.getString(cursor.getColumnIndex("new_flag")));
        message.setDownload_url(cursor.getString(cursor.getColumnIndex("download_url")));
        message.setOpen_preview_url(cursor.getString(cursor.getColumnIndex("open_preview_url")));
        message.setPreview(cursor.getString(cursor.getColumnIndex("preview")));
        message.setPreview_url(cursor.getString(cursor.getColumnIndex("preview_url")));
        message.setThumbnail_url(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
        message.setSystem(cursor.getString(cursor.getColumnIndex("system")));

        // Lenient parse: NULL, empty, the literal "null" or non-numeric text leave the send state
        // at the message's default rather than throwing.
        String state = cursor.getString(cursor.getColumnIndex("state"));
        if (state != null && !"".equals(state) && !"null".equals(state)) {
            try {
                message.setMessageSendState(Integer.parseInt(state));
            } catch (NumberFormatException e) {

            }
        }
        message.setLocalAttach_json(cursor.getString(cursor.getColumnIndex("local_attach")));
        message.convertArticleList();
        message.convertUploadFiles();
        message.setGraph_json(cursor.getString(cursor.getColumnIndex("graph_json")));
        message.setFile_upload_start_index(cursor.getLong(cursor.getColumnIndex("file_upload_start_index")));
        String original_image = cursor.getString(cursor.getColumnIndex("original_image"));
        // Only the exact text "true" gives true. NULL, "1" or "TRUE" all give false.
        if (!TextUtils.isEmpty(original_image) && original_image.equals("true")) {
            message.setOriginal_image(true);
        } else {
            message.setOriginal_image(false);
        }
        message.convertShareGraph();
        message.convertPluginInfo();
        message.setOwa_url(cursor.getString(cursor.getColumnIndex("owa_url")));
        message.setSeq(cursor.getInt(cursor.getColumnIndex("seq")));
        message.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        message.setAccount_id(cursor.getInt(cursor.getColumnIndex("account_id")));
        // Same rule as original_image: only "true" marks the message unread.
        // querySelfSendMessageUnreadList depends on this text form when it filters unread =
        // "true".
        String unread = cursor.getString(cursor.getColumnIndex("unread"));

        if (!TextUtils.isEmpty(unread) && unread.equals("true")) {
            message.setUnread(true);
        } else {
            message.setUnread(false);
        }

        message.setMarkReadTime(cursor.getLong(cursor.getColumnIndex("mark_read_time")));
        message.setIs_secret_chat(cursor.getString(cursor.getColumnIndex("is_secret_chat")));
        message.setLocal_id(cursor.getString(cursor.getColumnIndex("local_id")));

        // EXT_1 holds the local file path written by putMessageValues.
        String localFilePath = cursor.getString(cursor.getColumnIndex("EXT_1"));
        message.setLocalFileUrl(localFilePath);
    }


    /**
     * Maps a public-account owner to ocu_info_list. The owner's ocu id is stored in the ocu_json
     * column, and followed_by_current is stored as "true" or "false" text.
     */
    private void putConversationOCUOwnerValues(ConversationOCUOwner owner, ContentValues values) {
        values.put("current_user_id", owner.getCurrent_user_id());
        values.put("public_person_id", owner.getPublic_person_id());
        values.put("person_name", owner.getPerson_name());
        values.put("role_code", owner.getRole_code());
        values.put("avatar_url", owner.getAvatar_urlForDB());
        values.put("signature", owner.getSignature());
        values.put("ocu_json", owner.getOcuID());
        values.put("display_order", owner.getDisplayOrder());
        values.put("ocu_type", owner.getOcuType());
        values.put("followed_by_current", String.valueOf(owner.isFollowed_by_current()));
    }

    /**
     * Reverse of the mapping above. display_order is read as a string, and followed_by_current
     * goes through parseBoolean, so NULL reads as false.
     */
    private void getConversationOCUOwnerValues(ConversationOCUOwner owner, Cursor cursor) {
        owner.setId(cursor.getInt(cursor.getColumnIndex("id")));
        owner.setCurrent_user_id(cursor.getInt(cursor.getColumnIndex("current_user_id")));
        owner.setPublic_person_id(cursor.getInt(cursor.getColumnIndex("public_person_id")));
        owner.setPerson_name(cursor.getString(cursor.getColumnIndex("person_name")));
        owner.setRole_code(cursor.getInt(cursor.getColumnIndex("role_code")));
        owner.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar_url")));
        owner.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
        owner.setOcuID(cursor.getString(cursor.getColumnIndex("ocu_json")));
        owner.setDisplayOrder(cursor.getString(cursor.getColumnIndex("display_order")));
        owner.setOcuType(cursor.getString(cursor.getColumnIndex("ocu_type")));
        owner.setFollowed_by_current(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("followed_by_current"))));
    }


    /**
     * Personal-contact row for the user id passed in, which overrides anything on the contact. The
     * title goes into EXT_1. permission, dept_code and dept_id are written here but not in the VIP
     * mapping.
     */
    private void putPersonalContactValues(ContactPeople contact, ContentValues values, int currentUserId) {
        values.put("current_user_id", currentUserId);
        values.put("person_id", contact.getPerson_id());
        values.put("person_name", contact.getPerson_name());
        values.put("mobile_number", contact.getMobile_number());
        values.put("preferred_mobile", contact.getPreferred_mobile());
        values.put("pinyin", contact.getPinyin());
        values.put("short_pinyin", contact.getShort_pinyin());
        values.put("role_code", contact.getRole_code());
        values.put("avatar_url", contact.getAvatar_urlForDB());
        values.put("department_name", contact.getDept_name());
        values.put("email", contact.getEmail());
        values.put("work_number", contact.getWork_number());
        values.put("call_phones", contact.getCall_phones());
        values.put("login_name", contact.getLogin_name());
        values.put("email_exts", contact.getEmail_exts());
        values.put("permission", contact.getPermission());
        values.put("dept_code", contact.getDept_code());
        values.put("dept_id", contact.getDept_id());
        values.put("EXT_1", contact.getTitle());

    }

    /**
     * Reads a personal_contact_list row, including the title from EXT_1.
     */
    private void getPersonalContactValues(ContactPeople contact, Cursor cursor) {
        contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
        contact.setPerson_id(cursor.getInt(cursor.getColumnIndex("person_id")));
        contact.setPerson_name(cursor.getString(cursor.getColumnIndex("person_name")));
        contact.setMobile_number(cursor.getString(cursor.getColumnIndex("mobile_number")));
        contact.setPreferred_mobile(cursor.getString(cursor.getColumnIndex("preferred_mobile")));
        contact.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
        contact.setShort_pinyin(cursor.getString(cursor.getColumnIndex("short_pinyin")));
        contact.setRole_code(cursor.getInt(cursor.getColumnIndex("role_code")));
        contact.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar_url")));
        contact.setDept_name(cursor.getString(cursor.getColumnIndex("department_name")));
        contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        contact.setWork_number(cursor.getString(cursor.getColumnIndex("work_number")));
        contact.setCall_phones(cursor.getString(cursor.getColumnIndex("call_phones")));
        contact.setLogin_name(cursor.getString(cursor.getColumnIndex("login_name")));
        contact.setEmail_exts(cursor.getString(cursor.getColumnIndex("email_exts")));
        contact.setPermission(cursor.getInt(cursor.getColumnIndex("permission")));
        contact.setDept_id(cursor.getInt(cursor.getColumnIndex("dept_id")));
        contact.setDept_code(cursor.getString(cursor.getColumnIndex("dept_code")));
        contact.setTitle(cursor.getString(cursor.getColumnIndex("EXT_1")));
    }


    /**
     * VIP rows store a smaller set of columns than personal rows: no permission, department ids or
     * title.
     */
    private void putVipContactValues(ContactPeople contact, ContentValues values, int currentUserId) {
        values.put("current_user_id", currentUserId);
        values.put("person_id", contact.getPerson_id());
        values.put("person_name", contact.getPerson_name());
        values.put("mobile_number", contact.getMobile_number());
        values.put("preferred_mobile", contact.getPreferred_mobile());
        values.put("pinyin", contact.getPinyin());
        values.put("short_pinyin", contact.getShort_pinyin());
        values.put("role_code", contact.getRole_code());
        values.put("avatar_url", contact.getAvatar_urlForDB());
        values.put("department_name", contact.getDept_name());
        values.put("email", contact.getEmail());
        values.put("work_number", contact.getWork_number());
        values.put("call_phones", contact.getCall_phones());
        values.put("login_name", contact.getLogin_name());
        values.put("email_exts", contact.getEmail_exts());
    }

    /**
     * Reads the VIP columns written by putVipContactValues.
     */
    private void getVipContactValues(ContactPeople contact, Cursor cursor) {
        contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
        contact.setPerson_id(cursor.getInt(cursor.getColumnIndex("person_id")));
        contact.setPerson_name(cursor.getString(cursor.getColumnIndex("person_name")));
        contact.setMobile_number(cursor.getString(cursor.getColumnIndex("mobile_number")));
        contact.setPreferred_mobile(cursor.getString(cursor.getColumnIndex("preferred_mobile")));
        contact.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
        contact.setShort_pinyin(cursor.getString(cursor.getColumnIndex("short_pinyin")));
        contact.setRole_code(cursor.getInt(cursor.getColumnIndex("role_code")));
        contact.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar_url")));
        contact.setDept_name(cursor.getString(cursor.getColumnIndex("department_name")));
        contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        contact.setWork_number(cursor.getString(cursor.getColumnIndex("work_number")));
        contact.setCall_phones(cursor.getString(cursor.getColumnIndex("call_phones")));
        contact.setLogin_name(cursor.getString(cursor.getColumnIndex("login_name")));
        contact.setEmail_exts(cursor.getString(cursor.getColumnIndex("email_exts")));
    }


    /**
     * The contact's email goes into the address column, which updateMailContact and
     * queryRecentMailContacts key and search on.
     */
    private void putMailContactValue(MailContact contact, ContentValues values) {
        values.put("name", contact.getName());
        values.put("address", contact.getEmail());
        values.put("user_id", contact.getUser_id());
        values.put("user_avatar", contact.getUser_avatar());
        values.put("type", contact.getType());
        values.put("update_at", contact.getUpdate_at());
        values.put("current_user_id", contact.getCurrent_user_id());
    }

    /**
     * Reads a mail_contact_list row, with the address column coming back as the contact's email.
     */
    private void getMailConactValue(MailContact contact, Cursor cursor) {
        contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
        contact.setName(cursor.getString(cursor.getColumnIndex("name")));
        contact.setEmail(cursor.getString(cursor.getColumnIndex("address")));
        contact.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
        contact.setType(cursor.getString(cursor.getColumnIndex("type")));
        contact.setUpdate_at(cursor.getString(cursor.getColumnIndex("update_at")));
        contact.setCurrent_user_id(cursor.getInt(cursor.getColumnIndex("current_user_id")));
    }

    /**
     * Rows with type 0 are handled as categories: they store depth, bundled_install and appsID, a
     * comma-joined list of member app ids. Other types store launch, version and category data.
     * For default-installed apps, every category id is also added to categories_list, without
     * duplicates, so that the caller can mark those category rows through updateCategory.
     */
    private void putAppValues(AppInfo appInfo, ContentValues values, List<String> categories_list) {
        values.put("oid", appInfo.getOid());
        values.put("app_id", appInfo.getApp_id());
        values.put("name", appInfo.getName());
        values.put("network_id", appInfo.getNetwork_id());
        values.put("type", appInfo.getType());
        values.put("description", appInfo.getDescription());
        values.put("avatar_url", appInfo.getAvatar_url());

        values.put("current_user_id", appInfo.getCurrent_user_id());
        values.put("app_order", appInfo.getApp_order());
        values.put("auth_enable", appInfo.isAuth_enable());
        values.put("common_use", appInfo.getCommonUse());

        // The type decides which column group is written. getAppValues branches on the same test,
        // so the two must stay in step.
        if (appInfo.getType() != 0) {
            values.put("is_default_install", appInfo.isIs_default_install());

            values.put("android_launcher", appInfo.getAndroid_launcher());
            values.put("package_name", appInfo.getPackage_name());
            values.put("upgrade_info_url", appInfo.getUpgrade_info_url());
            values.put("url", appInfo.getUrl());

            values.put("version", appInfo.getVersion());
            values.put("version_code", appInfo.getVersion_code());
            values.put("show_in_flipper", appInfo.getShow_in_flipper());
            values.put("version", appInfo.getVersion());
            values.put("version_code", appInfo.getVersion_code());
            values.put("flipper_avatar_url", appInfo.getFlipper_avatar_url());
            values.put("max_version_fingerprint", appInfo.getMax_version_fingerprint());
            values.put("max_version_size", appInfo.getMax_version_size());
            values.put("hidden", appInfo.isHidden());

            // With a null category list the column is not put, so an insert leaves it NULL.
            // getAppValues treats NULL and empty the same way.
            if (appInfo.getCategories() != null) {
                StringBuilder categories = new StringBuilder();
                for (int i = 0; i < appInfo.getCategories().size(); i++) {
                    String category_id = appInfo.getCategories().get(i);
                    // Collects ids only from default-installed apps. For example, an app with
                    // is_default_install true and categories ["12","15"] adds 12 and 15 unless
                    // they are already listed.
                    if (appInfo.isIs_default_install() && !categories_list.contains(category_id)) {
                        categories_list.add(category_id);
                    }

                    // Comma join with no trailing separator: ["12","15"] becomes "12,15".
                    if (i == 0) {
                        categories.append(category_id);
                    } else {
                        categories.append(",");
                        categories.append(category_id);
                    }
                }
                values.put("categories", categories.toString());
            }
            values.put("intranet_enable", String.valueOf(appInfo.isIntranet_enable()));
            values.put("internet_enable", String.valueOf(appInfo.isInternet_enable()));
        } else {
            // Category branch. These rows carry no version, URL or hidden flag.
            values.put("bundled_install", appInfo.isBundled_install());
            values.put("depth", appInfo.getDepth());

            // Member ids are joined the same way: ["a","b","c"] becomes "a,b,c".
            if (appInfo.getApps() != null) {
                StringBuilder appList = new StringBuilder();
                for (int i = 0; i < appInfo.getApps().size(); i++) {
                    if (i == 0) {
                        appList.append(appInfo.getApps().get(i));
                    } else {
                        appList.append(",");
                        appList.append(appInfo.getApps().get(i));
                    }
                }
                values.put("appsID", appList.toString());
            }
        }
    }

    /**
     * type is read first because it picks which column group is loaded. Boolean columns written
     * through ContentValues come back as integers, hence the == 1 tests.
     */
    private void getAppValues(AppInfo app, Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        app.setId(cursor.getInt(cursor.getColumnIndex("id")));
        app.setOid(cursor.getInt(cursor.getColumnIndex("oid")));
        app.setApp_id(cursor.getString(cursor.getColumnIndex("app_id")));
        app.setType(type);
        app.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        app.setAvatar_url(cursor.getString(cursor.getColumnIndex("avatar_url")));
        app.setName(cursor.getString(cursor.getColumnIndex("name")));

        app.setCurrent_user_id(cursor.getInt(cursor.getColumnIndex("current_user_id")));
        app.setApp_order(cursor.getInt(cursor.getColumnIndex("app_order")));

        app.setNetwork_id(cursor.getInt(cursor.getColumnIndex("network_id")));
        app.setIs_default_install(cursor.getInt(cursor.getColumnIndex("is_default_install")) == 1);
        app.setAuth_enable(cursor.getInt(cursor.getColumnIndex("auth_enable")) == 1);
        app.setCommonUse(cursor.getString(cursor.getColumnIndex("common_use")));

        if (type != 0) {
            app.setAndroid_launcher(cursor.getString(cursor.getColumnIndex("android_launcher")));
            app.setVersion(cursor.getString(cursor.getColumnIndex("version")));
            app.setVersion_code(cursor.getInt(cursor.getColumnIndex("version_code")));
            app.setUpgrade_info_url(cursor.getString(cursor.getColumnIndex("upgrade_info_url")));
            app.setPackage_name(cursor.getString(cursor.getColumnIndex("package_name")));
            app.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            app.setShow_in_flipper(cursor.getInt(cursor.getColumnIndex("show_in_flipper")));

            app.setCurrent_user_id(cursor.getInt(cursor.getColumnIndex("current_user_id")));

            app.setFlipper_avatar_url(cursor.getString(cursor.getColumnIndex("flipper_avatar_url")));

            app.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);

            // A NULL or empty categories value leaves the app's category list unset. "12,15"
            // becomes ["12","15"], and "12" becomes ["12"].
            String categories = cursor.getString(cursor.getColumnIndex("categories"));
            List<String> categories_list = new ArrayList<String>();
            if (TextUtils.isEmpty(categories)) {

            } else {
                if (categories.contains(",")) {
                    String[] categoriesList = categories.split(",");
                    for (int i = 0; i < categoriesList.length; i++) {
                        categories_list.add(categoriesList[i]);
                    }
                } else {
                    categories_list.add(categories);
                }

                app.setCategories(categories_list);
            }

            app.setMax_version_fingerprint(cursor.getString(cursor.getColumnIndex("max_version_fingerprint")));
            // An empty value or the literal text "null" leaves the size unset.
            String max_version_size = cursor.getString(cursor.getColumnIndex("max_version_size"));
            if (!TextUtils.isEmpty(max_version_size) && !TextUtils.equals("null", max_version_size)) {
                app.setMax_version_size(Long.parseLong(max_version_size));
            }

            // Boolean.valueOf returns false for NULL rather than throwing. The fallback to true
            // applies only when reading the column itself throws, for example when the column is
            // missing.
            try {
                app.setInternet_enable(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("internet_enable"))));
            } catch (Exception e) {
                app.setInternet_enable(true);
                MXLog.e("mx_app_warning", e);
            }

            try {
                app.setIntranet_enable(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("intranet_enable"))));
            } catch (Exception e) {
                app.setIntranet_enable(true);
                MXLog.e("mx_app_warning", e);
            }
        } else {
            app.setBundled_install(cursor.getInt(cursor.getColumnIndex("bundled_install")) == 1);
            app.setDepth(cursor.getInt(cursor.getColumnIndex("depth")));

            // appsID is split the same way as categories. An empty value leaves the app's member
            // list unset.
            String apps = cursor.getString(cursor.getColumnIndex("appsID"));
            List<String> appsID = new ArrayList<String>();
            if (TextUtils.isEmpty(apps)) {

            } else {
                if (apps.contains(",")) {
                    String[] appsList = apps.split(",");
                    for (int i = 0; i < appsList.length; i++) {
                        appsID.add(appsList[i]);
                    }
                } else {
                    appsID.add(apps);
                }

                app.setApps(appsID);
            }
        }
    }


    /**
     * 插入数据库对话列表
     *
     * @param conversationList
     * @return 插入的rowId 返回-1异常
     */
    public int insertContactConversationList(List<Conversation> conversationList) {
        // Inserts each conversation through a single ContentValues object that is cleared per row,
        // because putConversationValues writes some columns only conditionally. An exception on a
        // row is swallowed and the loop goes on. The value returned is the result of the last
        // insert that did not throw, or 0 for an empty list.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            int result = 0;
            for (int i = 0; i < conversationList.size(); i++) {
                Conversation conversation = conversationList.get(i);
                values.clear();
                putConversationValues(conversation, values);
                try {
                    result = (int) insert(TABLE_CONVERSATION_LIST, null, values);
                } catch (Exception e) {
                }

            }
            return result;
        }
    }

    /**
     * 插入本地对话列表
     *
     * @param conversation
     * @return 插入的rowId 返回-1异常
     */
    public int insertLocalConversation(Conversation conversation) {
        // Marks the caller's conversation object as state 1 before it is stored. In the queries,
        // state 1 rows appear in chat lists (state <> 2) but not in queryContactConversationList
        // (state > 1).
        synchronized (uniqueInstance) {
            conversation.setState(1);
            ContentValues values = new ContentValues();
            putConversationValues(conversation, values);
            int result;
            try {
                result = (int) insert(TABLE_CONVERSATION_LIST, null, values);
            } catch (Exception e) {
                return -1;
            }
            return result;
        }
    }

    /**
     * 删除聊天页列表
     *
     * @param conversation
     * @return 受影响行数
     */
    public int deleteConversationInChat(Conversation conversation) {
        // State 2 rows are not in the chat list, so -1 is returned with no change. A state 3 row,
        // which is in both lists, becomes state 2 with its unread count cleared; any other state
        // deletes the row. In both of those cases the messages are deleted, and that count is
        // returned. Example: a state 3 conversation with 40 messages keeps its row as state 2 and
        // returns 40.
        synchronized (uniqueInstance) {
            if (conversation.getState() == 2)
                return -1;
            if (conversation.getState() == 3) {
                ContentValues values = new ContentValues();
                values.put("state", 2);
                values.put("unread_msg_count", 0);
                update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                        new String[]{
                                String.valueOf(conversation.getConversation_id()),
                                String.valueOf(conversation.getCurrent_user_id())});
            } else {
                delete(TABLE_CONVERSATION_LIST, "conversation_id = ? and current_user_id = ?", new String[]{
                        String.valueOf(conversation.getConversation_id()),
                        String.valueOf(conversation.getCurrent_user_id())});
            }
            return delete(TABLE_CONVERSATION_MESSAGE_LIST, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * 删除通讯录列表
     *
     * @param conversation
     * @return 受影响行数
     */
    public int deleteConversationInContact(Conversation conversation) {
        // Mirror of deleteConversationInChat for the contact list. State 1 is already absent from
        // it and returns -1. State 3 drops to 1, anything else deletes the row. Messages are left
        // alone.
        synchronized (uniqueInstance) {
            if (conversation.getState() == 1)
                return -1;
            int result;
            if (conversation.getState() == 3) {
                ContentValues values = new ContentValues();
                values.put("state", 1);
                result = update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                        new String[]{
                                String.valueOf(conversation.getConversation_id()),
                                String.valueOf(conversation.getCurrent_user_id())});
            } else {
                result = delete(TABLE_CONVERSATION_LIST, "conversation_id = ? and current_user_id = ?",
                        new String[]{
                                String.valueOf(conversation.getConversation_id()),
                                String.valueOf(conversation.getCurrent_user_id())});
            }
            return result;
        }
    }

    /**
     * 删除对话与消息列表
     *
     * @param conversation
     * @return 受影响行数
     */
    public int deleteConversation(Conversation conversation) {
        // Removes the conversation row and all its messages for that user. The value returned is
        // the number of messages deleted, not rows in conversation_list.
        synchronized (uniqueInstance) {


            delete(TABLE_CONVERSATION_LIST, "conversation_id = ? and current_user_id = ?", new String[]{
                    String.valueOf(conversation.getConversation_id()),
                    String.valueOf(conversation.getCurrent_user_id())});

            return delete(TABLE_CONVERSATION_MESSAGE_LIST, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * 更新对话"置顶"时间
     *
     * @param conversation
     * @return 受影响行数
     */
    public int updateConversationTopAt(Conversation conversation) {
        // Toggles the pin on both the row and the object. Pinned rows hold the text "true" and
        // unpinned ones "". Lists sort by top_at DESC after display_order, and "true" sorts above
        // "" in descending text order.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            if (conversation.isTop()) {
                values.put("top_at", "");
                conversation.setTop_at("");
            } else {
                values.put("top_at", String.valueOf(true));
                conversation.setTop_at(String.valueOf(true));
            }

            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * 更新对话是否有人@我
     *
     * @param conversation
     * @return 受影响行数
     */
    public int updateConversationAtme(Conversation conversation) {
        // Stores the object's at-me flag in EXT_1 as "true" or "false", the form
        // getConversationValues parses.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("EXT_1", String.valueOf(conversation.isSomeoneAtMe()));
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * 更新某人信息 是否有人@我
     *
     * @param conversation_id
     * @param current_user_id
     * @param isATme
     * @return 受影响行数
     */
    public int updateConversationAtme(int conversation_id, int current_user_id, boolean isATme) {
        // Same as the overload above, for callers that have only the two ids.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("EXT_1", String.valueOf(isATme));
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation_id),
                            String.valueOf(current_user_id)});
        }
    }

    /**
     * Writes the notify string as given. The unread-total queries leave out rows whose is_notify
     * is "false".
     */
    public int updateConversationNotify(Conversation conversation) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("is_notify", conversation.getNotify());
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * 更新对话草稿
     *
     * @param conversation
     * @return 受影响行数
     */
    public int updateConversationDraftText(Conversation conversation) {
        // Also writes the object's update_at, so ordering by update_at follows the draft edit.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("draft_text", conversation.getDraftText());
            values.put("update_at", conversation.getUpdate_at());
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * Writes only the state column. Other fields stay as stored.
     */
    public int updateConversationState(Conversation conversation) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("state", conversation.getState());
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * Writes only invite_confirm.
     */
    public int updateConversationInvite(Conversation conversation) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("invite_confirm", conversation.getInvite_confirm());
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * Writes only the admin-rename setting.
     */
    public int updateConversationNameModify(Conversation conversation) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("only_admin_change_name", conversation.getOnly_admin_change_name());
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * Writes only the interlocutor id list.
     */
    public int updateConversationInterlocutorUserId(Conversation conversation) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("interlocutor_user_ids", conversation.getInterlocutor_user_ids());
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * Runs the same statement as updateConversationState.
     */
    public int updateConversationStateInChat(Conversation conversation) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("state", conversation.getState());
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * 更新对话最后的信息
     *
     * @param message
     * @param conversation_id
     * @return 受影响行数
     */
    public int updateConversationLastMessage(ConversationMessage message, int conversation_id, int current_user_id) {
        // Rebuilds the summary columns of a conversation from one message. The text source depends
        // on message type: article titles, share-link titles, app-message JSON, or body text with
        // markup removed. Secret-chat handling runs last and overrides the text. A null message
        // resets the summary to sentinel values instead. In both cases last_msg_att_catalog and
        // update_at are kept when the message is null, and an app_message without content returns
        // 0 before anything is written.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            if (message != null) {
                values.put("last_msg_id", message.getMessage_id());
                values.put("last_msg_system", message.getSystem());
                values.put("last_msg_sender_id", message.getSender_id());
                values.put("last_msg_type", message.getType());
                values.put("last_msg_att_id", message.getFile_id());
                values.put("last_msg_att_catalog", message.getMessage_type());
                values.put("last_msg_att_title", message.getName());
                values.put("update_at", message.getCreated_at());
                // Article-based messages put the first article's title in last_msg_article_title
                // and leave last_msg_text unchanged. The message must have at least one parsed
                // article.
                if ("rich_content_message".equals(message.getMessage_type()) || "notification".equals(message.getMessage_type())) {
                    String title = message.getArticleList().get(0).getTitle();
                    // Titles longer than 100 characters keep only the first 99. For example, a
                    // 150-character title is stored as 99 characters, and a 100-character title is
                    // stored whole.
                    if (title != null && title.length() > 100) {
                        title = title.substring(0, 99);
                    }
                    values.put("last_msg_article_title", title);
                } else if ("share_link".equals(message.getMessage_type())) {
                    String title = message.getShareLink().getTitle();
                    if (title != null && title.length() > 100) {
                        title = title.substring(0, 99);
                    }
                    values.put("last_msg_text", title);
                } else if ("app_message".equals(message.getMessage_type())) {
                    // Parses the body as JSON and reads "content". When that is empty or missing,
                    // the method returns 0 and the row is not updated at all.
                    String last_msg_text = message.getBody_text();
                    JSONObject body_json = JSONObject.parseObject(last_msg_text);
                    String content = body_json.getString("content");
                    if (TextUtils.isEmpty(content))
                        return 0;
                    // Stores the raw JSON body as the summary text and overrides last_msg_type
                    // with the message_type value.
                    values.put("last_msg_text", last_msg_text);
                    values.put("last_msg_type", message.getMessage_type());
                } else if ("revoked_message".equals(message.getMessage_type())) {
                    String bodyText = message.getBody_text();
                    // Cuts everything from the first tag onward. For example, "x<i>y</i>z" becomes
                    // "x".
                    values.put("last_msg_text", bodyText != null && !"".equals(bodyText) ? bodyText.replaceAll("(\\<.*?>).*", "") : bodyText);
                } else {
                    String bodyText = message.getBody_text();
                    // Removes each tag but keeps the text between them. For example, "<b>Hi</b>
                    // there" becomes "Hi there".
                    values.put("last_msg_text", bodyText != null && !"".equals(bodyText) ? bodyText.replaceAll("\\<.*?>", "") : bodyText);
                }
                values.put("last_msg_state", message.getMessageSendState());
                // Stores the message's local row id, which getConversationValues reads back as
                // last_msg_row_id.
                values.put("last_msg_row_id", message.getId());
                //是否是密语消息
                if (message.isSecretChat()) {
                    // These overrides run after the type branches, so for secret chats they
                    // replace whatever text was set above. When local_attach is the text "true",
                    // the summary becomes empty.
                    if ("true".equals(message.getLocalAttach_json())) {
                        values.put("last_msg_text", "");
                    } else {
                        // The current user's own secret messages show a read or unread label in
                        // brackets before the secret marker. Others' secret messages show only the
                        // marker. The strings come from resources through mContext.
                        if (message.getSender_id() == current_user_id) {
                            values.put("last_msg_text", "[" + (message.isUnread() ? mContext.getString(R.string.mx_message_unread) : mContext.getString(R.string.mx_message_read)) + "]" + mContext.getString(R.string.mx_conversation_secret));
                        } else {
                            values.put("last_msg_text", mContext.getString(R.string.mx_conversation_secret));
                        }
                    }
                }
            } else {
                // Clears the summary with -999 ids and empty strings when there is no message.
                values.put("last_msg_id", -999);
                values.put("last_msg_system", "");
                values.put("last_msg_sender_id", -999);
                values.put("last_msg_type", "");
                values.put("last_msg_att_id", -999);
                values.put("last_msg_att_title", "");
                values.put("last_msg_article_title", "");
                values.put("last_msg_text", "");
                values.put("last_msg_state", 0);
            }
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation_id),
                            String.valueOf(current_user_id)});
        }
    }

    /**
     * Writes an explicit count rather than adding to the stored one. The log line runs outside the
     * lock.
     */
    public int updateConversationUnread(Conversation conversation, int unreadCount) {
        MXLog.e("mxunread", "[updateConversationUnread]>>>" + conversation.getConversation_id() + "||" + unreadCount);
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("unread_msg_count", unreadCount);
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }


    /**
     * Matches on message_id alone, so rows with that id for every user and conversation are
     * changed.
     */
    public int updateMessageNewFlag(ConversationMessage message) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("new_flag", "false");
            return update(TABLE_CONVERSATION_MESSAGE_LIST, values, "message_id = ?", new String[]{String.valueOf(message.getMessage_id())});
        }
    }

    /**
     * Replaces the type and body in place, matching on message, conversation and user together.
     */
    public int updateMessageToRevoke(ConversationMessage message) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("message_type", message.getMessage_type());
            values.put("body_text", message.getBody_text());
            return update(TABLE_CONVERSATION_MESSAGE_LIST, values, "message_id = ? and conversation_id = ? and current_user_id = ?", new String[]{String.valueOf(message.getMessage_id()), String.valueOf(message.getConversation_id()), String.valueOf(message.getCurrent_user_id())});
        }
    }

    /**
     * Matches on message_id alone, like updateMessageNewFlag.
     */
    public int updateAttachMessageLocation(ConversationMessage message) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("preview_url", message.getPreview_url());
            return update(TABLE_CONVERSATION_MESSAGE_LIST, values, "message_id = ?", new String[]{String.valueOf(message.getMessage_id())});
        }
    }

    /**
     * 查询新消息数量
     *
     * @return
     */
    public int getConversationTotalUnreadMessageCount(int current_user_id) {
        // Adds two parts. First, the SQL sum of unread counts over uncatalogued, notifying
        // conversations not in state 2. SUM over no rows gives NULL, which getInt reads as 0.
        // Second, the unread counts of catalogued conversations whose own notify is on and whose
        // cached catalog also has notify on; a catalog missing from the cache adds nothing.
        // Example: the SQL sum is 5, and the catalogued conversations hold 3 (catalog on) and 2
        // (catalog muted), giving 8.
        synchronized (uniqueInstance) {
            int count = -1;
            int catalogCount = 0;
            Cursor cursor = rawQuery("SELECT sum(unread_msg_count) FROM conversation_list WHERE current_user_id = ? and " + "state <> ? and " + "is_notify <> ? " + " and catalog_id is null " + "and unread_msg_count > 0", new String[]{
                    String.valueOf(current_user_id),
                    String.valueOf(2), "false"});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            //判断目录通知是否开启
            List<Conversation> caList = queryCatalogConversationList(current_user_id);
            // Catalog conversations come from queryCatalogConversationList, so only those with a
            // non-empty last_msg_att_catalog are counted.
            for (Conversation conversation : caList) {
                if (conversation.isNotify()) {
                    ConversationCatalog catalog = MXCacheManager.getInstance().cachedCatalog(conversation.getCategory_id());
                    if (catalog != null) {
                        if (catalog.isNotify()) {
                            catalogCount += conversation.getUnread_messages_count();
                        }
                    }
                }
            }
            return count + catalogCount;
        }
    }

    /**
     * Sum for one catalog, with the same state, notify and positive-count filters as the main
     * total. It runs without the lock.
     */
    public int getConversationTotalUnreadMessageCountByCatalog(int current_user_id, int category_id) {
        int count = 0;
        Cursor cursor = rawQuery("SELECT sum(unread_msg_count) FROM conversation_list WHERE current_user_id = ? and " + "state <> ? and " + "catalog_id = ? and " + "is_notify <> ? " + "and unread_msg_count > 0", new String[]{String.valueOf(current_user_id), String.valueOf(2), String.valueOf(category_id), "false"});
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * 密语房间查新消息数量
     *
     * @param current_user_id
     * @return
     */
    public int getSecretConversationTotalUnreadMessageCount(int current_user_id) {
        // Sums every secret conversation of the user, with no state or notify filter. Starting at
        // -1 only matters if the cursor has no row.
        synchronized (uniqueInstance) {
            int count = -1;
            Cursor cursor = rawQuery("SELECT sum(unread_msg_count) FROM conversation_list WHERE current_user_id = ? and " + "is_secret_chat = 'true'", new String[]{String.valueOf(current_user_id)});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            return count;
        }
    }

    /**
     * 查询所有目录对话列表
     *
     * @return
     */
    public List<Conversation> queryCatalogConversationList(int current_user_id) {
        // Catalogued conversations not in state 2, ordered by display_order ascending. Rows with
        // an empty last_msg_att_catalog are dropped after they are read.
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();
            Cursor cursor = rawQuery("SELECT * FROM conversation_list where current_user_id = ? and " + "state <> ? " + " and catalog_id is not null " + "ORDER BY display_order", new String[]{String.valueOf(current_user_id),
                    String.valueOf(2)});
            if (cursor == null) {
                return result;
            }

            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                if (!TextUtils.isEmpty(conversation.getLast_msg_att_catalog())) {
                    result.add(conversation);
                }
            }
            cursor.close();
            return result;
        }
    }


    /**
     * Multi-identity version of the unread total. networkUserIDs is placed into the SQL text as a
     * comma-separated integer list, for example "3,7" gives "in (3,7)", so it must hold only such
     * ids. The catalog part follows the same notify rules as
     * getConversationTotalUnreadMessageCount.
     */
    public int getAllConversationUnreadMessageCount(String networkUserIDs) {
        int count = -1;

        String sql = "SELECT sum(unread_msg_count) " + "FROM conversation_list " + "WHERE " + "state <> ? and " + "is_notify <> ?" + " and unread_msg_count > 0 " + "and catalog_id is null and " + "current_user_id in (" + networkUserIDs + ") ";
        Cursor cursor = rawQuery(sql, new String[]{String.valueOf(2), "false"});
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        int catalogCount = 0;
        List<Conversation> caList = queryCatalogConversationListByNetworkUserIDs(networkUserIDs);
        for (Conversation conversation : caList) {

            if (conversation.isNotify()) {
                ConversationCatalog catalog = MXCacheManager.getInstance().cachedCatalog(conversation.getCategory_id());
                if (catalog != null) {
                    if (catalog.isNotify()) {
                        catalogCount += conversation.getUnread_messages_count();
                    }
                }
            }
        }
        return count + catalogCount;
    }

    /**
     * Same filter as queryCatalogConversationList, but across the listed identities and without
     * ordering.
     */
    private List<Conversation> queryCatalogConversationListByNetworkUserIDs(String networkUserIDs) {
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();

            Cursor cursor = rawQuery("SELECT * FROM conversation_list where state <> ? " + " and catalog_id is not null " + "and current_user_id in (" + networkUserIDs + ") ", new String[]{String.valueOf(2)});
            if (cursor == null) {
                return result;
            }

            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                if (!TextUtils.isEmpty(conversation.getLast_msg_att_catalog())) {
                    result.add(conversation);
                }
            }
            cursor.close();
            return result;
        }
    }


    /**
     * 查询对话未读消息数量
     *
     * @param conversation_id
     * @return
     */
    public int getConversationUnreadMessageCount(int conversation_id, int current_user_id) {
        // Returns 0 when no row exists for the pair.
        int count = 0;
        Cursor cursor = rawQuery("SELECT unread_msg_count FROM conversation_list " + "WHERE conversation_id = ? and current_user_id = ?", new String[]{String.valueOf(conversation_id), String.valueOf(current_user_id)});
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * 更新或插入图谱对话
     *
     * @param conversation
     * @param only_update
     * @return
     */
    public int updateConversation(Conversation conversation, boolean only_update) {
        // Calls the full version with displayOrderChanged false, so a display_order of 0 or less
        // keeps the stored order.
        return updateConversation(conversation, only_update, false);
    }

    /**
     * 更新或插入图谱对话
     *
     * @param conversation
     * @param only_update
     * @param displayOrderChanged 为false且排序不大于0时，不更新displayOrder
     * @return
     */
    public int updateConversation(Conversation conversation, boolean only_update, boolean displayOrderChanged) {
        // Updates the row if it exists, otherwise inserts it, and returns the unread count the row
        // had before the change. Example: stored unread 4 and incoming 6 store 6 and return 4. For
        // a new row the incoming count is returned. The update path writes a chosen subset of
        // columns, never the last-message summary except last_msg_state. display_order is written
        // only when it is above 0 or displayOrderChanged is set.
        synchronized (uniqueInstance) {
            int unread_message_count = 0;
            int last_msg_id = -999;
            int last_msg_state = 0;
            boolean result = false;
            Cursor cursor = rawQuery("SELECT * FROM conversation_list WHERE conversation_id = ? and current_user_id = ?", new String[]{
                    String.valueOf(conversation.getConversation_id()),
                    String.valueOf(conversation.getCurrent_user_id())});

            // Default state for only_update when no row exists, so a new row starts visible in the
            // chat list only.
            int conversation_state = 1;

            if (cursor.moveToFirst()) {
                result = true;
                unread_message_count = cursor.getInt(cursor.getColumnIndex("unread_msg_count"));
                if (only_update) {
                    conversation_state = cursor.getInt(cursor.getColumnIndex("state"));
                    // A row that was only in the contact list (2) is promoted to 3, so the update
                    // makes it visible in chats as well.
                    if (conversation_state == 2) {
                        conversation_state = 3;
                    }
                }
                last_msg_id = cursor.getInt(cursor.getColumnIndex("last_msg_id"));
                String temp_last_msg_state = cursor.getString(cursor.getColumnIndex("last_msg_state"));
                if (temp_last_msg_state != null && !"".equals(temp_last_msg_state) && !"null".equals(temp_last_msg_state)) {
                    try {
                        last_msg_state = Integer.parseInt(temp_last_msg_state);
                    } catch (NumberFormatException e) {

                    }
                }

            }
            // With only_update false, the caller's own state is written as is.
            if (only_update)
                conversation.setState(conversation_state);
            cursor.close();

            ContentValues values = new ContentValues();
            // Every save through this method clears the draft flag on the object, and both paths
            // then store it.
            conversation.setDraft("false");
            if (result) {
                values.put("conversation_name", conversation.getConversation_name());
                values.put("interlocutor_user_ids", conversation.getInterlocutor_user_ids());
                values.put("unread_msg_count", conversation.getUnread_messages_count());
                values.put("ocu_id", conversation.getOcu_id());
                if (conversation.getUpdate_at() != null && !"".equals(conversation.getUpdate_at()))
                    values.put("update_at", conversation.getUpdate_at());
                values.put("msg_count", conversation.getMsg_count());
                values.put("multi_user", conversation.getMulti_user());
                values.put("type", conversation.getType());
                values.put("web_url", conversation.getWeb_url());
                values.put("api_url", conversation.getApi_url());
                //排序为空时，不进行更新
                if (conversation.getDisplay_order() > 0 || displayOrderChanged)
                    values.put("display_order", conversation.getDisplay_order());
                values.put("avatar_url", conversation.getAvatar_url());
                values.put("is_draft", conversation.getDraft());
                values.put("last_msg_state", conversation.getLast_msg_state());
                values.put("is_notify", conversation.getNotify());
                // The state written is the one computed above when only_update is set.
                values.put("state", conversation.getState());
                values.put("creator_id", conversation.getCreator_id());
                // An empty category actively nulls catalog_id, which moves the conversation back
                // into the uncatalogued unread sum.
                if (conversation.getCategory_id() != null && !"".equals(conversation.getCategory_id()))
                    values.put("catalog_id", conversation.getCategory_id());
                else
                    values.putNull("catalog_id");

                values.put("vip_user_ids", conversation.getVip_ids());

                // A version of 0 keeps the stored version.
                if (conversation.getVersion() != 0)
                    values.put("version", conversation.getVersion());

                update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                        new String[]{String.valueOf(conversation.getConversation_id()),
                                String.valueOf(conversation.getCurrent_user_id())});
            } else {

                // The insert path writes every column through putConversationValues, and the
                // returned count is the new conversation's own.
                putConversationValues(conversation, values);
                insert(TABLE_CONVERSATION_LIST, null, values);

                unread_message_count = conversation.getUnread_messages_count();
            }
            return unread_message_count;
        }
    }

    /**
     * 更新自定义对话
     *
     * @param conversation
     * @return
     */
    public int updateCustomConversation(Conversation conversation) {
        // Finds the row by custom_key instead of conversation_id. update_at is kept when the
        // incoming value is empty.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("conversation_name", conversation.getConversation_name());
            values.put("last_msg_text", conversation.getLast_msg_text());
            values.put("unread_msg_count", conversation.getUnread_messages_count());
            if (conversation.getUpdate_at() != null && !"".equals(conversation.getUpdate_at()))
                values.put("update_at", conversation.getUpdate_at());
            values.put("display_order", conversation.getDisplay_order());
            values.put("avatar_url", conversation.getAvatar_url());
            values.put("is_notify", conversation.getNotify());
            return update(TABLE_CONVERSATION_LIST, values, "custom_key = ? and current_user_id = ?",
                    new String[]{conversation.getCustom_key(),
                            String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * Deletes every conversation whose custom_key starts with the given prefix. A % or _ inside
     * the prefix also acts as a LIKE wildcard. Each delete matches conversation_id alone, so rows
     * of any user with that id go too.
     */
    public void fixMailConversationErrorData(String custom_key) {
        synchronized (uniqueInstance) {
            Cursor cursor = rawQuery("SELECT * FROM conversation_list where custom_key like ?", new String[]{custom_key + "%"});
            while (cursor.moveToNext()) {
                delete(TABLE_CONVERSATION_LIST, "conversation_id = ?",
                        new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("conversation_id")))});
            }
            cursor.close();
        }
    }

    /**
     * 更新自定义对话通知状态
     *
     * @param custom_key
     * @param isNotify
     * @param current_user_id
     * @return
     */
    public int updateCustomConversationNotify(String custom_key, boolean isNotify, int current_user_id) {
        // Stores the flag as "true" or "false" text, the form the unread queries compare against.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("is_notify", String.valueOf(isNotify));
            return update(TABLE_CONVERSATION_LIST, values, "custom_key = ? and current_user_id = ?",
                    new String[]{custom_key,
                            String.valueOf(current_user_id)});
        }
    }

    /**
     * 更新自定义对话未读数
     *
     * @param custom_key
     * @param unread_count
     * @param current_user_id
     * @return
     */
    public int updateCustomConversationUnreadCount(String custom_key, int unread_count, int current_user_id) {
        // Replaces the unread count of the row found by custom_key.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("unread_msg_count", unread_count);

            return update(TABLE_CONVERSATION_LIST, values, "custom_key = ? and current_user_id = ?",
                    new String[]{custom_key,
                            String.valueOf(current_user_id)});
        }
    }

    /**
     * 检查是否存在对话
     *
     * @param custom_key
     * @param current_user_id
     * @return
     */
    public boolean checkConversationExistByCustomKey(String custom_key, int current_user_id) {
        // Existence test by custom_key, run without the lock.
        boolean result = false;
        Cursor cursor = rawQuery("SELECT * FROM conversation_list where current_user_id = ? and " + "custom_key = ?", new String[]{String.valueOf(current_user_id), custom_key});
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * 删除自定义对话
     *
     * @param custom_key
     * @param current_user_id
     * @return
     */
    public int deleteCustomConversation(String custom_key, int current_user_id) {
        // Removes only the conversation row. Messages are left in place.
        synchronized (uniqueInstance) {
            return delete(TABLE_CONVERSATION_LIST, "custom_key = ? and current_user_id = ?",
                    new String[]{custom_key,
                            String.valueOf(current_user_id)});
        }
    }

    /**
     * 更新对话列表名字
     *
     * @param conversation
     * @return 更新条数
     */
    public int updateConversationInterlocutorUserName(Conversation conversation) {
        // The stored names come from convertInterlocutor_user_name with the saved context, not
        // from the object's current field.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("interlocutor_user_names", conversation.convertInterlocutor_user_name(mContext));
            return update(TABLE_CONVERSATION_LIST, values, "conversation_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(conversation.getConversation_id()), String.valueOf(conversation.getCurrent_user_id())});
        }
    }

    /**
     * 通过interlocutor_user_ids查询对话
     *
     * @param interlocutor_user_ids
     * @return
     */
    public Conversation queryConversationByInterlocutor(int interlocutor_user_ids, int current_user_id, String graph_id, boolean multi_user) {
        // Finds the most recently updated conversation with this interlocutor and multi_user
        // value, leaving out state 2 rows and conversation_id -9991. A non-empty graph_id must
        // match exactly, and an empty one matches only rows whose graph_id is NULL. Returns null
        // when nothing matches.
        synchronized (uniqueInstance) {
            Conversation result = null;
            String selectText = "SELECT * FROM conversation_list where current_user_id = ? and " + "interlocutor_user_ids = ? and " + "state <> ? and " + "conversation_id <> ? and multi_user == ?";
            String multi_user_str = Boolean.toString(multi_user);
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(current_user_id));
            args.add(String.valueOf(interlocutor_user_ids));
            args.add(String.valueOf(2));
            // Rows with conversation_id -9991 are excluded.
            args.add("-9991");
            args.add(multi_user_str);
            StringBuffer selectionArgs = new StringBuffer();
            selectionArgs.append("and graph_id");
            if (graph_id != null && !"".equals(graph_id)) {
                selectionArgs.append(" = ?");
                args.add(graph_id);
            } else
                selectionArgs.append(" is null");
            Cursor cursor = rawQuery(selectText + selectionArgs.toString() + " ORDER BY update_at DESC",
                    args.toArray(new String[args.size()]));

            if (cursor.moveToFirst()) {
                result = new Conversation();
                getConversationValues(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 通过Ocu id 查询对话
     *
     * @param ocu_id
     * @return
     */
    public Conversation queryConversationByOcuId(String ocu_id, int current_user_id) {
        // ocu_id lookup from a string id. It runs without the lock and returns the most recently
        // updated match or null.
        Conversation result = null;
        String selectText = "SELECT * FROM conversation_list where current_user_id = ? and " + "ocu_id = ? ";
        Cursor cursor = rawQuery(selectText + " ORDER BY update_at DESC", new String[]{String.valueOf(current_user_id), String.valueOf(ocu_id)});
        if (cursor.moveToFirst()) {
            result = new Conversation();
            getConversationValues(result, cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * 通过id查询对话
     *
     * @param conversation_id
     * @return
     */
    public Conversation queryConversationByID(int conversation_id, int current_user_id) {
        // Returns the newest-updated row for the user and conversation id, or null.
        synchronized (uniqueInstance) {
            Conversation result = null;
            String selectText = "SELECT * FROM conversation_list where current_user_id = ? and " + "conversation_id = ? ";
            Cursor cursor = rawQuery(selectText + " ORDER BY update_at DESC", new String[]{String.valueOf(current_user_id), String.valueOf(conversation_id)});
            if (cursor.moveToFirst()) {
                result = new Conversation();
                getConversationValues(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 通过id查询对话
     *
     * @param conversationIDs
     * @return
     */
    public List<Conversation> queryConversationByIDs(String[] conversationIDs, int current_user_id) {
        // Loads several conversations at once. The ids are bound as parameters through
        // makePlaceholders. Result order follows the database, not the input array.
        synchronized (uniqueInstance) {
            // The argument array puts the user id first, followed by each conversation id in the
            // order given.
            String[] params = new String[1 + conversationIDs.length];
            params[0] = String.valueOf(current_user_id);
            String param = "";
            for (int i = 0; i < conversationIDs.length; i++) {
                params[i + 1] = conversationIDs[i];
            }
            for (int i = 0; i < conversationIDs.length - 1; i++) {
                param += ",";
            }
            String selectText = "SELECT * FROM conversation_list where current_user_id = ? and " + "conversation_id IN (" + makePlaceholders(params.length) + ")";
            Cursor cursor = rawQuery(selectText, params);
            List<Conversation> list = new ArrayList<Conversation>();
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                list.add(conversation);
            }
            cursor.close();
            return list;
        }
    }

    /**
     * Builds a bind list such as "?,?,?" for len 3. The builder's capacity 2*len-1 is exactly that
     * length. A len below 1 throws, because an empty IN list is not produced here.
     */
    String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * 检查是否存在对话
     *
     * @param conversation_id
     * @param current_user_id
     * @return
     */
    public boolean checkConversationExist(int conversation_id, int current_user_id) {
        // Returns true if a row exists for the pair. Runs without the lock.
        boolean result = false;
        String SQL = "SELECT * FROM conversation_list where current_user_id = ? and " + "conversation_id = ?";
        Cursor cursor = rawQuery(SQL, new String[]{String.valueOf(current_user_id), String.valueOf(conversation_id)});
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * 检查最新消息是否存在
     *
     * @param conversation_id
     * @param current_user_id
     * @param last_msg_id
     * @return
     */
    public boolean checkConversationLastMessage(int conversation_id, int current_user_id, int last_msg_id) {
        // Tells whether the stored last_msg_id already equals the given id.
        boolean result = false;
        String SQL = "SELECT last_msg_id FROM conversation_list where current_user_id = ? and " + "conversation_id = ? and " + "last_msg_id = ?";
        Cursor cursor = rawQuery(SQL, new String[]{
                String.valueOf(current_user_id),
                String.valueOf(conversation_id),
                String.valueOf(last_msg_id)});
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();
        return result;
    }


    /**
     * 通过Ocu id查询对话
     *
     * @param ocu_id
     * @return
     */
    public Conversation queryConversationByOcuID(int ocu_id, int current_user_id) {
        // Same lookup as queryConversationByOcuId, taking an int id and holding the lock.
        synchronized (uniqueInstance) {
            Conversation result = null;
            Cursor cursor = rawQuery("SELECT * FROM conversation_list where current_user_id = ? and " + "ocu_id = ? ORDER BY update_at DESC", new String[]{String.valueOf(current_user_id), String.valueOf(ocu_id)});
            if (cursor.moveToFirst()) {
                result = new Conversation();
                getConversationValues(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询对话列表
     *
     * @return
     */
    public List<Conversation> queryConversationList(int current_user_id) {
        // All conversations of the user not in state 2, with no ORDER BY.
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();

            Cursor cursor = rawQuery("SELECT * FROM conversation_list where current_user_id = ? and " + "state <> ?", new String[]{String.valueOf(current_user_id), String.valueOf(2)});
            if (cursor == null) {
                return result;
            }
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                result.add(conversation);
            }
            cursor.close();
            return result;
        }
    }

    /***
     * 通过名字查询对话
     *
     * @param current_user_id
     * @param contactName
     * @return
     */
    public List<Conversation> queryConversationListByCondition(int current_user_id, String contactName, int limit) {
        // Substring search over conversation name and interlocutor names, leaving out secret
        // chats; a NULL is_secret_chat counts as not secret. The order matches the conversation
        // list: display_order, then pin, then update time, all descending. It queries
        // mWriteDatabase directly, so the database must already be open.
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();

            Cursor cursor = mWriteDatabase.rawQuery("SELECT * FROM conversation_list where current_user_id = ? and " + "(conversation_name like ? or interlocutor_user_names like ?) and " + "(is_secret_chat = 'false' or is_secret_chat is NULL) " + "ORDER BY display_order DESC, top_at DESC, update_at DESC " + "LIMIT ?", new String[]{String.valueOf(current_user_id), "%" + contactName + "%", "%" + contactName + "%", String.valueOf(limit)});

            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                result.add(conversation);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Same filter and order as the search above, without a name condition or limit.
     */
    public List<Conversation> queryConversationListForSearch(int current_user_id) {
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();
            Cursor cursor = mWriteDatabase.rawQuery("SELECT * FROM conversation_list where current_user_id = ? and " + "(is_secret_chat = 'false' or is_secret_chat is NULL) " + "ORDER BY display_order DESC, top_at DESC, update_at DESC", new String[]{String.valueOf(current_user_id)});
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                result.add(conversation);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询通知分类下的所有对话列表
     *
     * @param current_user_id
     * @param category_id
     * @return
     */
    public List<Conversation> queryConversationListByCatalog(int current_user_id, String category_id) {
        // Conversations in one catalog, excluding state 2, in list order.
        synchronized (uniqueInstance) {

            List<Conversation> result = new ArrayList<Conversation>();
            Cursor cursor = rawQuery("SELECT * FROM conversation_list " + "where current_user_id = ? and " + "state <> ? and " + "catalog_id = ? " + "ORDER BY display_order DESC, top_at DESC, update_at DESC", new String[]{
                    String.valueOf(current_user_id),
                    String.valueOf(2),
                    category_id});
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                result.add(conversation);
            }
            cursor.close();

            return result;
        }
    }

    /***
     * 查询OCU对话列表
     *
     * @param current_user_id
     * @return
     */
    public List<Conversation> queryOcuConversationList(int current_user_id) {
        // Conversations linked to any public account (ocu_id above 0), in any state.
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();

            Cursor cursor = rawQuery("SELECT * FROM conversation_list " + "where current_user_id = ? and " + "ocu_id > 0 ", new String[]{String.valueOf(current_user_id)});
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                result.add(conversation);
            }
            cursor.close();

            return result;
        }
    }

    /***
     * 查询OCU对话列表
     *
     * @param current_user_id
     * @param ocuId
     * @return
     */
    public List<Conversation> queryOcuConversation(int current_user_id, int ocuId) {
        // Every conversation of the user for one ocu_id, in any state.
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();
            Cursor cursor = rawQuery("SELECT * FROM conversation_list " + "where current_user_id = ? and " + "ocu_id = ? ", new String[]{String.valueOf(current_user_id), String.valueOf(ocuId)});
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                result.add(conversation);
            }
            cursor.close();

            return result;
        }
    }

    /***
     * 查询通讯录对话列表
     *
     * @param current_user_id
     * @return
     */
    public List<Conversation> queryContactConversationList(int current_user_id) {
        // Multi-user conversations in state 2 or 3, the states that the delete methods treat as
        // belonging to the contact list.
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();

            Cursor cursor = rawQuery("SELECT * FROM conversation_list " + "where current_user_id = ? and " + "multi_user = 'true' and " + "state > ?", new String[]{String.valueOf(current_user_id), String.valueOf(1)});
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                result.add(conversation);
            }
            cursor.close();

            return result;
        }
    }

    /**
     * 查询最近联系人列表
     *
     * @param current_user_id
     * @return
     */
    public List<Conversation> queryRecentConversationList(int current_user_id) {
        // Non-public-account conversations in list order, all states included, with -9991
        // excluded. Reads mWriteDatabase directly.
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();
            Cursor cursor = mWriteDatabase.rawQuery("SELECT * FROM conversation_list where current_user_id = ? and " + "conversation_id <> -9991 and " + "ocu_id = 0 " + "ORDER BY display_order DESC, top_at DESC, update_at DESC", new String[]{String.valueOf(current_user_id)});
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                result.add(conversation);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 同步锚点
     *
     * @param owner
     * @return
     */
    public int syncConversationOCUOwner(ConversationOCUOwner owner) {
        // Updates the owner if a row exists, otherwise inserts it. The update keeps the stored
        // display_order and role_code. A new owner gets display_order "99999", after the positions
        // 0..n-1 that updateOcuDisplayOrder assigns. Returns the update count or the new row id.
        synchronized (uniqueInstance) {
            boolean hasData = checkConversationOCUOwnerSubscribed(owner.getCurrent_user_id(), owner.getPublic_person_id());
            ContentValues values = new ContentValues();
            if (hasData) {
                values.put("person_name", owner.getPerson_name());
                values.put("avatar_url", owner.getAvatar_urlForDB());
                values.put("signature", owner.getSignature());
                values.put("ocu_json", owner.getOcuID());
                values.put("ocu_type", owner.getOcuType());
                values.put("followed_by_current", String.valueOf(owner.isFollowed_by_current()));

                return update(TABLE_OCUOWNER_LIST, values, "current_user_id = ? and public_person_id = ?", new String[]{String.valueOf(owner.getCurrent_user_id()), String.valueOf(owner.getPublic_person_id())});
            } else {
                owner.setDisplayOrder("99999");
                putConversationOCUOwnerValues(owner, values);
                return (int) insert(TABLE_OCUOWNER_LIST, null, values);
            }
        }
    }


    /**
     * 同步锚点列表
     *
     * @param ownerList
     * @return
     */
    public int syncConversationOCUOwnerList(List<ConversationOCUOwner> ownerList) {
        // Batch form of syncConversationOCUOwner. Updates here match on public_person_id alone, so
        // that owner's rows for every user are refreshed. Per-item exceptions are logged and
        // skipped, and result adds update counts and inserted row ids together.
        synchronized (uniqueInstance) {
            int result = 0;
            for (int i = 0; i < ownerList.size(); i++) {
                ConversationOCUOwner owner = ownerList.get(i);
                boolean hasData = checkConversationOCUOwnerSubscribed(owner.getCurrent_user_id(), owner.getPublic_person_id());
                if (hasData) {
                    ContentValues values = new ContentValues();
                    values.put("person_name", owner.getPerson_name());
                    values.put("avatar_url", owner.getAvatar_urlForDB());
                    values.put("signature", owner.getSignature());
                    values.put("ocu_json", owner.getOcuID());
                    values.put("ocu_type", owner.getOcuType());
                    values.put("followed_by_current", String.valueOf(owner.isFollowed_by_current()));

                    try {
                        result += update(TABLE_OCUOWNER_LIST, values, "public_person_id = ?",
                                new String[]{String.valueOf(owner.getPublic_person_id())});
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                } else {
                    ContentValues values = new ContentValues();
                    owner.setDisplayOrder("99999");
                    putConversationOCUOwnerValues(owner, values);
                    try {
                        result += (int) insert(TABLE_OCUOWNER_LIST, null, values);
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                }
            }
            return result;
        }
    }

    /**
     * 更新锚点排序
     *
     * @param owner_ids
     * @param currentUserId
     * @return 最后一次更新的受影响行数
     */
    public int updateOcuDisplayOrder(List<String> owner_ids, int currentUserId) {
        // Each id's list position becomes its display_order. For example ["31","8"] gives owner 31
        // order 0 and owner 8 order 1. Only the last update's count is returned.
        synchronized (uniqueInstance) {
            int result = 0;
            ContentValues values = new ContentValues();
            for (int i = 0; i < owner_ids.size(); i++) {

                values.put("display_order", i);
                result = update(TABLE_OCUOWNER_LIST, values, "current_user_id = ? and public_person_id = ?",
                        new String[]{String.valueOf(currentUserId), owner_ids.get(i)});
            }
            return result;
        }
    }


    /**
     * Same scheme for apps: the list index becomes app_order, which queryAppList sorts ascending.
     */
    public int updateAppDisplayOrder(List<String> owner_ids, int currentUserId) {
        synchronized (uniqueInstance) {
            int result = 0;
            ContentValues values = new ContentValues();
            for (int i = 0; i < owner_ids.size(); i++) {

                values.put("app_order", i);
                result = update(TABLE_APPSTORE_APP_LIST, values, "current_user_id = ? and app_id = ?",
                        new String[]{String.valueOf(currentUserId), owner_ids.get(i)});
            }
            return result;
        }
    }

    /**
     * Writes the category's member list with showApps first, in the order given, then any
     * previously stored members it lacked. Example: stored "a,b,c" and showApps [c,a] give
     * "c,a,b". The caller's showApps list is changed in place. Returns -1 when the category row is
     * missing.
     */
    public int updateCategoryAppsOrder(String categoryId, List<String> showApps, int current_user_id) {
        synchronized (uniqueInstance) {
            AppInfo appCategory = queryAppById(current_user_id, categoryId);
            if (appCategory == null)
                return -1;
            List<String> category_apps = appCategory.getApps();

            String appsString;

            if (category_apps != null && !category_apps.isEmpty()) {
                for (String str : category_apps) {
                    if (!showApps.contains(str)) {
                        showApps.add(str);
                    }
                }
                appsString = getStringByList(showApps);
            } else {
                appsString = getStringByList(showApps);
            }

            ContentValues values = new ContentValues();
            values.put("appsID", appsString);

            return update(TABLE_APPSTORE_APP_LIST, values, "current_user_id = ? and app_id = ?",
                    new String[]{String.valueOf(current_user_id), categoryId});
        }
    }

    /**
     * 移除锚点关注
     *
     * @param ownerList
     * @return
     */
    public int removeConversationOCUOwnerList(List<ConversationOCUOwner> ownerList) {
        // Deletes each owner's row. Only the last delete's count is returned.
        synchronized (uniqueInstance) {
            int result = 0;
            for (int i = 0; i < ownerList.size(); i++) {
                ConversationOCUOwner owner = ownerList.get(i);
                result = delete(TABLE_OCUOWNER_LIST, "current_user_id = ? and public_person_id = ?", new String[]{String.valueOf(owner.getCurrent_user_id()), String.valueOf(owner.getPublic_person_id())});
            }
            return result;
        }
    }

    /**
     * 通过ocuId查询锚点
     *
     * @param ocuId
     * @return
     */
    public ConversationOCUOwner queryConversationOCUOwnerByOCUId(int ocuId, int current_user_id) {
        // Looks an owner up by the ocu id kept in ocu_json. Runs without the lock and returns null
        // when nothing matches.
        ConversationOCUOwner result = null;
        Cursor cursor = rawQuery("SELECT * FROM ocu_info_list where current_user_id = ? and " + "ocu_json = ?", new String[]{String.valueOf(current_user_id), String.valueOf(ocuId)});
        if (cursor.moveToFirst()) {
            result = new ConversationOCUOwner();
            getConversationOCUOwnerValues(result, cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * 查询锚点信息
     *
     * @param public_person_id
     * @return
     */
    public ConversationOCUOwner queryConversationOCUOwner(int public_person_id, int current_user_id) {
        // Single owner by person id for this user, or null.
        synchronized (uniqueInstance) {
            ConversationOCUOwner result = null;
            Cursor cursor = rawQuery("SELECT * FROM ocu_info_list where current_user_id = ? and " + "public_person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(public_person_id)});
            if (cursor.moveToFirst()) {
                result = new ConversationOCUOwner();
                getConversationOCUOwnerValues(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询锚点列表
     *
     * @return
     */
    public List<ConversationOCUOwner> queryConversationOCUOwnerList(int current_user_id) {
        // Owners in the order set by updateOcuDisplayOrder, with new owners (99999) last.
        synchronized (uniqueInstance) {
            List<ConversationOCUOwner> result = new ArrayList<ConversationOCUOwner>();
            Cursor cursor = rawQuery("SELECT * FROM ocu_info_list where current_user_id = ? " + "ORDER BY display_order ASC", new String[]{String.valueOf(current_user_id)});
            while (cursor.moveToNext()) {
                ConversationOCUOwner owner = new ConversationOCUOwner();
                getConversationOCUOwnerValues(owner, cursor);
                result.add(owner);
            }
            cursor.close();
            return result;
        }
    }


    /**
     * 按名称搜索锚点
     *
     * @return
     */
    public List<ConversationOCUOwner> searchConversationOCUOwnerByCondition(int current_user_id, String name, int limit) {
        // Substring match on person_name, in display order, limited to limit rows.
        synchronized (uniqueInstance) {
            List<ConversationOCUOwner> result = new ArrayList<ConversationOCUOwner>();
            Cursor cursor = rawQuery("SELECT * FROM ocu_info_list where current_user_id = ? " + "and person_name like ? " + "ORDER BY display_order ASC " + "LIMIT ?", new String[]{String.valueOf(current_user_id), "%" + name + "%", String.valueOf(limit)});
            while (cursor.moveToNext()) {
                ConversationOCUOwner owner = new ConversationOCUOwner();
                getConversationOCUOwnerValues(owner, cursor);
                result.add(owner);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询全部锚点
     *
     * @return
     */
    public List<ConversationOCUOwner> queryAllConversationOCUOwnerList(int current_user_id) {
        // Same rows as queryConversationOCUOwnerList, without ordering.
        synchronized (uniqueInstance) {
            List<ConversationOCUOwner> result = new ArrayList<ConversationOCUOwner>();
            Cursor cursor = rawQuery("SELECT * FROM ocu_info_list where current_user_id = ?", new String[]{String.valueOf(current_user_id)});

            while (cursor.moveToNext()) {
                ConversationOCUOwner owner = new ConversationOCUOwner();
                getConversationOCUOwnerValues(owner, cursor);
                result.add(owner);
            }
            cursor.close();
            return result;
        }
    }


    /**
     * 移除锚点关注
     *
     * @param current_user_id
     * @param public_person_id
     * @return
     */
    public int removeConversationOCUOwnerInfo(int current_user_id, int public_person_id) {
        // Removes one owner row for this user.
        synchronized (uniqueInstance) {
            return delete(TABLE_OCUOWNER_LIST, "current_user_id = ? and public_person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(public_person_id)});
        }
    }

    /**
     * 是否订阅过这个对话
     *
     * @param current_user_id
     * @param person_id
     * @return
     */
    public boolean checkConversationOCUOwnerSubscribed(int current_user_id, int person_id) {
        // count(0) always returns one row, so the result is true whenever at least one row
        // matches. It runs without the lock, but the sync methods call it while holding it.
        int result = 0;
        Cursor cursor = rawQuery("SELECT count(0) FROM ocu_info_list where current_user_id = ? and " + "public_person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(person_id)});
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result > 0;
    }

    /**
     * 插入消息内容
     *
     * @param messageList
     * @return
     */
    public int insertMessageList(List<ConversationMessage> messageList, int account_id, boolean updateInfo) {
        // Inserts each message and, when updateInfo is set, moves the stored last message id and
        // seq in preferences up to the highest values in the list. Both maxima include messages
        // whose insert failed. Preferences are written only if either value grew. Example: saved
        // (100, 50) and messages with ids 98 and 105 and seqs 49 and 52 save (105, 52). Returns
        // the last insert's row id, or -1 for an empty list.
        synchronized (uniqueInstance) {
            int result = -1;
            ContentValues values = new ContentValues();
            int savedLastMessageId = MXPreferenceEngine.getInstance(mContext).getConversationLastMessageID(account_id);
            int savedLastSeq = MXPreferenceEngine.getInstance(mContext).getConversationLastMessageSeq(account_id);
            int lastMessageId = savedLastMessageId;
            int lastSeq = savedLastSeq;
            for (int i = 0; i < messageList.size(); i++) {
                ConversationMessage message = messageList.get(i);
                // values is cleared each time because putMessageValues sets EXT_1 conditionally,
                // so it could otherwise carry over from a previous message.
                values.clear();
                putMessageValues(account_id, message, values);
                try {
                    result = (int) insert(TABLE_CONVERSATION_MESSAGE_LIST, null, values);
                    MXLog.log("mxpush", "[DB] inserted msg list id is {} and seq is {}", message.getMessage_id(), message.getSeq());
                    MXLog.log("mxmessage", "[fromlastseen]  insert success msg id {} ", message.getMessage_id());
                } catch (Exception e) {
                    MXLog.log("mxpush", "[DB] inserted msg list fail id is {}", message.getMessage_id());
                    MXLog.log("mxmessage", "[fromlastseen]  insert exception is {}", e);
                    MXLog.e("mx_app_warning", e);
                }
                // Skipping this keeps both maxima at their saved values, so the preference write
                // below never happens.
                if (updateInfo) {
                    if (message.getMessage_id() > lastMessageId) {
                        lastMessageId = message.getMessage_id();
                    }

                    if (message.getSeq() > lastSeq) {
                        lastSeq = message.getSeq();
                    }
                }
            }

            if (updateInfo && (lastMessageId > savedLastMessageId || lastSeq > savedLastSeq)) {
                MXPreferenceEngine.getInstance(mContext).saveConversationLastMessageInfo(lastMessageId, lastSeq, account_id);
            }

            return result;
        }
    }

    /**
     * 删除消息
     *
     * @param message_id
     * @return
     */
    public int deleteMessage(int message_id, int current_user_id) {
        // Hard delete of one message for the user.
        synchronized (uniqueInstance) {
            return delete(TABLE_CONVERSATION_MESSAGE_LIST, "message_id = ? and current_user_id = ?", new String[]{String.valueOf(message_id), String.valueOf(current_user_id)});
        }
    }

    /**
     * 标记删除消息
     *
     * @param deleteMessages
     * @return
     */
    public int deleteMessages(List<ConversationMessage> deleteMessages, int current_user_id) {
        // Soft delete: status 4 hides the message from queries that filter "status <> 4" while
        // keeping the row. Returns the total rows changed.
        synchronized (uniqueInstance) {
            int result = 0;
            for (int i = 0; i < deleteMessages.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("status", 4);
                result += update(TABLE_CONVERSATION_MESSAGE_LIST, values, "message_id = ? and current_user_id = ?", new String[]{String.valueOf(deleteMessages.get(i).getMessage_id()), String.valueOf(current_user_id)});
            }
            return result;
        }
    }

    /**
     * 删除消息
     *
     * @param deleteMessages
     * @return
     */
    public int deleteMessagesForth(List<ConversationMessage> deleteMessages, int current_user_id) {
        // Hard delete of each message, summing the deleted counts.
        synchronized (uniqueInstance) {
            int result = 0;
            for (int i = 0; i < deleteMessages.size(); i++) {
                result += delete(TABLE_CONVERSATION_MESSAGE_LIST, "message_id = ? and current_user_id = ?", new String[]{String.valueOf(deleteMessages.get(i).getMessage_id()), String.valueOf(current_user_id)});
            }
            return result;
        }
    }

    /**
     * 校验本地id是否存在
     *
     * @param localid
     * @param current_user_id
     * @return
     */
    public boolean checkMessageLocalId(String localid, int current_user_id) {
        // An empty local id returns false without a query.
        synchronized (uniqueInstance) {
            if (TextUtils.isEmpty(localid))
                return false;
            int result = 0;
            Cursor cursor = rawQuery("SELECT count(0) FROM message_list where local_id = ? and current_user_id = ?", new String[]{localid, String.valueOf(current_user_id)});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
            return result > 0;
        }
    }

    /**
     * 根据localid更新消息信息
     *
     * @param message
     * @param current_user_id
     * @return
     */
    public int updateMessageByLocalId(ConversationMessage message, int current_user_id) {
        // The current account must already be cached, because its id fills account_id. The whole
        // message overwrites the row found by local_id, and any exception returns -1.
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        synchronized (uniqueInstance) {
            int result;
            ContentValues values = new ContentValues();
            putMessageValues(account.getAccount_id(), message, values);
            try {
                result = update(TABLE_CONVERSATION_MESSAGE_LIST, values, "local_id = ? and current_user_id = ?", new String[]{message.getLocal_id(), String.valueOf(current_user_id)});
            } catch (Exception e) {

                return -1;
            }
            return result;
        }
    }

    /**
     * 插入消息内容，一条
     *
     * @param message
     * @param account_id
     * @param updateInfo
     * @return
     */
    public int insertMessage(ConversationMessage message, int account_id, boolean updateInfo) {
        // Inserts one message and returns its row id, or -1 if the insert threw. Failures are
        // logged, not rethrown.
        synchronized (uniqueInstance) {
            int result = -1;
            ContentValues values = new ContentValues();
            putMessageValues(account_id, message, values);
            try {
                result = (int) insert(TABLE_CONVERSATION_MESSAGE_LIST, null, values);
                MXLog.log("mxpush", "[DB] insert msg id {}", message.getMessage_id());
                MXLog.log("mxmessage", "[push]  insert success msg id {} ", message.getMessage_id());
            } catch (Exception e) {
                MXLog.log("mxpush", "[DB] insert msg fail  id is {}", message.getMessage_id());
                MXLog.log("mxmessage", "[push]  insert exception is {}", e);

                MXLog.e("mx_app_warning", e);
            }
            return result;
        }
    }

    /**
     * Uses the cached current account for account_id. The row id is narrowed to int, and -1 is
     * returned on any exception.
     */
    public int insertLocalMessage(ConversationMessage message) {
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        synchronized (uniqueInstance) {
            long id;
            ContentValues values = new ContentValues();
            putMessageValues(account.getAccount_id(), message, values);
            try {
                id = insert(TABLE_CONVERSATION_MESSAGE_LIST, null, values);
            } catch (Exception e) {
                return -1;
            }
            return (int) id;
        }
    }

    /**
     * 查询消息列表
     *
     * @param conversation_id
     * @return
     */
    public List<ConversationMessage> queryMessageList(int conversation_id, int current_user_id, int messageCount) {
        // The inner query takes the newest messageCount messages that are not soft-deleted, and
        // the outer query puts them back in ascending order. Example: 120 messages and
        // messageCount 20 give the rows with the 20 highest ids, oldest first.
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM " + "(SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and status <> ? ORDER BY id DESC limit ?) " + "ORDER BY id ASC", new String[]{
                    String.valueOf(conversation_id), String.valueOf(current_user_id), String.valueOf(4), String.valueOf(messageCount)});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询消息列表
     *
     * @param conversation_id
     * @param current_user_id
     * @param messageCount
     * @return
     */
    public List<ConversationMessage> queryMessageListWithout(int conversation_id, int current_user_id, int messageCount) {
        // Same window as queryMessageList, with system messages left out before the limit is
        // applied.
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM " + "(SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and status <> ? and message_type != ? ORDER BY id DESC limit ?) " + "ORDER BY id ASC", new String[]{
                    String.valueOf(conversation_id), String.valueOf(current_user_id), String.valueOf(4), "system_message", String.valueOf(messageCount)});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询消息列表
     *
     * @param conversation_id
     * @param current_user_id
     * @return
     */
    public List<ConversationMessage> queryPersonalMessageList(int conversation_id, int current_user_id) {
        // Every message except system and revoked ones, oldest first. There is no status filter,
        // so soft-deleted rows are included.
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM " + "(SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and message_type != ? and message_type <> ? ORDER BY id DESC ) " + "ORDER BY id ASC", new String[]{
                    String.valueOf(conversation_id), String.valueOf(current_user_id), "system_message", "revoked_message"});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询消息列表
     *
     * @param conversation_id
     * @param current_user_id
     * @return
     */
    public List<ConversationMessage> queryMessageListByMessageType(int conversation_id, int current_user_id, String messageType) {
        // Every message of one type in a conversation, oldest first, soft-deleted ones included.
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM " + "message_list " + "where conversation_id = ? and current_user_id = ? and " + "message_type = ? " + "ORDER BY id ASC", new String[]{
                    String.valueOf(conversation_id), String.valueOf(current_user_id), messageType});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询系统消息列表
     *
     * @param conversation_id
     * @param current_user_id
     * @return
     */
    public List<ConversationMessage> querySystemMessageList(int conversation_id, int current_user_id) {
        // System messages only, oldest first, with no status filter.
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM " + "(SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and message_type = ? and message_type <> ? ORDER BY id DESC ) " + "ORDER BY id ASC", new String[]{
                    String.valueOf(conversation_id), String.valueOf(current_user_id), "system_message", "revoked_message"});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询消息ID列表
     *
     * @param conversation_id
     * @param current_user_id
     * @param message_type
     * @return
     */
    public List<Integer> queryMessageIdsByMessageType(int conversation_id, int current_user_id, String message_type) {
        // Returns only message ids, oldest row first, leaving out soft-deleted rows.
        synchronized (uniqueInstance) {
            List<Integer> result = new ArrayList<Integer>();
            Cursor cursor = rawQuery("SELECT * FROM " + "message_list " + "where conversation_id = ? and current_user_id = ? and " + "message_type = ? and status <> ? " + "ORDER BY id ASC, created_at ASC", new String[]{
                    String.valueOf(conversation_id), String.valueOf(current_user_id), message_type, String.valueOf(4)});
            while (cursor.moveToNext()) {
                result.add(cursor.getInt(cursor.getColumnIndex("message_id")));
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询消息列表
     *
     * @param conversation_id
     * @param current_user_id
     * @param start
     * @param max_rows
     * @return
     */
    public List<ConversationMessage> queryMessageList(int conversation_id, int current_user_id, int start, int max_rows) {
        // Paging from the newest end: start skips that many newest rows and max_rows takes the
        // next ones, then the page is returned ascending. Example: start 20 and max_rows 20 give
        // the 21st to 40th newest, oldest first.
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM " + "(SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and status <> ? ORDER BY id DESC  limit ? offset ?) " + "ORDER BY id ASC, created_at ASC ", new String[]{
                    String.valueOf(conversation_id),
                    String.valueOf(current_user_id),
                    String.valueOf(4),
                    String.valueOf(max_rows),
                    String.valueOf(start)});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }


    /**
     * 查询消息列表
     *
     * @param messageType
     * @param current_user_id
     * @return
     */
    public List<ConversationMessage> queryMessageListByMessageType(int current_user_id, String messageType) {
        // Every message of one type for the user, across conversations, oldest first.
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM " + "message_list " + "where current_user_id = ? and " + "message_type = ? " + "ORDER BY id ASC, created_at ASC , id ASC", new String[]{String.valueOf(current_user_id), messageType});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }

    }

    /**
     * 查询指定id之前的消息
     *
     * @param conversation_id
     * @param id
     * @return
     */
    public List<ConversationMessage> queryMessageListBefore(int conversation_id, int current_user_id, int id, int count) {
        // Messages with a row id below id, newest first and limited to count. Unlike the paging
        // methods, the result stays in descending order.
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and id < ? " + " and status <> ? " + "ORDER BY id DESC, created_at ASC " + "LIMIT ?", new String[]{
                    String.valueOf(conversation_id),
                    String.valueOf(current_user_id),
                    String.valueOf(id),
                    String.valueOf(4),
                    String.valueOf(count)});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询指定id之后的消息
     *
     * @param conversation_id
     * @param id
     * @return
     */
    public List<ConversationMessage> queryMessageListAfter(int conversation_id, int current_user_id, int id) {
        // Messages from id onward, inclusive, in ascending order, excluding soft-deleted ones.
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and id >= ? " + " and status <> ? " + "ORDER BY id ASC, created_at ASC", new String[]{
                    String.valueOf(conversation_id),
                    String.valueOf(current_user_id),
                    String.valueOf(id),
                    String.valueOf(4)});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询指定conversation_id最后一条消息
     *
     * @param conversation_id
     * @return
     */
    public ConversationMessage queryLastMessageByConversation(int conversation_id, int current_user_id) {
        // The newest message that is not soft-deleted, by row id, or null.
        synchronized (uniqueInstance) {
            ConversationMessage message = null;
            Cursor cursor = rawQuery("SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and status <> ? ORDER BY id DESC, created_at DESC limit 1", new String[]{
                    String.valueOf(conversation_id),
                    String.valueOf(current_user_id),
                    String.valueOf(4)});
            if (cursor.moveToFirst()) {
                message = new ConversationMessage();
                getMessageValues(message, cursor);
            }
            cursor.close();
            return message;
        }
    }

    /**
     * 查询指定conversation_id密语最后一条消息
     *
     * @param conversation_id
     * @return
     */
    public ConversationMessage queryLastMessageBySecretConversation(int conversation_id, int current_user_id) {
        // The newest secret message ordered by created_at, then message_id, rather than by row id.
        synchronized (uniqueInstance) {
            ConversationMessage message = null;
            Cursor cursor = rawQuery("SELECT * FROM message_list where conversation_id = ? " + "and current_user_id = ? " + "and status <> ? " + "and is_secret_chat = 'true' " + "ORDER BY created_at DESC, message_id DESC limit 1", new String[]{String.valueOf(conversation_id), String.valueOf(current_user_id), String.valueOf(4)});
            if (cursor.moveToFirst()) {
                message = new ConversationMessage();
                getMessageValues(message, cursor);
            }
            cursor.close();
            return message;
        }
    }

    /**
     * @param current_user_id
     * @param conversation_id
     * @return 空列表
     */
    public List<Conversation> querryAllMessageListByID(int current_user_id, int conversation_id) {
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();
            Cursor cursor = rawQuery("SELECT * FROM message_list " + "where conversation_id = ? and current_user_id = ? " + "ORDER BY seq ASC", new String[]{String.valueOf(conversation_id), String.valueOf(current_user_id)});
            cursor.close();
            return result;
        }
    }

    /**
     * 查询对话中人员的所有文件或图片
     *
     * @param current_user_id
     * @param conversation_id
     * @return
     */
    public List<ConversationMessage> querryFileAndImageByID(int current_user_id, int conversation_id) {
        // Messages whose type is one of the listed file and media kinds, newest first, excluding
        // soft-deleted ones. Runs without the lock.
        List<ConversationMessage> result = new ArrayList<ConversationMessage>();
        Cursor cursor = rawQuery("SELECT * FROM message_list " + "where (" + "current_user_id = ? and " + "conversation_id = ? and " + "status <> ? and (message_type = ? or message_type = ? or message_type = ?" + "or message_type = ? or message_type = ? or message_type = ?" + "or message_type = ? or message_type = ? or message_type = ?)" + ") " + "ORDER BY id DESC", new String[]{String.valueOf(current_user_id), String.valueOf(conversation_id), String.valueOf(4), "file", "image",
                "video", "txt", "doc", "xls",
                "ppt", "unknown", "zip"});
        while (cursor.moveToNext()) {
            ConversationMessage message = new ConversationMessage();
            getMessageValues(message, cursor);
            result.add(message);
        }
        cursor.close();
        return result;
    }

    /**
     * Substring search on the file name over document types only; images, videos and zip are not
     * in this list. There is no status filter.
     */
    public List<ConversationMessage> fuzzyQueryFile(int current_user_id, int conversation_id, String keyword) {
        List<ConversationMessage> result = new ArrayList<ConversationMessage>();
        Cursor cursor = rawQuery("SELECT * FROM message_list " + "where (" + "current_user_id = ? and " + "conversation_id = ? and " + "(message_type = ?" + "or message_type = ? or message_type = ? or message_type = ?" + "or message_type = ? or message_type = ? " + ") and name like ?" + ") " + "ORDER BY id DESC", new String[]{String.valueOf(current_user_id), String.valueOf(conversation_id), "file",
                "txt", "doc", "xls",
                "ppt", "unknown", "%" + keyword + "%"});
        while (cursor.moveToNext()) {
            ConversationMessage message = new ConversationMessage();
            getMessageValues(message, cursor);
            result.add(message);
        }
        cursor.close();
        return result;
    }

    /**
     * 查询单个message 通过ID
     *
     * @return
     */
    public ConversationMessage queryMessageByID(String message_id, int current_user) {
        // message_id is taken as a string and bound as is. If duplicates exist, the newest row
        // wins.
        synchronized (uniqueInstance) {
            ConversationMessage result = null;
            String selectText = "SELECT * FROM message_list where " + "message_id = ? and current_user_id = ? " + "ORDER BY id DESC limit 1";
            Cursor cursor = rawQuery(selectText, new String[]{message_id, String.valueOf(current_user)});
            if (cursor.moveToFirst()) {
                result = new ConversationMessage();
                getMessageValues(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Lookup by server seq. If duplicates exist, the newest row wins.
     */
    public ConversationMessage queryMessageBySeq(int seq, int current_user) {
        synchronized (uniqueInstance) {
            ConversationMessage result = null;
            String selectText = "SELECT * FROM message_list where " + "seq = ? and current_user_id = ? " + "ORDER BY id DESC limit 1";
            Cursor cursor = rawQuery(selectText, new String[]{String.valueOf(seq), String.valueOf(current_user)});
            if (cursor.moveToFirst()) {
                result = new ConversationMessage();
                getMessageValues(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查询对话ID 通过已有的message_ID
     *
     * @return conversation id
     */
    public int queryConversationIDByMessageID(String message_id) {
        // Returns the conversation of the first row with this message_id, for any user, or -1.
        synchronized (uniqueInstance) {
            int conversation_id = -1;
            String selectText = "SELECT conversation_id FROM message_list where " + "message_id = ? " + "LIMIT 1";
            Cursor cursor = rawQuery(selectText, new String[]{message_id});
            if (cursor.moveToFirst()) {
                conversation_id = cursor.getInt(0);
            }
            cursor.close();
            return conversation_id;
        }
    }

    /**
     * 根据条件查询聊天列表
     *
     * @param current_user_id
     * @param conditionText
     * @return
     */
    public List<ConversationMessage> queryMessageListByCondition(int current_user_id, String conditionText, int limit) {
        // Searches text messages only, newest first, leaving out secret ones; the revoked test is
        // already implied by the type filter. Wildcards in conditionText act as LIKE wildcards.
        synchronized (uniqueInstance) {

            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            String selectText = "SELECT * FROM message_list where " + "current_user_id = ? " + "and message_type = ? " + "and body_text like ? " + "and message_type <> ? " + "and (is_secret_chat = 'false' or is_secret_chat is NULL) " + "ORDER BY id DESC " + "LIMIT ?";
            Cursor cursor = rawQuery(selectText, new String[]{String.valueOf(current_user_id), "text_message", "%" + conditionText + "%", "revoked_message", String.valueOf(limit)});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Messages from others within the row id range startCount to endCount, inclusive, whose sender
     * is in vipIDs. vipIDs is placed into the SQL text as a comma-separated integer list such as
     * "5,9".
     */
    public List<ConversationMessage> queryVipMessageList(int conversation_id, int current_user_id, int startCount, int endCount, String vipIDs) {
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM " + "(SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and sender_id <> ? " + " and id >= ? " + " and id <= ? " + "ORDER BY id DESC)" + " where sender_id in (" + vipIDs + ")", new String[]{
                    String.valueOf(conversation_id),
                    String.valueOf(current_user_id),
                    String.valueOf(current_user_id),
                    String.valueOf(startCount),
                    String.valueOf(endCount)});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * True if any message from a listed VIP, other than the current user, has message_id at or
     * above min_message_id. The inner ORDER BY does not change the count.
     */
    public boolean checkUnreadVipMessage(int conversation_id, int current_user_id, int min_message_id, String vipIDs) {
        int result = 0;

        Cursor cursor = rawQuery("SELECT count(0)" + " FROM " + "(SELECT sender_id, message_id FROM message_list" + " where conversation_id = ? and current_user_id = ? and sender_id <> ? and message_id >= ? " + "ORDER BY created_at DESC)" + " where sender_id in (" + vipIDs + ")", new String[]{
                String.valueOf(conversation_id),
                String.valueOf(current_user_id),
                String.valueOf(current_user_id),
                String.valueOf(min_message_id)});

        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result > 0;
    }

    /**
     * Among the newest messageCount non-system messages from other senders, returns the oldest.
     * Example: with messageCount 3 it is the earliest of the last three incoming messages. Returns
     * null if there are none.
     */
    public ConversationMessage queryUnreadMessageStartFrom(int conversation_id, int current_user_id, int messageCount) {
        synchronized (uniqueInstance) {

            ConversationMessage result = null;
            Cursor cursor = rawQuery("SELECT * FROM " + "(SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and sender_id <> ? and message_type != ?" + "ORDER BY id DESC limit ?) " + "ORDER BY id ASC limit 1", new String[]{
                    String.valueOf(conversation_id), String.valueOf(current_user_id), String.valueOf(current_user_id), "system_message", String.valueOf(messageCount)});
            if (cursor.moveToFirst()) {
                result = new ConversationMessage();
                getMessageValues(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Same window as queryUnreadMessageStartFrom, but the outer query sorts descending and keeps
     * one row, so this is the newest incoming non-system message. moveToLast on that single row is
     * the same as moveToFirst.
     */
    public ConversationMessage queryUnreadMessageEndLast(int conversation_id, int current_user_id, int messageCount) {
        synchronized (uniqueInstance) {

            ConversationMessage result = null;
            Cursor cursor = rawQuery("SELECT * FROM " + "(SELECT * FROM message_list where conversation_id = ? and current_user_id = ? and sender_id <> ? and message_type != ?" + "ORDER BY id DESC limit ?) " + "ORDER BY id DESC limit 1", new String[]{
                    String.valueOf(conversation_id), String.valueOf(current_user_id), String.valueOf(current_user_id), "system_message", String.valueOf(messageCount)});
            if (cursor.moveToLast()) {
                result = new ConversationMessage();
                getMessageValues(result, cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 插入个人账户联系人
     *
     * @param contactList
     * @return
     */
    public int insertPersonalContact(List<ContactPeople> contactList, int current_user_id) {
        // Replace semantics: any existing row for the user and person is deleted before the new
        // one is inserted, so repeated calls do not create duplicates. result adds delete counts
        // and inserted row ids together.
        synchronized (uniqueInstance) {
            int result = 0;
            for (int i = 0; i < contactList.size(); i++) {
                ContentValues values = new ContentValues();
                ContactPeople contact = contactList.get(i);
                result += delete(TABLE_PERSONAL_CONTACT_LIST, "current_user_id = ? and person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(contact.getPerson_id())});
                putPersonalContactValues(contact, values, current_user_id);
                result += (int) insert(TABLE_PERSONAL_CONTACT_LIST, null, values);
            }

            return result;
        }
    }

    /**
     * 删除个人账户联系人
     *
     * @param contactList
     * @return
     */
    public int deletePersonalContact(List<ContactPeople> contactList, int current_user_id) {
        // Deletes the user's row for each contact and sums the counts.
        synchronized (uniqueInstance) {
            int result = 0;
            for (int i = 0; i < contactList.size(); i++) {
                ContactPeople contact = contactList.get(i);
                result += delete(TABLE_PERSONAL_CONTACT_LIST, "current_user_id = ? and person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(contact.getPerson_id())});

            }
            return result;
        }
    }

    /**
     * 更新Contact Info
     *
     * @param contact
     * @return
     */
    public int updateContactInfo(WBPersonExtension contact) {
        // Matches person_id against the extension's getId() for every user. Fields are renamed on
        // the way: cellvoice1 becomes mobile_number, department becomes department_name and
        // workvoice becomes work_number.
        synchronized (uniqueInstance) {
            int result = 0;
            ContentValues values = new ContentValues();
            values.put("person_name", contact.getName());
            values.put("mobile_number", contact.getCellvoice1());
            values.put("preferred_mobile", contact.getPreferred_mobile());

            values.put("pinyin", contact.getPinyin());
            values.put("short_pinyin", contact.getShort_pinyin());

            values.put("avatar_url", contact.getAvatar_urlForDB());
            values.put("department_name", contact.getDepartment());
            values.put("email", contact.getEmail());
            values.put("work_number", contact.getWorkvoice());
            values.put("call_phones", contact.getCall_phones());
            values.put("email_exts", contact.getEmail_exts());
            values.put("permission", contact.getPermission());
            values.put("EXT_1", contact.getTitle());

            result = update(TABLE_PERSONAL_CONTACT_LIST, values, "person_id = ?", new String[]{String.valueOf(contact.getId())});
            return result;
        }
    }

    /**
     * 更新Contact Info
     *
     * @param contact
     * @return
     */
    public int updateContactInfo(ContactPeople contact) {
        // Updates from a ContactPeople. It writes login_name but not email_exts or permission, and
        // matches person_id for every user.
        synchronized (uniqueInstance) {
            int result = 0;
            ContentValues values = new ContentValues();
            values.put("person_name", contact.getPerson_name());
            values.put("mobile_number", contact.getMobile_number());
            values.put("preferred_mobile", contact.getPreferred_mobile());

            values.put("pinyin", contact.getPinyin());
            values.put("short_pinyin", contact.getShort_pinyin());

            values.put("avatar_url", contact.getAvatar_urlForDB());
            values.put("department_name", contact.getDept_name());
            values.put("email", contact.getEmail());
            values.put("work_number", contact.getWork_number());
            values.put("call_phones", contact.getCall_phones());
            values.put("login_name", contact.getLogin_name());
            values.put("EXT_1", contact.getTitle());

            result = update(TABLE_PERSONAL_CONTACT_LIST, values, "person_id = ?", new String[]{String.valueOf(contact.getPerson_id())});
            return result;
        }
    }

    /**
     * Removes one personal contact of the user.
     */
    public int removePersonalContactInfo(int current_user_id, int person_id) {
        synchronized (uniqueInstance) {
            return delete(TABLE_PERSONAL_CONTACT_LIST, "current_user_id = ? and person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(person_id)});
        }
    }

    /**
     * If several rows match, the loop keeps the last one. Returns null when none match.
     */
    public ContactPeople queryPersonalPeopleConact(int current_user_id, int person_id) {
        synchronized (uniqueInstance) {
            ContactPeople contact = null;
            Cursor cursor = rawQuery("SELECT * FROM " + "personal_contact_list where current_user_id = ? and person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(person_id)});

            while (cursor.moveToNext()) {
                contact = new ContactPeople(IContact.ContactType.PEOPLE);
                getPersonalContactValues(contact, cursor);
            }
            cursor.close();
            return contact;
        }
    }

    /**
     * Only contacts with role_code 1 are listed.
     */
    public List<ContactPeople> queryPersonalPeopleConactList(int current_user_id) {
        synchronized (uniqueInstance) {
            List<ContactPeople> result = new ArrayList<ContactPeople>();
            Cursor cursor = rawQuery("SELECT * FROM " + "personal_contact_list where role_code = 1 and current_user_id = ?", new String[]{String.valueOf(current_user_id)});

            while (cursor.moveToNext()) {
                ContactPeople contact = new ContactPeople(IContact.ContactType.PEOPLE);
                getPersonalContactValues(contact, cursor);
                result.add(contact);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Substring match on short pinyin, full pinyin, name and both phone columns. Unlike the list
     * query above, there is no role_code filter.
     */
    public List<IContact> searchPersonalContactList(int current_user_id, String name) {
        synchronized (uniqueInstance) {

            List<IContact> result = new ArrayList<IContact>();
            Cursor cursor = rawQuery("SELECT * FROM " + "personal_contact_list where " + "current_user_id = ? and " + "(short_pinyin like ? or pinyin like ? or person_name like ? or mobile_number like ? or preferred_mobile like ?)", new String[]{
                    String.valueOf(current_user_id), "%" + name + "%",
                    "%" + name + "%", "%" + name + "%",
                    "%" + name + "%", "%" + name + "%"});

            while (cursor.moveToNext()) {
                ContactPeople contact = new ContactPeople(IContact.ContactType.PEOPLE);
                getPersonalContactValues(contact, cursor);
                result.add(contact);
            }
            cursor.close();
            return result;
        }
    }


    /**
     * count-based existence test, run without the lock.
     */
    public boolean checkPersonalConact(int current_user_id, int person_id) {
        int result = 0;
        Cursor cursor = rawQuery("SELECT count(0) FROM " + "personal_contact_list where current_user_id = ? and " + "person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(person_id)});
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result > 0;
    }

    /**
     * 插入VIP账户联系人
     *
     * @param contactList
     * @return
     */
    public int insertVipContact(List<ContactPeople> contactList, int current_user_id) {
        // Replace semantics like insertPersonalContact, but on the VIP table and with the smaller
        // VIP column set.
        synchronized (uniqueInstance) {
            int result = 0;
            for (int i = 0; i < contactList.size(); i++) {
                ContentValues values = new ContentValues();
                ContactPeople contact = contactList.get(i);
                result += delete(TABLE_VIP_CONTACT_LIST, "current_user_id = ? and person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(contact.getPerson_id())});
                putVipContactValues(contact, values, current_user_id);
                result += (int) insert(TABLE_VIP_CONTACT_LIST, null, values);
            }

            return result;
        }
    }

    /**
     * 删除重要联系人
     *
     * @param contactList
     * @return
     */
    public int deleteVipContact(List<ContactPeople> contactList, int current_user_id) {
        // Deletes the user's VIP row for each contact and sums the counts.
        synchronized (uniqueInstance) {
            int result = 0;
            for (int i = 0; i < contactList.size(); i++) {
                ContactPeople contact = contactList.get(i);
                result += delete(TABLE_VIP_CONTACT_LIST, "current_user_id = ? and person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(contact.getPerson_id())});

            }
            return result;
        }
    }

    /**
     * Removes one VIP row of the user.
     */
    public int removeVipContactInfo(int current_user_id, int person_id) {
        synchronized (uniqueInstance) {
            return delete(TABLE_VIP_CONTACT_LIST, "current_user_id = ? and person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(person_id)});
        }
    }

    /**
     * 更新Contact Info
     *
     * @param contact
     * @return
     */
    public int updateVipContactInfo(WBPersonExtension contact) {
        // VIP counterpart of updateContactInfo(WBPersonExtension), without permission or title. It
        // matches person_id for every user.
        synchronized (uniqueInstance) {
            int result = 0;
            ContentValues values = new ContentValues();
            values.put("person_name", contact.getName());
            values.put("mobile_number", contact.getCellvoice1());
            values.put("preferred_mobile", contact.getPreferred_mobile());

            values.put("pinyin", contact.getPinyin());
            values.put("short_pinyin", contact.getShort_pinyin());

            values.put("avatar_url", contact.getAvatar_urlForDB());
            values.put("department_name", contact.getDepartment());
            values.put("email", contact.getEmail());
            values.put("work_number", contact.getWorkvoice());
            values.put("call_phones", contact.getCall_phones());
            values.put("email_exts", contact.getEmail_exts());

            result = update(TABLE_VIP_CONTACT_LIST, values, "person_id = ?", new String[]{String.valueOf(contact.getId())});
            return result;
        }
    }

    /**
     * 更新Contact Info
     *
     * @param contact
     * @return
     */
    public int updateVipContactInfo(ContactPeople contact) {
        // VIP counterpart of updateContactInfo(ContactPeople), matching person_id for every user.
        synchronized (uniqueInstance) {
            int result = 0;
            ContentValues values = new ContentValues();
            values.put("person_name", contact.getPerson_name());
            values.put("mobile_number", contact.getMobile_number());
            values.put("preferred_mobile", contact.getPreferred_mobile());

            values.put("pinyin", contact.getPinyin());
            values.put("short_pinyin", contact.getShort_pinyin());

            values.put("avatar_url", contact.getAvatar_urlForDB());
            values.put("department_name", contact.getDept_name());
            values.put("email", contact.getEmail());
            values.put("work_number", contact.getWork_number());
            values.put("call_phones", contact.getCall_phones());
            values.put("login_name", contact.getLogin_name());

            result = update(TABLE_VIP_CONTACT_LIST, values, "person_id = ?", new String[]{String.valueOf(contact.getPerson_id())});
            return result;
        }
    }

    /**
     * The last matching VIP row wins. Null when none match.
     */
    public ContactPeople queryVipPeopleConact(int current_user_id, int person_id) {
        synchronized (uniqueInstance) {
            ContactPeople contact = null;
            Cursor cursor = rawQuery("SELECT * FROM " + "vip_contact_list where current_user_id = ? and person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(person_id)});

            while (cursor.moveToNext()) {
                contact = new ContactPeople(IContact.ContactType.PEOPLE);
                getVipContactValues(contact, cursor);
            }
            cursor.close();
            return contact;
        }
    }

    /**
     * VIP contacts with role_code 1.
     */
    public List<ContactPeople> queryVipConactList(int current_user_id) {
        synchronized (uniqueInstance) {
            List<ContactPeople> result = new ArrayList<ContactPeople>();
            Cursor cursor = rawQuery("SELECT * FROM " + "vip_contact_list where role_code = 1 and current_user_id = ?", new String[]{String.valueOf(current_user_id)});

            while (cursor.moveToNext()) {
                ContactPeople contact = new ContactPeople(IContact.ContactType.PEOPLE);
                getVipContactValues(contact, cursor);
                result.add(contact);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 是否是重要联系人
     *
     * @param current_user_id
     * @param person_id
     * @return
     */
    public boolean checkVipConact(int current_user_id, int person_id) {
        // count-based VIP existence test, run without the lock.
        int result = 0;
        Cursor cursor = rawQuery("SELECT count(0) FROM " + "vip_contact_list where current_user_id = ? and " + "person_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(person_id)});
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result > 0;
    }

    /**
     * 条件查找vip联系人列表
     *
     * @param current_user_id
     * @param name
     * @return
     */
    public List<ContactPeople> queryVipContactListWithCondition(int current_user_id, String name) {
        // Same five-column substring match as searchPersonalContactList, limited to role_code 1.
        // Reads mWriteDatabase directly.
        synchronized (uniqueInstance) {
            List<ContactPeople> result = new ArrayList<ContactPeople>();
            Cursor cursor = mWriteDatabase.rawQuery("SELECT * FROM " + "vip_contact_list where role_code = 1 and current_user_id = ? and " + "( short_pinyin like ? or pinyin like ? or person_name like ? or mobile_number like ? or preferred_mobile like ? )", new String[]{
                    String.valueOf(current_user_id),
                    "%" + name + "%",
                    "%" + name + "%",
                    "%" + name + "%",
                    "%" + name + "%",
                    "%" + name + "%"});

            while (cursor.moveToNext()) {
                ContactPeople contact = new ContactPeople(IContact.ContactType.PEOPLE);
                getVipContactValues(contact, cursor);
                result.add(contact);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 查找vip联系人列表ID
     *
     * @param current_user_id
     * @return
     */
    public List<String> queryVipConactIDList(int current_user_id) {
        // Person ids of role_code 1 VIP contacts, turned into strings.
        synchronized (uniqueInstance) {
            List<String> result = new ArrayList<String>();
            Cursor cursor = rawQuery("SELECT person_id FROM " + "vip_contact_list where role_code = 1 and current_user_id = ?", new String[]{String.valueOf(current_user_id)});

            while (cursor.moveToNext()) {
                result.add(String.valueOf(cursor.getInt(0)));
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 条件查找普通联系人列表
     *
     * @param current_user_id
     * @param name
     * @return
     */
    public List<ContactPeople> queryPersonalPeopleConactListWithCondition(int current_user_id, String name) {
        // Personal-contact form of the VIP conditional search, with role_code 1 and the same five
        // columns. Reads mWriteDatabase directly.
        synchronized (uniqueInstance) {
            List<ContactPeople> result = new ArrayList<ContactPeople>();
            Cursor cursor = mWriteDatabase.rawQuery("SELECT * FROM " + "personal_contact_list where role_code = 1 and current_user_id = ? and " + "( short_pinyin like ? or pinyin like ? or person_name like ? or mobile_number like ? or preferred_mobile like ? )", new String[]{
                    String.valueOf(current_user_id),
                    "%" + name + "%",
                    "%" + name + "%",
                    "%" + name + "%",
                    "%" + name + "%",
                    "%" + name + "%"});

            while (cursor.moveToNext()) {
                ContactPeople contact = new ContactPeople(IContact.ContactType.PEOPLE);
                getPersonalContactValues(contact, cursor);
                result.add(contact);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * 根据id更新本地消息
     *
     * @param message
     * @return
     */
    public int updateLocalMessage(ConversationMessage message) {
        // Overwrites the row with the message's local row id using every mapped column. The cached
        // current account supplies account_id, and exceptions return -1.
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        synchronized (uniqueInstance) {
            int result;
            ContentValues values = new ContentValues();
            putMessageValues(account.getAccount_id(), message, values);
            try {
                result = update(TABLE_CONVERSATION_MESSAGE_LIST, values, "id = ?", new String[]{String.valueOf(message.getId())});
            } catch (Exception e) {

                return -1;
            }
            return result;
        }
    }

    /**
     * 更新消息已读，根据messageid
     *
     * @param messageIdList
     * @return
     */
    public int markReadLocalMessage(int[] messageIdList) {
        // Marks each message read for the current identity from the cache. A failed id is skipped,
        // and the value returned is the last successful update's count, or -1 if none succeeded.
        UserIdentity current_user = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity();

        synchronized (uniqueInstance) {
            int result = -1;

            for (int messageId : messageIdList) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("unread", "false");

                    result = update(TABLE_CONVERSATION_MESSAGE_LIST, values, "current_user_id = ? and message_id = ?", new String[]{String.valueOf(current_user.getId()),
                            String.valueOf(messageId)});
                } catch (Exception e) {
                    continue;
                }
            }

            return result;
        }
    }


    /**
     * 更新消息已读，根据messageid
     *
     * @param messageIdList
     * @return 更新失败的messageid
     */
    public List<Integer> markReadLocalMessage(List<Integer> messageIdList) {
        // Returns the ids whose update reported no affected row or the -1 of an unready database.
        // Example: ids [10, 11], where only 10 exists for this identity, return [11]. One
        // ContentValues object is reused, since it always holds the same single column.
        UserIdentity current_user = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity();

        synchronized (uniqueInstance) {
            int result = -1;
            List<Integer> te = new ArrayList<Integer>();
            ContentValues values = new ContentValues();
            for (int messageId : messageIdList) {
                try {
                    values.put("unread", "false");
                    result = update(TABLE_CONVERSATION_MESSAGE_LIST, values, "current_user_id = ? and message_id = ?", new String[]{String.valueOf(current_user.getId()),
                            String.valueOf(messageId)});
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
                if (result <= 0)
                    te.add(messageId);
            }

            return te;
        }
    }


    /**
     * 更新消息已读，根据messageid
     *
     * @param messageId
     * @return
     */
    public int markReadLocalMessage(int messageId) {
        // Single-id form. -1 means the update threw; 0 means no matching row.
        UserIdentity current_user = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity();

        int result = -1;

        synchronized (uniqueInstance) {
            try {
                ContentValues values = new ContentValues();
                values.put("unread", "false");

                result = update(TABLE_CONVERSATION_MESSAGE_LIST, values, "current_user_id = ? and message_id = ?", new String[]{
                        String.valueOf(current_user.getId()),
                        String.valueOf(messageId)});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * 更新对话，并把原对话id下的消息迁移到新的conversation id
     *
     * @param conversationId
     * @param conversation
     */
    public void updateLocalConversation(int conversationId, Conversation conversation) {
        // Rewrites the conversation row found by its local id, leaving draft_text out so a draft
        // kept locally survives. It then moves every message from the old conversation id to the
        // new one; that match is on conversation_id only, for any user. If the first update
        // throws, the messages are not moved, and all exceptions are swallowed.
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            putConversationValues(conversation, values);
            values.remove("draft_text");
            try {
                update(TABLE_CONVERSATION_LIST, values, "id = ?", new String[]{String.valueOf(conversation.getId())});

                values = new ContentValues();
                values.put("conversation_id", conversation.getConversation_id());
                update(TABLE_CONVERSATION_MESSAGE_LIST, values, "conversation_id = ?", new String[]{String.valueOf(conversationId)});
            } catch (Exception e) {
            }
        }
    }

    /**
     * Updates the entry if the address exists for this user, otherwise inserts it. An update
     * refreshes only update_at, name and avatar. It always returns 1, whatever the write did.
     */
    public int updateMailContact(MailContact contact) {
        synchronized (uniqueInstance) {
            boolean hasData = false;
            Cursor cursor = mWriteDatabase.rawQuery("SELECT count(0) FROM " + TABLE_MAIL_ADDRESS_RECENT + " WHERE address = ? and current_user_id = ?", new String[]{contact.getEmail(), String.valueOf(contact.getCurrent_user_id())});

            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    hasData = true;
                }
            }
            cursor.close();
            ContentValues values = new ContentValues();
            if (hasData) {
                values.put("update_at", contact.getUpdate_at());
                values.put("name", contact.getName());
                values.put("user_avatar", contact.getUser_avatar());

                update(TABLE_MAIL_ADDRESS_RECENT, values, "address = ? and current_user_id = ?",
                        new String[]{contact.getEmail(), String.valueOf(contact.getCurrent_user_id())});

            } else {
                putMailContactValue(contact, values);
                insert(TABLE_MAIL_ADDRESS_RECENT, null, values);
            }

            return 1;
        }
    }

    /**
     * At most three most recently used addresses, optionally filtered by a substring of the
     * address.
     */
    public List<MailContact> queryRecentMailContacts(int current_user_id, String queryText) {
        synchronized (uniqueInstance) {
            List<MailContact> result = new ArrayList<MailContact>();
            Cursor cursor;
            if (queryText == null || "".equals(queryText)) {
                cursor = rawQuery("SELECT * FROM " + TABLE_MAIL_ADDRESS_RECENT + " where current_user_id = ? "
                        + "ORDER BY update_at DESC limit 3", new String[]{String.valueOf(current_user_id)});
            } else {
                cursor = rawQuery("SELECT * FROM " + TABLE_MAIL_ADDRESS_RECENT
                        + " where current_user_id = ? and address like ? "
                        + "ORDER BY update_at DESC limit 3", new String[]{String.valueOf(current_user_id), "%" + queryText + "%"});

            }

            while (cursor.moveToNext()) {
                MailContact mail = new MailContact();
                getMailConactValue(mail, cursor);
                result.add(mail);
            }
            cursor.close();

            return result;
        }
    }

    /**
     * Replaces the address of entries linked to a user id.
     */
    public int updateContactMailAddress(int contact_id, int current_user_id, String mailAddress) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("address", mailAddress);

            return update(TABLE_MAIL_ADDRESS_RECENT, values, "user_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(contact_id), String.valueOf(current_user_id)});
        }
    }

    /**
     * Writes version fields for every row with this app_id, for any user. Exceptions are logged
     * and give 0.
     */
    public int updateAppVersion(AppInfo applicationItem) {
        synchronized (uniqueInstance) {
            int result = 0;
            ContentValues values = new ContentValues();
            values.put("version", applicationItem.getVersion());
            values.put("version_code", applicationItem.getVersion_code());
            try {
                result += update(TABLE_APPSTORE_APP_LIST, values, "app_id = ?",
                        new String[]{String.valueOf(applicationItem.getApp_id())});
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
            return result;
        }
    }

    /**
     * Updates each app that already exists for its user, otherwise inserts it. Each branch builds
     * a partial set of columns and follows two config flags. Category ids gathered from
     * default-installed apps are marked through updateCategory at the end. result sums update
     * counts and inserted row ids.
     */
    public int updateAppList(List<AppInfo> appList) {
        synchronized (uniqueInstance) {
            List<String> categories_list = new ArrayList<String>();

            int result = 0;
            for (int i = 0; i < appList.size(); i++) {

                AppInfo appInfo = appList.get(i);
                boolean hasData = checkAppSubscribed(appInfo.getApp_id(), appInfo.getCurrent_user_id());
                if (hasData) {
                    ContentValues values = new ContentValues();
                    values.put("oid", appInfo.getOid());
                    values.put("android_launcher", appInfo.getAndroid_launcher());
                    values.put("type", appInfo.getType());
                    values.put("description", appInfo.getDescription());
                    values.put("avatar_url", appInfo.getAvatar_url());

                    values.put("auth_enable", appInfo.isAuth_enable());
                    values.put("name", appInfo.getName());
                    values.put("common_use", appInfo.getCommonUse());

                    if (appInfo.getType() != 0) {
                        values.put("is_default_install", appInfo.isIs_default_install());
                        values.put("network_id", appInfo.getNetwork_id());
                        values.put("package_name", appInfo.getPackage_name());
                        values.put("upgrade_info_url", appInfo.getUpgrade_info_url());
                        values.put("url", appInfo.getUrl());
                        values.put("version", appInfo.getVersion());
                        values.put("version_code", appInfo.getVersion_code());
                        values.put("show_in_flipper", appInfo.getShow_in_flipper());
                        values.put("flipper_avatar_url", appInfo.getFlipper_avatar_url());
                        values.put("hidden", appInfo.isHidden());

                        // With server ordering forced, app_order becomes Integer.MAX_VALUE minus
                        // the server order, so a higher server number sorts earlier in ascending
                        // app_order. Example: server orders 1 and 5 store MAX-1 and MAX-5, and the
                        // app with 5 is listed first.
                        if (ResourceUtil.getConfBoolean(mContext,
                                "mx_appcenter_display_order_by_server_forever", false)) {
                            values.put("app_order", Integer.MAX_VALUE - appInfo.getApp_order());
                        }

                        if (appInfo.getCategories() != null) {
                            StringBuilder categories = new StringBuilder();
                            for (int j = 0; j < appInfo.getCategories().size(); j++) {
                                String category_id = appInfo.getCategories().get(j);
                                if (appInfo.isIs_default_install() && !categories_list.contains(category_id)) {
                                    categories_list.add(category_id);
                                }

                                if (j == 0) {
                                    categories.append(category_id);
                                } else {
                                    categories.append(",");
                                    categories.append(category_id);
                                }
                            }
                            values.put("categories", categories.toString());
                        } else {
                            values.put("categories", "");
                        }

                        values.put("max_version_fingerprint", appInfo.getMax_version_fingerprint());
                        values.put("max_version_size", appInfo.getMax_version_size());
                        values.put("intranet_enable", String.valueOf(appInfo.isIntranet_enable()));
                        values.put("internet_enable", String.valueOf(appInfo.isInternet_enable()));
                    } else {
                        values.put("bundled_install", appInfo.isBundled_install());
                        values.put("depth", appInfo.getDepth());

                        // 类目强制按服务器返回的顺序显示
                        if (ResourceUtil.getConfBoolean(mContext,
                                "mx_appcenter_display_order_by_server_forever", false)) {
                            values.put("app_order", appInfo.getApp_order());

                            values.put("appsID", getStringByList(appInfo.getApps()));

                        } else {
                            // With only category display enabled, categories take the server order
                            // as is; otherwise their stored order is kept.
                            if (ResourceUtil.getConfBoolean(mContext,
                                    "mx_appcenter_category_show", false)) {
                                values.put("app_order", appInfo.getApp_order());
                            }

                            // A null member list leaves the stored appsID unchanged.
                            if (appInfo.getApps() != null) {
                                List<String> needCommonUseApps = appInfo.getApps();

                                AppInfo categoryInfo = queryAppById(appInfo.getCurrent_user_id(), appInfo.getApp_id());
                                String mergeCommonUseApps;

                                // categoryInfo comes from the row that checkAppSubscribed just
                                // found, so it is not null here.
                                List<String> oldApps = categoryInfo.getApps();
                                // Merges the member lists: stored members still on the server stay
                                // in the local order, and new server members go after them.
                                // Example: stored "a,b,c" and server [c,d,a] give "a,c,d".
                                if (oldApps != null && !oldApps.isEmpty()) {
                                    // 保留本地用户的目录显示顺序
                                    List<String> tempCommonUseApps = new ArrayList<String>();
                                    for (int j = 0; j < oldApps.size(); j++) {
                                        if (needCommonUseApps.contains(oldApps.get(j))) {
                                            tempCommonUseApps.add(oldApps.get(j));
                                        }
                                    }

                                    for (String commonAppId : needCommonUseApps) {
                                        if (!tempCommonUseApps.contains(commonAppId)) {
                                            tempCommonUseApps.add(commonAppId);
                                        }
                                    }

                                    mergeCommonUseApps = getStringByList(tempCommonUseApps);
                                } else {
                                    mergeCommonUseApps = getStringByList(needCommonUseApps);
                                }

                                values.put("appsID", mergeCommonUseApps);
                            }
                        }


                    }
                    try {
                        result += update(TABLE_APPSTORE_APP_LIST, values, "app_id = ? and current_user_id = ?",
                                new String[]{String.valueOf(appInfo.getApp_id()),
                                        String.valueOf(appInfo.getCurrent_user_id())});
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                } else {
                    // New apps go through the private insertApp, which sets app_order and collects
                    // category ids into the shared list.
                    result = insertApp(appInfo, result, categories_list);
                }
            }

            // Category rows are marked only after every app is processed, so ids from all apps are
            // covered.
            if (!categories_list.isEmpty()) {
                updateCategory(categories_list);
            }

            return result;
        }
    }

    /**
     * Comma join with no trailing separator: [x,y,z] becomes "x,y,z". Null or empty gives "".
     */
    private String getStringByList(
            List<String> categories_list) {
        StringBuilder categories = new StringBuilder();

        if (categories_list == null || categories_list.isEmpty()) {
            return categories.toString();
        }

        for (int j = 0; j < categories_list.size(); j++) {
            String category_id = categories_list.get(j);

            if (j == categories_list.size() - 1) {
                categories.append(category_id);
            } else {
                categories.append(category_id);
                categories.append(",");
            }
        }

        return categories.toString();

    }

    /**
     * Sets is_default_install on every row whose oid equals a collected category id, for any user.
     * It has no lock of its own and relies on the caller's.
     */
    private void updateCategory(List<String> categories_list) {
        for (String categoryID : categories_list) {
            ContentValues values = new ContentValues();
            values.put("is_default_install", true);
            update(TABLE_APPSTORE_APP_LIST, values, "oid=?", new String[]{categoryID});
        }
    }

    /**
     * Public insert for one app, run without the lock. It rewrites the app's app_order first: with
     * server ordering forced, Integer.MAX_VALUE minus the server order (order 3 gives 2147483644),
     * otherwise Integer.MAX_VALUE, which places it last. Unlike the private insertApp, it does not
     * consider the category display flag. Category ids of a default-installed app are marked
     * afterwards.
     */
    public void insertApp(AppInfo appInfo) {
        List<String> categories_list = new ArrayList<String>();
        ContentValues values = new ContentValues();
        if (ResourceUtil.getConfBoolean(mContext,
                "mx_appcenter_display_order_by_server_forever", false)) {
            appInfo.setApp_order(Integer.MAX_VALUE - appInfo.getApp_order());
        } else {
            appInfo.setApp_order(Integer.MAX_VALUE);
        }
        putAppValues(appInfo, values, categories_list);
        try {
            insert(TABLE_APPSTORE_APP_LIST, null, values);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        if (!categories_list.isEmpty()) {
            updateCategory(categories_list);
        }
    }

    /**
     * Chooses app_order, then inserts. Categories with category display enabled keep the server
     * order as is. Anything else gets Integer.MAX_VALUE minus the server order when server
     * ordering is forced, or Integer.MAX_VALUE otherwise. putAppValues writes app_order from the
     * object, so the value put first in the category case is written again with the same number.
     * The inserted row id is added to result.
     */
    private int insertApp(AppInfo appInfo, int result, List<String> categories_list) {
        ContentValues values = new ContentValues();
        //如果服务器强制全部使用顺序返回的app_order，则修改
        if (ResourceUtil.getConfBoolean(mContext,
                "mx_appcenter_display_order_by_server_forever", false)) {
            // Only the category case leaves the object's app_order untouched; the other cases
            // overwrite it on the caller's AppInfo.
            if (appInfo.getType() == 0 && ResourceUtil.getConfBoolean(mContext,
                    "mx_appcenter_category_show", false)) {
                values.put("app_order", appInfo.getApp_order());
            } else {
                appInfo.setApp_order(Integer.MAX_VALUE - appInfo.getApp_order());
            }
        } else {
            // Without server ordering, a new app goes to the end of the list.
            if (appInfo.getType() == 0 && ResourceUtil.getConfBoolean(mContext,
                    "mx_appcenter_category_show", false)) {
                values.put("app_order", appInfo.getApp_order());
            } else {
                appInfo.setApp_order(Integer.MAX_VALUE);
            }
        }

        putAppValues(appInfo, values, categories_list);
        try {
            result += (int) insert(TABLE_APPSTORE_APP_LIST, null, values);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }


        return result;
    }

    /**
     * count-based existence test for the app and user, run without the lock.
     */
    public boolean checkAppSubscribed(String app_id, int current_user_id) {
        int result = 0;
        Cursor cursor = rawQuery("SELECT count(0) FROM " + TABLE_APPSTORE_APP_LIST + " where app_id = ? and current_user_id = ?", new String[]{app_id, String.valueOf(current_user_id)});
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result > 0;
    }

    /**
     * All apps and categories of the user in app_order ascending. Soft-removed apps with
     * Integer.MAX_VALUE come last.
     */
    public List<AppInfo> queryAppList(int current_user_id) {
        synchronized (uniqueInstance) {
            List<AppInfo> appList = new ArrayList<AppInfo>();
            Cursor cursor = rawQuery("SELECT * FROM " + TABLE_APPSTORE_APP_LIST
                    + " where current_user_id = ? " + "ORDER BY app_order ASC", new String[]{String.valueOf(current_user_id)});
            if (cursor == null) {
                return appList;
            }

            while (cursor.moveToNext()) {
                AppInfo appInfo = new AppInfo();
                getAppValues(appInfo, cursor);
                appList.add(appInfo);
            }
            cursor.close();

            return appList;
        }
    }

    /**
     * Returns the last matching row, or null.
     */
    public AppInfo queryAppById(int current_user_id, String app_id) {
        synchronized (uniqueInstance) {
            AppInfo appInfo = null;
            Cursor cursor = rawQuery("SELECT * FROM " + TABLE_APPSTORE_APP_LIST
                    + " where current_user_id = ? "
                    + "and app_id = ? ", new String[]{String.valueOf(current_user_id),
                    String.valueOf(app_id)});

            while (cursor.moveToNext()) {
                appInfo = new AppInfo();
                getAppValues(appInfo, cursor);
            }
            cursor.close();

            return appInfo;
        }
    }

    /**
     * 根据appId查询app
     *
     * @param current_user_id
     * @param app_id
     * @return
     */
    public AppInfo queryAllAppById(int current_user_id, String app_id) {
        // Same query and result as queryAppById.
        synchronized (uniqueInstance) {
            AppInfo appInfo = null;
            Cursor cursor = rawQuery("SELECT * FROM " + TABLE_APPSTORE_APP_LIST
                    + " where current_user_id = ? "
                    + "and app_id = ? ", new String[]{String.valueOf(current_user_id),
                    String.valueOf(app_id)});

            while (cursor.moveToNext()) {
                appInfo = new AppInfo();
                getAppValues(appInfo, cursor);
            }
            cursor.close();

            return appInfo;
        }
    }


    /**
     * Looks up by oid, leaving out category rows (type 0).
     */
    public AppInfo queryAppByOid(int current_user_id, String oid) {
        synchronized (uniqueInstance) {
            AppInfo appInfo = null;
            Cursor cursor = rawQuery("SELECT * FROM " + TABLE_APPSTORE_APP_LIST
                    + " where current_user_id = ? "
                    + "and oid = ? "
                    + "and type != ?", new String[]{String.valueOf(current_user_id),
                    String.valueOf(oid), "0"});

            while (cursor.moveToNext()) {
                appInfo = new AppInfo();
                getAppValues(appInfo, cursor);
            }
            cursor.close();
            return appInfo;
        }
    }

    /**
     * Looks up by oid, with category rows included.
     */
    public AppInfo queryCateAppByOid(int current_user_id, String oid) {
        synchronized (uniqueInstance) {
            AppInfo appInfo = null;
            Cursor cursor = rawQuery("SELECT * FROM " + TABLE_APPSTORE_APP_LIST
                    + " where current_user_id = ? "
                    + "and oid = ?", new String[]{String.valueOf(current_user_id),
                    String.valueOf(oid)
            });

            while (cursor.moveToNext()) {
                appInfo = new AppInfo();
                getAppValues(appInfo, cursor);
            }
            cursor.close();

            return appInfo;
        }
    }

    /**
     * Soft removal: the row stays, marked common_use "N" and moved to the end with
     * Integer.MAX_VALUE.
     */
    public int removeAppById(String app_id, int current_user_id) {
        synchronized (uniqueInstance) {

            ContentValues values = new ContentValues();
            values.put("common_use", "N");
            values.put("app_order", Integer.MAX_VALUE);
            return update(TABLE_APPSTORE_APP_LIST, values, "app_id = ? and current_user_id = ?",
                    new String[]{
                            String.valueOf(app_id),
                            String.valueOf(current_user_id)});


        }
    }

    /**
     * Soft-removes each app for its own user and sums the counts.
     */
    public int removeAppList(List<AppInfo> appList) {
        synchronized (uniqueInstance) {

            int result = 0;
            for (int i = 0; i < appList.size(); i++) {
                AppInfo appInfo = appList.get(i);
                ContentValues values = new ContentValues();
                values.put("common_use", "N");
                values.put("app_order", Integer.MAX_VALUE);
                result += update(TABLE_APPSTORE_APP_LIST, values, "current_user_id = ? and app_id = ? ",
                        new String[]{
                                String.valueOf(appInfo.getCurrent_user_id()),
                                String.valueOf(appInfo.getApp_id())});
            }
            return result;
        }
    }

    /**
     * Hard delete of one app row for the user.
     */
    public int deleteAppById(String app_id, int current_user_id) {
        synchronized (uniqueInstance) {
            return delete(TABLE_APPSTORE_APP_LIST, "current_user_id = ? and app_id = ?", new String[]{String.valueOf(current_user_id), String.valueOf(app_id)});
        }
    }

    /**
     * Hard delete of each app. Only the last delete's count is returned.
     */
    public int deleteAppList(List<AppInfo> appList) {
        synchronized (uniqueInstance) {

            int result = 0;
            for (int i = 0; i < appList.size(); i++) {
                AppInfo appInfo = appList.get(i);
                result = delete(TABLE_APPSTORE_APP_LIST, "current_user_id = ? and app_id = ?", new String[]{String.valueOf(appInfo.getCurrent_user_id()),
                        String.valueOf(appInfo.getApp_id())});
            }
            return result;
        }
    }

    /**
     * 插入未拉取分段seq
     *
     * @param current_user_id
     * @param messageSeq
     * @return
     */
    public int insertMissingMessageSeq(int current_user_id, int messageSeq) {
        // The user id is stored in the account_id column, the column the other missing-seq methods
        // match on.
        synchronized (uniqueInstance) {
            int result = 0;
            ContentValues values = new ContentValues();
            values.put("seq", messageSeq);
            values.put("account_id", current_user_id);
            result += (int) insert(TABLE_MISSING_MESSAGE, null, values);
            return result;
        }
    }

    /**
     * @param current_user_id
     * @return
     */
    public int insertMissingMessageSeqs(int current_user_id, List<Integer> seqList) {
        // One ContentValues object is reused, since both keys are overwritten for each seq.
        // Failures are logged and skipped, and the last row id that succeeded is returned, or -1.
        synchronized (uniqueInstance) {
            int result = -1;
            ContentValues values = new ContentValues();
            for (int seq : seqList) {
                values.put("seq", seq);
                values.put("account_id", current_user_id);
                try {
                    result = (int) insert(TABLE_MISSING_MESSAGE, null, values);
                    MXLog.log("mxpush", "[DB] inserted Missing MessageSeq list seq{}", seq);
                } catch (Exception e) {

                    MXLog.log("mxpush", "[DB] inserted Missing  MessageSeq list fail seq is {}", seq);
                    MXLog.e("mx_app_warning", e);
                }
            }
            return result;
        }
    }

    /**
     * 删除未拉取分段seq
     *
     * @param current_user_id
     * @param messageSeq
     * @return
     */
    public int removeMissingMessageSeq(int current_user_id, int messageSeq) {
        // Deletes one recorded missing seq.
        synchronized (uniqueInstance) {
            int result = 0;

            result += delete(TABLE_MISSING_MESSAGE, "account_id = ? and seq = ?", new String[]{String.valueOf(current_user_id), String.valueOf(messageSeq)});
            return result;
        }
    }

    /**
     * 删除已拉取消息seqs
     *
     * @param current_user_id
     * @param messageList
     * @return
     */
    public int removeMissingMessageSeqs(int current_user_id, List<ConversationMessage> messageList) {
        // Deletes the seq of each non-null message. Only the last delete's count is returned.
        synchronized (uniqueInstance) {
            int result = 0;
            for (int i = 0; i < messageList.size(); i++) {
                ConversationMessage message = messageList.get(i);
                if (message != null) {
                    int seq = messageList.get(i).getSeq();
                    result = delete(TABLE_MISSING_MESSAGE, "account_id = ? and seq = ?", new String[]{String.valueOf(current_user_id), String.valueOf(seq)});
                }
            }
            return result;
        }
    }

    /**
     * A null array returns 0. Otherwise the last delete's count is returned.
     */
    public int removeMissingMessageSeqs(int current_user_id, int[] seqArray) {
        synchronized (uniqueInstance) {
            if (seqArray != null) {
                int result = 0;
                for (int i = 0; i < seqArray.length; i++) {
                    result = delete(TABLE_MISSING_MESSAGE, "account_id = ? and seq = ?", new String[]{String.valueOf(current_user_id), String.valueOf(seqArray[i])});
                }
                return result;
            }
        }
        return 0;
    }

    /**
     * Up to 100 missing seqs, lowest first.
     */
    public List<Integer> queryMissingMessageSeqs(int current_user_id) {
        synchronized (uniqueInstance) {
            List<Integer> seqList = new ArrayList<Integer>();
            Cursor cursor = rawQuery("SELECT * FROM " + TABLE_MISSING_MESSAGE
                    + " where account_id = ? " + "ORDER BY seq ASC LIMIT 100", new String[]{String.valueOf(current_user_id)});

            while (cursor.moveToNext()) {
                seqList.add(cursor.getInt(cursor.getColumnIndex("seq")));
            }
            cursor.close();
            return seqList;
        }
    }

    /**
     * 写入数据库初始化标记
     */
    public void writeSQLToOpenDB() {
        // Upserts the init marker row. This execSQL overload skips the readiness check, so an
        // unopened database shows up as a logged exception.
        synchronized (uniqueInstance) {
            try {
                execSQL("INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)", new Object[0]);
            } catch (Exception e) {
                MXLog.log("mxdebug", "DBStoreHelper [writeSQLToOpenDB]Exception:" + e.getMessage());
                MXLog.e("mx_app_warning", e);
            }
        }
    }

    /**
     * Clears the app table for every user. It does nothing when the database is not ready.
     */
    public void clearApps() {
        if (isDBUnReday()) {
            return;
        }
        mWriteDatabase.execSQL("DELETE FROM " + TABLE_APPSTORE_APP_LIST);
    }

    /**
     * The write wrappers refuse to run when the ciphered file is missing, the handle is null, or
     * the handle is read-only.
     */
    private boolean isDBUnReday() {
        if (!WBSysUtils.checkDBExists("CONVERSATION_CIPHERED.db")) {
            return true;
        }
        if (mWriteDatabase == null) {
            return true;
        }
        if (mWriteDatabase.isReadOnly()) {
            return true;
        }
        return false;
    }

    /**
     * Recreates the access object and handle on demand, then returns null if the handle still
     * could not be obtained. It does not check whether the file exists, so reads can run when
     * writes would be refused.
     */
    private Cursor rawQuery(String sql, String[] selectionArgs) {
        if (db == null) {
            db = new ConversationDbAccess(mContext);
        }
        if (mWriteDatabase == null) {
            mWriteDatabase = db.getDatabase(mContext);
        }

        if (mWriteDatabase == null) {
            return null;
        }
        return mWriteDatabase.rawQuery(sql, selectionArgs);
    }

    /**
     * Returns -1 instead of touching an unready database, otherwise the number of rows deleted.
     */
    private int delete(String table, String whereClause, String[] whereArgs) {
        if (isDBUnReday()) {
            return -1;
        }
        return mWriteDatabase.delete(table, whereClause, whereArgs);
    }

    /**
     * Returns -1 when not ready, otherwise the number of rows changed. Callers counting "no rows
     * changed" as failure see -1 as failure too.
     */
    private int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (isDBUnReday()) {
            return -1;
        }
        return mWriteDatabase.update(table, values, whereClause, whereArgs);
    }

    /**
     * Returns the new row id, or -1 when not ready or when the insert itself fails.
     */
    private long insert(String table, String nullColumnHack, ContentValues values) {
        if (isDBUnReday()) {
            return -1;
        }
        return mWriteDatabase.insert(table, nullColumnHack, values);
    }

    /**
     * Skips the statement quietly when the database is not ready.
     */
    private void execSQL(String sql) {
        if (isDBUnReday()) return;
        mWriteDatabase.execSQL(sql);
    }

    /**
     * No readiness check here, unlike the overload above.
     */
    private void execSQL(String sql, Object[] objs) {
        mWriteDatabase.execSQL(sql, objs);
    }

    /**
     * Reads up to limit newest rows whose send state is stored as "0" for the user, and returns
     * the newest row's message_id, or -1 when there is none. Only the first row is used.
     */
    public int getlocalLastMessageId(int limit, int currentUserId) {
        List<ConversationMessage> result = new ArrayList<ConversationMessage>();
        Cursor cursor = rawQuery("SELECT * FROM " + TABLE_CONVERSATION_MESSAGE_LIST + " WHERE state = ?  and current_user_id = ? ORDER BY  id DESC LIMIT ?",
                new String[]{String.valueOf(0),
                        String.valueOf(currentUserId),
                        String.valueOf(limit)});
        if (cursor == null) {
            return -1;
        }
        while (cursor.moveToNext()) {
            ConversationMessage message = new ConversationMessage();
            getMessageValues(message, cursor);
            result.add(message);
        }
        int messageId = -1;
        if (!result.isEmpty()) {
            messageId = result.get(0).getMessage_id();
        }

        cursor.close();
        return messageId;
    }

    /**
     * The newest row with send state "0" that is not soft-deleted, matched on conversation_id
     * only, for any user.
     */
    public ConversationMessage getLastMessageByConversationId(int conversationId) {
        List<ConversationMessage> result = new ArrayList<ConversationMessage>();
        Cursor cursor = rawQuery("SELECT * FROM " + TABLE_CONVERSATION_MESSAGE_LIST + " WHERE state = ?  and conversation_id = ? and  status <> ? ORDER BY  id DESC LIMIT ?",
                new String[]{String.valueOf(0),
                        String.valueOf(conversationId),
                        String.valueOf(4),
                        String.valueOf(1)});
        while (cursor.moveToNext()) {
            ConversationMessage message = new ConversationMessage();
            getMessageValues(message, cursor);
            result.add(message);
        }

        ConversationMessage message = null;
        if (!result.isEmpty()) {
            message = result.get(0);
            MXLog.e("DBStoreHelper", "[getlocalLastMessageId]getMessage_id:" + message.getMessage_id());
        }
        cursor.close();
        return message;
    }

    /**
     * Seq of the newest send-state-"0" row. It matches on account_id, which holds the account id
     * passed into putMessageValues, not current_user_id.
     */
    public int getlocalLastMessagSeqId(int currentUserId) {
        List<ConversationMessage> result = new ArrayList<ConversationMessage>();
        Cursor cursor = rawQuery("SELECT * FROM " + TABLE_CONVERSATION_MESSAGE_LIST + " WHERE state = ?  and account_id = ? ORDER BY  id DESC LIMIT ?",
                new String[]{String.valueOf(0),
                        String.valueOf(currentUserId),
                        String.valueOf(1)});
        if (cursor == null) {
            return -1;
        }
        while (cursor.moveToNext()) {
            ConversationMessage message = new ConversationMessage();
            getMessageValues(message, cursor);
            result.add(message);
        }
        int messageSeq = -1;
        if (!result.isEmpty()) {
            messageSeq = result.get(0).getSeq();
            MXLog.e("DBStoreHelper", "[getlocalLastMessageId]getBody_text:" + result.get(0).getBody_text());
            MXLog.e("DBStoreHelper", "[getlocalLastMessageId]getMessage_id:" + result.get(0).getMessage_id());
        }

        cursor.close();
        return messageSeq;
    }

    /**
     * Parses the earliest created_at as epoch milliseconds into a Calendar. Returns null when the
     * conversation has no messages.
     */
    public Calendar getFirstMsgCreatAtTimeById(int conversationId, int currentUserId) {
        Calendar calendar = null;
        Cursor cursor = rawQuery("SELECT * FROM " + TABLE_CONVERSATION_MESSAGE_LIST
                        + " WHERE conversation_id = ? and current_user_id = ? ORDER BY created_at ASC",
                new String[]{String.valueOf(conversationId), String.valueOf(currentUserId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String created_at = cursor.getString(cursor.getColumnIndex("created_at"));
                calendar = Calendar.getInstance();
                calendar.setTime(new Date(Long.parseLong(created_at)));
            }
        }

        cursor.close();
        return calendar;
    }

    /**
     * One formatted date string per distinct day of the conversation's messages, in first-seen
     * order. Each created_at must be epoch milliseconds.
     */
    public List<String> getConversationMsgDateById(int conversationId, int currentUserId) {
        synchronized (uniqueInstance) {
            List<String> result = new ArrayList<String>();
            Cursor cursor = rawQuery("SELECT * FROM "
                            + TABLE_CONVERSATION_MESSAGE_LIST
                            + " WHERE conversation_id = ? and current_user_id = ? ORDER BY created_at ASC",
                    new String[]{String.valueOf(conversationId), String.valueOf(currentUserId)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String created_at = cursor.getString(cursor.getColumnIndex("created_at"));
                    String tempDate = Common.dateToCustomStr(new Date(Long.parseLong(created_at)));
                    if (!result.contains(tempDate)) {
                        result.add(tempDate);
                    }
                }
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Messages whose created_at falls in the half-open range [currentMillis, nextMillis), returned
     * in ascending row order. Using the next boundary as nextMillis keeps a message exactly on it
     * out of this range.
     */
    public List<ConversationMessage> queryConversationMsgByMillis(long currentMillis, long nextMillis, int currentUserId, int conversationId) {
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM " + "(SELECT * FROM message_list where created_at >= ? and created_at < ? and current_user_id = ? and conversation_id = ? ORDER BY id DESC) " + "ORDER BY id ASC", new String[]{
                    String.valueOf(currentMillis),
                    String.valueOf(nextMillis),
                    String.valueOf(currentUserId),
                    String.valueOf(conversationId)});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Text-message search within one conversation, newest first. The system and revoked tests are
     * already implied by the type filter.
     */
    public List<ConversationMessage> queryConversationMsgByCondition(String conditionText, int current_user_id, int conversation_id) {
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            String selectText = "SELECT * FROM message_list where " + "current_user_id = ? " + "and conversation_id = ? " + "and message_type = ? " + "and message_type != ? " + "and body_text like ? " + "and message_type <> ? " + "ORDER BY id DESC";
            Cursor cursor = rawQuery(selectText, new String[]{
                    String.valueOf(current_user_id),
                    String.valueOf(conversation_id),
                    "text_message", "system_message",
                    "%" + conditionText + "%",
                    "revoked_message"});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }

            cursor.close();
            return result;
        }
    }

    /**
     * Sets "action" on the first article of the stored articles JSON and writes it back. The
     * message must exist and hold at least one article. The write matches message_id alone.
     */
    public int updateConversationMessageAction(int current_user_id, int message_id, String action) {
        synchronized (uniqueInstance) {
            ConversationMessage message = queryMessageByID(String.valueOf(message_id), current_user_id);
            JSONArray jsonArray = JSONArray.parseArray(message.getArticles_json());
            jsonArray.getJSONObject(0).put("action", action);
            ContentValues values = new ContentValues();
            values.put("articles_json", jsonArray.toString());
            return update(TABLE_CONVERSATION_MESSAGE_LIST, values, "message_id = ?",
                    new String[]{String.valueOf(message_id)});

        }
    }

    /**
     * 查询包含该用户的单人对话
     *
     * @param interlocutor_users
     * @return 有存在的对象 则为非空
     */
    public List<Conversation> queryContainUserConversation(int current_user_id, int interlocutor_users) {
        // LIKE substring match on the stored id list, limited to single-user conversations.
        // Example: searching 12 also matches lists that hold 112 or 120.
        synchronized (uniqueInstance) {
            List<Conversation> result = new ArrayList<Conversation>();
            Cursor cursor = rawQuery("SELECT * FROM conversation_list where interlocutor_user_ids like ?"
                            + " and current_user_id = ? and multi_user = ?",
                    new String[]{"%" + interlocutor_users + "%", String.valueOf(current_user_id), "false"});
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                getConversationValues(conversation, cursor);
                result.add(conversation);
            }
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }
    }

    /**
     * Synchronised on this helper rather than uniqueInstance; the updateConversation it calls
     * takes uniqueInstance as well. For each custom conversation that still has interlocutor ids,
     * it saves the conversation with those ids cleared.
     */
    public synchronized void fixCustomConversationUserId(int current_user_id) {
        List<Conversation> result = new ArrayList<Conversation>();
        Cursor cursor = rawQuery("SELECT * FROM conversation_list where current_user_id = ?" + " and type = ?",
                new String[]{String.valueOf(current_user_id), "custom_conversation"});
        while (cursor.moveToNext()) {
            Conversation conversation = new Conversation();
            getConversationValues(conversation, cursor);
            result.add(conversation);
        }
        if (cursor != null) {
            cursor.close();
        }
        for (Conversation conversation : result) {
            if (TextUtils.isEmpty(conversation.getInterlocutor_user_ids())) {
                continue;
            }
            conversation.setInterlocutor_user_ids(null);
            updateConversation(conversation, false);
        }
    }

    /**
     * Records one pending read marker and returns its row id.
     */
    public int insertMarkReadMessage(int currentUserId, int markReadMessageId) {
        synchronized (uniqueInstance) {
            int result = 0;
            ContentValues values = new ContentValues();
            values.put("message_id", markReadMessageId);
            values.put("current_user_id", currentUserId);

            result += (int) insert(TABLE_MESSAGE_MARKER_LIST, null, values);
            return result;
        }
    }

    /**
     * 批量插入已读消息Id
     * @param currentUserId
     * @param idList
     * @return
     */
    public int insertMarkReadMessage(int currentUserId, List<Integer> idList) {
        // One ContentValues object is reused, since both keys are overwritten for each id.
        // Failures are logged and skipped, and the last row id that succeeded is returned, or -1.
        synchronized (uniqueInstance) {
            int result = -1;
            ContentValues values = new ContentValues();
            for (int id : idList) {

                values.put("message_id", id);
                values.put("current_user_id", currentUserId);

                try {
                    result = (int) insert(TABLE_MESSAGE_MARKER_LIST, null, values);
                    MXLog.log("mxpush", "[DB] inserted MarkReadMessage list message_id{}", id);

                } catch (Exception e) {

                    MXLog.log("mxpush", "[DB] inserted MarkReadMessage list fail message_id is {}", id);
                    MXLog.e("mx_app_warning", e);
                }
            }
            return result;
        }
    }


    /* delete MarkReadMessage */
    public int removeMarkReadMessage(int currentUserId, int messageId) {
        // Removes one pending read marker.
        synchronized (uniqueInstance) {

            return delete(TABLE_MESSAGE_MARKER_LIST, "current_user_id = ? and message_id = ?",
                    new String[]{
                            String.valueOf(currentUserId),
                            String.valueOf(messageId)});
        }
    }

    /*
     * delete MarkReadMessage list
     */
    public int removeMarkReadMessage(int currentUserId, List<Integer> seqList) {
        // The list holds message ids. Only the last delete's count is returned.
        synchronized (uniqueInstance) {
            int result = 0;
            for (int i = 0; i < seqList.size(); i++) {
                int seq = seqList.get(i);
                result = delete(TABLE_MESSAGE_MARKER_LIST, "current_user_id = ? and message_id = ?", new String[]{String.valueOf(currentUserId), String.valueOf(seq)});

            }
            return result;
        }
    }

    /**
     * Up to 100 pending read markers, lowest id first.
     */
    public List<Integer> queryMarkReadMessages(int currentUserId) {
        synchronized (uniqueInstance) {
            List<Integer> seqList = new ArrayList<Integer>();
            Cursor cursor = rawQuery("SELECT * FROM " + TABLE_MESSAGE_MARKER_LIST
                    + " where current_user_id = ? " + "ORDER BY message_id ASC LIMIT 100", new String[]{String.valueOf(currentUserId)});
            while (cursor.moveToNext()) {
                seqList.add(cursor.getInt(cursor.getColumnIndex("message_id")));
            }
            cursor.close();
            return seqList;
        }
    }

    /**
     * Synchronised on this helper. Returns true as soon as the user has any app marked common_use
     * "N".
     */
    public synchronized boolean isStoreAllApps(int current_user_id){
        Cursor cursor = rawQuery("SELECT * FROM " + TABLE_APPSTORE_APP_LIST + " WHERE current_user_id = ? and common_use = ?", new String[]{String.valueOf(current_user_id),
                "N"});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return  true;
            }
            cursor.close();
        }
        return false;
    }


    /**
     * Substring search on app name, leaving out category rows and hidden apps. Hidden columns
     * written from a boolean may read as 0, hence both tests. Rows with a NULL hidden value do not
     * match.
     */
    public List<AppInfo> searchAppList(int current_user_id, String key) {
        synchronized (uniqueInstance) {
            List<AppInfo> appList = new ArrayList<AppInfo>();

            Cursor cursor = rawQuery("SELECT * FROM " + TABLE_APPSTORE_APP_LIST
                    + " where current_user_id = ? "
                    + "and type != ? "
                    + "and (hidden is 'false' or hidden is '0') "
                    + "and name like ? "
                    + "ORDER BY app_order ASC", new String[]{String.valueOf(current_user_id),
                    "0",
                    "%" + key + "%"});

            if (cursor == null) {
                return appList;
            }
            while (cursor.moveToNext()) {
                AppInfo appInfo = new AppInfo();
                getAppValues(appInfo, cursor);
                appList.add(appInfo);
            }
            cursor.close();

            return appList;
        }
    }


    /**
     * Same search as above with a row limit.
     */
    public List<AppInfo> searchAppList(int current_user_id, String key, int limit) {
        synchronized (uniqueInstance) {
            List<AppInfo> appList = new ArrayList<AppInfo>();

            Cursor cursor = rawQuery("SELECT * FROM " + TABLE_APPSTORE_APP_LIST
                    + " where current_user_id = ? "
                    + "and type != ? "
                    + "and (hidden is 'false' or hidden is '0') "
                    + "and name like ? "
                    + "ORDER BY app_order ASC LIMIT ?", new String[]{String.valueOf(current_user_id),
                    "0",
                    "%" + key + "%",
                    String.valueOf(limit)});

            if (cursor == null) {
                return appList;
            }
            while (cursor.moveToNext()) {
                AppInfo appInfo = new AppInfo();
                getAppValues(appInfo, cursor);
                appList.add(appInfo);
            }
            cursor.close();

            return appList;
        }
    }

    /**
     * 自己发送的未读消息
     *
     * @param currentUserId
     * @return
     */
    public List<ConversationMessage> querySelfSendMessageUnreadList(int currentUserId, int maxCount) {
        // The user's own messages still stored with unread "true", newest first, up to maxCount.
        synchronized (uniqueInstance) {
            List<ConversationMessage> result = new ArrayList<ConversationMessage>();
            Cursor cursor = rawQuery("SELECT * FROM message_list where current_user_id = ? and sender_id = ? and unread = ? ORDER BY id DESC LIMIT ?", new String[]{
                    String.valueOf(currentUserId), String.valueOf(currentUserId), String.valueOf(true), String.valueOf(maxCount)});
            while (cursor.moveToNext()) {
                ConversationMessage message = new ConversationMessage();
                getMessageValues(message, cursor);
                result.add(message);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Stores the read time for the user's copy of the message.
     */
    public int updateConversationMessageReadTime(int message_id, long readTime, int current_user_id) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("mark_read_time", readTime);
            return update(TABLE_CONVERSATION_MESSAGE_LIST, values, "message_id = ? and current_user_id = ?",
                    new String[]{String.valueOf(message_id), String.valueOf(current_user_id)});

        }
    }

    /**
     * Sets common_use "Y" for the app, reversing removeAppById's "N".
     */
    public int updateAppCommonUse(String app_id, int current_user_id) {
        synchronized (uniqueInstance) {
            ContentValues values = new ContentValues();
            values.put("common_use", "Y");
            return update(TABLE_APPSTORE_APP_LIST, values, "current_user_id = ? and app_id = ?",
                    new String[]{
                            String.valueOf(current_user_id),
                            app_id});
        }
    }

    /**
     * Given a new message, the summary is rewritten from it directly. Otherwise the newest stored
     * message is used, and nothing is written when there is none or when its id already equals the
     * conversation's last_msg_id. For a secret chat whose cache holds exactly one message with
     * local_attach "true", the in-memory last text is cleared first.
     */
    public int fixConversationLastMessage(Conversation conversation, ConversationMessage newMessage, int user_id) {
        if (conversation == null)
            return 0;

        if (newMessage != null) {
            return updateConversationLastMessage(newMessage, conversation.getConversation_id(), user_id);
        } else {
            ConversationMessage lastMessage = queryLastMessageByConversation(conversation.getConversation_id(), user_id);
            if (lastMessage == null)
                return 0;
            List<ConversationMessage> messageList = ConversationMessageCache.getInstance().getConversationMessage(conversation.getConversation_id());
            if (conversation.isSecretChat() && messageList != null && messageList.size() == 1 && "true".equals(messageList.get(0).getLocalAttach_json())) {
                conversation.setLast_msg_text(null);
            }
            if (lastMessage.getMessage_id() == conversation.getLast_msg_id())
                return 0;
            if (lastMessage != null) {
                return updateConversationLastMessage(lastMessage, conversation.getConversation_id(), user_id);
            } else {
                return 0;
            }
        }
    }

    /**
     * Walks the apps from last to first, so the list passed on is in reverse order. When server
     * ordering is off, an app with no categories that is stored but absent from localApps is
     * deleted first, so that updateAppList inserts it again instead of updating it. Returns
     * updateAppList's count, or 0 for a null or empty input.
     */
    public int addAppsCommonUse(List<AppInfo> commonUseApps, List<AppInfo> localApps) {
        if (commonUseApps == null || commonUseApps.isEmpty()) {
            return 0;
        }

        List<AppInfo> needUpdateAppInfo = new ArrayList<AppInfo>();

        for (int i = commonUseApps.size() - 1; i >= 0; i--) {
            AppInfo appInfo = commonUseApps.get(i);
            if (appInfo != null) {
                if (!ResourceUtil.getConfBoolean(mContext,
                        "mx_appcenter_display_order_by_server_forever", false)
                        && (appInfo.getCategories() == null || appInfo.getCategories().isEmpty())) {
                    if (!containAppInfo(localApps, appInfo)) {
                        if (checkAppSubscribed(appInfo.getApp_id(), appInfo.getCurrent_user_id())) {
                            deleteAppById(appInfo.getApp_id(), appInfo.getCurrent_user_id());
                        }
                    }
                }
                needUpdateAppInfo.add(appInfo);
            }
        }

        return updateAppList(needUpdateAppInfo);
    }

    /**
     * Matches by app_id with TextUtils.equals, which handles null ids. A null localApps counts as
     * not containing the app.
     */
    private boolean containAppInfo(List<AppInfo> localApps, AppInfo appInfo) {
        if (localApps == null) {
            return false;
        }
        for (AppInfo item : localApps) {
            if (TextUtils.equals(item.getApp_id(), appInfo.getApp_id())) {
                return true;
            }
        }

        return false;
    }
}

/*
 * Copies the rows of three plain SQLite database files into a SQLCipher database supplied by the
 * caller, then deletes each plain file. Each migrate method opens its source through a nested
 * access class whose SQLiteOpenHelper opens the named file. It checks each known table with
 * isTableExist, reads every row with SELECT *, renames or defaults columns into ContentValues, and
 * inserts the rows one by one into the same-named table of the target. The conversation helper
 * first upgrades an older file to version 13 through a chain of fall-through schema steps, so that
 * the columns the copy reads exist. No table is created in toDatabase here, so the target tables
 * must already exist when a migrate method is called.
 */
package com.welbefen.kit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The three migrate methods are static and do not depend on each other. Each one opens, copies,
 * closes and then clears exactly one source file, so they can be called in any order.
 */
public class MXKitDBCipherMigrater {

    /**
     * File name of the plain conversation database. UncipherConversationDbAccess.DatabaseHelper
     * opens this name, and migrateConversationDB passes the same name to WBSysUtils.clearDBFile
     * once the copy is done.
     */
    public static final String UNCIPHER_CONVERSATION_DATABASE_NAME = "CONVERSATION.db";

    /**
     * File name opened by UncipherPreferenceDbAccess and cleared at the end of
     * migratePreferenceDB.
     */
    public static final String UNCIPHER_PREFERENCE_DATABASE_NAME = "PREFERENCE.db";

    /**
     * File name opened by UncipherCacheDbAccess and cleared at the end of migrateCacheDB.
     */
    public static final String UNCIPHER_CACHE_DATABASE_NAME = "LOCALCACHE.db";

    /**
     * Copies up to seven tables, each only when the source has it, then closes the source and
     * clears its file. Rows are inserted one at a time with no surrounding transaction. An
     * exception thrown inside a copy loop leaves the method before the close and clearDBFile calls
     * are reached, and the rows inserted so far stay in the target.
     */
    public static void migrateConversationDB(Context mContext, SQLiteDatabase toDatabase) {

        // Constructing the access object raises its class-wide reference count and builds the
        // shared helper on first use.
        UncipherConversationDbAccess uConversationDbAccess = new UncipherConversationDbAccess(mContext);
        // For a file whose stored version is below 13, opening it here runs the helper's onUpgrade
        // first. If no file exists, SQLiteOpenHelper creates an empty one and onCreate adds no
        // tables, so every isTableExist check below is false, nothing is copied, and the new empty
        // file is cleared at the end.
        android.database.sqlite.SQLiteDatabase uConversationDB = uConversationDbAccess.getDatabase();

        // With synchronous OFF, SQLite does not wait for data to reach storage at each commit.
        // This speeds up the many single-row inserts below, each of which commits on its own. A
        // failure is only logged, and the copy then runs with the default setting.
        try {
            uConversationDB.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        // The same setting on the target, where the writes happen. Nothing in this method sets it
        // back, so it stays in force on toDatabase's connection after the method returns.
        try {
            toDatabase.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        // Scratch values reused across rows for the columns that need a null, empty or parse check
        // before they are stored.
        String COLUMN_VALUE;
        int COLUMN_INTEGER_VALUE;


        // Each table block runs only when the source has that table. Columns are found by name
        // with getColumnIndex for every row, and getColumnIndex gives -1 for a column the table
        // lacks, so every column named in a block has to be present in the source table.
        if (isTableExist(uConversationDB, "conversation_list")) {

            Cursor cursor = uConversationDB.rawQuery("SELECT * FROM conversation_list", null);
            String COLUMN_NAME_CONVERSATION_ID = "conversation_id";
            String COLUMN_NAME_CONVERSATION_NAME = "conversation_name";
            String COLUMN_NAME_CREATOR_ID = "creator_id";
            String COLUMN_NAME_CURRENT_USER_ID = "current_user_id";
            String COLUMN_NAME_FEED_ID = "feed_id";
            String COLUMN_NAME_INTERLOCUTOR_USER_IDS = "interlocutor_user_ids";
            String COLUMN_NAME_LAST_MSG_ID = "last_msg_id";
            String COLUMN_NAME_LAST_MSG_SYSTEM = "last_msg_system";
            String COLUMN_NAME_LAST_MSG_SENDER_ID = "last_msg_sender_id";
            String COLUMN_NAME_LAST_MSG_TYPE = "last_msg_type";
            String COLUMN_NAME_LAST_MSG_TEXT = "last_msg_text";
            String COLUMN_NAME_LAST_MSG_CATALOG = "last_msg_att_catalog";
            String COLUMN_NAME_LAST_MSG_ATT_ID = "last_msg_att_id";
            String COLUMN_NAME_LAST_MSG_ATT_TITLE = "last_msg_att_title";
            String COLUMN_NAME_LAST_MSG_ARTICLE_TITLE = "last_msg_article_title";
            String COLUMN_NAME_OCU_ID = "ocu_id";
            String COLUMN_NAME_UPDATE_AT = "update_at";
            String COLUMN_NAME_MSG_COUNT = "msg_count";
            String COLUMN_NAME_UNREAD_MSG_COUNT = "unread_msg_count";
            String COLUMN_NAME_MULTI_USER = "multi_user";
            String COLUMN_NAME_TYPE = "type";
            String COLUMN_NAME_WEB_URL = "web_url";
            String COLUMN_NAME_API_URL = "api_url";
            String COLUMN_NAME_TOP_AT = "top_at";
            String COLUMN_NAME_DISPLAY_ORDER = "display_order";
            // Several target columns come from generic EXT_n source columns. Here EXT_1 feeds
            // is_draft, EXT_2 graph_id, EXT_3 graph_json, EXT_4 last_msg_state, EXT_5 is_notify,
            // EXT_6 draft_text, EXT_7 catalog_id, EXT_8 interlocutor_user_names, EXT_9
            // vip_user_ids and EXT_10 message_order.
            String COLUMN_NAME_IS_DRAFT = "EXT_1";
            String COLUMN_NAME_DRAFT_TEXT = "EXT_6";
            String COLUMN_NAME_GRAPH_ID = "EXT_2";
            String COLUMN_NAME_GRAPH_JSON = "EXT_3";
            String COLUMN_NAME_LAST_MESSAGE_STATE = "EXT_4";
            String COLUMN_NAME_IS_NOTIFY = "EXT_5";
            String COLUMN_NAME_AVATAR_URL = "avatar_url";
            String COLUMN_NAME_STATE = "state";
            String COLUMN_NAME_CATALOG_ID = "EXT_7";
            String COLUMN_NAME_INTERLOCUTOR_USER_NAMES = "EXT_8";
            String COLUMN_NAME_VIP_USER_IDS = "EXT_9";
            String COLUMN_NAME_MESSAGE_ORDER = "EXT_10";
            String COLUMN_NAME_CUSTOM_KEY = "custom_key";

            // Each source row becomes one ContentValues keyed by target column names and one
            // insert. The order of the puts has no effect; only the keys and values matter.
            while (cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("conversation_id", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_CONVERSATION_ID)));
                cv.put("conversation_name", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CONVERSATION_NAME)));
                cv.put("creator_id", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_CREATOR_ID)));
                cv.put("current_user_id", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_CURRENT_USER_ID)));
                cv.put("feed_id", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FEED_ID)));
                cv.put("interlocutor_user_ids", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_INTERLOCUTOR_USER_IDS)));
                cv.put("last_msg_id", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LAST_MSG_ID)));
                cv.put("last_msg_system", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LAST_MSG_SYSTEM)));
                cv.put("last_msg_sender_id", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LAST_MSG_SENDER_ID)));
                cv.put("last_msg_type", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LAST_MSG_TYPE)));
                cv.put("last_msg_text", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LAST_MSG_TEXT)));
                cv.put("last_msg_att_id", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LAST_MSG_ATT_ID)));
                cv.put("last_msg_att_catalog", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LAST_MSG_CATALOG)));
                cv.put("last_msg_att_title", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LAST_MSG_ATT_TITLE)));
                cv.put("last_msg_article_title", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LAST_MSG_ARTICLE_TITLE)));
                cv.put("ocu_id", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_OCU_ID)));
                cv.put("update_at", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_UPDATE_AT)));
                cv.put("msg_count", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_MSG_COUNT)));
                cv.put("unread_msg_count", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_UNREAD_MSG_COUNT)));
                cv.put("multi_user", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_MULTI_USER)));
                cv.put("type", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TYPE)));
                cv.put("web_url", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_WEB_URL)));
                cv.put("api_url", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_API_URL)));
                cv.put("top_at", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TOP_AT)));
                cv.put("display_order", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_DISPLAY_ORDER)));
                cv.put("is_draft", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IS_DRAFT)));
                // graph_id is put only when EXT_2 holds a non-empty string. Otherwise the key is
                // left out, so the target row gets whatever its own schema gives graph_id rather
                // than an empty string.
                COLUMN_VALUE = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_GRAPH_ID));
                if (COLUMN_VALUE != null && !"".equals(COLUMN_VALUE))
                    cv.put("graph_id", COLUMN_VALUE);
                // graph_json follows the same rule as graph_id, using EXT_3.
                COLUMN_VALUE = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_GRAPH_JSON));
                if (COLUMN_VALUE != null && !"".equals(COLUMN_VALUE))
                    cv.put("graph_json", COLUMN_VALUE);

                // last_msg_state is stored as an integer parsed from the EXT_4 text. A null value,
                // an empty string, the literal text "null" or anything Integer.parseInt rejects
                // all give 0. For example "2" becomes 2, while "2a" or " 2" becomes 0.
                COLUMN_VALUE = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LAST_MESSAGE_STATE));
                COLUMN_INTEGER_VALUE = 0;
                if (COLUMN_VALUE != null && !"".equals(COLUMN_VALUE) && !"null".equals(COLUMN_VALUE)) {
                    try {
                        COLUMN_INTEGER_VALUE = Integer.parseInt(COLUMN_VALUE);
                    } catch (NumberFormatException e) {
                        // keep the default of 0
                    }
                }
                cv.put("last_msg_state", COLUMN_INTEGER_VALUE);
                // is_notify becomes the string "true" when EXT_5 is null or empty. Any other text,
                // including "false", is copied unchanged.
                COLUMN_VALUE = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IS_NOTIFY));
                if (COLUMN_VALUE == null || "".equals(COLUMN_VALUE)) {
                    COLUMN_VALUE = "true";
                }
                cv.put("is_notify", COLUMN_VALUE);

                cv.put("avatar_url", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_AVATAR_URL)));
                cv.put("state", cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATE)));
                cv.put("draft_text", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DRAFT_TEXT)));
                // catalog_id is left out for a null or empty EXT_7, as graph_id is above.
                COLUMN_VALUE = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CATALOG_ID));
                if (COLUMN_VALUE != null && !"".equals(COLUMN_VALUE))
                    cv.put("catalog_id", COLUMN_VALUE);

                cv.put("interlocutor_user_names", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_INTERLOCUTOR_USER_NAMES)));
                cv.put("vip_user_ids", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_VIP_USER_IDS)));
                // message_order becomes "asc" when EXT_10 is null or empty. Otherwise the stored
                // text is kept as it is.
                COLUMN_VALUE = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_MESSAGE_ORDER));
                if (COLUMN_VALUE == null || "".equals(COLUMN_VALUE)) {
                    COLUMN_VALUE = "asc";
                }
                cv.put("message_order", COLUMN_VALUE);
                cv.put("custom_key", cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CUSTOM_KEY)));

                // Rows reach the target in the source cursor's order. The target's
                // conversation_list must already have every key used above as a column.
                toDatabase.insert("conversation_list", null, cv);
            }
            cursor.close();
        }

        // For message_list, EXT_1 to EXT_5 become state, local_attach, graph_json,
        // file_upload_start_index and original_image. The source has owa_url only after the
        // addOwaSupport upgrade step, which getDatabase has already applied to files older than
        // version 12.
        if (isTableExist(uConversationDB, "message_list")) {

            Cursor currentCursor = uConversationDB.rawQuery("SELECT * FROM message_list", null);
            String COLUMN_NAME_MESSAGE_ID = "message_id";
            String COLUMN_NAME_CONVERSATION_ID = "conversation_id";
            String COLUMN_NAME_TEXT_BODY = "body_text";
            String COLUMN_NAME_CONTENT_TYPE = "content_type";
            String COLUMN_NAME_FILE_ID = "file_id";
            String COLUMN_NAME_ICON = "icon";
            String COLUMN_NAME_NAME = "name";
            String COLUMN_NAME_SIZE = "size";
            String COLUMN_NAME_NEW_FLAG = "new_flag";
            String COLUMN_NAME_DOWNLOAD_URL = "download_url";
            String COLUMN_NAME_OPEN_PREVIEW_URL = "open_preview_url";
            String COLUMN_NAME_NEW_PREVIEW_URL = "preview_url";
            String COLUMN_NAME_NEW_THUMBNAIL_URL = "thumbnail_url";
            String COLUMN_NAME_SYSTEM = "system";
            String COLUMN_NAME_TYPE = "type";
            String COLUMN_NAME_ARTICLE_COUNT = "article_count";
            String COLUMN_NAME_ARTICLES_JSON = "articles_json";
            String COLUMN_NAME_CREATED_AT = "created_at";
            String COLUMN_NAME_SENDER_ID = "sender_id";
            String COLUMN_NAME_MESSAGE_TYPE = "message_type";
            String COLUMN_NAME_DURATION = "duration";
            String COLUMN_NAME_OWA_URL = "owa_url";
            String COLUMN_NAME_PREVIEW = "preview";
            String COLUMN_NAME_CURRENT_USER_ID = "current_user_id";
            String COLUMN_NAME_MESSAGE_STATE = "EXT_1";
            String COLUMN_NAME_LOCAL_ATTACH = "EXT_2";
            String COLUMN_NAME_GRAPH_JSON = "EXT_3";
            String COLUMN_NAME_FILE_UPLOAD_START_INDEX = "EXT_4";
            String COLUMN_NAME_ORIGINAL_IMAGE = "EXT_5";
            while (currentCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("message_id", currentCursor.getInt(currentCursor.getColumnIndex(COLUMN_NAME_MESSAGE_ID)));
                cv.put("conversation_id", currentCursor.getInt(currentCursor.getColumnIndex(COLUMN_NAME_CONVERSATION_ID)));
                cv.put("current_user_id", currentCursor.getInt(currentCursor.getColumnIndex(COLUMN_NAME_CURRENT_USER_ID)));
                cv.put("sender_id", currentCursor.getInt(currentCursor.getColumnIndex(COLUMN_NAME_SENDER_ID)));
                cv.put("type", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_TYPE)));
                cv.put("created_at", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_CREATED_AT)));
                cv.put("content_type", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_CONTENT_TYPE)));
                cv.put("message_type", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_MESSAGE_TYPE)));
                cv.put("article_count", currentCursor.getInt(currentCursor.getColumnIndex(COLUMN_NAME_ARTICLE_COUNT)));
                cv.put("articles_json", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_ARTICLES_JSON)));
                cv.put("body_text", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_TEXT_BODY)));
                cv.put("file_id", currentCursor.getInt(currentCursor.getColumnIndex(COLUMN_NAME_FILE_ID)));
                cv.put("icon", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_ICON)));
                cv.put("name", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_NAME)));
                cv.put("size", currentCursor.getInt(currentCursor.getColumnIndex(COLUMN_NAME_SIZE)));
                cv.put("duration", currentCursor.getInt(currentCursor.getColumnIndex(COLUMN_NAME_DURATION)));
                cv.put("new_flag", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_NEW_FLAG)));
                cv.put("download_url", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_DOWNLOAD_URL)));
                cv.put("open_preview_url", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_OPEN_PREVIEW_URL)));
                cv.put("preview", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_PREVIEW)));
                cv.put("preview_url", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_NEW_PREVIEW_URL)));
                cv.put("thumbnail_url", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_NEW_THUMBNAIL_URL)));
                cv.put("system", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_SYSTEM)));
                cv.put("state", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_MESSAGE_STATE)));
                cv.put("local_attach", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_LOCAL_ATTACH)));
                cv.put("graph_json", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_GRAPH_JSON)));
                // This column is read with getLong, unlike the getInt reads of the other numeric
                // columns, so values above the int range keep their size.
                cv.put("file_upload_start_index", currentCursor.getLong(currentCursor.getColumnIndex(COLUMN_NAME_FILE_UPLOAD_START_INDEX)));
                cv.put("original_image", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_ORIGINAL_IMAGE)));
                cv.put("owa_url", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_OWA_URL)));
                toDatabase.insert("message_list", null, cv);
            }

            currentCursor.close();
        }

        // For ocu_info_list, EXT_1 becomes display_order and EXT_2 becomes ocu_type, and both are
        // copied as text. The remaining EXT columns are not read.
        if (isTableExist(uConversationDB, "ocu_info_list")) {

            Cursor ocuCursor = uConversationDB.rawQuery("SELECT * FROM ocu_info_list", null);
            String COLUMN_NAME_CURRENT_USER_ID = "current_user_id";
            String COLUMN_NAME_PUBLIC_PERSON_ID = "public_person_id";
            String COLUMN_NAME_PERSON_NAME = "person_name";
            String COLUMN_NAME_ROLE_CODE = "role_code";
            String COLUMN_NAME_AVATAR_URL = "avatar_url";
            String COLUMN_NAME_SIGNATURE = "signature";
            String COLUMN_NAME_OCU_JSON = "ocu_json";
            String COLUMN_NAME_DISPLAY_ORDER = "EXT_1";
            String COLUMN_NAME_OCU_TYPE = "EXT_2";
            while (ocuCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("current_user_id", ocuCursor.getInt(ocuCursor.getColumnIndex(COLUMN_NAME_CURRENT_USER_ID)));
                cv.put("public_person_id", ocuCursor.getInt(ocuCursor.getColumnIndex(COLUMN_NAME_PUBLIC_PERSON_ID)));
                cv.put("person_name", ocuCursor.getString(ocuCursor.getColumnIndex(COLUMN_NAME_PERSON_NAME)));
                cv.put("role_code", ocuCursor.getInt(ocuCursor.getColumnIndex(COLUMN_NAME_ROLE_CODE)));
                cv.put("avatar_url", ocuCursor.getString(ocuCursor.getColumnIndex(COLUMN_NAME_AVATAR_URL)));
                cv.put("signature", ocuCursor.getString(ocuCursor.getColumnIndex(COLUMN_NAME_SIGNATURE)));
                cv.put("ocu_json", ocuCursor.getString(ocuCursor.getColumnIndex(COLUMN_NAME_OCU_JSON)));
                cv.put("display_order", ocuCursor.getString(ocuCursor.getColumnIndex(COLUMN_NAME_DISPLAY_ORDER)));
                cv.put("ocu_type", ocuCursor.getString(ocuCursor.getColumnIndex(COLUMN_NAME_OCU_TYPE)));

                toDatabase.insert("ocu_info_list", null, cv);
            }
            ocuCursor.close();
        }

        // For personal_contact_list, EXT_1 to EXT_5 become email, work_number, call_phones,
        // login_name and email_exts. call_phones takes the EXT_3 text, the column the upgrade step
        // fixPersonalContactData fills with "mobile;work".
        if (isTableExist(uConversationDB, "personal_contact_list")) {
            Cursor contactCursor = uConversationDB.rawQuery("SELECT * FROM personal_contact_list", null);
            String COLUMN_NAME_CURRENT_USER_ID = "current_user_id";
            String COLUMN_NAME_PERSON_ID = "person_id";
            String COLUMN_NAME_PERSON_NAME = "person_name";
            String COLUMN_NAME_MOBILE_NUMBER = "mobile_number";
            String COLUMN_NAME_PREFERRED_MOBILE = "preferred_mobile";
            String COLUMN_NAME_PINYIN = "pinyin";
            String COLUMN_NAME_SHORT_PINYIN = "short_pinyin";
            String COLUMN_NAME_ROLE_CODE = "role_code";
            String COLUMN_NAME_AVATAR_URL = "avatar_url";
            String COLUMN_NAME_DEPARTMENT_NAME = "department_name";
            String COLUMN_NAME_EMAIL = "EXT_1";
            String COLUMN_NAME_WORK_NUMBER = "EXT_2";
            String COLUMN_NAME_CALL_PHONE_LIST = "EXT_3";
            String COLUMN_NAME_LOGIN_NAME = "EXT_4";
            String COLUMN_NAME_EMAIL_EXTS = "EXT_5";
            while (contactCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("current_user_id", contactCursor.getInt(contactCursor.getColumnIndex(COLUMN_NAME_CURRENT_USER_ID)));
                cv.put("person_id", contactCursor.getInt(contactCursor.getColumnIndex(COLUMN_NAME_PERSON_ID)));
                cv.put("person_name", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_PERSON_NAME)));
                cv.put("mobile_number", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_MOBILE_NUMBER)));
                cv.put("preferred_mobile", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_PREFERRED_MOBILE)));
                cv.put("pinyin", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_PINYIN)));
                cv.put("short_pinyin", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_SHORT_PINYIN)));
                cv.put("role_code", contactCursor.getInt(contactCursor.getColumnIndex(COLUMN_NAME_ROLE_CODE)));
                cv.put("avatar_url", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_AVATAR_URL)));
                cv.put("department_name", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_DEPARTMENT_NAME)));
                cv.put("email", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_EMAIL)));
                cv.put("work_number", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_WORK_NUMBER)));
                cv.put("call_phones", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_CALL_PHONE_LIST)));
                cv.put("login_name", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_LOGIN_NAME)));
                cv.put("email_exts", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_EMAIL_EXTS)));
                toDatabase.insert("personal_contact_list", null, cv);
            }
            contactCursor.close();
        }

        // Copied with the same column mapping as personal_contact_list, reading EXT_1 to EXT_5 of
        // the source into the named target columns.
        if (isTableExist(uConversationDB, "vip_contact_list")) {
            Cursor contactCursor = uConversationDB.rawQuery("SELECT * FROM vip_contact_list", null);
            String COLUMN_NAME_CURRENT_USER_ID = "current_user_id";
            String COLUMN_NAME_PERSON_ID = "person_id";
            String COLUMN_NAME_PERSON_NAME = "person_name";
            String COLUMN_NAME_MOBILE_NUMBER = "mobile_number";
            String COLUMN_NAME_PREFERRED_MOBILE = "preferred_mobile";
            String COLUMN_NAME_PINYIN = "pinyin";
            String COLUMN_NAME_SHORT_PINYIN = "short_pinyin";
            String COLUMN_NAME_ROLE_CODE = "role_code";
            String COLUMN_NAME_AVATAR_URL = "avatar_url";
            String COLUMN_NAME_DEPARTMENT_NAME = "department_name";
            String COLUMN_NAME_EMAIL = "EXT_1";
            String COLUMN_NAME_WORK_NUMBER = "EXT_2";
            String COLUMN_NAME_CALL_PHONE_LIST = "EXT_3";
            String COLUMN_NAME_LOGIN_NAME = "EXT_4";
            String COLUMN_NAME_EMAIL_EXTS = "EXT_5";
            while (contactCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("current_user_id", contactCursor.getInt(contactCursor.getColumnIndex(COLUMN_NAME_CURRENT_USER_ID)));
                cv.put("person_id", contactCursor.getInt(contactCursor.getColumnIndex(COLUMN_NAME_PERSON_ID)));
                cv.put("person_name", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_PERSON_NAME)));
                cv.put("mobile_number", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_MOBILE_NUMBER)));
                cv.put("preferred_mobile", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_PREFERRED_MOBILE)));
                cv.put("pinyin", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_PINYIN)));
                cv.put("short_pinyin", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_SHORT_PINYIN)));
                cv.put("role_code", contactCursor.getInt(contactCursor.getColumnIndex(COLUMN_NAME_ROLE_CODE)));
                cv.put("avatar_url", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_AVATAR_URL)));
                cv.put("department_name", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_DEPARTMENT_NAME)));
                cv.put("email", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_EMAIL)));
                cv.put("work_number", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_WORK_NUMBER)));
                cv.put("call_phones", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_CALL_PHONE_LIST)));
                cv.put("login_name", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_LOGIN_NAME)));
                cv.put("email_exts", contactCursor.getString(contactCursor.getColumnIndex(COLUMN_NAME_EMAIL_EXTS)));
                toDatabase.insert("vip_contact_list", null, cv);
            }
            contactCursor.close();
        }

        // Only the seven named columns are copied. The EXT columns and the source's own id are
        // not.
        if (isTableExist(uConversationDB, "mail_contact_list")) {
            Cursor mailContactCursor = uConversationDB.rawQuery("SELECT * FROM mail_contact_list", null);
            String COLUMN_NAME_NAME = "name";
            String COLUMN_NAME_ADDRESS = "address";
            String COLUMN_NAME_USER_ID = "user_id";
            String COLUMN_NAME_USER_AVATAR = "user_avatar";
            String COLUMN_NAME_TYPE = "type";
            String COLUMN_NAME_UPDATE_AT = "update_at";
            String COLUMN_NAME_CURRENT_USER_ID = "current_user_id";
            while (mailContactCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("name", mailContactCursor.getString(mailContactCursor.getColumnIndex(COLUMN_NAME_NAME)));
                cv.put("address", mailContactCursor.getString(mailContactCursor.getColumnIndex(COLUMN_NAME_ADDRESS)));
                cv.put("user_id", mailContactCursor.getInt(mailContactCursor.getColumnIndex(COLUMN_NAME_USER_ID)));
                cv.put("user_avatar", mailContactCursor.getString(mailContactCursor.getColumnIndex(COLUMN_NAME_USER_AVATAR)));
                cv.put("type", mailContactCursor.getString(mailContactCursor.getColumnIndex(COLUMN_NAME_TYPE)));
                cv.put("update_at", mailContactCursor.getString(mailContactCursor.getColumnIndex(COLUMN_NAME_UPDATE_AT)));
                cv.put("current_user_id", mailContactCursor.getInt(mailContactCursor.getColumnIndex(COLUMN_NAME_CURRENT_USER_ID)));
                toDatabase.insert("mail_contact_list", null, cv);
            }
            mailContactCursor.close();
        }

        // Copied column for column, except that the source's own id and EXT columns are dropped.
        // is_default_install and show_in_flipper are declared char(1) in the source schema but are
        // read here with getInt and stored as integers.
        if (isTableExist(uConversationDB, "appstore_app_list")) {
            Cursor appCursor = uConversationDB.rawQuery("SELECT * FROM appstore_app_list", null);
            String COLUMN_NAME_OID = "oid";
            String COLUMN_NAME_APP_ID = "app_id";
            String COLUMN_NAME_ANDROID_LAUNCHER = "android_launcher";
            String COLUMN_NAME_TYPE = "type";
            String COLUMN_NAME_DESCRIPTION = "description";
            String COLUMN_NAME_AVATAR_URL = "avatar_url";
            String COLUMN_NAME_IS_DEFAULT_INSTALL = "is_default_install";
            String COLUMN_NAME_NAME = "name";
            String COLUMN_NAME_NETWORK_ID = "network_id";
            String COLUMN_NAME_PACKAGE_NAME = "package_name";
            String COLUMN_NAME_UPGRADE_INFO_URL = "upgrade_info_url";
            String COLUMN_NAME_URL = "url";
            String COLUMN_NAME_ORDER = "app_order";
            String COLUMN_NAME_CURRENT_USER_ID = "current_user_id";
            String COLUMN_NAME_SHOW_IN_FLIPPER = "show_in_flipper";
            String COLUMN_NAME_VERSION = "version";
            String COLUMN_NAME_VERSION_CODE = "version_code";
            while (appCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("oid", appCursor.getInt(appCursor.getColumnIndex(COLUMN_NAME_OID)));
                cv.put("app_id", appCursor.getString(appCursor.getColumnIndex(COLUMN_NAME_APP_ID)));
                cv.put("android_launcher", appCursor.getString(appCursor.getColumnIndex(COLUMN_NAME_ANDROID_LAUNCHER)));
                cv.put("type", appCursor.getInt(appCursor.getColumnIndex(COLUMN_NAME_TYPE)));
                cv.put("description", appCursor.getString(appCursor.getColumnIndex(COLUMN_NAME_DESCRIPTION)));
                cv.put("avatar_url", appCursor.getString(appCursor.getColumnIndex(COLUMN_NAME_AVATAR_URL)));
                cv.put("is_default_install", appCursor.getInt(appCursor.getColumnIndex(COLUMN_NAME_IS_DEFAULT_INSTALL)));
                cv.put("name", appCursor.getString(appCursor.getColumnIndex(COLUMN_NAME_NAME)));
                cv.put("network_id", appCursor.getInt(appCursor.getColumnIndex(COLUMN_NAME_NETWORK_ID)));
                cv.put("package_name", appCursor.getString(appCursor.getColumnIndex(COLUMN_NAME_PACKAGE_NAME)));
                cv.put("upgrade_info_url", appCursor.getString(appCursor.getColumnIndex(COLUMN_NAME_UPGRADE_INFO_URL)));
                cv.put("url", appCursor.getString(appCursor.getColumnIndex(COLUMN_NAME_URL)));
                cv.put("app_order", appCursor.getInt(appCursor.getColumnIndex(COLUMN_NAME_ORDER)));
                cv.put("current_user_id", appCursor.getInt(appCursor.getColumnIndex(COLUMN_NAME_CURRENT_USER_ID)));
                cv.put("show_in_flipper", appCursor.getInt(appCursor.getColumnIndex(COLUMN_NAME_SHOW_IN_FLIPPER)));
                cv.put("version", appCursor.getString(appCursor.getColumnIndex(COLUMN_NAME_VERSION)));
                cv.put("version_code", appCursor.getInt(appCursor.getColumnIndex(COLUMN_NAME_VERSION_CODE)));
                toDatabase.insert("appstore_app_list", null, cv);
            }
            appCursor.close();
        }
        // Closing the access object lowers the reference count and closes the helper once the
        // count reaches zero. The handle obtained above is then closed too, and clearDBFile runs
        // only after both closes.
        uConversationDbAccess.close();
        if (uConversationDB != null)
            uConversationDB.close();
        WBSysUtils.clearDBFile(UNCIPHER_CONVERSATION_DATABASE_NAME);
    }

    /**
     * Copies preference_list key and value rows, clears the plain file, and then moves a user
     * token object kept by WBSysUtils into the target as JSON under the key
     * "preference_user_token". The token step runs after the file is cleared, so it also runs when
     * the source had no preference_list table.
     */
    public static void migratePreferenceDB(Context mContext, SQLiteDatabase toDatabase) {
        // Marks the start of this migration in the log at error level.
        MXLog.e(MXKitDBCipherMigrater.class.getSimpleName(), "[migratePreferenceDB]");
        UncipherPreferenceDbAccess uPreferenceDbAccess = new UncipherPreferenceDbAccess(mContext);
        android.database.sqlite.SQLiteDatabase uPreferenceDB = uPreferenceDbAccess.getDatabase();

        // As in migrateConversationDB, synchronous OFF is set on both databases to speed up the
        // single-row inserts, and any failure is only logged.
        try {
            uPreferenceDB.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        try {
            toDatabase.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        // A missing source table skips the copy, but the close, the clear and the token step below
        // still run.
        if (isTableExist(uPreferenceDB, "preference_list")) {
            Cursor preferenceCursor = uPreferenceDB.rawQuery("SELECT * FROM preference_list", null);
            String COLUMN_NAME_KEY = "key";
            String COLUMN_NAME_VALUE = "value";
            // A new ContentValues is made for each row, so no value carries over from the previous
            // row.
            ContentValues contentValues = null;
            while (preferenceCursor.moveToNext()) {
                contentValues = new ContentValues();
                contentValues.put("key", preferenceCursor.getString(preferenceCursor.getColumnIndex(COLUMN_NAME_KEY)));
                contentValues.put("value", preferenceCursor.getString(preferenceCursor.getColumnIndex(COLUMN_NAME_VALUE)));
                toDatabase.insert("preference_list", null, contentValues);
            }
            preferenceCursor.close();
        }
        uPreferenceDbAccess.close();
        if (uPreferenceDB != null)
            uPreferenceDB.close();
        WBSysUtils.clearDBFile(UNCIPHER_PREFERENCE_DATABASE_NAME);

        // The token is read from the object that WBSysUtils keeps under "user_token", not from the
        // plain database. The cast assumes that object is a UserToken.
        UserToken oldUserToken = (UserToken) WBSysUtils.readObj("user_token");
        if (oldUserToken != null) {
            try {
                // fastjson's JSON.toJSONString turns the token into JSON text, which is bound as
                // the value. With INSERT OR REPLACE, a row that conflicts with a copied one under
                // the target's own constraints replaces it. Without such a constraint, both rows
                // remain.
                toDatabase.execSQL("INSERT OR REPLACE INTO preference_list (key, value) VALUES (?, ?)", new String[]{"preference_user_token", JSON.toJSONString(oldUserToken)});
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        }
        // Reached whether the token was null, was written, or its insert failed and was logged.
        // The stored object is removed in each of these cases, so a later call finds no token to
        // move.
        WBSysUtils.deleteObj("user_token");
    }

    public static void migrateCacheDB(Context mContext, SQLiteDatabase toDatabase) {

        // The local names say organization, but this opens LOCALCACHE.db through
        // UncipherCacheDbAccess.
        UncipherCacheDbAccess uOrganizationDbAccess = new UncipherCacheDbAccess(mContext);
        android.database.sqlite.SQLiteDatabase uOrganizationDB = uOrganizationDbAccess.getDatabase();

        try {
            uOrganizationDB.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        try {
            toDatabase.execSQL("PRAGMA synchronous = OFF");
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        // Only these six columns are copied. Any other columns of the source table, including its
        // own id, are dropped.
        if (isTableExist(uOrganizationDB, "cache_person_list")) {
            Cursor currentCursor = uOrganizationDB.rawQuery("SELECT * FROM cache_person_list", null);
            String COLUMN_NAME_PERSON_ID = "person_id";
            String COLUMN_NAME_NAME = "name";
            String COLUMN_NAME_PINYIN = "pinyin";
            String COLUMN_NAME_SHORT_PINYIN = "short_pinyin";
            String COLUMN_NAME_AVATAR_URL = "avatar_url";
            String COLUMN_NAME_LOGIN_NAME = "login_name";
            while (currentCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("person_id", currentCursor.getInt(currentCursor.getColumnIndex(COLUMN_NAME_PERSON_ID)));
                cv.put("name", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_NAME)));
                cv.put("pinyin", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_PINYIN)));
                cv.put("short_pinyin", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_SHORT_PINYIN)));
                cv.put("avatar_url", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_AVATAR_URL)));
                cv.put("login_name", currentCursor.getString(currentCursor.getColumnIndex(COLUMN_NAME_LOGIN_NAME)));
                toDatabase.insert("cache_person_list", null, cv);
            }
            currentCursor.close();
        }
        uOrganizationDbAccess.close();
        if (uOrganizationDB != null)
            uOrganizationDB.close();
        // The plain cache file is cleared even when the table was missing and nothing was copied.
        WBSysUtils.clearDBFile(UNCIPHER_CACHE_DATABASE_NAME);
    }

    /**
     * Reference-counted access to one helper for PREFERENCE.db. The helper, lock and refCount are
     * shared by all instances of this class, while isOpened belongs to each instance. The helper
     * is built with the Context of the first instance. close never sets it back to null, so later
     * instances reuse it, and SQLiteOpenHelper reopens the file on the next getDatabase call.
     */
    private static class UncipherPreferenceDbAccess {
        /**
         * Static fields are per nested class, so this helper and count are separate from those of
         * the conversation and cache classes.
         */
        private static DatabaseHelper helper;

        private static Object lock = new Object();

        private static int refCount = 0;

        private boolean isOpened;

        /**
         * Counting and the one-time creation of the helper happen under the lock, so two threads
         * cannot each build a helper.
         */
        public UncipherPreferenceDbAccess(Context ctx) {
            synchronized (lock) {
                refCount++;
                isOpened = true;
                if (helper == null) {
                    helper = new DatabaseHelper(ctx);
                }
            }
        }


        /**
         * Get writable sqlite db
         */
        public android.database.sqlite.SQLiteDatabase getDatabase() {
            // Works through the shared helper whatever this instance's isOpened flag says.
            // SQLiteOpenHelper reopens the database if an earlier close shut it.
            return helper.getWritableDatabase();
        }

        /**
         * Close db
         */
        public void close() {
            // Per instance, isOpened makes close run its body at most once, so one instance cannot
            // lower the count twice. For example, instances A and B raise refCount to 2. A.close()
            // leaves 1 and the helper open, a second A.close() does nothing, and B.close() reaches
            // 0 and closes the helper.
            if (!isOpened)
                return;
            synchronized (lock) {
                refCount--;
                isOpened = false;
                if (refCount <= 0 && helper != null)
                    helper.close();
            }

        }


        /**
         * Close the db if it is still open when collected
         */
        @Override
        protected void finalize() throws Throwable {
            // Releases the count of an instance that is still open when the collector finalizes
            // it. When that happens depends on the garbage collector.
            if (isOpened)
                close();
            super.finalize();
        }

        /**
         * Version 1 with empty callbacks opens the file as it is found, with no schema change. A
         * missing file is created as an empty database.
         */
        private static class DatabaseHelper extends SQLiteOpenHelper {
            public DatabaseHelper(Context ctx) {
                super(ctx, UNCIPHER_PREFERENCE_DATABASE_NAME, null, 1);
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {

            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        }
    }


    /**
     * Same reference-counted access pattern as the preference class, for CONVERSATION.db. Its
     * helper also upgrades old schemas up to DATABASE_VERSION before the copy reads them.
     */
    public static class UncipherConversationDbAccess {

        /**
         * Opening a file whose stored version is below 13 runs onUpgrade with that stored version.
         * The switch handles old versions 1 to 12.
         */
        public static final int DATABASE_VERSION = 13;

        private static DatabaseHelper helper;

        private static Object lock = new Object();

        private static int refCount = 0;

        private boolean isOpened;

        /**
         * Counts this instance and creates the shared helper once, under the lock, as in
         * UncipherPreferenceDbAccess.
         */
        public UncipherConversationDbAccess(Context ctx) {
            synchronized (lock) {
                refCount++;
                isOpened = true;
                if (helper == null) {
                    helper = new DatabaseHelper(ctx);
                }
            }
        }

        /**
         * Get writable sqlite db
         */
        public android.database.sqlite.SQLiteDatabase getDatabase() {
            // The first call on an old file triggers onUpgrade before the database is returned.
            return helper.getWritableDatabase();
        }

        /**
         * Close db
         */
        public void close() {
            // Closes the helper only when the last open instance closes. A repeated call on the
            // same instance returns at once.
            if (!isOpened)
                return;
            synchronized (lock) {
                refCount--;
                isOpened = false;
                if (refCount <= 0 && helper != null)
                    helper.close();
            }

        }


        /**
         * Close the db if it is still open when collected
         */
        @Override
        protected void finalize() throws Throwable {
            // Releases the count of an instance that is finalized while still open.
            if (isOpened)
                close();
            super.finalize();
        }

        private static class DatabaseHelper extends SQLiteOpenHelper {
            /**
             * Uses the shared file name and version 13, so onUpgrade runs for any stored version
             * from 1 to 12.
             */
            public DatabaseHelper(Context ctx) {
                super(ctx, UNCIPHER_CONVERSATION_DATABASE_NAME, null, DATABASE_VERSION);
            }

            /**
             * A brand-new file gets no tables, so isTableExist is false for all of them during the
             * copy.
             */
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                //Do not process
            }

            /**
             * The switch enters at the stored version and falls through every later case. For
             * example, a file at version 9 runs createAppStoreTable, fixCustomConversation,
             * addOwaSupport and updateVipContactList, in that order. A file at version 12 runs
             * only updateVipContactList. The case order matters because later steps work on tables
             * or columns created by earlier ones.
             */
            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                // All applicable steps run inside one transaction begun here. It is marked
                // successful only after the last step returns.
                db.beginTransaction();
                // Each case falls through to apply all later upgrades
                switch (oldVersion) {
                    case 1:
                        updatePersonContactList(db);
                    case 2:
                        fixConversationAvatar(db);
                    case 3:
                        fixLocalEmail(db);
                    case 4:
                        fixLocalMailEntityTable(db);
                    case 5:
                        fixConversationState(db);
                    case 6:
                        fixOcuInfoUniqueKey(db);
                    case 7:
                        fixPersonalContactData(db);
                    case 8:
                        clearPersonalContactData(db);
                    case 9:
                        createAppStoreTable(db);
                    case 10:
                        fixCustomConversation(db);
                    case 11:
                        addOwaSupport(db);
                    case 12:
                        updateVipContactList(db);
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            }

            /**
             * Drops personal_contact_list, discarding its rows, and recreates it with id as the
             * first column, which fixPersonalContactData later reads as column 0. The step also
             * adds a unique index on message_list(message_id, current_user_id). That needs
             * message_list to exist and to hold no duplicate pairs; otherwise CREATE UNIQUE INDEX
             * fails and the upgrade throws.
             */
            private void updatePersonContactList(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("DROP TABLE if exists personal_contact_list");
                //Create person contact list
                db.execSQL("CREATE TABLE personal_contact_list ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "current_user_id INTEGER, "
                        + "person_id INTEGER, "
                        + "person_name TEXT, "
                        + "mobile_number TEXT, "
                        + "preferred_mobile TEXT, "
                        + "pinyin TEXT, "
                        + "short_pinyin TEXT, "
                        + "role_code INTEGER, "
                        + "avatar_url TEXT, "
                        + "department_name TEXT, "
                        + "EXT_1 TEXT, "
                        + "EXT_2 TEXT, "
                        + "EXT_3 TEXT, "
                        + "EXT_4 TEXT, "
                        + "EXT_5 TEXT" + ")");
                // Five non-unique single-column indexes on name, the two phone columns, pinyin and
                // short_pinyin.
                db.execSQL("CREATE INDEX pc_pn_si ON personal_contact_list(person_name ASC)");
                db.execSQL("CREATE INDEX pc_mn_si ON personal_contact_list(mobile_number ASC)");
                db.execSQL("CREATE INDEX pc_pmn_si ON personal_contact_list(preferred_mobile ASC)");
                db.execSQL("CREATE INDEX pc_py_si ON personal_contact_list(pinyin ASC)");
                db.execSQL("CREATE INDEX pc_spy_si ON personal_contact_list(short_pinyin ASC)");
                //Create unique index
                db.execSQL("CREATE UNIQUE INDEX conversation_message_key ON message_list(message_id, current_user_id)");
            }

            /**
             * Adds avatar_url to conversation_list and gives every existing conversation a path
             * built from its id and the current time. For example, conversation 42 gets
             * "/photos/conv_avatars/42/" followed by the current millisecond count.
             */
            private void fixConversationAvatar(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN avatar_url TEXT");
                //Query all conversation id
                Cursor cursor = db.rawQuery("SELECT conversation_id FROM conversation_list", null);
                while (cursor.moveToNext()) {
                    int conversationId = cursor.getInt(0);
                    // The time is read again for each row, so rows updated in the same upgrade can
                    // end with different numbers.
                    String updateBody = "/photos/conv_avatars/" + conversationId + "/" + System.currentTimeMillis();
                    ContentValues cv = new ContentValues();
                    cv.put("avatar_url", updateBody);
                    // Rows are matched by conversation_id, so rows that share an id all receive
                    // the path built for the last of them that the cursor visits.
                    db.update("conversation_list", cv, "conversation_id = ?", new String[]{String.valueOf(conversationId)});
                }
                cursor.close();
            }

            /**
             * Drops and recreates mail_thread_list, mail_entity_list and mail_contact_list, so any
             * mail data already stored is discarded.
             */
            private void fixLocalEmail(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("DROP TABLE if exists mail_thread_list");
                //Create Mail Thread Table
                db.execSQL("CREATE TABLE mail_thread_list ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "subject TEXT, "
                        + "current_user_id INTEGER, "
                        + "last_email_id TEXT, "
                        + "last_content TEXT, "
                        + "last_atts_size INTEGER, "
                        + "last_sender_id INTEGER, "
                        + "last_sender_type TEXT, "
                        + "last_sender_email TEXT, "
                        + "last_sender_name TEXT, "
                        + "update_at TEXT, "
                        + "unread_mail_count INTEGER, "
                        + "avatar_url TEXT, "
                        + "thread_state INTEGER, "
                        + "EXT_1 TEXT, "
                        + "EXT_2 TEXT, "
                        + "EXT_3 TEXT, "
                        + "EXT_4 TEXT, "
                        + "EXT_5 TEXT" + ")");
                db.execSQL("CREATE INDEX mt_sub ON mail_thread_list(subject ASC)");
                // A thread is unique per (subject, current_user_id), so a second insert with the
                // same pair fails under this index.
                db.execSQL("CREATE UNIQUE INDEX mail_thread_subject_key ON mail_thread_list(subject, current_user_id)");

                //Create Mail Entity Table
                db.execSQL("DROP TABLE if exists mail_entity_list");
                db.execSQL("CREATE TABLE mail_entity_list ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "mail_id TEXT, "
                        + "thread_id INTEGER, "
                        + "current_user_id INTEGER, "
                        + "sender_id INTEGER, "
                        + "sender_type TEXT, "
                        + "sender_email TEXT, "
                        + "sender_name TEXT, "
                        + "sender_avatar TEXT, "
                        + "to_json TEXT, "
                        + "to_address_json TEXT, "
                        + "cc_json TEXT, "
                        + "cc_address_json TEXT, "
                        + "bcc_json TEXT, "
                        + "bcc_address_json TEXT, "
                        + "date TEXT, "
                        + "subject TEXT, "
                        + "org_subject TEXT, "
                        + "content TEXT, "
                        + "short_content TEXT, "
                        + "atts_size INTEGER, "
                        + "attachments_json TEXT, "
                        + "full_mail TEXT, "
                        + "EXT_1 TEXT, "
                        + "EXT_2 TEXT, "
                        + "EXT_3 TEXT, "
                        + "EXT_4 TEXT, "
                        + "EXT_5 TEXT" + ")");
                db.execSQL("CREATE INDEX m_t_id ON mail_entity_list(thread_id ASC)");
                // A mail entity is unique per (mail_id, current_user_id). The non-unique thread_id
                // index serves lookups of mails within a thread.
                db.execSQL("CREATE UNIQUE INDEX mail_entity_key ON mail_entity_list(mail_id, current_user_id)");

                //Create Mail Contact Table
                db.execSQL("DROP TABLE if exists mail_contact_list");
                db.execSQL("CREATE TABLE mail_contact_list ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "name TEXT, "
                        + "address TEXT, "
                        + "user_id INTEGER, "
                        + "user_avatar TEXT, "
                        + "type TEXT, "
                        + "update_at TEXT, "
                        + "current_user_id INTEGER, "
                        + "EXT_1 TEXT, "
                        + "EXT_2 TEXT, "
                        + "EXT_3 TEXT, "
                        + "EXT_4 TEXT, "
                        + "EXT_5 TEXT" + ")");
                // mail_contact_list gets only a non-unique index on address, so duplicate
                // addresses are allowed.
                db.execSQL("CREATE INDEX a_i ON mail_contact_list(address ASC)");
            }

            /**
             * Adds two TEXT columns to the mail_entity_list created by fixLocalEmail. Existing
             * rows get NULL in both.
             */
            private void fixLocalMailEntityTable(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("ALTER TABLE mail_entity_list ADD COLUMN reference_id TEXT");
                db.execSQL("ALTER TABLE mail_entity_list ADD COLUMN incluedAtt TEXT");
            }

            /**
             * Adds state and EXT_6 to EXT_10 to conversation_list. The copy later reads EXT_6 to
             * EXT_10 as draft_text, catalog_id, interlocutor_user_names, vip_user_ids and
             * message_order.
             */
            private void fixConversationState(android.database.sqlite.SQLiteDatabase db) {

                db.execSQL("ALTER TABLE conversation_list ADD COLUMN state INTEGER");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_6 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_7 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_8 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_9 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_10 TEXT");

                // An update with a null where clause sets state to 1 on every row that exists at
                // upgrade time. Rows inserted later get whatever their writer sets.
                ContentValues cv = new ContentValues();
                cv.put("state", 1);
                db.update("conversation_list", cv, null, null);
            }

            /**
             * Recreates ocu_info_list, discarding its rows. It adds single-column indexes on
             * public_person_id and current_user_id and a unique index on the pair, so each public
             * person appears at most once per user.
             */
            private void fixOcuInfoUniqueKey(android.database.sqlite.SQLiteDatabase db) {

                //Create OCU Info List
                db.execSQL("DROP TABLE if exists ocu_info_list");
                db.execSQL("CREATE TABLE ocu_info_list ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "current_user_id INTEGER, "
                        + "public_person_id INTEGER, "
                        + "person_name TEXT, "
                        + "role_code INTEGER, "
                        + "avatar_url TEXT, "
                        + "signature TEXT, "
                        + "ocu_json TEXT, "
                        + "EXT_1 TEXT, "
                        + "EXT_2 TEXT, "
                        + "EXT_3 TEXT, "
                        + "EXT_4 TEXT, "
                        + "EXT_5 TEXT" + ")");
                db.execSQL("CREATE INDEX o_p_id ON ocu_info_list(public_person_id ASC)");
                db.execSQL("CREATE INDEX o_c_id ON ocu_info_list(current_user_id ASC)");
                //Create unique index
                db.execSQL("CREATE UNIQUE INDEX ocu_info_key ON ocu_info_list(public_person_id, current_user_id)");
            }

            /**
             * Builds EXT_3 from mobile_number and EXT_2. For example, mobile "123" and work "456"
             * give "123;456", only "456" gives ";456", and only "123" gives "123". When both are
             * null or empty, the row is left unchanged.
             */
            private void fixPersonalContactData(android.database.sqlite.SQLiteDatabase db) {
                Cursor cursor = db.rawQuery("SELECT * FROM personal_contact_list", null);
                while (cursor.moveToNext()) {
                    // Column 0 is id, the first column in the layout that updatePersonContactList
                    // creates.
                    int _id = cursor.getInt(0);
                    String mobile_number = cursor.getString(cursor.getColumnIndex("mobile_number"));
                    String work_number = cursor.getString(cursor.getColumnIndex("EXT_2"));
                    StringBuilder sb = new StringBuilder();
                    if (mobile_number != null && !"".equals(mobile_number)) {
                        sb.append(mobile_number);
                    }
                    if (work_number != null && !"".equals(work_number)) {
                        sb.append(";");
                        sb.append(work_number);
                    }
                    // An empty builder means neither number was present, so EXT_3 keeps its old
                    // value.
                    if (!"".equals(sb.toString())) {
                        ContentValues cv = new ContentValues();
                        cv.put("EXT_3", sb.toString());
                        db.update("personal_contact_list", cv, "id = ?", new String[]{String.valueOf(_id)});
                    }
                }
                cursor.close();
            }

            /**
             * Deletes every row of personal_contact_list but keeps the table and its indexes. In a
             * fall-through from version 7 or lower, this runs right after fixPersonalContactData.
             */
            private void clearPersonalContactData(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("DELETE FROM personal_contact_list");
            }

            /**
             * Drops and recreates appstore_app_list with no indexes, so any stored apps are
             * discarded. The two flag columns are char(1), and the copy reads them with getInt.
             */
            public void createAppStoreTable(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("DROP TABLE if exists appstore_app_list");
                //Create appstore_app_list
                db.execSQL("CREATE TABLE appstore_app_list ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "type INTEGER, "
                        + "oid INTEGER, "
                        + "current_user_id INTEGER, "
                        + "android_launcher TEXT, "
                        + "app_id TEXT, "
                        + "description TEXT, "
                        + "avatar_url TEXT, "
                        + "is_default_install char(1), "
                        + "show_in_flipper char(1), "
                        + "name TEXT, "
                        + "version TEXT, "
                        + "version_code INTEGER, "
                        + "network_id INTEGER, "
                        + "app_order INTEGER, "
                        + "package_name TEXT, "
                        + "upgrade_info_url TEXT, "
                        + "url TEXT, "
                        + "EXT_1 TEXT, "
                        + "EXT_2 TEXT, "
                        + "EXT_3 TEXT, "
                        + "EXT_4 TEXT, "
                        + "EXT_5 TEXT" + ")");
            }

            /**
             * Drops and recreates vip_contact_list with five single-column indexes that mirror
             * those of personal_contact_list. Any existing VIP contacts are discarded.
             */
            private void updateVipContactList(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("DROP TABLE if exists vip_contact_list");
                //Create Vip Contact Table
                db.execSQL("CREATE TABLE vip_contact_list (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, current_user_id INTEGER, person_id INTEGER, person_name TEXT, mobile_number TEXT, preferred_mobile TEXT, pinyin TEXT, short_pinyin TEXT, role_code INTEGER, avatar_url TEXT, department_name TEXT, email TEXT, work_number TEXT, call_phones TEXT, login_name TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT" + ")");
                //Create index
                db.execSQL("CREATE INDEX vp_pn_si ON vip_contact_list(person_name ASC)");
                db.execSQL("CREATE INDEX vp_mn_si ON vip_contact_list(mobile_number ASC)");
                db.execSQL("CREATE INDEX vp_pmn_si ON vip_contact_list(preferred_mobile ASC)");
                db.execSQL("CREATE INDEX vp_py_si ON vip_contact_list(pinyin ASC)");
                db.execSQL("CREATE INDEX vp_spy_si ON vip_contact_list(short_pinyin ASC)");
            }

            /**
             * Adds custom_key, which the copy reads into the target's custom_key. It also adds
             * EXT_11 to EXT_15, which the copy does not read.
             */
            private void fixCustomConversation(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN custom_key TEXT");

                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_11 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_12 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_13 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_14 TEXT");
                db.execSQL("ALTER TABLE conversation_list ADD COLUMN EXT_15 TEXT");
            }

            /**
             * Adds owa_url to message_list, which the copy reads, and EXT_6 to EXT_10, which it
             * does not. Existing rows get NULL in the new columns.
             */
            private void addOwaSupport(android.database.sqlite.SQLiteDatabase db) {
                db.execSQL("ALTER TABLE message_list ADD COLUMN owa_url TEXT");
                db.execSQL("ALTER TABLE message_list ADD COLUMN EXT_6 TEXT");
                db.execSQL("ALTER TABLE message_list ADD COLUMN EXT_7 TEXT");
                db.execSQL("ALTER TABLE message_list ADD COLUMN EXT_8 TEXT");
                db.execSQL("ALTER TABLE message_list ADD COLUMN EXT_9 TEXT");
                db.execSQL("ALTER TABLE message_list ADD COLUMN EXT_10 TEXT");

            }
        }
    }

    /**
     * Same reference-counted access pattern as UncipherPreferenceDbAccess, for LOCALCACHE.db. It
     * keeps its own static helper and count, separate from the other two classes.
     */
    public static class UncipherCacheDbAccess {

        private static DatabaseHelper helper;

        private static Object lock = new Object();

        private static int refCount = 0;

        private boolean isOpened;

        /**
         * Counts this instance and creates the shared helper once, under the lock.
         */
        public UncipherCacheDbAccess(Context ctx) {
            synchronized (lock) {
                refCount++;
                isOpened = true;
                if (helper == null) {
                    helper = new DatabaseHelper(ctx);
                }
            }
        }

        /**
         * Get writable sqlite db
         */
        public android.database.sqlite.SQLiteDatabase getDatabase() {
            // Returns the shared helper's writable database, reopening it if a previous close shut
            // it.
            return helper.getWritableDatabase();
        }

        /**
         * Close db
         */
        public void close() {
            // Closes the helper only when the last open instance closes. A repeated call on the
            // same instance does nothing.
            if (!isOpened)
                return;
            synchronized (lock) {
                refCount--;
                isOpened = false;
                if (refCount <= 0 && helper != null)
                    helper.close();
            }
        }

        /**
         * Close the db if it is still open when collected
         */
        @Override
        protected void finalize() throws Throwable {
            // Releases the count of an instance that is finalized while still open.
            if (isOpened)
                close();
            super.finalize();
        }

        private static class DatabaseHelper extends SQLiteOpenHelper {
            public DatabaseHelper(Context ctx) {
                // Version 1 with no-op callbacks opens the cache file as it is. A missing file is
                // created empty, so isTableExist then finds no table.
                super(ctx, UNCIPHER_CACHE_DATABASE_NAME, null, 1);
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                // do not process
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                // do not process
            }
        }
    }

    /**
     * Returns false for a null or empty name, for a name with no matching table, and when the
     * query throws, in which case the exception is logged. The name is trimmed before the lookup,
     * so "message_list " finds message_list.
     */
    public static boolean isTableExist(android.database.sqlite.SQLiteDatabase db, String tabName) {
        if (TextUtils.isEmpty(tabName))
            return false;
        try {
            // Only entries of type 'table' are counted, so a view or index with that name does not
            // count. The name is compared with =, which in SQLite is case-sensitive by default, so
            // the name must match the stored case.
            Cursor cursor = db.rawQuery("select count(*) as c from sqlite_master where type ='table' and name = ? ",
                    new String[]{tabName.trim()});
            // A count query returns one row, and any count above zero means the table exists.
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return false;
    }

    /**
     * Reports whether a table's stored CREATE statement contains columnName. This is a plain
     * substring test on the statement text, not a parse of the column list. Columns added later
     * with ALTER TABLE ADD COLUMN are found as well, because SQLite rewrites the stored statement
     * to include them. A missing table gives no row and therefore false.
     */
    private boolean isFieldExist(android.database.sqlite.SQLiteDatabase db, String tableName, String columnName) {
        String sql;

        try {
            sql = "select sql from sqlite_master where type = 'table' and name = ?";
            String ddl = null;
            Cursor cursor = db.rawQuery(sql, new String[]{tableName});
            if (cursor != null) {
                try {
                    // Only the first row is read, since table names in sqlite_master are unique.
                    if (cursor.moveToFirst())
                        ddl = cursor.getString(cursor.getColumnIndex("sql"));
                } catch (Throwable t) {
                    // If reading the row throws, the cursor is closed before the throwable is
                    // passed on. An Exception is then caught by the outer handler, which logs it
                    // and returns false.
                    if (cursor != null)
                        cursor.close();
                    throw t;
                }
            }
            if (cursor != null)
                cursor.close();
            // A null statement, which means no such table, gives false just as a missing match
            // does.
            if (ddl != null && ddl.contains(columnName)) {
                return true;
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
        return false;
    }
}

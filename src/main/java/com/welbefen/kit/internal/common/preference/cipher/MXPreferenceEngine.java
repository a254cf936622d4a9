/*
 * Stores small per-user and app-wide settings as string key/value rows in the preference_list
 * table of a SQLCipher database, opened once through a process-wide singleton. Every typed getter
 * and setter builds a key from a fixed prefix plus an id and converts its value with
 * String.valueOf. It then passes the work to savePreferenceValue, readPreferenceValue or
 * removePreferenceValue, which serialize access by locking on the singleton instance. Getters map
 * a missing or empty value to a per-setting default. getInstance must run before any other method
 * because the static handle and context are only set there, and close() clears them so the next
 * getInstance reopens the database.
 */
package com.welbefen.kit.internal.common.preference.cipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.widget.FontStyle;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class MXPreferenceEngine {

	/**
	 * Process-wide singleton; the instance methods synchronize on it, so it is also the lock that
	 * guards every use of mDatabase.
	 */
	private static MXPreferenceEngine uniqueInstance;
	/**
	 * Helper that opens the encrypted database; close() nulls it together with mDatabase.
	 */
	private static PreferenceDbAccess db;
	/**
	 * Open handle used by every query; when it is null, getInstance builds a fresh instance and
	 * reopens the database.
	 */
	private static SQLiteDatabase mDatabase;
	/**
	 * Overwritten on every getInstance call; migratePreferenceValue reads SharedPreferences
	 * through it, so it must be set before migrating.
	 */
	private static Context mContext;
	/**
	 * Guards creation in getInstance; it is a separate static object because uniqueInstance can be
	 * null at that point and cannot be locked.
	 */
	private static Object instanceLock = new Object();
	/**
	 * Only the read and delete paths use this constant; the insert in savePreferenceValue spells
	 * the table name directly, so renaming the table means editing that string too.
	 */
	public static final String TABLE_PREFERENCE_LIST = "preference_list";
	/**
	 * Held around the MQTT status and lost-time accessors, which then take the instance lock
	 * inside savePreferenceValue or readPreferenceValue, so the lock order there is mqttStatusLock
	 * first, then uniqueInstance.
	 */
	private Object mqttStatusLock = new Object();

	private MXPreferenceEngine() {
	}

	/**
	 * Rebuilds the singleton when either it or the database handle is null, so an engine released
	 * by close() is reopened on the next call; otherwise the existing instance is returned. The
	 * context is stored before locking on every call, so the most recent caller's context is the
	 * one kept.
	 */
	public static MXPreferenceEngine getInstance(Context context) {
		mContext = context.getApplicationContext();
		synchronized (instanceLock) {
			if (uniqueInstance == null || mDatabase == null) {
				uniqueInstance = new MXPreferenceEngine();
				// A thread that reads the new uniqueInstance before the database is assigned
				// blocks on its monitor in any instance method until this block finishes opening.
				synchronized (uniqueInstance) {
					db = new PreferenceDbAccess(mContext);
					mDatabase = db.getDatabase(mContext);
					mContext = context;
				}
			}
		}
		return uniqueInstance;
	}

	/**
	 * Returns true only when the database file exists on disk and the handle is non-null; it does
	 * not run a query.
	 */
	public boolean isReday() {
		synchronized (uniqueInstance) {
			if (isDBNotExist()) {
				// 数据库不存在
				return false;
			} else {
				if (mDatabase == null) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Releases the helper and the handle, then nulls the singleton and context. After this,
	 * getInstance has to be called again before any other method, since the instance methods lock
	 * on uniqueInstance and migration reads mContext.
	 */
	public void close() {
		synchronized (uniqueInstance) {
			if (db != null) {
				db.close();
				db = null;
			}

			if (mDatabase != null) {
				mDatabase.close();
				mDatabase = null;
			}
			
			uniqueInstance = null;
			mContext = null;
		}
	}

	/**
	 * Upserts one row per key. With INSERT OR REPLACE, SQLite replaces an existing row only when
	 * the key column has a unique constraint, and the single-row reads rely on that. Unlike
	 * readPreferenceValue, it does not check for the database file first. Any exception is printed
	 * and swallowed, so callers cannot detect a failed write.
	 */
	public void savePreferenceValue(String key, String value) {
		synchronized (uniqueInstance) {
			try {

				Log.e("MXPreferenceEngine",
						"[savePreferenceValue]mDatabase:" + mDatabase);
				mDatabase
						.execSQL(
								"INSERT OR REPLACE INTO preference_list (key, value) VALUES (?, ?)",
								new String[] { key, value });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the value column of the first matching row. It returns null when the database file
	 * is missing, no row matches, or the query throws. Callers treat null and empty alike as
	 * unset.
	 */
	public String readPreferenceValue(String key) {
		String value = null;
		synchronized (uniqueInstance) {
			if (isDBNotExist()) {
				return null;
			}
			Cursor cursor = null;
			try {
				cursor = mDatabase.rawQuery("SELECT value FROM "
						+ TABLE_PREFERENCE_LIST + " where key = ?",
						new String[] { key });

				if (cursor == null) {
					MXLog.log("mxdebug", "MXKit [readPreferenceValue]");
					return null;
				}

				// moveToFirst returns false on an empty result, leaving value null.
				if (cursor.moveToFirst()) {
					value = cursor.getString(0);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Returns the number of rows deleted, or 0 when none matched or the delete threw. Deleting a
	 * key makes the typed getters fall back to their defaults.
	 */
	private int removePreferenceValue(String key) {
		synchronized (uniqueInstance) {
			try {
				return mDatabase.delete(TABLE_PREFERENCE_LIST, "key = ?",
						new String[] { key });
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * Key is the prefix plus the user id, e.g. user 42 gives call_remind_enable_42, holding "true"
	 * or "false".
	 */
	public void saveCallRemindEnable(int userID, boolean enable) {
		savePreferenceValue("call_remind_enable_" + userID,
				String.valueOf(enable));
	}

	/**
	 * An unset value falls back to the kit configuration's isCallShowDefalut rather than to a
	 * fixed constant.
	 */
	public boolean isCallRemindEnable(int userID) {
		String value = readPreferenceValue("call_remind_enable_"
				+ userID);
		if (null != value && !"".equals(value)) {
			return Boolean.parseBoolean(value);
		}
		return MXKit.getInstance().getKitConfiguration().isCallShowDefalut();
	}

	/**
	 * Only true is ever written; clearCircleTotalUnreadMark deletes the key instead of writing
	 * false, so the mark is either "true" or absent.
	 */
	public void saveCircleTotalUnreadMark(String subdomainID) {
		savePreferenceValue("circle_unread_"
				+ subdomainID, String.valueOf(true));
	}

	public void clearCircleTotalUnreadMark(String subdomainID) {
		removePreferenceValue("circle_unread_"
				+ subdomainID);
	}

	public boolean checkCircleTotalUnreadMark(String subdomainID) {
		String value = readPreferenceValue("circle_unread_"
				+ subdomainID);
		if (null != value && !"".equals(value)) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	public void saveContactsDataVersion(String value, int userID) {
		savePreferenceValue(
				"contacts_data_version_" + userID, value);
	}

	public String getContactsDataVersion(int userID) {
		return readPreferenceValue("contacts_data_version_"
				+ userID);
	}

	public void saveContactsDataDate(String value, int userID) {
		savePreferenceValue("contacts_data_date_"
				+ userID, value);
	}

	public String getContactsDataDate(int userID) {
		return readPreferenceValue("contacts_data_date_"
				+ userID);
	}

	public void saveContactsDataSize(long size, int userID) {
		savePreferenceValue("contacts_data_size_"
				+ userID, String.valueOf(size));
	}

	/**
	 * Returns 0 when nothing is stored.
	 */
	public long getContactsDataSize(int userID) {
		String value = readPreferenceValue("contacts_data_size_"
				+ userID);
		if (null != value && !"".equals(value)) {
			return Long.parseLong(value);
		}
		return 0;
	}

	public void saveCustomConversationDisplayOrder(int value,
			String conversationID) {
		savePreferenceValue("custom_conversation_displayorder_"
				+ conversationID, String.valueOf(value));
	}

	/**
	 * An unset order reads as 0, the same as an explicit order of 0.
	 */
	public int getCustomConversationDisplayOrder(String conversationID) {
		String value = readPreferenceValue("custom_conversation_displayorder_"
				+ conversationID);
		if (null != value && !"".equals(value)) {
			return Integer.parseInt(value);
		}
		return 0;
	}

	public String getAppInfoAvatar(String appID) {
		return readPreferenceValue("app_info_avatar_"
				+ appID);
	}

	public void saveAppInfoAvatar(String url, String appID) {
		savePreferenceValue("app_info_avatar_" + appID,
				url);
	}

	public void saveDialWaitCallEnable(boolean enable) {
		savePreferenceValue("dial_wait_call",
				String.valueOf(enable));
	}

	public boolean isDialWaitCallEnable() {
		String value = readPreferenceValue("dial_wait_call");
		if (null != value && !"".equals(value)) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	public void saveCrossDomainEnable(boolean enable) {
		savePreferenceValue("cross_domain_enable",
				String.valueOf(enable));
	}

	public boolean isCrossDomainEnable() {
		String value = readPreferenceValue("cross_domain_enable");
		if (null != value && !"".equals(value)) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	public void saveWebContentDebugEnable(boolean enable) {
		savePreferenceValue("web_content_debug_enable",
				String.valueOf(enable));
	}

	public boolean isWebContentDebugEnable() {
		String value = readPreferenceValue("web_content_debug_enable");
		if (null != value && !"".equals(value)) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	public void setMQTTPingCheckTimestamp(long value) {
		savePreferenceValue("push_mqtt_ping_timestamp",
				String.valueOf(value));
	}

	public void saveUserSelectedGroup(int userID, int groupID) {
		savePreferenceValue("seleced_group_"
				+ userID, String.valueOf(groupID));
	}

	/**
	 * Writes the same push_mqtt_ping_timestamp key as setMQTTPingCheckTimestamp, using the current
	 * wall-clock time in milliseconds.
	 */
	public void refreshMQTTPingCheckTimestamp() {
		savePreferenceValue("push_mqtt_ping_timestamp",
				String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Returns -1 when no group has been saved for the user.
	 */
	public int getUserSelectedGroup(int userID) {
		String value = readPreferenceValue("seleced_group_"
				+ userID);
		if (null != value && !"".equals(value)) {
			return Integer.parseInt(value);
		}
		return -1;
	}

	public String getCircleMessageDraft(int subDomainID) {
		return readPreferenceValue("circle_message_draft_"
				+ subDomainID);
	}

	public void saveCircleMessageDraft(String content, int subDomainID) {
		savePreferenceValue("circle_message_draft_"
				+ subDomainID, content);
	}

	public void clearCircleMessageDraft(int subDomainID) {
		removePreferenceValue("circle_message_draft_"
				+ subDomainID);
	}

	public String getStrongBoxMessageDraft(int accountId) {
		return readPreferenceValue("strongbox_message_draft_"
				+ accountId);
	}

	public void saveStrongBoxMessageDraft(String content, int accountId) {
		savePreferenceValue("strongbox_message_draft_"
				+ accountId, content);
	}

	public void clearStrongBoxMessageDraft(int accountId) {
		removePreferenceValue("strongbox_message_draft_"
				+ accountId);
	}

	public String getCircleReplyDraft(int feedId) {
		return readPreferenceValue("circle_reply_draft_"
				+ feedId);
	}

	public void saveCircleReplyDraft(String content, int feedId) {
		savePreferenceValue("circle_reply_draft_"
				+ feedId, content);
	}

	public void clearCircleReplyDraft(int feedId) {
		removePreferenceValue("circle_reply_draft_"
				+ feedId);
	}

	public String getCircleShareDraft(int feedId) {
		return readPreferenceValue("circle_share_draft_"
				+ feedId);
	}

	public void saveCircleShareDraft(String content, int feedId) {
		savePreferenceValue("circle_share_draft_"
				+ feedId, content);
	}

	public void clearCircleShareDraft(int feedId) {
		removePreferenceValue("circle_share_draft_"
				+ feedId);
	}

	/**
	 * Does nothing when the account or its current identity is null. Otherwise it removes the
	 * message, reply and share draft keys built from the current identity id.
	 */
	public void clearCircleDrafts(UserAccount userAccount) {
		if (null != userAccount && null != userAccount.getCurrentIdentity()) {
			clearCircleMessageDraft(userAccount.getCurrentIdentity().getId());
			clearCircleReplyDraft(userAccount.getCurrentIdentity().getId());
			clearCircleShareDraft(userAccount.getCurrentIdentity().getId());
		}
	}

	/**
	 * Alerts default to on. Only disableMainGroupAlert writes a value (false), and
	 * enableMainGroupAlert deletes the key, so this returns true again afterwards.
	 */
	public boolean isMainGroupAlert(int userID) {
		String value = readPreferenceValue("main_group_alert_"
				+ userID);
		if (null != value && !"".equals(value)) {
			return Boolean.parseBoolean(value);
		}
		return true;
	}

	public void disableMainGroupAlert(int userID) {
		savePreferenceValue("main_group_alert_"
				+ userID, String.valueOf(false));
	}

	public void enableMainGroupAlert(int userID) {
		removePreferenceValue("main_group_alert_"
				+ userID);
	}

	public String getCircleOrder(int id) {
		return readPreferenceValue("circle_order_" + id);
	}

	public void saveCircleOrder(String value, int id) {
		savePreferenceValue("circle_order_" + id, value);
	}

	/**
	 * Key joins user and app id, e.g. userId 7 and appId "abc" give app_unread_count_7_appIDabc;
	 * an unset count reads as 0.
	 */
	public int getAppUnreadCount(String appId, int userId) {
		String value = readPreferenceValue("app_unread_count_"
				+ userId + "_appID" + appId);
		if (null != value && !"".equals(value)) {
			return Integer.parseInt(value);
		}
		return 0;
	}

	public void saveAppUnreadCount(String appId, int userId, int count) {
		savePreferenceValue("app_unread_count_" + userId
				+ "_appID" + appId, String.valueOf(count));
	}

	/**
	 * saveAppHide writes only true and resetAppHide deletes the key, so the stored value is either
	 * "true" or absent, and absent reads as not hidden.
	 */
	public boolean isAppHide(int userId, String appId) {
		String value = readPreferenceValue("app_hide_"
				+ userId + "_appID" + appId);
		if (null != value && !"".equals(value)) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	public void saveAppHide(int userId, String appId) {
		savePreferenceValue("app_hide_" + userId
				+ "_appID" + appId, String.valueOf(true));
	}

	/**
	 * 清除app隐藏标识
	 * 
	 * @param userId
	 * @param appId
	 */
	public void resetAppHide(int userId, String appId) {
		removePreferenceValue("app_hide_" + userId
				+ "_appID" + appId);
	}
	
	/**
	 * 返回Conversation最后一条消息的Id
	 * 
	 * @param conversationId
	 */
	public int getConversationLastMessageID(int conversationId) {
		// Returns -1 when no id has been stored for the conversation.
		String value = readPreferenceValue("conversation_last_message_id_"
				+ conversationId);
		if (null != value && !"".equals(value)) {
			return Integer.parseInt(value);
		}
		return -1;
	}

	/**
	 * 更新Conversation最后一条消息的Id
	 * 
	 * @param messageID
	 * 
	 * @param conversationID
	 *            会话Id
	 */
	private void saveConversationLastMessageID(int messageID,
			int conversationID) {

		MXLog.log("mxpush",
				"[MXPreferenceEngine] [saveConversationLastMessageID]messageID:"
						+ messageID);
		savePreferenceValue(
				"conversation_last_message_id_"
						+ conversationID, String.valueOf(messageID));
	}

	/**
	 * 获取Conversation最后一条消息的Seq
	 * 
	 * @param conversationID
	 */
	public int getConversationLastMessageSeq(int conversationID) {
		// Returns -1 when no seq has been stored for the conversation.
		String value = readPreferenceValue("conversation_last_message_seq_"
				+ conversationID);
		if (null != value && !"".equals(value)) {
			return Integer.parseInt(value);
		}
		return -1;
	}

	/**
	 * 更新Conversation最后一条消息的seq值
	 * 
	 * @param seq
	 * 
	 * @param conversationID
	 *            会话Id
	 */
	private void saveConversationLastMessageSeq(int seq, int conversationID) {
		MXLog.log("mxpush",
				"[MXPreferenceEngine] [saveConversationLastMessageSeq]seq:"
						+ seq);
		savePreferenceValue(
				"conversation_last_message_seq_"
						+ conversationID, String.valueOf(seq));
	}

	/**
	 * 保存会话的最后一条消息的ID和SEQ
	 * 
	 * @param messageID
	 * @param seq
	 * @param conversationID
	 */
	public void saveConversationLastMessageInfo(int messageID, int seq,
			int conversationID) {
		// The id and the seq are two independent rows, keyed conversation_last_message_id_N and
		// conversation_last_message_seq_N.
		saveConversationLastMessageID(messageID, conversationID);
		saveConversationLastMessageSeq(seq, conversationID);
	}

	/**
	 * 获取会话的最后一条消息的ID和SEQ
	 * 
	 * @param conversationID
	 */
	public int[] getConversationLastMessageInfo(int conversationID) {

		// Element 0 is the id and element 1 the seq, each -1 if unset; e.g. after
		// saveConversationLastMessageInfo(90, 5, 3), conversation 3 yields {90, 5}.
		return new int[] { getConversationLastMessageID(conversationID),
				getConversationLastMessageSeq(conversationID) };
	}

	/**
	 * Writes only true; clearContactRefreshMark deletes the key, so checkContactRefreshMark
	 * returns false again.
	 */
	public void saveContactRefreshMark(int subDomainID) {
		savePreferenceValue("contact_refresh_"
				+ subDomainID, String.valueOf(true));
	}

	public void clearContactRefreshMark(int subDomainID) {
		removePreferenceValue("contact_refresh_"
				+ subDomainID);
	}

	public boolean checkContactRefreshMark(int subDomainID) {
		String value = readPreferenceValue("contact_refresh_"
				+ subDomainID);
		if (null != value && !"".equals(value)) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	public boolean getWebDebugFlag() {
		String value = readPreferenceValue("debug_web_debug_flag");
		if (null != value && !"".equals(value)) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	public void saveWebDebugFlag(boolean open) {
		savePreferenceValue("debug_web_debug_flag",
				String.valueOf(open));
	}

	/**
	 * Returns null when unset; no default address is supplied.
	 */
	public String getWebDebugOutputAddress() {
		return readPreferenceValue("debug_web_debug_output_address");
	}

	public void saveWebDebugOutputAddress(String address) {
		savePreferenceValue(
				"debug_web_debug_output_address",
				address);
	}

	/**
	 * A missing or empty value maps to FontStyle.Base. A stored name that no longer matches an
	 * enum constant makes valueOf throw IllegalArgumentException, so saved names must stay in step
	 * with FontStyle.
	 */
	public FontStyle getFontSize(int userId) {
		String value = readPreferenceValue("ui_font_size_"
				+ userId);
		if (TextUtils.isEmpty(value)) {
			value = FontStyle.Base.name();
		}
		return FontStyle.valueOf(value);
	}

	/**
	 * Stores the enum constant's name, which getFontSize turns back into the constant with
	 * valueOf.
	 */
	public void saveFontSize(FontStyle fontStyle, int userId) {
		savePreferenceValue("ui_font_size_" + userId,
				fontStyle.name());

	}

	public String getLicenseFeature(int userId) {
		return readPreferenceValue("user_license_feature_"
				+ userId);
	}

	public void saveLicenseFeature(String content, int userId) {
		savePreferenceValue("user_license_feature_"
				+ userId, content);
	}

	public void saveWebZoomLevel(int zoomLevel, int userID) {
		savePreferenceValue("mx_web_zoon_level_"
				+ userID, String.valueOf(zoomLevel));
	}

	/**
	 * Reads by the account's account id and returns the string "100" when the account is null or
	 * nothing is stored, so callers always get a value.
	 */
	public String getWebZoomLevel(UserAccount userAccount) {
		String level = null;
		if (userAccount != null) {
			level = readPreferenceValue("mx_web_zoon_level_"
					+ userAccount.getAccount_id());
		}
		if (TextUtils.isEmpty(level)) {
			level = "100";
		}
		return level;
	}

	/**
	 * Returns null when no push host config has been saved; clearPushServerConfig deletes the key.
	 */
	public String getPushServerConfig() {
		return readPreferenceValue("push_host_config");
	}

	public void savePushServerConfig(String config) {
		savePreferenceValue("push_host_config", config);
	}

	public void clearPushServerConfig() {
		removePreferenceValue("push_host_config");
	}

	public String getHttpServerConfig() {
		return readPreferenceValue("http_host_config");
	}

	public void saveHttpServerConfig(String config) {
		savePreferenceValue("http_host_config", config);
	}

	/**
	 * Rebuilds the token by passing the stored JSON to UserToken.convert. saveUserToken writes it
	 * with fastjson's toJSONString, so the two formats must stay compatible. Returns null when
	 * nothing is stored.
	 */
	public UserToken getUserToken() {
		String json = readPreferenceValue("preference_user_token");
		if (json != null && !"".equals(json)) {
			UserToken userToken = new UserToken();
			userToken.convert(json);
			return userToken;
		}
		return null;
	}

	public void saveUserToken(UserToken token) {
		savePreferenceValue("preference_user_token",
				JSON.toJSONString(token));
	}

	public void deleteUserToken() {
		removePreferenceValue("preference_user_token");
	}

	/**
	 * write the init flag into init_flag
	 */
	public void writeSQLToOpenDB() {
		// Inserts an is_init value of 1 into the init_flag table under the same instance lock as
		// other queries. Failures are logged and swallowed.
		synchronized (uniqueInstance) {
			try {
				mDatabase
						.execSQL(
								"INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)",
								new Object[] {});
			} catch (Exception e) {
				MXLog.log("mxdebug",
						"MXPreferenceEngine [writeSQLToOpenDB]Exception:"
								+ e.getMessage());
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Copies old settings into the table under the newer underscore-separated keys. replaceFirst
	 * rewrites each recognised prefix once, e.g. call_remind_enable42 becomes
	 * call_remind_enable_42, and the value is re-saved as a string. Keys with other prefixes are
	 * skipped, and the SharedPreferences entries themselves are not removed here.
	 */
	public void migratePreferenceValue() {
		SharedPreferences preferences = mContext.getSharedPreferences(
				"com.welbefen.kit.conversation.preference", Context.MODE_PRIVATE);
		Map<String, ?> map = preferences.getAll();

		if (map != null && !map.isEmpty()) {
			Set<String> keys = map.keySet();
			for (String key : keys) {
				if (key.startsWith("conversation_last_message_id")) {
					// The casts expect the type each value was saved with in SharedPreferences
					// (Integer here; Boolean, String or Long below). A value of another type
					// throws ClassCastException out of this method.
					int value = (Integer) map.get(key);
					savePreferenceValue(key.replaceFirst(
							"conversation_last_message_id",
							"conversation_last_message_id_"),
							String.valueOf(value));
				}
			}
		}

		preferences = mContext.getSharedPreferences(
				"com.welbefen.kit.system.preference", Context.MODE_PRIVATE);
		map = preferences.getAll();
		if (map != null && !map.isEmpty()) {
			Set<String> keys = map.keySet();
			for (String key : keys) {
				// The branches test startsWith in order. None of these prefixes is a prefix of
				// another, so each key matches at most one branch.
				if (key.startsWith("call_remind_enable")) {
					boolean value = (Boolean) map.get(key);
					savePreferenceValue(key.replaceFirst("call_remind_enable",
							"call_remind_enable_"), String.valueOf(value));
				} else if (key.startsWith("contacts_data_version")) {
					String value = (String) map.get(key);
					savePreferenceValue(key.replaceFirst(
							"contacts_data_version",
							"contacts_data_version_"), value);
				} else if (key.startsWith("contacts_data_date")) {
					String value = (String) map.get(key);
					savePreferenceValue(key.replaceFirst("contacts_data_date",
							"contacts_data_date_"), value);
				} else if (key.startsWith("contacts_data_size")) {
					long value = (Long) map.get(key);
					savePreferenceValue(key.replaceFirst("contacts_data_size",
							"contacts_data_size_"), String.valueOf(value));
				} else if (key.startsWith("main_group_alert")) {
					boolean value = (Boolean) map.get(key);
					savePreferenceValue(key.replaceFirst("main_group_alert",
							"main_group_alert_"), String.valueOf(value));
				} else if (key.startsWith("seleced_group")) {
					int value = (Integer) map.get(key);
					savePreferenceValue(key.replaceFirst("seleced_group",
							"seleced_group_"), String.valueOf(value));
				} else if (key.startsWith("circle_message_draft")) {
					String value = (String) map.get(key);
					savePreferenceValue(key.replaceFirst(
							"circle_message_draft", "circle_message_draft_"),
							value);
				} else if (key.startsWith("circle_reply_draft")) {
					String value = (String) map.get(key);
					savePreferenceValue(key.replaceFirst("circle_reply_draft",
							"circle_reply_draft_"), value);
				} else if (key.startsWith("circle_share_draft")) {
					String value = (String) map.get(key);
					savePreferenceValue(key.replaceFirst("circle_share_draft",
							"circle_share_draft_"), value);
				} else if (key.startsWith("circle_order")) {
					String value = (String) map.get(key);
					savePreferenceValue(key.replaceFirst("circle_order",
							"circle_order_"), value);
				}
			}
		}

		// 获取老版本中的Token数据
		UserToken token = (UserToken) WBSysUtils.readObj("user_token");
		// A token kept as a serialized object is saved again as JSON through saveUserToken; the
		// deleteObj call below runs whether or not one was found.
		if (token != null) {
			saveUserToken(token);
		}
		WBSysUtils.deleteObj("user_token");
	}

	/**
	 * True when WBSysUtils.checkDBExists reports no PREFERENCE_CIPHERED.db; readPreferenceValue
	 * and isReday check this before using the handle.
	 */
	private boolean isDBNotExist() {
		boolean exist = WBSysUtils
				.checkDBExists("PREFERENCE_CIPHERED.db");
		// 数据库不存在
		return !exist;
	}
	
	/**
	 * 设置纵横屏
	 * @param value
	 * @param userId
	 */
	public void setScreenOrientation(int userId, boolean value) {
		savePreferenceValue("preference_user_screen_orientation_" + userId,String.valueOf(value));
	}

	/**
	 * 获取纵横屏
	 * @param userId
	 */
	public boolean getScreenOrientation(int userId) {
		String value = readPreferenceValue("preference_user_screen_orientation_"+userId);
		// A missing or empty value reads as false.
		return TextUtils.isEmpty(value)?false:Boolean.valueOf(value);
	}

	
	/**
	 * 设置桌面端在线状态的显示与隐藏
	 * @param userId
	 * @param status
	 */
	public void setDesktopLoginStatus(int userId, boolean status) {
		savePreferenceValue("preference_desktop_login_status_" + userId, String.valueOf(status));
		
	}

	/**
	 * 获取桌面端在线状态
	 * @param userId
	 */
	public boolean getDesktopLoginStatus(int userId) {
		String value = readPreferenceValue("preference_desktop_login_status_" + userId);
		// Defaults to true, so the desktop status counts as shown until a value is saved.
		return TextUtils.isEmpty(value)?true:Boolean.valueOf(value);
	}

	/**
	 * 设置Fromlastseen开始计算的时间戳
	 * @param currentTimestamp
	 */
	public void setFromlastseenStartTime(long currentTimestamp) {
		savePreferenceValue("PREFERENCE_FROMLASTSEEN_START_TIMESTAMP", String.valueOf(currentTimestamp));
	}

	/**
	 * 获取心跳控制Fromlastseen开始计算的时间戳
	 */
	public long getFromlastseenTimestamp() {
		String value = readPreferenceValue("PREFERENCE_FROMLASTSEEN_START_TIMESTAMP");
		if (null != value && !"".equals(value)) {
			return Long.parseLong(value);
		}
		// Returns -1 when no start timestamp has been stored.
		return -1;
		
	}

	/**
	 * 设置fromlastseen值
	 * @param fromlastseen
	 */
	public void setFromlastseenTimestamp(long fromlastseen) {
		// Writes the same PREFERENCE_FROMLASTSEEN_START_TIMESTAMP key as setFromlastseenStartTime,
		// so getFromlastseenTimestamp returns whichever of the two ran last.
		savePreferenceValue("PREFERENCE_FROMLASTSEEN_START_TIMESTAMP", String.valueOf(fromlastseen));
	}
	
	
	public String getVpnServerConfig() {
		return readPreferenceValue("vpn_server_host_config");
	}

	public void saveVpnServerConfig(String config) {
		savePreferenceValue("vpn_server_host_config", config);
	}

	public void clearVpnServerConfig() {
		removePreferenceValue("vpn_server_host_config");
	}

	public boolean getVpnEnable() {
		String value = readPreferenceValue("vpn_enable_config");
		// Boolean.valueOf gives true only for "true", ignoring case; any other stored text reads
		// as false.
		if(!TextUtils.isEmpty(value)) {
			return Boolean.valueOf(value);
		} else {
			// When no choice has been stored, the result comes from WBSysUtils.checkVPNExit
			// instead of a fixed default.
			return WBSysUtils.checkVPNExit();
		}
	}

	public void setVpnEnable(boolean enable) {
		savePreferenceValue("vpn_enable_config", String.valueOf(enable));
	}

	/**
	 * 保存当前域Id
	 * @param domainId
	 * @param accountId
	 */
	public void saveCurrentDomain(int domainId, int accountId) {
		savePreferenceValue("PREFERENCE_DOMAIN_CURRENT_" + accountId, String.valueOf(domainId));
	}

	/**
	 * 获取当前域Id
	 */
	public int getCurrentDomain(int accountId) {
		String value = readPreferenceValue("PREFERENCE_DOMAIN_CURRENT_" + accountId);
		// Returns -1 when no domain has been stored for the account.
		return TextUtils.isEmpty(value)?-1:Integer.valueOf(value);
		
	}

	/**
	 * 获取最后的未读消息ID，-1为无未读消息
	 */
	public int getLastUnreadMessageID(int accountId) {
		String value = readPreferenceValue("PREFERENCE_LAST_UNREAD_MESSAGE_ID_" + accountId);
		if (null != value && !"".equals(value)) {
			return Integer.parseInt(value);
		}
		// Returns -1 when nothing is stored, which the getter's doc treats as no unread message.
		return -1;
	}

	/**
	 * 保存最后的未读消息ID
	 * @param messageID
	 * @param accountId 
	 */
	public void saveLastUnreadMessageID(int accountId, int messageID) {
		savePreferenceValue("PREFERENCE_LAST_UNREAD_MESSAGE_ID_" + accountId, String.valueOf(messageID));
	}

	public void savePanSyncTime(int accountId, long timestamp) {
		// Uses a hyphen before the account id, e.g. account 5 gives preference_pan_sync_time-5,
		// unlike the underscore keys elsewhere.
		savePreferenceValue("preference_pan_sync_time-" + accountId, String.valueOf(timestamp));
	}

	public long getPanSyncTime(int accountId) {
		String value = readPreferenceValue("preference_pan_sync_time-" + accountId);
		long result = 0;
		try{
			// Long.valueOf throws NumberFormatException for a null or non-numeric value. The catch
			// logs it and leaves result at 0, so an account with no sync reads as time 0.
			result = Long.valueOf(value);
		}catch (Exception e){
			MXLog.e("mx_app_warning", e);
		}
		return result;
	}
	public void savePanSortType(int accountId, int sortType) {
		savePreferenceValue("preference_pan_sort_type-" + accountId, String.valueOf(sortType));
	}

	public int getPanSortType(int accountId) {
		String value = readPreferenceValue("preference_pan_sort_type-" + accountId);
		int result = -1;
		try{
			// Same pattern as getPanSyncTime, but a missing or unparsable value leaves the
			// fallback of -1.
			result = Integer.valueOf(value);
		}catch (Exception e){
			MXLog.e("mx_app_warning", e);
		}
		return result;
	}
	
	public void saveWebviewCacheEnable(boolean enable) {
		savePreferenceValue("web_cache_enable", String.valueOf(enable));
	}

	public boolean isWebviewCacheEnable() {
		String value = readPreferenceValue("web_cache_enable");
		if (null != value && !"".equals(value)) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}
	
	public void saveLastPositon(String keyName, int position) {
		// The key is keyName followed directly by the current identity id, e.g. "list_pos" and
		// identity 12 give "list_pos12". Both methods need a logged-in user with a current
		// identity.
		savePreferenceValue(keyName + MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId(), String.valueOf(position));
	}

	public int getLastPosition(String keyName) {
		// Returns -1 when no position has been saved under this name for the current identity.
		String value = readPreferenceValue(keyName + MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId());
		if (null != value && !"".equals(value)) {
			return Integer.parseInt(value);
		}
		return -1;
	}

	public void saveMqttConnectStatus(int status) {
		synchronized (mqttStatusLock) {
			savePreferenceValue(
					MXSharePreferenceEngine.MX_SHARED_PREFRENCE_MQTT_CONNECT_STATUS,
					String.valueOf(status));
		}
	}

	public int getMqttConnectStatus() {
		synchronized (mqttStatusLock) {
			String value = readPreferenceValue(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_MQTT_CONNECT_STATUS);
			if (TextUtils.isEmpty(value)) {
				// Nothing stored is reported as Constant.LastMqttStatus.LOST.
				return Constant.LastMqttStatus.LOST;
			}
			return Integer.parseInt(value);
		}
	}

	public void saveMqttConnectLostTimeStmap(long value) {
		synchronized (mqttStatusLock) {
			savePreferenceValue(
					MXSharePreferenceEngine.MX_SHARED_PREFRENCE_MQTT_CONNECT_LOST_TIME,
					String.valueOf(value));
		}
	}

	public long getMqttConnectLostTimeStmap() {
		synchronized (mqttStatusLock) {
			String value = readPreferenceValue(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_MQTT_CONNECT_LOST_TIME);
			// Returns 0 when no lost time has been stored.
			if (TextUtils.isEmpty(value)) {
				return 0;
			}
			return Long.parseLong(value);
		}
	}
}

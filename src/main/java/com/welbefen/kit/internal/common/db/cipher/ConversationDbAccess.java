/*
 * Opens the encrypted conversation store, builds its schema and moves it forward through a fixed
 * list of version steps. Each ConversationDbAccess instance counts itself in a static reference
 * count and shares one static DatabaseHelper, which close() releases when the count reaches zero.
 * getDatabase opens the file by trying a sequence of keys and rekeys it to the newest one. For a
 * new file the helper creates the base tables, imports an older CONVERSATION.db when one exists,
 * then replays every upgrade step from version 0.
 */
package com.welbefen.kit.internal.common.db.cipher;

import android.content.Context;
import android.util.Log;

import com.welbefen.kit.MXKitDBCipherMigrater;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import net.sqlcipher.database.SQLiteDatabase;

public class ConversationDbAccess {
	/**
	 * Stored schema version. It is also the last entry of dbVersions, and onUpgrade only runs
	 * steps listed there.
	 */
	public static final int DATABASE_VERSION = 68100000;
	public static final String DATABASE_NAME = "CONVERSATION_CIPHERED.db";
	/**
	 * Number of instances not yet closed. It changes only under lock.
	 */
	private static int refCount = 0;
	private static DatabaseHelper helper;
	/**
	 * Ordered upgrade steps. onUpgrade finds oldVersion here and runs every later entry in array
	 * order, so a new step must be appended here and also given its own case. Entries 0, 1 and 2
	 * have no case and serve only as starting points.
	 */
	private static Integer[] dbVersions = { 0, 1, 2, 52923, 53300, 53400, 53505, 53725, 53800, 53800001, 53800002, 60000000,
			62000000, 62100000, 62300000, 62304000, 62400000, 62600000, 62700000, 64000000, 64000001, 64100000, 66100000,
			66100001, 67000000, DATABASE_VERSION };
	private static Object lock = new Object();
	/**
	 * Per-instance flag that keeps close() and finalize() from decrementing refCount twice for the
	 * same instance.
	 */
	private boolean isOpened;

	public ConversationDbAccess(Context context) {
		// The count increment and the creation of the shared helper happen under one lock, so
		// concurrent constructors create a single helper.
		synchronized (lock) {
			refCount++;
			isOpened = true;
			if (helper == null)
				helper = new DatabaseHelper(context);
		}
	}

	/**
	 * Returns a writable database opened with the newest key, or null when every attempt fails.
	 * Example: for a file still keyed with the getDBCipherKey value, the first open throws and the
	 * second succeeds. changePassword then rekeys the file to newPwd and it is reopened with
	 * newPwd, so later calls succeed on the first try.
	 */
	public SQLiteDatabase getDatabase(Context context) {
		if (helper == null)
			helper = new DatabaseHelper(context);
		String pwd;
		String newPwd;
		SQLiteDatabase database = null;

		pwd = WBSysUtils.getDBCipherKey(context);
		newPwd = WBSysUtils.getUniqueIdentifierByPre(context);
		try {
			// First attempt uses the newest key. A wrong key surfaces as an exception, which is
			// caught so the next key can be tried.
			database = helper.getWritableDatabase(newPwd);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (database == null) {
			try {
				database = helper.getWritableDatabase(pwd);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (database == null) {

				try {
					// Last attempt passes an empty string as the passphrase. If that opens the
					// file, it is rekeyed to newPwd and reopened with it, the same as the branch
					// below.
					database = helper.getWritableDatabase("");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (database != null) {
					database.changePassword(newPwd);
					database = helper.getWritableDatabase(newPwd);
				}
			} else {
				database.changePassword(newPwd);
				database = helper.getWritableDatabase(newPwd);
			}
		}
		return database;
	}

	/**
	 * Releases this instance's share of the helper. The helper itself closes only when the last
	 * open instance closes. It stays assigned, so a later instance reuses the same object.
	 */
	public void close() {
		if (!isOpened) {
			return;
		}
		synchronized (lock) {
			refCount--;
			isOpened = false;
			if (refCount <= 0 && helper != null)
				helper.close();
		}
	}

	/**
	 * Fallback for instances dropped without close(), so the shared count can still reach zero.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (isOpened) {
			close();
		}
		super.finalize();
	}

	private static class DatabaseHelper extends BaseDatabaseHelper {

		/**
		 * Registers DATABASE_NAME at DATABASE_VERSION. SQLiteOpenHelper then calls onCreate for a
		 * missing file and onUpgrade when the stored version is lower.
		 */
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			MXLog.log("mxdebug", "DBStoreHelper [DatabaseHelper]Create finish");
		}

		/**
		 * Creates tables in their base shape, then runs doDBMigrate and onUpgrade from 0. A new
		 * file therefore gets later columns through the same steps that existing files use, and
		 * each added column is defined in one place only.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 会话表
			db.execSQL("CREATE TABLE conversation_list (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER, "
					+ "conversation_name TEXT, creator_id INTEGER, current_user_id INTEGER, feed_id INTEGER, "
					+ "interlocutor_user_ids TEXT, last_msg_id INTEGER, last_msg_system TEXT, last_msg_sender_id INTEGER, "
					+ "last_msg_type TEXT, last_msg_text TEXT, last_msg_att_id INTEGER, last_msg_att_catalog TEXT, last_msg_att_title TEXT, "
					+ "last_msg_article_title TEXT, ocu_id INTEGER, update_at TEXT, msg_count INTEGER, unread_msg_count INTEGER, multi_user TEXT, "
					+ "type TEXT, web_url TEXT, api_url TEXT, top_at TEXT, display_order INTEGER, is_draft TEXT, graph_id TEXT, "
					+ "graph_json TEXT, last_msg_state INTEGER, is_notify TEXT, avatar_url TEXT, state INTEGER, draft_text TEXT, "
					+ "catalog_id TEXT, interlocutor_user_names TEXT, vip_user_ids TEXT, message_order TEXT, custom_key TEXT, EXT_1 TEXT, "
					+ "EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT, EXT_6 TEXT, EXT_7 TEXT, EXT_8 TEXT, EXT_9 TEXT, EXT_10 TEXT)");

			db.execSQL("CREATE INDEX c_id ON conversation_list(conversation_id ASC)");
			db.execSQL("CREATE INDEX u_id ON conversation_list(current_user_id ASC)");
			db.execSQL("CREATE INDEX iu_id ON conversation_list(interlocutor_user_ids ASC)");
			// The unique key pairs conversation_id with current_user_id, so one file can hold the
			// same conversation once per signed-in user. A second insert of the same pair is
			// rejected unless the statement resolves the conflict.
			db.execSQL("CREATE UNIQUE INDEX conversation_key ON conversation_list(conversation_id, current_user_id)");

			// 消息表
			db.execSQL("CREATE TABLE message_list (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER, conversation_id INTEGER, "
					+ "current_user_id INTEGER, sender_id INTEGER, type TEXT, "
					+ "created_at TEXT, message_type TEXT, body_text TEXT, article_count INTEGER, "
					+ "articles_json TEXT, content_type TEXT, file_id INTEGER, icon TEXT, name TEXT, "
					+ "size INTEGER, duration INTEGER, new_flag TEXT, download_url TEXT, open_preview_url TEXT, "
					+ "preview TEXT, preview_url TEXT, thumbnail_url TEXT, system TEXT, state TEXT, "
					+ "local_attach TEXT, graph_json TEXT, file_upload_start_index TEXT, original_image TEXT, owa_url TEXT, "
					+ "EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT, EXT_6 TEXT, EXT_7 TEXT, EXT_8 TEXT, "
					+ "EXT_9 TEXT, EXT_10 TEXT)");

			db.execSQL("CREATE INDEX m_c_id ON message_list(conversation_id ASC)");
			db.execSQL("CREATE INDEX m_u_id ON message_list(current_user_id ASC)");
			// Messages follow the same rule, unique per (message_id, current_user_id).
			db.execSQL("CREATE UNIQUE INDEX conversation_message_key ON message_list(message_id, current_user_id)");

			// 联系人表

			db.execSQL("CREATE TABLE personal_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT, current_user_id INTEGER, "
					+ "person_id INTEGER, person_name TEXT, mobile_number TEXT, "
					+ "preferred_mobile TEXT, pinyin TEXT, short_pinyin TEXT, role_code INTEGER, avatar_url TEXT, "
					+ "department_name TEXT, email TEXT, work_number TEXT, call_phones TEXT, login_name TEXT, "
					+ "email_exts TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, "
					+ "EXT_5 TEXT, EXT_6 TEXT, EXT_7 TEXT, EXT_8 TEXT, EXT_9 TEXT, EXT_10 TEXT)");
			db.execSQL("CREATE INDEX pc_pn_si ON personal_contact_list(person_name ASC)");
			db.execSQL("CREATE INDEX pc_mn_si ON personal_contact_list(mobile_number ASC)");
			db.execSQL("CREATE INDEX pc_pmn_si ON personal_contact_list(preferred_mobile ASC)");
			db.execSQL("CREATE INDEX pc_py_si ON personal_contact_list(pinyin ASC)");
			db.execSQL("CREATE INDEX pc_spy_si ON personal_contact_list(short_pinyin ASC)");

			// 公共联系人表

			db.execSQL("CREATE TABLE ocu_info_list (id INTEGER PRIMARY KEY AUTOINCREMENT, current_user_id INTEGER, "
					+ "public_person_id INTEGER, person_name TEXT, role_code INTEGER, avatar_url TEXT, "
					+ "signature TEXT, ocu_json TEXT, display_order TEXT, ocu_type TEXT, "
					+ "EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, "
					+ "EXT_5 TEXT, EXT_6 TEXT, EXT_7 TEXT, EXT_8 TEXT, EXT_9 TEXT, EXT_10 TEXT)");
			db.execSQL("CREATE INDEX o_p_id ON ocu_info_list(public_person_id ASC)");
			db.execSQL("CREATE INDEX o_c_id ON ocu_info_list(current_user_id ASC)");
			db.execSQL("CREATE UNIQUE INDEX ocu_info_key ON ocu_info_list(public_person_id, current_user_id)");

			// 电邮联系人表

			db.execSQL("CREATE TABLE mail_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
					+ "address TEXT, user_id INTEGER, user_avatar TEXT, "
					+ "type TEXT, update_at TEXT, current_user_id INTEGER, "
					+ "EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT, EXT_6 TEXT, EXT_7 TEXT, EXT_8 TEXT, "
					+ "EXT_9 TEXT, EXT_10 TEXT)");
			db.execSQL("CREATE INDEX a_i ON mail_contact_list(address ASC)");

			// APP中心表

			db.execSQL("CREATE TABLE appstore_app_list (id INTEGER PRIMARY KEY AUTOINCREMENT, oid INTEGER, type INTEGER, "
					+ "current_user_id INTEGER, android_launcher TEXT, "
					+ "app_id TEXT, description TEXT, avatar_url TEXT, is_default_install char(1), show_in_flipper char(1), "
					+ "name TEXT, version TEXT, version_code INTEGER, network_id INTEGER, app_order INTEGER, "
					+ "package_name TEXT, upgrade_info_url TEXT, url TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, "
					+ "EXT_5 TEXT, EXT_6 TEXT, EXT_7 TEXT, EXT_8 TEXT, EXT_9 TEXT, EXT_10 TEXT)");

			// Same columns and the same five single-column indexes as personal_contact_list, kept
			// as a separate table.
			db.execSQL("CREATE TABLE vip_contact_list (id INTEGER PRIMARY KEY AUTOINCREMENT, current_user_id INTEGER, "
					+ "person_id INTEGER, person_name TEXT, mobile_number TEXT, "
					+ "preferred_mobile TEXT, pinyin TEXT, short_pinyin TEXT, role_code INTEGER, avatar_url TEXT, "
					+ "department_name TEXT, email TEXT, work_number TEXT, call_phones TEXT, login_name TEXT, "
					+ "email_exts TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, "
					+ "EXT_5 TEXT, EXT_6 TEXT, EXT_7 TEXT, EXT_8 TEXT, EXT_9 TEXT, EXT_10 TEXT)");
			db.execSQL("CREATE INDEX vp_pn_si ON vip_contact_list(person_name ASC)");
			db.execSQL("CREATE INDEX vp_mn_si ON vip_contact_list(mobile_number ASC)");
			db.execSQL("CREATE INDEX vp_pmn_si ON vip_contact_list(preferred_mobile ASC)");
			db.execSQL("CREATE INDEX vp_py_si ON vip_contact_list(pinyin ASC)");
			db.execSQL("CREATE INDEX vp_spy_si ON vip_contact_list(short_pinyin ASC)");
			// 创建完成标志表
			db.execSQL("CREATE TABLE init_flag (is_init INTEGER)");
			// 数据迁移
			doDBMigrate(db);
			// 数据库升级
			onUpgrade(db, 0, DATABASE_VERSION);
		}

		/**
		 * Runs, inside one transaction, every step after oldVersion in dbVersions. newVersion is
		 * not read, so the target is always the end of the list. Example: oldVersion 62600000 is
		 * at index 17, so the eight steps from 62700000 through 68100000 run. An oldVersion
		 * missing from the list leaves begin at 0 and replays every step.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				db.beginTransaction();
				int begin = 0;
				for (int i = 0; i < dbVersions.length; i++) {
					int version = dbVersions[i];
					if (version == oldVersion) {
						begin = i;
						break;
					}
				}
				// Execution order comes from the array, not from the case layout. For example,
				// 64000001 runs before 64100000 even though its case is written later.
				for (int i = begin + 1; i < dbVersions.length; i++) {
					int version = dbVersions[i];
					switch (version) {
						case 52923:
							fixAddFollowedBy(db);
							break;
						case 53300:
							appCenterCategroy(db);
							break;
						case 53400:
							contactPermissionSupport(db);
							break;
						case 53505:
							contactDeptCodeSupport(db);
							break;
						case 53725:
							fixChatInvitationConfirm(db);
							break;
						case 53800:
							appCenterSize(db);
							break;
						// These two steps rerun the department columns only for files already at
						// or past the preceding release. A new file arrives with oldVersion 0, so
						// both are skipped.
						case 53800001:
							if (oldVersion >= 53800) {
								contactDeptCodeSupport(db);
							}
							break;
						case 53800002:
							if (oldVersion >= 53800001) {
								contactDeptCodeSupport(db);
							}
							break;
						// Reapplies the department columns. Where they already exist, the first
						// ALTER fails inside contactDeptCodeSupport and is logged. messageRepair
						// still runs because each helper has its own try block.
						case 60000000:
							contactDeptCodeSupport(db);
							messageRepair(db);
							break;
						// Needs an oldVersion above 60000000. No listed version below 62000000
						// passes this test, so it fires only for a version missing from
						// dbVersions, which also restarts the loop at index 0.
						case 62000000:
							if (oldVersion > 60000000) {
								contactDeptCodeSupport(db);
								messageRepair(db);
							}
							break;
						case 62100000:
							appcenterAppauth(db);
							break;
						case 62300000:
							fixChatNameModifyOnlyByAdmin(db);
							break;
						case 62304000:
							addConversationLastMessageRowId(db);
							break;
						case 62400000:
							appcenterAppHide(db);
							break;
						case 62600000:
							conversationMessageUnread(db);
							break;
						case 62700000:
							appcenterAppCommonUse(db);
							break;
						case 64000000:
							addConversationSecret(db);
							markReadSecretMessage(db);
							break;
						case 64100000:
							appcenterAppNetType(db);
							break;
						case 64000001:
							messageAddIndex(db);
							break;
						case 66100000:
							messageLocalId(db);
							break;
						case 66100001:
							messageLocalIdAddIndex(db);
							break;
						case 67000000:
							appcenterCategoryDepth(db);
							break;
						case 68100000:
							addConversationFixed(db);
							break;
						default:
							break;
					}
				}
				// Commit is reached only after the loop finishes. Each step helper catches its own
				// SQL errors, so one failed ALTER does not stop the steps after it.
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Adds seq, account_id and status to messages, a missing_message table unique on seq, and
		 * a version column on conversations. All statements share one try block, so the first
		 * failure skips the rest.
		 */
		private void messageRepair(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  message_list ADD COLUMN seq INTEGER not NULL DEFAULT 0");
				db.execSQL("ALTER TABLE  message_list ADD COLUMN account_id INTEGER not NULL DEFAULT 0");
				db.execSQL("ALTER TABLE  message_list ADD COLUMN status INTEGER not NULL DEFAULT 0");
				db.execSQL("CREATE TABLE  missing_message (account_id INTEGER, seq INTEGER)");
				db.execSQL("CREATE UNIQUE INDEX missing_message_key ON missing_message(seq)");
				db.execSQL("ALTER TABLE  conversation_list ADD COLUMN version INTEGER not NULL DEFAULT 0");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "messageRepair error!");
				e.printStackTrace();
			}
		}

		private void appcenterAppauth(SQLiteDatabase db) {
			try {
				// SQLite allows ADD COLUMN with NOT NULL only when a non-null default is given,
				// and existing rows receive that default, here 'false'.
				db.execSQL("ALTER TABLE  appstore_app_list ADD COLUMN auth_enable TEXT not NULL DEFAULT 'false'");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "conversation_list upgrade invite_confirm error!");
				e.printStackTrace();
			}
		}

		private void appcenterAppHide(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  appstore_app_list ADD COLUMN hidden TEXT not NULL DEFAULT 'false'");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "conversation_list upgrade invite_confirm error!");
				e.printStackTrace();
			}
		}

		private void fixAddFollowedBy(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  ocu_info_list ADD COLUMN followed_by_current TEXT");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "fixAddFollowedBy error!");
				e.printStackTrace();
			}
		}

		/**
		 * Four columns in one try block: if one already exists, the columns after it are not
		 * added.
		 */
		private void appCenterCategroy(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  appstore_app_list ADD COLUMN appsID TEXT");
				db.execSQL("ALTER TABLE  appstore_app_list ADD COLUMN bundled_install char(1)");
				db.execSQL("ALTER TABLE  appstore_app_list ADD COLUMN categories TEXT");
				db.execSQL("ALTER TABLE  appstore_app_list ADD COLUMN flipper_avatar_url TEXT");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "appCenterCategroy error!");
				e.printStackTrace();
			}
		}

		private void appCenterSize(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  appstore_app_list ADD COLUMN max_version_fingerprint TEXT");
				db.execSQL("ALTER TABLE  appstore_app_list ADD COLUMN max_version_size TEXT");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "appCenterCategroy error!");
				e.printStackTrace();
			}
		}

		public void contactPermissionSupport(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  personal_contact_list ADD COLUMN permission INTEGER");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "personal_contact_list upgrade  error!");
				e.printStackTrace();
			}
		}

		/**
		 * Called from several steps. A repeat call fails on the existing dept_code column and is
		 * only logged. If dept_code exists but dept_id does not, dept_id stays missing.
		 */
		public void contactDeptCodeSupport(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  personal_contact_list ADD COLUMN dept_code TEXT");
				db.execSQL("ALTER TABLE  personal_contact_list ADD COLUMN dept_id INTEGER");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "personal_contact_list upgrade  error!");
				e.printStackTrace();
			}
		}

		private void fixChatInvitationConfirm(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  conversation_list ADD COLUMN invite_confirm TEXT");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "conversation_list upgrade invite_confirm error!");
				e.printStackTrace();
			}
		}

		private void fixChatNameModifyOnlyByAdmin(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  conversation_list ADD COLUMN only_admin_change_name TEXT");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "conversation_list upgrade only_admin_change_name error!");
				e.printStackTrace();
			}
		}

		private void addConversationLastMessageRowId(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  conversation_list ADD COLUMN last_msg_row_id INTEGER not NULL DEFAULT 0");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "conversation_list upgrade last_msg_row_id error!");
				e.printStackTrace();
			}
		}

		/**
		 * message_marker_list is unique on message_id alone, so it keeps one marker row per
		 * message id regardless of current_user_id.
		 */
		private void conversationMessageUnread(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  message_list ADD COLUMN unread TEXT");
				db.execSQL("CREATE TABLE  message_marker_list (message_id INTEGER, current_user_id INTEGER)");
				db.execSQL("CREATE UNIQUE INDEX message_marker_key ON message_marker_list(message_id)");

			} catch (Exception e) {
				Log.e("ConversationDbAccess", "message_list upgrade unread error!");
				e.printStackTrace();
			}
		}

		public void addConversationSecret(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE conversation_list ADD COLUMN is_secret_chat TEXT");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "add conversation secret upgrade error!");
				e.printStackTrace();
			}
		}

		/**
		 * Errors here are logged without a stack trace. A failure on mark_read_time also skips
		 * is_secret_chat.
		 */
		public void markReadSecretMessage(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE message_list ADD COLUMN mark_read_time char(20)");
				db.execSQL("ALTER TABLE message_list ADD COLUMN is_secret_chat TEXT");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "add conversation message secret upgrade error!");
			}
		}

		private void appcenterAppCommonUse(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  appstore_app_list ADD COLUMN common_use TEXT not NULL DEFAULT 'Y'");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "conversation_list upgrade invite_confirm error!");
				e.printStackTrace();
			}
		}

		/**
		 * Two columns share one try block, so an existing intranet_enable column keeps
		 * internet_enable from being added.
		 */
		public void appcenterAppNetType(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE appstore_app_list ADD COLUMN intranet_enable TEXT");
				db.execSQL("ALTER TABLE appstore_app_list ADD COLUMN internet_enable TEXT");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "add conversation message secret upgrade error!");
			}
		}

		/**
		 * Composite index on (conversation_id, current_user_id). Creating it a second time raises
		 * an error that is caught and logged.
		 */
		private void messageAddIndex(SQLiteDatabase db) {
			try {
				db.execSQL("CREATE INDEX m_c_u_id ON message_list (conversation_id,current_user_id);");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "message_list upgrade m_c_u_id error!");
				e.printStackTrace();
			}
		}

		private void messageLocalId(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE message_list ADD COLUMN local_id TEXT");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Depends on the local_id column from step 66100000, which comes before it in dbVersions.
		 */
		private void messageLocalIdAddIndex(SQLiteDatabase db) {
			try {
				db.execSQL("CREATE INDEX m_l_u_id ON message_list (local_id,current_user_id);");
			} catch (Exception e) {
				Log.e("ConversationDbAccess", "message_list upgrade m_l_u_id error!");
				e.printStackTrace();
			}
		}

		/**
		 * Adds depth to app rows. Failures go through MXLog and carry no stack trace.
		 */
		private void appcenterCategoryDepth(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE appstore_app_list ADD COLUMN depth INTEGER");
			} catch (Exception e) {
				MXLog.e("ConversationDbAccess", "add conversation message secret upgrade error!");
			}

		}

		/**
		 * Imports an existing CONVERSATION.db through MXKitDBCipherMigrater, dismisses the
		 * migration dialog if it is showing, then deletes the old file. Without an old file it
		 * only writes the init_flag row. It runs against the base schema, before onUpgrade adds
		 * later columns.
		 */
		private void doDBMigrate(SQLiteDatabase db) {
			Log.e("MXKitDBCipherMigrater", "[doDBMigrate]");
			if (WBSysUtils.checkDBExists("CONVERSATION.db")) {
				MXKitDBCipherMigrater.migrateConversationDB(context, db);
				// mProgressDialog is assigned only by the task that showDBmigrateDialog posts, so
				// it can still be null here. The check keeps dismiss from being called on a
				// missing or hidden dialog.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				WBSysUtils.clearDBFile("CONVERSATION.db");
			} else {
				// 存储标志位
				db.execSQL("INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)", new Object[0]);
			}

		}

		/**
		 * Step for the current DATABASE_VERSION. A following step needs a new constant value, a
		 * new last entry in dbVersions and its own case.
		 */
		private void addConversationFixed(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE conversation_list ADD COLUMN fixed TEXT");
			} catch (Exception e) {
				MXLog.e("ConversationDbAccess", "add conversation message fixed upgrade error!");
			}
		}
	}
}

/*
 * Opens the encrypted local cache database of people through one helper shared by all instances
 * and counted per instance. getDatabase tries a chain of keys and rekeys whichever one opens. When
 * the database is first created, the helper builds the tables. It then either migrates the older
 * LOCALCACHE.db or imports a serialized person map into both the table and MXPersonCacheHolder.
 * onUpgrade adds the role_code column to version 1 databases.
 */
package com.welbefen.kit.internal.common.cache.cipher;

import android.content.Context;
import android.util.Log;

import com.welbefen.kit.MXKitDBCipherMigrater;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.BaseDatabaseHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CacheDbAccess {

	private static final String TABLE_CACHE_PERSON_LIST = "cache_person_list";

	public final static String DATABASE_NAME = "LOCALCACHE_CIPHERED.db";
	public final static int DATABASE_VERSION = 2;
	private static Object lock = new Object();
	/**
	 * Counts constructed instances that have not closed yet; the shared helper is closed when this
	 * drops to zero.
	 */
	private static int refCount = 0;
	private static DatabaseHelper helper = null;
	private boolean isOpened = false;

	/**
	 * Each instance adds one to the count and creates the shared helper if there is none yet. The
	 * helper is built from the first caller's context.
	 */
	public CacheDbAccess(Context context) {

		synchronized (lock) {
			refCount++;
			isOpened = true;

			if (helper == null) {
				helper = new DatabaseHelper(context);
			}
		}
	}

	/**
	 * The first key tried is the unique identifier, so a database already rekeyed opens on the
	 * first attempt.
	 */
	public SQLiteDatabase getDatabase(Context context) {
		String cipherKey = "";
		cipherKey = WBSysUtils.getDBCipherKey(context);
		SQLiteDatabase db = null;
		String key = "";
		key = WBSysUtils.getUniqueIdentifierByPre(context);
		try {
			db = helper.getWritableDatabase(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (db == null) {
			// Fall back to the older cipher key, then to an unencrypted database, and rekey whichever opens
			try {
				db = helper.getWritableDatabase(cipherKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (db == null) {
				try {
					db = helper.getWritableDatabase("");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Whichever key worked, the database is rekeyed to the unique-identifier key and
			// reopened with it, so later calls succeed on the first try. Returns null only when
			// every attempt failed.
			if (db != null) {
				db.changePassword(key);
				db = helper.getWritableDatabase(key);
			} else {
				return null;
			}

		}
		return db;
	}

	/**
	 * The isOpened check means each instance lowers the count at most once, even if close is
	 * called again or runs from finalize.
	 */
	public void close() {
		if (isOpened == false)
			return;

		synchronized (lock) {
			refCount--;
			isOpened = false;
			if (refCount <= 0) {
				if (helper != null)
					helper.close();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (isOpened)
			close();
		super.finalize();
	};

	private static class DatabaseHelper extends BaseDatabaseHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			initTables(db);
			doDBMigrate(db);
		}

		/**
		 * Uses the context and progress dialog inherited from BaseDatabaseHelper. If the old
		 * database file exists, its data is migrated in, the dialog is dismissed if it is showing,
		 * and the old file is deleted. Otherwise the serialized person map is imported instead.
		 */
		private void doDBMigrate(SQLiteDatabase db) {
			if (WBSysUtils.checkDBExists("LOCALCACHE.db")) {
				MXKitDBCipherMigrater.migrateCacheDB(context, db);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				WBSysUtils.clearDBFile("LOCALCACHE.db");
			} else {
				migratePersonCache(db, context);
			}

		}

		/**
		 * Only entries with a positive id and a non-empty name are saved. Both serialized objects
		 * are deleted even when nothing was read, and an init_flag row is written afterward.
		 */
		public void migratePersonCache(SQLiteDatabase db, Context context) {

			HashMap<String, WBPersonPO> preDataCache = (HashMap<String, WBPersonPO>) WBSysUtils.readObj("persons");
			if (preDataCache != null && !preDataCache.isEmpty()) {
				for (Map.Entry<String, WBPersonPO> entry : preDataCache.entrySet()) {
					WBPersonPO cachePerson = entry.getValue();
					if (cachePerson != null && cachePerson.getId() > 0 && cachePerson.getName() != null && !"".equals(cachePerson.getName())) {
						saveCachePerson(db, cachePerson);
					}
				}
			}
			WBSysUtils.deleteObj("persons");
			WBSysUtils.deleteObj("relate_persons");
			writeSQLToOpenDB(db);
		}

		/**
		 * Copies the fields into a CachePerson; the role code is not set, so it keeps
		 * CachePerson's own default.
		 */
		public void saveCachePerson(SQLiteDatabase db, WBPersonPO wbPersonPO) {
			CachePerson person = new CachePerson();
			person.setPersonID(wbPersonPO.getId());
			person.setName(wbPersonPO.getName());
			person.setPinyin(wbPersonPO.getPinyin());
			person.setShort_pinyin(wbPersonPO.getShort_pinyin());
			person.setAvatar_url(wbPersonPO.getAvatar_urlForDB());
			person.setLogin_name(wbPersonPO.getLogin_name());
			saveCachePerson(db, person);
		}

		/**
		 * The memory cache is updated before the insert, and insert errors are only printed. If
		 * the insert fails, the memory cache can hold a person that the table does not. The unique
		 * index on person_id makes INSERT OR REPLACE overwrite that person's row.
		 */
		public void saveCachePerson(SQLiteDatabase db, CachePerson person) {
			MXPersonCacheHolder.getInstance().putCachePerson(person);
			Log.i("test_role", "access|name:" + person.getLogin_name() + "|rolecode:" + person.getRole_code());
			try {
				db.execSQL("INSERT OR REPLACE INTO " + TABLE_CACHE_PERSON_LIST + " (person_id, name, pinyin, short_pinyin, avatar_url, login_name, role_code) VALUES (?, ?, ?, ?, ?, ?, ?)", new String[] { String.valueOf(person.getPersonID()), person.getName(), person.getPinyin(), person.getShort_pinyin(), person.getAvatarUrlForDB(), person.getLogin_name(), String.valueOf(person.getRole_code()) });
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * init_flag has no key or unique index, so each call adds another row.
		 */
		public void writeSQLToOpenDB(SQLiteDatabase db) {
			try {
				db.execSQL("INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)", new Object[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * New databases get role_code in the CREATE TABLE, so onUpgrade only has to add it for
		 * version 1.
		 */
		private void initTables(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_CACHE_PERSON_LIST + " (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "person_id INTEGER, " + "name TEXT, " + "pinyin TEXT, " + "short_pinyin TEXT, " + "avatar_url TEXT, " + "login_name TEXT, " + "EXT_1 TEXT, " + "EXT_2 TEXT, " + "EXT_3 TEXT, " + "EXT_4 TEXT, " + "EXT_5 TEXT, " + "role_code INTEGER)");
			db.execSQL("CREATE UNIQUE INDEX c_p_id_key ON " + TABLE_CACHE_PERSON_LIST + "(person_id)");
			db.execSQL("CREATE TABLE init_flag (" + "is_init INTEGER)");
		}

		/**
		 * Only oldVersion 1 has a step, which adds role_code. Errors are printed and not rethrown.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				db.beginTransaction();

				switch (oldVersion) {
				case 1:
					addRoleCode(db);
				}

				db.setTransactionSuccessful();
				db.endTransaction();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * NOT NULL DEFAULT 0 gives existing rows a role code of 0.
		 */
		private void addRoleCode(SQLiteDatabase db) {
			try {
				db.execSQL("ALTER TABLE  " + CacheDbAccess.TABLE_CACHE_PERSON_LIST + " ADD COLUMN role_code INTEGER not NULL DEFAULT 0");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}

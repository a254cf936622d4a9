/*
 * Opens a shared SQLCipher-encrypted key/value preference database, using one static helper for
 * all instances. Instances are reference counted under a static lock. Each constructor adds one
 * reference and creates the helper on first use, and close or finalize removes that instance's
 * reference. getDatabase tries several keys in turn and changes the password to the current key
 * whenever a fallback key succeeds. When the database file is first created, the helper builds the
 * tables, then either migrates data from a file named PREFERENCE.db or writes the init_flag marker
 * row.
 */
package com.welbefen.kit.internal.common.preference.cipher;

import android.content.Context;

import com.welbefen.kit.MXKitDBCipherMigrater;
import com.welbefen.kit.internal.common.db.cipher.BaseDatabaseHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import net.sqlcipher.database.SQLiteDatabase;

public class PreferenceDbAccess {

    /**
     * Passed to the helper as its schema version; onUpgrade is empty, so raising this number runs
     * no upgrade steps.
     */
    public final static int DATABASE_VERSION = 1;

    /**
     * Guards refCount and helper creation and closing, which all instances share.
     */
    private static Object lock = new Object();

    private static DatabaseHelper helper;

    /**
     * Number of instances constructed but not yet closed; the shared helper is closed when this
     * reaches zero.
     */
    private static int refCount = 0;

    /**
     * Per-instance flag, so each instance decrements refCount at most once, whether close is
     * called repeatedly or from finalize.
     */
    private boolean isOpened;
    public static final String DATABASE_NAME = "PREFERENCE_CIPHERED.db";

    public PreferenceDbAccess(final Context context) {

        synchronized (lock) {
            refCount++;
            isOpened = true;
            // Only the first constructor's context reaches the helper; contexts passed by later
            // instances are ignored while the helper exists.
            if (helper == null)
                helper = new DatabaseHelper(context);
        }
    }

    /**
     * Tries three keys in order: the identifier from getUniqueIdentifierByPre, then the stored
     * cipher key, then an empty string. An open that throws is printed and treated as a failure.
     * If a fallback opens the file, the password is changed to the identifier key and the file
     * reopened, so later calls succeed on the first attempt. Returns null only when all three
     * opens fail.
     */
    public SQLiteDatabase getDatabase(Context context) {
        MXLog.log("mxdebug", "PreferenceDbAccess [getDatabase]");
        String oldDbCipherKey = WBSysUtils.getDBCipherKey(context);
        MXLog.log("mxdebug", "PreferenceDbAccess [getDatabase]dbKey loaded");
        String newDbCipherKey = WBSysUtils.getUniqueIdentifierByPre(context);

        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase(newDbCipherKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db == null) {
            try {
                db = helper.getWritableDatabase(oldDbCipherKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (db == null) {
                try {
                    db = helper.getWritableDatabase("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (db == null) {
                    return null;
                }
                // Rekey, then reopen with the new key; this second open is outside any try, so its
                // exception reaches the caller.
                db.changePassword(newDbCipherKey);
                db = helper.getWritableDatabase(newDbCipherKey);
                return db;
            } else {
                db.changePassword(newDbCipherKey);
                db = helper.getWritableDatabase(newDbCipherKey);
                return db;
            }
        } else {
            return db;
        }
    }

    public void close() {

        // A repeated close, or finalize after close, returns here without touching the shared
        // count.
        if (!isOpened) {
            return;
        }
        synchronized (lock) {
            refCount--;
            isOpened = false;
            // helper stays assigned after closing, so a later constructor reuses the same helper
            // object instead of creating one.
            if (refCount <= 0 && helper != null)
                helper.close();
        }
    }

    /**
     * Cleans up if the caller forgets to close this access.
     */
    @Override
    protected void finalize() throws Throwable {
        if (isOpened)
            close();
        super.finalize();
    }

    /**
     * Helper bound to DATABASE_NAME at DATABASE_VERSION; onCreate runs only when the file does not
     * yet exist.
     */
    private static class DatabaseHelper extends BaseDatabaseHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            MXLog.log("mxdebug", "MXKit [InitializeSQLCipher]");
            db.execSQL("CREATE TABLE " + "preference_list (" //
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, " //
                    + "key TEXT, " //
                    + "value TEXT" //
                    + ")");
            // The unique index allows at most one preference_list row per key.
            db.execSQL("CREATE UNIQUE INDEX p_key ON preference_list(key)");

            // init_flag has no key column; whether it holds a row is what onCreate's two branches
            // leave behind.
            db.execSQL("CREATE TABLE " + "init_flag (" //
                    + "is_init INTEGER" //
                    + ")");

            // Migration runs inside onCreate, so it happens once, when the encrypted file is first
            // created.
            doDBMigrate(db);

        }

        /**
         * When the old unencrypted database file exists, its preference data is copied into
         * the new database. The unencrypted file is then deleted and init_flag is left empty.
         * Otherwise init_flag gets a single row with is_init = 1.
         */
        private void doDBMigrate(SQLiteDatabase db) {
            //如果创建数据库的时候老数据库存在，那么在这里做数据迁移，而且老数据表不再做处理
            if (WBSysUtils.checkDBExists("PREFERENCE.db")) {
                //做数据迁移
                MXKitDBCipherMigrater.migratePreferenceDB(context, db);

                // mProgressDialog is not declared in this class; it is dismissed only if present
                // and showing, after migratePreferenceDB returns.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // The source file is deleted after migration.
                WBSysUtils.clearDBFile("PREFERENCE.db");
            } else {
                db.execSQL("INSERT OR REPLACE INTO " + "init_flag (" //
                        + "is_init"
                        + ")"
                        + " VALUES (" //
                        + "1" //
                        + ")", new Object[0]);
            }
        }

        /**
         * Empty: a version change leaves the schema as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }
}

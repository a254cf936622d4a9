/*
 * Serializes all reads and writes to the encrypted pan_store database through one static lock and
 * one writable connection, opened when the singleton is first created. Provider calls use the raw
 * query, insert, delete and update methods. The other helpers apply per-user rules, keyed on the
 * current identity's id stored in current_user_id.
 */
package com.welbefen.kit.internal.pan.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;

import net.sqlcipher.database.SQLiteDatabase;

public class PanStoreService {

    private static SQLiteDatabase db = null;

    private static PanStoreService uniqueInstance = null;

    private static PanStoreDBHelper dbHelper = null;

    private static Object lock = new Object();

    private PanStoreService() {
    }

    /**
     * The first call creates the instance, fetches the shared PanStoreDBHelper and opens the
     * writable database, which may be null if every password fails. Later calls return the same
     * instance.
     */
    public static PanStoreService getInstance(Context context) {
        if (uniqueInstance == null) {
            synchronized (lock) {
                uniqueInstance = new PanStoreService();
                dbHelper = PanStoreDBHelper.getInstance(context);
                db = dbHelper.getWritableDatabase(context);
            }
        }
        return uniqueInstance;
    }

    public Cursor query(String sql, String[] selectionArgs) {
        // The lock is reentrant for the same thread, so the helpers below can call these methods
        // while already holding it.
        synchronized (lock) {
            return db.rawQuery(sql, selectionArgs);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        synchronized (lock) {
            return db.insert(table, nullColumnHack, values);
        }
    }

    public int delete(String table, String whereClause, String[] selectionArgs) {
        synchronized (lock) {
            return db.delete(table, whereClause, selectionArgs);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] selectionArgs) {
        synchronized (lock) {
            return db.update(table, values, whereClause, selectionArgs);
        }
    }

    /**
     * Soft-deletes rows: the current user's rows get exist_status "N" and stay in the table.
     * Without a current identity, nothing changes.
     */
    public void clearTable(String table) {
        synchronized (lock) {
            UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
            if (currentUser == null || currentUser.getCurrentIdentity() == null) {
                return;
            }
            // Only completed uploads are marked, so rows still uploading keep their existence
            // status.
            String[] args = {String.valueOf(currentUser.getCurrentIdentity().getId()), "upload_complete"}; //跟用户有关 ，当前用户的信息
            ContentValues value = new ContentValues();
            value.put("exist_status", "N");
            update(table, value, "current_user_id = ? and file_upload_status = ?", args);
        }
    }

    public boolean dbExits(String table) {
        synchronized (lock) {
            // True only if a row with _id 1 is present.
            Cursor cursor = db.query(table, null, "_id = ?", new String[]{"1"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Deletes the entry whose fid equals parent, then walks its children, recursing into "dir"
     * rows and deleting "file" rows. Example: parent 10 holding dir 11, which holds file 12,
     * deletes 10, then 11, then 12.
     */
    public void deleteFileAndDir(long parent) {
        synchronized (lock) {
            UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
            if (currentUser == null || currentUser.getCurrentIdentity() == null) {
                return;
            }
            deleteByFid(currentUser.getCurrentIdentity().getId(), parent);
            String[] args = {String.valueOf(currentUser.getCurrentIdentity().getId()), String.valueOf(parent)}; //跟用户有关 ，当前用户的信息
            String sql = "SELECT * FROM " + PanStoreContract.PanEntry.TABLE_NAME + " WHERE "
                    + "current_user_id = ? and parent = ?";
            Cursor cursor = query(sql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Rows whose type is neither "dir" nor "file" are left in place.
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    if (TextUtils.equals(type, "dir")) {
                        long fid = cursor.getLong(cursor.getColumnIndex("fid"));
                        deleteFileAndDir(fid);
                    } else if (TextUtils.equals(type, "file")) {
                        long fid = cursor.getLong(cursor.getColumnIndex("fid"));
                        deleteByFid(currentUser.getCurrentIdentity().getId(), fid);
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Not synchronized itself; delete takes the lock. The user id limits deletion to that user's
     * rows.
     */
    public void deleteByFid(int user_id, long fid) {
        String[] args = {String.valueOf(user_id), String.valueOf(fid)}; //跟用户有关 ，当前用户
        delete(PanStoreContract.PanEntry.TABLE_NAME, "current_user_id = ? and fid = ?", args);
    }

    // 查询pan 中 最近的时间，
    public long getMostTimeLevel() {
        synchronized (lock) {
            UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
            if (currentUser == null || currentUser.getCurrentIdentity() == null) {
                return 0;
            }
            String[] args = {String.valueOf(currentUser.getCurrentIdentity().getId())}; //跟用户有关 ，当前用户的信息
            // Rows are ordered by rs_mtime descending, and the first row's value is taken as the
            // latest time.
            String sql = "SELECT * FROM " + PanStoreContract.PanEntry.TABLE_NAME + " WHERE "
                    + "current_user_id = ?" + " ORDER BY rs_mtime" + " DESC";
            Cursor cursor = query(sql, args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long s_mtime = cursor.getLong(cursor.getColumnIndex("rs_mtime"));
                    cursor.close();
                    return s_mtime;
                }
                cursor.close();
                // An empty result yields 0, as a missing identity does.
                return 0;
            }
            return 0;
        }
    }

}

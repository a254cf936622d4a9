/*
 * Opens the SQLCipher-encrypted pan_store database. A single DatabaseHelper, shared by every
 * instance, creates the table on first open, and getInstance hands out one cached
 * PanStoreDBHelper. getWritableDatabase and getReadableDatabase try a chain of passwords. When an
 * older password opens the file, they re-key it to the user identifier. The constructor and close
 * keep a shared reference count, and the helper is closed only when that count falls to zero.
 */
package com.welbefen.kit.internal.pan.db;

import android.content.Context;

import com.welbefen.kit.internal.common.db.cipher.BaseDatabaseHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import net.sqlcipher.database.SQLiteDatabase;

public class PanStoreDBHelper {

    private static final String DBNAME = "mx_pan_store.db";

    /**
     * Passed to the open helper as the schema version; onUpgrade is empty, so raising it changes
     * no table.
     */
    private static final int VERSION = 62700000;

    /**
     * Per-instance flag, so close decrements the shared count only once for this object.
     */
    private boolean isOpened = false;

    private static final String TABLE_NAME = "pan_store";

    private static volatile PanStoreDBHelper uniqueInstance = null;

    private static DatabaseHelper helper = null;

    /**
     * Number of open PanStoreDBHelper objects; it is guarded by lock together with helper.
     */
    private static int refCount = 0;

    private static Object lock = new Object();

    /**
     * Double-checked creation on the volatile field means at most one instance comes from here, so
     * through this path refCount reaches one.
     */
    public static PanStoreDBHelper getInstance(Context ctx) {
        if (uniqueInstance == null) {
            synchronized (PanStoreDBHelper.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new PanStoreDBHelper(ctx);
                }
            }
        }
        return uniqueInstance;
    }

    private static class DatabaseHelper extends BaseDatabaseHelper {

        public DatabaseHelper(Context ctx) {
            super(ctx, DBNAME, null, VERSION);
            MXLog.log("mxdebug", "PanStoreDBHelper [" + "PanStoreDBHelper]" + "Create finish");
        }

        /**
         * <p>
         * 功能描述:创建表
         * </p>
         *
         * @see net.sqlcipher.database.SQLiteOpenHelper#onCreate(net.sqlcipher.database.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Dropping any leftover table first lets onCreate run against a file that already
            // holds one without failing.
            db.execSQL("DROP TABLE if exists " + TABLE_NAME);
            // 创建表
            db.execSQL("create table " + TABLE_NAME + " ("
                    +
                    "_id integer primary key autoincrement, "
                    +
                    // 标识符
                    "fid char(20), "
                    +
                    // 父级ID
                    "parent char(20), "
                    +
                    // 文件名
                    "name TEXT, "
                    +
                    // 大小
                    "size char(20), "
                    +
                    // 创建时间
                    "c_ctime char(20), "
                    +
                    // 访问时间
                    "c_atime char(20), "
                    +
                    // 修改时间
                    "c_mtime char(20), "
                    +
                    // 服务端文件修改时间
                    "s_mtime char(20), "
                    +
                    // 本地文件修改时间
                    "rs_mtime char(20), "
                    +
                    // 创建人名称
                    "creator TEXT, "
                    +
                    // 最后编辑人名称
                    "editor TEXT, "
                    +
                    // 文件类型,决定是文件还是文件夹
                    "type TEXT, "
                    +
						/* 文件icon */
                    "icon TEXT, "
                    +
						/* 文件详细类型 */
                    "contentType TEXT, "
                    +
						/* 读写权限表示 */
                    "read TEXT, "
                    + "write TEXT, "
                    + "file_preview_url TEXT, "
                    + "current_user_id char(20), "
                    +
						/* 本地路径 */
                    "file_local_original_path TEXT, "
                    +
                    // 文件上传状态
                    "file_upload_status TEXT not NULL DEFAULT 'upload_complete', "
                    +
						/* 文件下载状态 */
                    "file_download_status TEXT, "
                    +
						/* pan 本地目录 (文件存放路径) */
                    "file_pan_local_path TEXT, "
                    +
						/* 文件是否存在 */
                    "exist_status TEXT not NULL DEFAULT 'Y'" + ");");

            // Hands the fresh schema to onUpgrade as if upgrading from version 0, which currently
            // does nothing.
            onUpgrade(db, 0, VERSION);
        }

        /**
         * <p>
         * 功能描述:升级表 --这个暂时空着
         * </p>
         *
         * @see net.sqlcipher.database.SQLiteOpenHelper#onUpgrade(net.sqlcipher.database.SQLiteDatabase,
         * int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Public, so direct construction also works. Each call adds one to refCount, and only the
     * first call builds the shared helper.
     */
    public PanStoreDBHelper(Context context) {
        super();
        synchronized (lock) {
            refCount++;
            isOpened = true;
            if (helper == null) {
                helper = new DatabaseHelper(context);
            }
        }
    }

    /**
     * <p>
     * 功能描述:获取可写数据库
     * </p>
     */
    public SQLiteDatabase getWritableDatabase(Context context) {

        String key = WBSysUtils.getDBCipherKey(context);
        String userIdentifier = WBSysUtils.getUniqueIdentifierByPre(context);
        SQLiteDatabase db = null;

        try {
            // Tries passwords in order: the user identifier, then the stored cipher key, then an
            // empty password. Any failure is printed and falls through to the next attempt.
            db = helper.getWritableDatabase(userIdentifier);
        } catch (Exception e) {
            e.printStackTrace();
            db = null;
        }
        if (db == null) {
            try {
                // Example: a database first created under the cipher key fails the identifier
                // open, opens here, and is re-keyed below.
                db = helper.getWritableDatabase(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (db == null) {
                try {
                    db = helper.getWritableDatabase("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (db != null) {
                    // An older password opened the file, so it is re-encrypted with the user
                    // identifier and reopened with it, which makes the first attempt succeed next
                    // time.
                    db.changePassword(userIdentifier);
                    return helper.getWritableDatabase(userIdentifier);
                } else {
                    // All three passwords failed; callers must handle a null database.
                    return null;
                }
            } else {
                db.changePassword(userIdentifier);
                return helper.getWritableDatabase(userIdentifier);
            }
        } else {
            return db;
        }

    }

    /**
     * <p>
     * 功能描述:获取可读数据库
     * </p>
     */
    public SQLiteDatabase getReadableDatabase(Context context) {

        // Uses the same password chain and re-key as getWritableDatabase, but through the helper's
        // readable open.
        String key = WBSysUtils.getDBCipherKey(context);
        String userIdentifier = WBSysUtils.getUniqueIdentifierByPre(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase(userIdentifier);
        } catch (Exception e) {
            e.printStackTrace();
            db = null;
        }
        if (db == null) {
            try {
                db = helper.getReadableDatabase(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (db == null) {
                try {
                    db = helper.getReadableDatabase("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (db != null) {
                    db.changePassword(userIdentifier);
                    return helper.getReadableDatabase(userIdentifier);
                } else {
                    return null;
                }
            } else {
                db.changePassword(userIdentifier);
                return helper.getReadableDatabase(userIdentifier);
            }
        } else {
            return db;
        }

    }

    /**
     * <p>
     * 功能描述:关闭数据库和数据库连接
     * </p>
     */
    public void close() {
        // A second close on the same object returns here and leaves the shared count untouched.
        if (!isOpened)
            return;
        synchronized (lock) {
            refCount--;
            isOpened = false;
            // The shared helper, and so the database, is closed only after every open instance has
            // closed.
            if (refCount <= 0 && helper != null) {
                helper.close();
            }
        }
    }

    /**
     * <p>
     * 功能描述:析构函数
     * </p>
     *
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Releases this instance's share if it was never closed explicitly.
        if (isOpened)
            this.close();
        super.finalize();
    }

}

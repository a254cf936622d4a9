/*
 * Opens the app's SQLite database holding the WBFile table of file records and migrates it through
 * an ordered list of schema steps. onCreate builds the table and then replays the migrations from
 * step 2. onUpgrade finds oldVersion in dbVersions and runs every step from that position to the
 * end inside one transaction, so the step equal to oldVersion runs again too.
 */
package com.welbefen.kit.internal.common.assist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welbefen.kit.utils.logutils.MXLog;

public class FileDownloadDBHelper extends SQLiteOpenHelper {
    private static final String DBNAME             = "welbefen.db";
    private static final int    VERSION            = 53300;
    /**
     * Ordered migration keys; only 2, 3 and 53300 have work. An oldVersion not in this list starts
     * at index 0, so every step runs.
     */
    private static Integer[]    dbVersions         = { 0, 1, 2, 3, 53300 };

    public FileDownloadDBHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE if exists WBFile");

        /* 创建文件信息表 */
        db.execSQL("create table WBFile (_id integer primary key autoincrement,"
                + " access_control char(20)," + " api_url char(50)," + " catalog char(20),"
                + " conversation_id char(10)," + " created_at char(30)," + " creator_id integer,"
                + " description char(50)," + " download_url char(50)," + " group_id char(10),"
                + " icon char(50)," + " id integer," + " is_followed_by char(10),"
                + " name char(50)," + " preview_url char(50)," + " size integer,"
                + " thumbnail_url char(50)," + " type char(20)," + " update_at char(30),"
                + " updates_count integer," + " open_preview_url char(50)," + " content_type TEXT,"
                + " EXT_1 TEXT," + " EXT_2 TEXT," + " EXT_3 TEXT," + " EXT_4 TEXT," + " EXT_5 TEXT"
                + ");");
        // Replay starts at step 2. The table above already has content_type and EXT_1 to EXT_5, so
        // updateFileDB's first ALTER fails and its own catch logs it. Steps 3 and 53300 then
        // delete LOCALCONTACT_ rows and add the picker columns.
        onUpgrade(db, 2, 53300);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.beginTransaction();
            int startVersion = 0;
            for (int i = 0; i < dbVersions.length; i++) {
                if (dbVersions[i] == oldVersion) {
                    startVersion = i;
                    break;
                }
            }
            // For example, oldVersion 3 sits at index 3, so clearLocalContactsDB and
            // updateFileDBForFilePicker run.
            for (int i = startVersion; i < dbVersions.length; i++) {
                switch (dbVersions[i]) {
                case 2:
                    updateFileDB(db);
                    break;
                case 3:
                    clearLocalContactsDB(db);
                    break;
                case 53300:
                    updateFileDBForFilePicker(db);
                default:
                    break;
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    private void updateFileDB(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE WBFile ADD COLUMN content_type TEXT");
            db.execSQL("ALTER TABLE WBFile ADD COLUMN EXT_1 TEXT");
            db.execSQL("ALTER TABLE WBFile ADD COLUMN EXT_2 TEXT");
            db.execSQL("ALTER TABLE WBFile ADD COLUMN EXT_3 TEXT");
            db.execSQL("ALTER TABLE WBFile ADD COLUMN EXT_4 TEXT");
            db.execSQL("ALTER TABLE WBFile ADD COLUMN EXT_5 TEXT");
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    private void clearLocalContactsDB(SQLiteDatabase db) {
        try {
            db.execSQL("DELETE FROM WBFile where name like 'LOCALCONTACT_%'");
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    private void updateFileDBForFilePicker(SQLiteDatabase db){
        db.execSQL("ALTER TABLE WBFile ADD COLUMN origin_type TEXT");
        db.execSQL("ALTER TABLE WBFile ADD COLUMN local_path TEXT");
        db.execSQL("ALTER TABLE WBFile ADD COLUMN origin_id TEXT");
        // Existing rows take their origin from their old link. Rows with both links end with the
        // group values and circle, because this second update runs last.
        db.execSQL("UPDATE WBFile SET origin_id = conversation_id,  origin_type = \"conversation\"  WHERE conversation_id IS NOT NULL");
        db.execSQL("UPDATE WBFile SET origin_id = group_id ,  origin_type =\"circle\" WHERE group_id IS  NOT NULL");

    }
}

/*
 * Keeps a local SQLite record of downloaded files in the WBFile table and removes their copies on
 * disk. All instances share one static helper and writable database. getInstance opens them on
 * first use, and reInit reopens them when closed, so callers should go through getInstance before
 * querying. The save methods write the current identity's id into EXT_1 and the download time into
 * EXT_2, which later queries filter and sort on. getFileFromC turns each row back into a FilePO.
 * deleteFiles and deleteDownloadedFile remove both the row and the file on disk; the other delete
 * methods touch rows only.
 */
package com.welbefen.kit.internal.core.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.common.assist.FileDownloadDBHelper;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/*
 * 已下载文件的本地存储服务：提供本地查询入口与下载列表的本地存储入口
 */
public class FileDBService {

    /**
     * Shared by every instance and reassigned by getInstance, reInit and deleteMyDownloadFiles.
     * Most queries run on this handle.
     */
    private static SQLiteDatabase db;
    private static FileDownloadDBHelper dbHelper;
    /**
     * Guards only the first construction inside getInstance.
     */
    private static Object lock = new Object();
    private static FileDBService uniqueInstance = null;
    /**
     * Overwritten by reInit with whatever context the latest getInstance call passed.
     */
    private Context context;

    /**
     * Builds a helper from the application context but does not open the database. Instances made
     * directly therefore depend on an earlier getInstance call having opened db.
     */
    public FileDBService(Context context) {
        dbHelper = new FileDownloadDBHelper(context.getApplicationContext());
        this.context = context.getApplicationContext();

    }

    public static FileDBService getInstance(Context context) {

        // A call after the first one calls reInit, which records the context passed in and opens a
        // fresh helper and writable database only when the shared one is not open.
        if (uniqueInstance == null) {

            synchronized (lock) {

                // The instance, a new helper and the writable database are created together on
                // first use, replacing the helper that the constructor just made.
                uniqueInstance = new FileDBService(context);
                dbHelper = new FileDownloadDBHelper(context);
                db = dbHelper.getWritableDatabase();

            }
        } else {

            uniqueInstance.reInit(context);

        }
        return uniqueInstance;
    }

    private void reInit(Context context) {
        this.context = context;
        // The database is reopened only if it was never opened or has been closed; an open handle
        // is kept as is.
        if (db == null || !db.isOpen()) {
            dbHelper = new FileDownloadDBHelper(context);
            db = dbHelper.getWritableDatabase();
        }
    }

    public boolean isExistTheFile(FilePO filePO) {
        // The file is looked up under the download root, by the name DownloaderManager derives
        // from the download URL. It counts as present only if it exists on disk and also has a
        // WBFile row.
        String fileName = DownloaderManager.getInstance(context)
                .getFileName(filePO.getDownload_url());
        File file = new File(MXKit.getInstance().getKitConfiguration()
                .getDownloadFileRoot()
                + fileName);
        if (file.exists()) {
            return this.isExistTheFile(filePO.getDownload_url());
        } else {
            return false;
        }
    }

    public boolean isExistTheFile(String url) {
        String sql = "select count(1) as num from WBFile where download_url = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(url)});
        int count = 0;
        // count(1) yields a single row, so the loop reads that one count. A null url is bound as
        // the text "null" by String.valueOf.
        while (c.moveToNext()) {
            count = c.getInt(0);
        }
        c.close();
        return count > 0 ? true : false;
    }

    public int queryFileIDByDownLoadUrl(String url) {

        // The helper returns its cached writable handle, the same one as the shared db, so it is
        // left open.
        SQLiteDatabase writeDB = dbHelper.getWritableDatabase();

        String sql = "select * from WBFile where download_url = ?";

        Cursor c = writeDB.rawQuery(sql, new String[]{String.valueOf(url)});

        // -1 signals no matching row. When several rows share the URL, the first one returned
        // supplies the _id.
        int fileID = -1;

        if (c.moveToNext()) {
            int index = c.getColumnIndex("_id");
            fileID = c.getInt(index);
        }
        c.close();

        return fileID;
    }

    public FilePO queryFileByURL(int conversationId, String downloadURL) {
        List<FilePO> downloadfiles = new ArrayList<FilePO>();

        Cursor c = db.rawQuery(
                "select * from WBFile where download_url = ?",
                new String[]{downloadURL});
        // Every matching row is read into the list, but only the first is returned; no match gives
        // null.
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            FilePO fp = new FilePO();
            getFileFromC(c, fp);
            downloadfiles.add(fp);
            c.moveToNext();
        }
        c.close();

        if (downloadfiles.isEmpty()) {

            return null;

        } else {

            return downloadfiles.get(0);
        }

    }

    public List<FilePO> fuzzyQueryFileByName(int conversationId, String key) {
        List<FilePO> downloadfiles = new ArrayList<FilePO>();

        // EXT_1 is compared with conversationId, while the save methods fill EXT_1 with the
        // current identity id. The key is wrapped in % so it matches anywhere in the name; for
        // example, key "rep" finds "Q3 report.pdf". A % or _ inside the key acts as a LIKE
        // wildcard.
        Cursor c = db.rawQuery(
                "select * from WBFile where (EXT_1 = ? and name like ?) order by EXT_2 DESC",
                new String[]{String.valueOf(conversationId),
                        "%" + key + "%"});
        while (c.moveToNext()) {
            FilePO fp = new FilePO();
            getFileFromC(c, fp);
            downloadfiles.add(fp);
        }
        c.close();

        return downloadfiles;
    }

    public ArrayList<FilePO> getDownloadedFile() {

        ArrayList<FilePO> downloadfiles = new ArrayList<FilePO>();

        // Rows of every identity are returned, ordered by EXT_2, the stored download time, with
        // the largest first.
        Cursor c = db.rawQuery("select * from WBFile order by EXT_2 DESC",
                new String[]{});

        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            FilePO fp = new FilePO();

            getFileFromC(c, fp);

            downloadfiles.add(fp);

            c.moveToNext();
        }
        c.close();

        return downloadfiles;
    }

    public ArrayList<FilePO> getDownloadedFileByUser(int userID) {

        ArrayList<FilePO> downloadfiles = new ArrayList<FilePO>();

        // Only rows whose EXT_1 equals userID's string form are returned, in the same EXT_2 order.
        Cursor c = db.rawQuery(
                "select * from WBFile where EXT_1 = ? order by EXT_2 DESC",
                new String[]{String.valueOf(userID)});

        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            FilePO fp = new FilePO();

            getFileFromC(c, fp);

            downloadfiles.add(fp);

            c.moveToNext();
        }
        c.close();

        return downloadfiles;
    }

    /**
     * Fills fp from the cursor's current row. The cursor must already sit on a row, and every
     * column named here must be present in the query's result.
     */
    private void getFileFromC(Cursor c, FilePO fp) {
        fp.setOriginal_type(c.getString(c.getColumnIndex("origin_type")));
        fp.setLocal_file_path(c.getString(c.getColumnIndex("local_path")));
        fp.setOriginal_id(c.getString(c.getColumnIndex("origin_id")));
        fp.setAccess_control(c.getString(c.getColumnIndex("access_control")));
        fp.setApi_url(c.getString(c.getColumnIndex("api_url")));
        fp.setCatalog(c.getString(c.getColumnIndex("catalog")));
        fp.setConversation_id(c.getString(c
                .getColumnIndex("conversation_id")));
        fp.setCreated_at(c.getString(c.getColumnIndex("created_at")));
        fp.setCreator_id(c.getInt(c.getColumnIndex("creator_id")));
        fp.setDescription(c.getString(c.getColumnIndex("description")));
        fp.setDownload_url(c.getString(c.getColumnIndex("download_url")));
        fp.setGroup_id(c.getString(c.getColumnIndex("group_id")));
        fp.setIcon(c.getString(c.getColumnIndex("icon")));
        fp.setId(c.getInt(c.getColumnIndex("_id")));
        // is_followed_by is bound as 1 or 0 when saved; "1" or "true" reads as true, any other
        // value reads as false.
        String followed = c.getString(c.getColumnIndex("is_followed_by"));
        fp.setIs_followed_by("1".equals(followed) || Boolean.parseBoolean(followed));
        fp.setName(c.getString(c.getColumnIndex("name")));
        fp.setPreview_url(c.getString(c.getColumnIndex("preview_url")));
        fp.setSize(c.getInt(c.getColumnIndex("size")));
        fp.setThumbnail_url(c.getString(c.getColumnIndex("thumbnail_url")));
        fp.setType(c.getString(c.getColumnIndex("type")));
        fp.setUpdate_at(c.getString(c.getColumnIndex("update_at")));
        fp.setUpdate_count(c.getInt(c.getColumnIndex("updates_count")));
        fp.setOpen_preview_url(c.getString(c.getColumnIndex("open_preview_url")));
        fp.setContent_type(c.getString(c.getColumnIndex("content_type")));
        fp.setLocal_file_path(c.getString(c.getColumnIndex("local_path")));
        // EXT_2 holds the download time saved as String.valueOf(getDownload_at()); for example, a
        // stored "42" becomes 42L. A null or empty value leaves download_at in fp untouched.
        String download_at = c.getString(c
                .getColumnIndex("EXT_2"));
        if (download_at != null && !"".equals(download_at)) {

            fp.setDownload_at(Long.parseLong(download_at));
        }

    }

    public void saveDownloadedFile(List<FilePO> downloadfiles) {

        // Each file becomes its own insert, and no transaction is opened here. An exception midway
        // leaves earlier rows in place, and existing rows for the same URL are not checked first.
        for (FilePO fp : downloadfiles) {
            // The 25 values follow the column list in order. EXT_1 gets the current identity id
            // and EXT_2 the download time as text, so a current user must be loaded before saving.
            db.execSQL(
                    "insert into WBFile ( access_control, api_url, catalog, conversation_id, created_at, creator_id, description, download_url, group_id, icon, is_followed_by, name, preview_url, size, thumbnail_url, type, update_at, updates_count, open_preview_url, content_type, EXT_1, EXT_2,origin_type,local_path,origin_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{fp.getAccess_control(), fp.getApi_url(), fp.getCatalog(), fp.getConversation_id(),
                            fp.getCreated_at(), Integer.valueOf(fp.getCreator_id()), fp.getDescription(), fp.getDownload_url(), fp.getGroup_id(), fp.getIcon(),
                            Boolean.valueOf(fp.isIs_followed_by()), fp.getName(), fp.getPreview_url(), Long.valueOf(fp.getSize()), fp.getThumbnail_url(), fp.getType(),
                            fp.getUpdate_at(), Integer.valueOf(fp.getUpdate_count()), fp.getOpen_preview_url(),
                            fp.getContent_type(),
                            String.valueOf(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId()),
                            String.valueOf(fp.getDownload_at()), fp.getOriginal_type(), fp.getLocal_file_path(), fp.getOriginal_id()});
        }
    }

    public void saveDownloadedFile(FilePO fp) {

        // Runs the same insert as the list version, for a single file.
        db.execSQL(
                "insert into WBFile ( access_control, api_url, catalog, conversation_id, created_at, creator_id, description, download_url, group_id, icon, is_followed_by, name, preview_url, size, thumbnail_url, type, update_at, updates_count, open_preview_url, content_type, EXT_1, EXT_2,origin_type,local_path,origin_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{fp.getAccess_control(), fp.getApi_url(), fp.getCatalog(), fp.getConversation_id(),
                        fp.getCreated_at(), Integer.valueOf(fp.getCreator_id()), fp.getDescription(), fp.getDownload_url(), fp.getGroup_id(), fp.getIcon(),
                        Boolean.valueOf(fp.isIs_followed_by()), fp.getName(), fp.getPreview_url(), Long.valueOf(fp.getSize()), fp.getThumbnail_url(), fp.getType(),
                        fp.getUpdate_at(), Integer.valueOf(fp.getUpdate_count()), fp.getOpen_preview_url(),
                        fp.getContent_type(),
                        String.valueOf(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId()),
                        String.valueOf(fp.getDownload_at()), fp.getOriginal_type(), fp.getLocal_file_path(), fp.getOriginal_id()});
    }

    /**
     * delete collection of files from local database and sdcard
     *
     * @param files
     */
    public <F extends FilePO> void deleteFiles(Collection<F> files) {
        // Null or empty input returns early, which also keeps the statement below from ending in
        // "in()".
        if (files == null || files.size() == 0)
            return;

        String fields = "_id";
        StringBuilder sb = new StringBuilder();
        // Each file is removed from disk first, then its id is appended. For example, ids 3, 7 and
        // 9 give delete from WBFile where _id in(3,7,9).
        for (Iterator<F> iterator = files.iterator(); iterator.hasNext(); ) {
            FilePO filePO = iterator.next();
            delete(filePO);
            sb.append(filePO.getId());
            if (iterator.hasNext())
                sb.append(",");
        }
        db.execSQL("delete from WBFile where " + fields + " in("
                + sb.toString() + ")");
    }

    public void deleteDownloadedFile(FilePO filePO) {
        // The row is deleted before the disk file. A failed disk delete is swallowed inside
        // delete, so the row is gone either way.
        db.delete("WBFile", "_id = ?",
                new String[]{String.valueOf(filePO.getId())});
        delete(filePO);
    }

    private void delete(FilePO filePO) {
        // Any exception is printed and swallowed, so callers never learn whether the file on disk
        // was removed.
        try {
            // 类型 6 的文件按本地路径删除，其余按下载目录下的文件名删除
            if (TextUtils.equals(filePO.getOriginal_type(), String.valueOf(6))) {
                // The stored local path is used as is, without the download-root check of the
                // other branch.
                File file = new File(filePO.getLocal_file_path());
                if (file.exists())
                    file.delete();
            } else {
                String fileName = filePO.getName();
                String root = MXKit.getInstance().getKitConfiguration()
                        .getDownloadFileRoot();
                // Root and name are joined with no separator added. The canonical-path check keeps
                // a name such as "../x" from reaching a file outside the root.
                File file = new File(root + fileName);
                if (isUnderDownloadRoot(root, file) && file.exists())
                    file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deletelocalDownloadedFile(String fileName) {
        try {
            String root = MXKit.getInstance().getKitConfiguration()
                    .getDownloadFileRoot();
            // Uses the same root check as delete, so only files whose canonical path lies under
            // the download root are removed.
            File file = new File(root + fileName);
            if (isUnderDownloadRoot(root, file) && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments. An empty root is treated as
     * the current directory. getCanonicalPath drops a trailing separator, so it is put back when
     * root ended with one; root "/sd/dl/" then matches "/sd/dl/a.pdf" but not "/sd/dl2/a.pdf". Any
     * IOException answers false, which leaves the file in place.
     */
    private static boolean isUnderDownloadRoot(String root, File file) {
        try {
            boolean empty = TextUtils.isEmpty(root);
            String base = new File(empty ? "." : root).getCanonicalPath();
            if ((empty || root.endsWith(File.separator)) && !base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void deleteMyDownloadFiles() {
        // Locks on the singleton, so getInstance must have run first. The helper is recreated if
        // missing, and db is refreshed from it.
        synchronized (uniqueInstance) {
            if (dbHelper == null) {
                dbHelper = new FileDownloadDBHelper(context);
            }
            db = dbHelper.getWritableDatabase();

            // A null where clause removes every WBFile row for all identities; files on disk are
            // left alone.
            db.delete("WBFile", null, null);
        }
    }

    public void deleteDownloadedFileByID(int fileID) {
        // The helper returns its cached handle, the same one as the shared db, so it is left open.
        SQLiteDatabase _db = dbHelper.getWritableDatabase();
        // Only the row is removed; the file on disk stays.
        _db.delete("WBFile", "_id = ?", new String[]{String.valueOf(fileID)});
    }
}

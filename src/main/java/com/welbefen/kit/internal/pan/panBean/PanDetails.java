/*
 * Holds one drive entry's fields for the list and its transfer states, and builds the database row
 * for an entry from the server's JSON. setContentValues is static and touches no instance: it
 * copies only the keys listed in SERVER_COLUMNS that the JSON contains, then stamps the owner id
 * and the exist flag.
 */
package com.welbefen.kit.internal.pan.panBean;

import android.content.ContentValues;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.UserAccount;

/**
 * A folder or file of the cloud drive, as the pan_store table keeps it.
 */
public class PanDetails {

    /**
     * The column names equal the server's JSON keys. s_mtime, read and write are written to the
     * table even though this class has no field for them.
     */
    private static final String[] SERVER_COLUMNS = {"fid", "parent", "name", "size", "c_ctime", "c_atime", "c_mtime",
            "s_mtime", "creator", "editor", "type", "icon", "contentType", "read", "write"};

    /**
     * _id is the table's row id, separate from fid, which is the entry's id as used with the
     * server.
     */
    private int _id;
    private long fid;
    /**
     * The fid of the containing folder.
     */
    private long parent;
    private String name;
    private long size;
    private long c_ctime;
    private long c_atime;
    private long c_mtime;
    private String creator;
    private String editor;
    private String type;
    private int icon;
    /**
     * The upload and download fields are not in SERVER_COLUMNS, so setContentValues never fills
     * them from the server.
     */
    private String uploadStatus;
    private String upload_original_path;
    private String fileDownloadStatus;
    private String filePanLocalPath;
    private boolean download;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setC_ctime(long c_ctime) {
        this.c_ctime = c_ctime;
    }

    public void setC_atime(long c_atime) {
        this.c_atime = c_atime;
    }

    public long getC_mtime() {
        return c_mtime;
    }

    public void setC_mtime(long c_mtime) {
        this.c_mtime = c_mtime;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getUpload_original_path() {
        return upload_original_path;
    }

    public void setUpload_original_path(String upload_original_path) {
        this.upload_original_path = upload_original_path;
    }

    public String getFileDownloadStatus() {
        return fileDownloadStatus;
    }

    public void setFileDownloadStatus(String fileDownloadStatus) {
        this.fileDownloadStatus = fileDownloadStatus;
    }

    public String getFilePanLocalPath() {
        return filePanLocalPath;
    }

    public void setFilePanLocalPath(String filePanLocalPath) {
        this.filePanLocalPath = filePanLocalPath;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    /**
     * The pan_store row of a file as the server describes it, for the current identity: the
     * server's fields that the answer carries go to the columns of the same name.
     */
    public static ContentValues setContentValues(JSONObject json, UserAccount user) {
        ContentValues values = new ContentValues();
        for (String column : SERVER_COLUMNS) {
            // A key missing from the JSON leaves its column out of the values entirely, so a write
            // with these values leaves that column as it is instead of nulling it. Example: JSON
            // with only fid and name yields those two columns plus the two added below.
            if (json.containsKey(column)) {
                // Every value is stored in the JSON's string form, numbers included.
                values.put(column, json.getString(column));
            }
        }
        // The row is tied to the user's current identity id, not to the account as a whole.
        values.put("current_user_id", String.valueOf(user.getCurrentIdentity().getId()));
        // Marks the entry as present.
        values.put("exist_status", "Y");
        return values;
    }
}

/*
 * Carries one server file record plus its local download state. Everything is filled and read
 * through setters and getters with no logic of their own. Most fields hold the server's answer as
 * given. local_file_path, status and listener hold what the device side sets. Because listener is
 * a live object, it is seen only by code that shares this same instance.
 */
package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.internal.core.downloader.DownloaderListener;

/**
 * A file on the server (uploaded file, attachment, downloaded file). Field names are the server's
 * keys; the downloaded ones are also kept in the WBFile table.
 */
public class FilePO extends AbstractPO {

    /**
     * Fixed serialVersionUID for Java serialization; changing it stops older serialized forms of
     * this class from loading.
     */
    private static final long serialVersionUID = 5066338154640611370L;

    /**
     * id and file_id are separate keys kept side by side, and an absent one reads as 0.
     */
    private int id;
    private int file_id;
    private String name;
    /**
     * A long, so files past 2 GB fit.
     */
    private long size;
    private String access_control;
    /**
     * api_url, download_url, preview_url, open_preview_url, thumbnail_url and owa_url are
     * independent addresses. None is derived from another, and any may be null.
     */
    private String api_url;
    private String catalog;
    private String conversation_id;
    /**
     * created_at and update_at stay the server's text; the odd update_at spelling is the key name
     * kept as is.
     */
    private String created_at;
    private int creator_id;
    private String description;
    private String download_url;
    /**
     * group_id and conversation_id are text, unlike the int ids, so compare them with equals.
     */
    private String group_id;
    private String icon;
    private boolean is_followed_by;
    private String preview_url;
    private String open_preview_url;
    private String thumbnail_url;
    private String owa_url;
    private String type;
    private String update_at;
    /**
     * Plain int count; 0 when not set.
     */
    private int update_count;
    private String content_type;
    /**
     * A long number, unlike the text dates above, so it can be compared directly without parsing.
     */
    private long download_at;
    /**
     * Defaults to false when the answer omits it.
     */
    private boolean original_image;
    /**
     * fingerprint, file_pointer, original_id and original_type are stored as given, with no checks
     * or parsing.
     */
    private String fingerprint;
    private String file_pointer;
    private String original_id;
    private String original_type;
    /**
     * Null until some caller sets a local path; nothing here checks that the file exists.
     */
    private String local_file_path;
    /**
     * Null until set; no default status is assigned here.
     */
    private FileStatus status;
    /**
     * A strong reference, so the listener stays reachable for as long as this record is.
     */
    private DownloaderListener listener;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFile_id() {
        return file_id;
    }

    public void setFile_id(int file_id) {
        this.file_id = file_id;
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

    public String getAccess_control() {
        return access_control;
    }

    public void setAccess_control(String access_control) {
        this.access_control = access_control;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public int getCreator_id() {
        return creator_id;
    }

    public void setCreator_id(int creator_id) {
        this.creator_id = creator_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Bean naming reads isIs_followed_by as the property is_followed_by, matching the field name.
     */
    public boolean isIs_followed_by() {
        return is_followed_by;
    }

    public void setIs_followed_by(boolean is_followed_by) {
        this.is_followed_by = is_followed_by;
    }

    public String getPreview_url() {
        return preview_url;
    }

    public void setPreview_url(String preview_url) {
        this.preview_url = preview_url;
    }

    public String getOpen_preview_url() {
        return open_preview_url;
    }

    public void setOpen_preview_url(String open_preview_url) {
        this.open_preview_url = open_preview_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getOwa_url() {
        return owa_url;
    }

    public void setOwa_url(String owa_url) {
        this.owa_url = owa_url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdate_at() {
        return update_at;
    }

    public void setUpdate_at(String update_at) {
        this.update_at = update_at;
    }

    public int getUpdate_count() {
        return update_count;
    }

    public void setUpdate_count(int update_count) {
        this.update_count = update_count;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public long getDownload_at() {
        return download_at;
    }

    public void setDownload_at(long download_at) {
        this.download_at = download_at;
    }

    public boolean isOriginal_image() {
        return original_image;
    }

    public void setOriginal_image(boolean original_image) {
        this.original_image = original_image;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getFile_pointer() {
        return file_pointer;
    }

    public void setFile_pointer(String file_pointer) {
        this.file_pointer = file_pointer;
    }

    public String getOriginal_id() {
        return original_id;
    }

    public void setOriginal_id(String original_id) {
        this.original_id = original_id;
    }

    public String getOriginal_type() {
        return original_type;
    }

    public void setOriginal_type(String original_type) {
        this.original_type = original_type;
    }

    public String getLocal_file_path() {
        return local_file_path;
    }

    public void setLocal_file_path(String local_file_path) {
        this.local_file_path = local_file_path;
    }

    public FileStatus getStatus() {
        return status;
    }

    public void setStatus(FileStatus status) {
        this.status = status;
    }

    public DownloaderListener getListener() {
        return listener;
    }

    public void setListener(DownloaderListener listener) {
        this.listener = listener;
    }
}

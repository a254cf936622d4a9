/*
 * Bean for a file attached to a circle message. It holds the file's id, name, byte size, catalog,
 * content type and creation time; the download, thumbnail, preview and office-view addresses; the
 * owning group and sender; and whether an image was sent at original size. Most accessors return
 * fields as set. getFileType derives the media kind from content_type.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;
import com.welbefen.kit.internal.common.util.FileType;

/**
 * A file attached to a circle message (an "uploaded_file" attachment). Its kind comes from its
 * content type.
 */
public class WBNormalMessageAttachmentPO extends AbstractPO {

    /**
     * Fixed so that copies serialized earlier still deserialize after compatible class changes.
     */
    private static final long serialVersionUID = -4470305829911513018L;

    private int id;
    private String name;
    /**
     * A long, so sizes above 2 GB fit.
     */
    private long size;
    private String catalog;
    /**
     * The only input to getFileType. Setting it changes the file type reported.
     */
    private String content_type;
    private String created_at;
    /**
     * download_url, thumbnail_url, open_preview_url and owa_url are separate addresses, each null
     * until set.
     */
    private String download_url;
    private String thumbnail_url;
    private String open_preview_url;
    private String owa_url;
    private int group_id;
    private int sender_id;
    /**
     * Defaults to false.
     */
    private boolean original_image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getOpen_preview_url() {
        return open_preview_url;
    }

    public void setOpen_preview_url(String open_preview_url) {
        this.open_preview_url = open_preview_url;
    }

    public String getOwa_url() {
        return owa_url;
    }

    public void setOwa_url(String owa_url) {
        this.owa_url = owa_url;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getSender_id() {
        return sender_id;
    }

    public void setSender_id(int sender_id) {
        this.sender_id = sender_id;
    }

    public boolean isOriginal_image() {
        return original_image;
    }

    public void setOriginal_image(boolean original_image) {
        this.original_image = original_image;
    }

    /**
     * Images and videos by their content type; anything else is UNKNOWN.
     */
    public FileType getFileType() {
        // A case-sensitive prefix test. "image/png" gives IMAGE, "video/mp4" gives VIDEO, and
        // "Image/png", "application/pdf" or null give UNKNOWN. Each branch tests for null first so
        // that a missing content type cannot throw.
        if (content_type != null && content_type.startsWith("image")) {
            return FileType.IMAGE;
        } else if (content_type != null && content_type.startsWith("video")) {
            return FileType.VIDEO;
        }
        return FileType.UNKNOWN;
    }
}

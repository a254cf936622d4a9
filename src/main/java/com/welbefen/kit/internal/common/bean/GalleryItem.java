/*
 * Holds one device picture's media id, file path, thumbnail path and length through plain
 * accessors. Being Serializable, a picture can be passed whole between components.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

/**
 * A picture on the device: media id, path, thumbnail path and size.
 */
public class GalleryItem implements Serializable {

    /**
     * The media id is kept as text, so compare it with equals.
     */
    private String id;
    private String sdcardPath;
    private String sdcardThumbnailPath;
    /**
     * Length as a long, so large files fit; 0 until set.
     */
    private long length;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSdcardPath() {
        return sdcardPath;
    }

    public void setSdcardPath(String sdcardPath) {
        this.sdcardPath = sdcardPath;
    }

    public String getSdcardThumbnailPath() {
        return sdcardThumbnailPath;
    }

    public void setSdcardThumbnailPath(String sdcardThumbnailPath) {
        this.sdcardThumbnailPath = sdcardThumbnailPath;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}

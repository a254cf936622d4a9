package com.welbefen.kit.internal.takephoto.model;

import android.net.Uri;

import java.io.Serializable;

/**
 * A picture taken: its path and where it came from.
 */
public class TImage implements Serializable {

    private String originalPath;
    private FromType fromType;

    private TImage(String path, FromType fromType) {
        this.originalPath = path;
        this.fromType = fromType;
    }

    public static TImage of(String path, FromType fromType) {
        return new TImage(path, fromType);
    }

    /**
     * The picture at a Uri, by the Uri's path.
     */
    public static TImage of(Uri uri, FromType fromType) {
        // A null Uri gives a null path. Only the Uri's path part is kept; for a content: Uri that
        // is not a file path.
        return new TImage(uri == null ? null : uri.getPath(), fromType);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public enum FromType {
        CAMERA
    }
}

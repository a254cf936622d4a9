package com.welbefen.kit.internal.common.util.Luban;

import java.io.File;

/**
 * Follows one Luban compression, on the main thread.
 */
public interface OnCompressListener {

    /**
     * Called within launch itself, before the background work starts.
     */
    void onStart();

    void onSuccess(File file);

    /**
     * An IOException when the file is not a picture or cannot be decoded.
     */
    void onError(Throwable e);
}

/*
 * Callback interface with one method, which receives a PanUploadFinishInfo describing a finished
 * upload.
 */
package com.welbefen.kit.internal.pan.inter;

import com.welbefen.kit.internal.pan.object.PanUploadFinishInfo;

public interface PanUploadFileFinishListener {
    public void onUploadFinish(PanUploadFinishInfo panUploadFinishInfo);
}

/*
 * Receives a save result: a uri string on success, otherwise the Throwable.
 */
package com.welbefen.kit.internal.common.view.biv.view;

public interface ImageSaveCallback {

    void onSuccess(String uri);

    void onFail(Throwable t);

}

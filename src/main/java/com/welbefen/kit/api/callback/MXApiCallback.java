package com.welbefen.kit.api.callback;

import com.welbefen.kit.api.bean.MXError;

/**
 * Base callback of the public API: onLoading when the work starts, then onSuccess or onFail.
 */
public interface MXApiCallback {

    void onLoading();

    void onSuccess();

    void onFail(MXError error);
}

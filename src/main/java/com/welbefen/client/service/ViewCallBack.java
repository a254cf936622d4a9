package com.welbefen.client.service;

import android.content.Context;

import com.welbefen.kit.internal.core.service.WBViewCallBack;

/**
 * The kit's view callback under the client's name: success is a no-op and a failure shows its message.
 */
public class ViewCallBack extends WBViewCallBack {

    /**
     * The context is passed to the kit's callback unchanged.
     */
    public ViewCallBack(Context context) {
        super(context);
    }
}

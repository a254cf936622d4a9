/*
 * Provides the default view-side callback for the service calls. It keeps the Android Context it
 * was created with, takes no action on success, and on failure shows a short toast with the error
 * message unless the error is silent or its message is empty.
 */
package com.welbefen.kit.internal.core.service;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.BaseCallBack;

public class WBViewCallBack extends BaseCallBack {

    /**
     * Kept so failure can show a toast with it.
     */
    public Context context;

    public WBViewCallBack(Context context, boolean showProgressBar, String title, String message) {
        super(context, showProgressBar, title,message);
        this.context = context;
    }

    public WBViewCallBack(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Does nothing by default; callers override it to use the result.
     */
    @Override
    public void success(Object returnValue) {

    }

    @Override
    public void failure(MXError error) {
        // A toast appears only for a non-silent error whose message is non-null, is not the text
        // "null", and is not blank after trimming. For example, a message of "  " or "null" shows
        // nothing.
        if(error != null && error.getMessage() != null && !TextUtils.equals(error.getMessage(), "null") && error.getMessage().trim().length() > 0 && !error.isSilent()){
            WBSysUtils.toast(context, String.valueOf(error.getMessage()), Toast.LENGTH_SHORT);
        }

    }

}

/*
 * Adapts BaseCallBack for theme loading. success hands the result straight to onSuccess. failure
 * first shows a short toast for errors that carry a readable message and are not marked silent,
 * then calls onFail in every case.
 */
package com.welbefen.kit.ui.widget.skin.service;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.BaseCallBack;

public abstract class ThemeCallBack extends BaseCallBack {

    public ThemeCallBack(Context context) {
        // Passes false and two empty strings to the base constructor.
        super(context, false, "", "");
    }

    @Override
    public void success(Object obj) {
        onSuccess(obj);
    }

    @Override
    public void failure(MXError error) {
        // A toast appears only if every test passes. The message must not be null, must not be the
        // literal text null, and must not trim to empty, so a message of three spaces shows
        // nothing. The error must also not be silent.
        if (error != null && error.getMessage() != null
                && !TextUtils.equals(error.getMessage(), "null")
                && error.getMessage().trim().length() > 0
                && !error.isSilent()) {
            WBSysUtils.toast(mContext,
                    String.valueOf(error.getMessage()), Toast.LENGTH_SHORT);
        }
        // Runs whether or not a toast was shown, even when the error is null.
        onFail(error);
    }

    public abstract void onSuccess(Object obj);

    public abstract void onFail(MXError error);
}

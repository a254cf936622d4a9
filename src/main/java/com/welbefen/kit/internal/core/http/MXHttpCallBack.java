/*
 * Base callback that can wrap a view-level callback, copying its context and progress-dialog
 * settings into its own inherited fields.
 */
package com.welbefen.kit.internal.core.http;

import com.welbefen.kit.internal.core.BaseCallBack;

/**
 * <p>
 * 描述：回调接口的基类
 * </p>
 */
public abstract class MXHttpCallBack extends BaseCallBack {

    public BaseCallBack mCallBack;

    public void setViewCallBack(BaseCallBack baseCallBack) {
        // A null argument leaves mCallBack and the copied fields unchanged.
        if (baseCallBack == null)
            return;
        mCallBack = baseCallBack;
        mContext = mCallBack.getContext();
        isShowProgressDialog = mCallBack.isShowProgressDialog();
        dialogTitle = mCallBack.getDialogTitle();
        dialogContent = mCallBack.getDialogContent();
    }

}

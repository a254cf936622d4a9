/*
 * Abstract result callback that pairs the success and failure hooks that subclasses must implement
 * with an optional Context and progress-dialog settings, which callers read back through the
 * getters.
 */
package com.welbefen.kit.internal.core;

import android.content.Context;

import com.welbefen.kit.api.bean.MXError;

public abstract class BaseCallBack {
	protected Context mContext;
	protected String dialogContent;
	protected String dialogTitle;
	protected boolean isShowProgressDialog;

	public BaseCallBack(Context context, boolean isShowProgressDialog, String dialogTitle, String dialogContent) {
		mContext = context;
		this.dialogContent = dialogContent;
		this.dialogTitle = dialogTitle;
		this.isShowProgressDialog = isShowProgressDialog;
	}
	
	public BaseCallBack(Context context) {
		mContext = context;	
	}

	/**
	 * Leaves every field at its default, so getContext and both dialog strings return null and
	 * isShowProgressDialog returns false.
	 */
	public BaseCallBack() {

	}

	public abstract void success(Object obj);

	public abstract void failure(MXError error);

	public Context getContext() {
		return mContext;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public String getDialogContent() {
		return dialogContent;
	}

	public boolean isShowProgressDialog() {
		return isShowProgressDialog;
	}

}

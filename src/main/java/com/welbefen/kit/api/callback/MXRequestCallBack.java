/*
 * Adapts WBViewCallBack's generic success and failure hooks to string-based handlers: a successful
 * result is serialized to JSON text and passed to the abstract onSuccess, while a non-null error
 * goes to onFailure, which by default defers to the parent's failure handling.
 */
package com.welbefen.kit.api.callback;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

/**
 * HTTP 请求回调封装类。
 */
@SuppressWarnings(value = { "deprecation", "serial" })
public abstract class MXRequestCallBack extends WBViewCallBack {

	public MXRequestCallBack(Context context, boolean showDialog,
			String tips, String failTips) {
		super(context, showDialog, tips, failTips);
	}

	public MXRequestCallBack(Context context) {
		super(context);
	}

	@Override
	public void success(Object result) {
		// The result must be a fastjson JSON value; any other type makes this cast throw
		// ClassCastException.
		String reponseString = ((JSON) result).toJSONString();
		onSuccess(reponseString);
	}

	@Override
	public void failure(MXError error) {
		// A null error is dropped, so neither onFailure nor the parent handler runs.
		if (null != error) {
			onFailure(error);
		}
	}

	/**
	 * 请求完成时回调方法。
	 * 
	 * @param result
	 *            response内容
	 */
	public abstract void onSuccess(String result);

	/**
	 * 请求发生异常时回调方法。
	 * 
	 * @param error
	 *            错误信息
	 */
	public void onFailure(MXError error) {
		super.failure(error);
	}

}

/*
 * Holds an optional view-side callback and takes its context from it; a null argument leaves both
 * fields as they were.
 */
package com.welbefen.kit.internal.core.socket;

import com.welbefen.kit.internal.core.BaseCallBack;

public abstract class MXSocketCallBack extends BaseCallBack {

	public BaseCallBack mCallBack;
	
	public void setViewCallBack(BaseCallBack callback) {
		if( callback == null ) return;
		this.mCallBack = callback;
		this.mContext = callback.getContext();
	}

}

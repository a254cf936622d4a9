/*
 * Adds a category name and oid to an app record and supports copying the record through clone.
 */
package com.welbefen.kit.internal.common.bean.appstore;

import com.welbefen.kit.utils.logutils.MXLog;

public class GroupApp extends AppInfo implements Cloneable{

	private String categoryName;

	private int categoryOid;

	public int getCategoryOid(){
		return categoryOid;
	}

	public String getCategoryName(){
		return categoryName;
	}

	public void setCategoryOid(int categoryOid){
		this.categoryOid = categoryOid;
	}

	public void setCategoryName(String categoryName){
		this.categoryName = categoryName;
	}

	/**
	 * Relies on Object.clone, which makes a shallow copy, so lists such as categories and apps
	 * stay shared with the original. If CloneNotSupportedException is thrown, it is logged and
	 * null is returned.
	 */
	@Override
	public Object clone(){
		GroupApp groupApp = null;
		try{
			groupApp = (GroupApp) super.clone();
		}
		catch(CloneNotSupportedException e){
			MXLog.e("mx_app_warning", e);
		}
		return groupApp;
	}
}

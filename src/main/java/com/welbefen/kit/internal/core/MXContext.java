/*
 * Process-wide singleton holding transient UI and sync state: a held share payload, the open
 * conversation ID, a draft conversation key, a picture path, several boolean marks that screens
 * set and clear, and a lazily loaded font size style. Each save/set method pairs with a
 * clear/reset method that restores the same default that destory assigns. destory nulls the static
 * instance and resets every field, so the next getInstance call builds a new object, while holders
 * of the old reference see its reset values.
 */
package com.welbefen.kit.internal.core;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.ui.widget.FontStyle;

public class MXContext {

	private static MXContext uniqueInstance;

	private Object holdedShareContent = null;
	/**
	 * -999 means no conversation is current; resetCurrentConversationID and destory restore it.
	 */
	private int currentConversationID = -999;
	private String currentDraftConversationFP = null;
	private String conversationPicPath = null;
	private boolean circleRefreshFlag = false;
	private boolean appForceRefresh = false;
	/**
	 * These two marks start true and their clear methods set them false, the reverse of the other
	 * flags.
	 */
	private boolean contactSyncFlag = true;
	private boolean multiConversationSyncMark = true;
	private boolean conversationRefreshMark = false;

	private FontStyle currentFontSizeStyle = null;

	private MXContext() {

	}

	/**
	 * Creates the instance on the first call under the class lock; the inner synchronized block
	 * takes the same lock again, which is reentrant and has no further effect.
	 */
	public static MXContext getInstance() {
		Object lock = MXContext.class;
		synchronized (lock) {
			if (uniqueInstance == null) {
				synchronized (lock) {
					uniqueInstance = new MXContext();
				}
			}
		}
		return uniqueInstance;
	}

	public void destory() {
		uniqueInstance = null;
		holdedShareContent = null;
		currentConversationID = -999;
		currentDraftConversationFP = null;
		conversationPicPath = null;
		circleRefreshFlag = false;
		appForceRefresh = false;
		contactSyncFlag = true;
		multiConversationSyncMark = true;
		conversationRefreshMark = false;
		currentFontSizeStyle = null;
	}

	public Object getHoldedShareContent() {
		return holdedShareContent;
	}

	public void setHoldedShareContent(Object holdedShareContent) {
		this.holdedShareContent = holdedShareContent;
	}

	public void resetHoldedShareContent() {
		this.holdedShareContent = null;
	}

	public int getCurrentConversationID() {
		return currentConversationID;
	}

	public void setCurrentConversationID(int currentConversationID) {
		this.currentConversationID = currentConversationID;
	}

	public void resetCurrentConversationID() {
		this.currentConversationID = -999;
	}

	public String getCurrentDraftConversationFP() {
		return currentDraftConversationFP;
	}

	/**
	 * Throws NullPointerException when conversationFP is null; when no draft key is stored, a
	 * non-null argument simply returns false.
	 */
	public boolean isCurrentDraftConversation(String conversationFP) {
		if (conversationFP.equals(currentDraftConversationFP)) {
			return true;
		}
		return false;
	}

	public void saveCurrentDraftConversationID(String currentDraftConversationFP) {
		this.currentDraftConversationFP = currentDraftConversationFP;
	}

	public void resetCurrentDraftConversationID() {
		this.currentDraftConversationFP = null;
	}

	public void saveConversationPicPath(String picPath) {
		this.conversationPicPath = picPath;
	}

	public String getConversationPicPath() {
		return conversationPicPath;
	}

	public void saveCircleRefreshMark() {
		circleRefreshFlag = true;
	}

	public void clearCircleRefreshMark() {
		circleRefreshFlag = false;
	}

	public boolean checkCircleRefreshMark() {
		return circleRefreshFlag;
	}

	public void saveAppForceRefreshMark() {
		appForceRefresh = true;
	}

	public void clearAppForceRefreshMark() {
		appForceRefresh = false;
	}

	public boolean checkAppForceRefreshMark() {
		return appForceRefresh;
	}

	public void clearContactSyncMark() {
		contactSyncFlag = false;
	}

	public void resetContactSyncMark() {
		contactSyncFlag = true;
	}

	public boolean isContactSync() {
		return contactSyncFlag;
	}

	public void clearMultiConversationSyncMark() {
		multiConversationSyncMark = false;
	}

	public void resetMultiConversationSyncMark() {
		multiConversationSyncMark = true;
	}

	public boolean isMultiConversationSync() {
		return multiConversationSyncMark;
	}

	public void saveConversationRefreshMark() {
		conversationRefreshMark = true;
	}

	public void clearConversationRefreshMark() {
		conversationRefreshMark = false;
	}

	public boolean checkConversationRefreshMark() {
		return conversationRefreshMark;
	}

	/**
	 * Loads the style from the current user's preferences only while the cached value is null. If
	 * there is no user or the preference yields null, it returns FontStyle.Base without caching
	 * it, so the lookup is retried on the next call.
	 */
	public FontStyle getCurrentFontSizeStyle(Context context) {
		if (currentFontSizeStyle == null) {

			UserAccount user = MXCacheManager.getInstance().getCurrentUser();
			if (user != null) {
				currentFontSizeStyle = MXPreferenceEngine.getInstance(context).getFontSize(user.getAccount_id());
			}
		}

		if (currentFontSizeStyle == null) {
			return FontStyle.Base;
		} else {
			return currentFontSizeStyle;
		}

	}

	/**
	 * A style set here is returned in place of the preference value until destory clears it.
	 */
	public void setCurrentFontSizeStyle(FontStyle currentFontSizeStyle) {
		this.currentFontSizeStyle = currentFontSizeStyle;
	}

}

/*
 * Holds one article entry of a conversation message: text, picture and link fields, an action, a
 * secret flag, a target type and two read-state flags. convertFromJson fills an instance from a
 * fastjson object. Fields read through containsKey keep their previous value when the key is
 * missing. The other fields are overwritten, and become null or false when their key is absent.
 * isConversationTopic depends only on targetType.
 */
package com.welbefen.kit.internal.common.bean.im;

import com.alibaba.fastjson.JSONObject;

public class ConversationMessageArticle {

	private String title;
	private String description;
	private String pic_url;
	private String url;
	private String app_url;
	private String action_label;
	private String action;
	private int messageID;
	private int conversationID;
	private boolean isSecret;
	private String targetType;
	/**
	 * The only targetType value that makes isConversationTopic return true.
	 */
	private static final String CONV_INTERACT_MESSAGE = "conv_interact_message";
	/**
	 * 是否启用了已读状态
	 */
	private boolean enable_readed_status;
	/**
	 * 消息是否已经被阅读
	 */
	private boolean readed;
	
	
	
	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	/**
	 * The constant is the receiver of equals, so a null targetType gives false rather than
	 * throwing.
	 */
	public boolean isConversationTopic() {
		if(CONV_INTERACT_MESSAGE.equals(targetType)){
			return true;
		}
		return false;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getApp_url() {
		return app_url;
	}

	public void setApp_url(String app_url) {
		this.app_url = app_url;
	}

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	public int getConversationID() {
		return conversationID;
	}

	public void setConversationID(int conversationID) {
		this.conversationID = conversationID;
	}

	public boolean isSecret() {
		return isSecret;
	}

	public void setSecret(boolean secret) {
		isSecret = secret;
	}

	public String getAction_label() {
		return action_label;
	}

	public void setAction_label(String action_label) {
		this.action_label = action_label;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setEnable_readed_status(boolean enable_readed_status) {
		this.enable_readed_status = enable_readed_status;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public boolean isEnable_readed_status() {
		return enable_readed_status;
	}

	public boolean isReaded() {
		return readed;
	}

	/**
	 * Writes into the article argument, not into this, and returns that same argument so callers
	 * can chain. A null article or object throws NullPointerException on the first line.
	 */
	public ConversationMessageArticle convertFromJson(ConversationMessageArticle article, JSONObject object) {
		article.setTitle(object.getString("title"));
		article.setDescription(object.getString("description"));
		if(!"http://".equals(object.getString("pic_url"))){
			article.setPic_url(object.getString("pic_url"));
		}
		// When target_type is absent, an earlier targetType survives, and isConversationTopic
		// keeps its old answer.
		if (object.containsKey("target_type")) {
			article.setTargetType(object.getString("target_type"));
		}
		article.setUrl(object.getString("url"));
		article.setApp_url(object.getString("app_url"));
		// getBooleanValue gives false when the key is missing, so an absent secret always clears
		// the flag.
		article.setSecret(object.getBooleanValue("secret"));
		article.setAction_label(object.getString("action_label"));
		article.setAction(object.getString("action"));
		
		// Both read-state flags change only when their key is present, so re-converting from a
		// partial object leaves earlier values intact.
		if(object.containsKey("enable_readed_status")){
			article.setEnable_readed_status(object.getBoolean("enable_readed_status"));
		}
		if(object.containsKey("readed")){
			article.setReaded(object.getBoolean("readed"));
		}
		return article;
	}

}

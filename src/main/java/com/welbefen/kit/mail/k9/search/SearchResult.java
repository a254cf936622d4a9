/*
 * Holds one search hit as a mutable bean of strings and numbers, filled through setters and read
 * back through matching getters with no logic between them.
 */
package com.welbefen.kit.mail.k9.search;

import java.io.Serializable;

/**
 * Every field is a String or primitive, so Java serialization writes and restores instances with
 * no extra code.
 */
public class SearchResult implements Serializable{
	/**
	 * Nothing enforces that every field gets set, so an unset String reads back as null and an
	 * unset number as zero.
	 */
	private String uid;
	private String account_uuid;
	/**
	 * No setter checks sign or range on the int and long fields, so callers decide what counts as
	 * valid.
	 */
	private int answer ;
	private int read ;
	private int attachment_count ;
	private String cc_list ;
	/**
	 * Accessor names copy the field names, underscores included, so renaming a field means
	 * renaming its getter and setter too.
	 */
	private long data;
	private long folder_id;
	private String preview ;
	private String sender_list ;
	private String subject ;
	private int thread_count ;
	private String to_list ;
	private String attachment_name;
	private int flagged;
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getAccount_uuid() {
		return account_uuid;
	}
	public void setAccount_uuid(String account_uuid) {
		this.account_uuid = account_uuid;
	}
	public int getAnswer() {
		return answer;
	}
	public void setAnswer(int answer) {
		this.answer = answer;
	}
	public int getRead() {
		return read;
	}
	public void setRead(int read) {
		this.read = read;
	}
	public int getAttachment_count() {
		return attachment_count;
	}
	public void setAttachment_count(int attachment_count) {
		this.attachment_count = attachment_count;
	}
	public String getCc_list() {
		return cc_list;
	}
	public void setCc_list(String cc_list) {
		this.cc_list = cc_list;
	}
	public long getData() {
		return data;
	}
	public void setData(long data) {
		this.data = data;
	}
	public long getFolder_id() {
		return folder_id;
	}
	public void setFolder_id(long folder_id) {
		this.folder_id = folder_id;
	}
	public String getPreview() {
		return preview;
	}
	public void setPreview(String preview) {
		this.preview = preview;
	}
	public String getSender_list() {
		return sender_list;
	}
	public void setSender_list(String sender_list) {
		this.sender_list = sender_list;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public int getThread_count() {
		return thread_count;
	}
	public void setThread_count(int thread_count) {
		this.thread_count = thread_count;
	}
	public String getTo_list() {
		return to_list;
	}
	public void setTo_list(String to_list) {
		this.to_list = to_list;
	}
	public String getAttachment_name() {
		return attachment_name;
	}
	public void setAttachment_name(String attachment_name) {
		this.attachment_name = attachment_name;
	}
	public int getFlagged() {
		return flagged;
	}
	/**
	 * Each setter only overwrites its field, so setters can be called in any order and a later
	 * call replaces an earlier value.
	 */
	public void setFlagged(int flagged) {
		this.flagged = flagged;
	}
}

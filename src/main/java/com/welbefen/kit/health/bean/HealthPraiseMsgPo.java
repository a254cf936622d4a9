/*
 * Mutable holder for one like message: the liking user's id, avatar and username, plus date and
 * type strings. Each field has an unchecked getter and setter, and nothing here parses date or
 * type.
 */
package com.welbefen.kit.health.bean;

public class HealthPraiseMsgPo {

	/**
	 * An int, so it reads 0 until set.
	 */
	private int like_userid;
	private String like_avatar;
	private String like_username;
	private String date;
	private String type;

	public void setLike_avatar(String like_avatar) {
		this.like_avatar = like_avatar;
	}

	public void setLike_userid(int like_userid) {
		this.like_userid = like_userid;
	}

	public void setLike_username(String like_username) {
		this.like_username = like_username;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLike_userid() {
		return like_userid;
	}

	public String getLike_avatar() {
		return like_avatar;
	}

	public String getLike_username() {
		return like_username;
	}

	public String getType() {
		return type;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

}

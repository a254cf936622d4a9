/*
 * Mutable holder for one person's entry in a step ranking: user and account ids, name, avatar and
 * image URLs, rank, step count, like count, running date and a has_like flag. Every field has a
 * plain getter and setter with no checks. Until they are set, numbers read 0, strings read null
 * and has_like reads false.
 */
package com.welbefen.kit.health.bean;

public class HealthPeoplePO {

	private String user_name;
	private int account_id;
	private String avatar_url;
	private int like_count;
	private int ranking;
	private String running_date;
	private int step_count;
	private int user_id;
	private boolean has_like;
	private String image_url;

	public void setAccount_id(int account_id) {
		this.account_id = account_id;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public void setLike_count(int like_count) {
		this.like_count = like_count;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	public void setRunning_date(String running_date) {
		this.running_date = running_date;
	}

	public void setStep_count(int step_count) {
		this.step_count = step_count;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public int getAccount_id() {
		return account_id;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public int getLike_count() {
		return like_count;
	}

	public int getRanking() {
		return ranking;
	}

	public String getRunning_date() {
		return running_date;
	}

	public int getStep_count() {
		return step_count;
	}

	public int getUser_id() {
		return user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setHas_like(boolean has_like) {
		this.has_like = has_like;
	}

	/**
	 * The boolean getter uses the is prefix, so it is named isHas_like rather than getHas_like.
	 */
	public boolean isHas_like() {
		return has_like;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

}

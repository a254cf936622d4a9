/*
 * Mutable holder for a ranking message: a type string, the champion's user id and avatar, a rank,
 * a step value and a date string. The plain accessors validate nothing, so unset ints read 0 and
 * unset strings read null.
 */
package com.welbefen.kit.health.bean;

public class HealthRankingMsgPO {
	private String type;
	private int champion_userid;
	private int ranking;
	private String champion_avatar;
	private String date;
	private int step;

	public void setType(String type) {
		this.type = type;
	}

	public void setChampion_avatar(String champion_avatar) {
		this.champion_avatar = champion_avatar;
	}

	public void setChampion_userid(int champion_userid) {
		this.champion_userid = champion_userid;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public String getType() {
		return type;
	}

	public int getChampion_userid() {
		return champion_userid;
	}

	public int getRanking() {
		return ranking;
	}

	public int getStep() {
		return step;
	}

	public String getChampion_avatar() {
		return champion_avatar;
	}

	public String getDate() {
		return date;
	}
}

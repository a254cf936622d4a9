/*
 * Carries what a health page shows: account and user ids, avatar and cover picture addresses, and
 * a list of step counts, which MainPageActivity reads through the getters.
 */
package com.welbefen.kit.health.bean;

import java.util.List;

/**
 * A user's health page: who, the background picture and the step counts.
 */
public class HealthMainPageInfo {

    private int account_id;
    private int user_id;
    private String avatar_url;
    private String image_url;
    /**
     * One count per day in list order; MainPageActivity labels the last count 0.
     */
    private List<Integer> steps;

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setSteps(List<Integer> steps) {
        this.steps = steps;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public List<Integer> getSteps() {
        return steps;
    }
}

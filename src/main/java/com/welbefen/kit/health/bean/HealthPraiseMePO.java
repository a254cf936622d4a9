/*
 * Describes one like: the liker's account id, the day that was liked, the liker's picture address
 * and name, and a time.
 */
package com.welbefen.kit.health.bean;

/**
 * Someone who liked the user's steps on a day.
 */
public class HealthPraiseMePO {

    private Integer account_id;
    private String date;
    private String image_url;
    private String name;
    /**
     * The boxed Integer and Long fields stay null until set, so callers of getTime must allow for
     * null.
     */
    private Long time;

    public void setAccount_id(Integer account_id) {
        this.account_id = account_id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}

/*
 * Holds the user's health settings as the server sends them, plus an account id and a picture
 * address; HealthSettingActivity reads only the three switch flags.
 */
package com.welbefen.kit.health.bean;

/**
 * The user's health settings: join the ranking, receive likes, receive rankings.
 */
public class HealthSettingPO {

    private Integer account_id;
    private String image_url;
    /**
     * These flags are Boolean objects and may be null; HealthSettingActivity shows null as
     * unchecked.
     */
    private Boolean join_ranking;
    private Boolean rev_like;
    private Boolean rev_ranking;

    public void setAccount_id(Integer account_id) {
        this.account_id = account_id;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setJoin_ranking(Boolean join_ranking) {
        this.join_ranking = join_ranking;
    }

    public void setRev_like(Boolean rev_like) {
        this.rev_like = rev_like;
    }

    public void setRev_ranking(Boolean rev_ranking) {
        this.rev_ranking = rev_ranking;
    }

    public Boolean getJoin_ranking() {
        return join_ranking;
    }

    public Boolean getRev_like() {
        return rev_like;
    }

    public Boolean getRev_ranking() {
        return rev_ranking;
    }
}

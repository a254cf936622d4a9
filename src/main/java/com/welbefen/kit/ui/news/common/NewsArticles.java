/*
 * Serializable carrier for one news article's fields, filled through its setters and read back
 * through its getters; it holds data only, and its one piece of logic turns an unset top flag into
 * false.
 */
package com.welbefen.kit.ui.news.common;

import java.io.Serializable;
import java.util.List;

/**
 * A news article as the news answer lists it.
 */
public class NewsArticles implements Serializable {

    private int id;
    private String title;
    private String author;
    private String content;
    private String url;
    private String picUrl;
    /**
     * Image addresses for articles with several pictures, kept apart from the single picUrl; null
     * until set.
     */
    private List<String> pic_urls;
    private String article_type;
    /**
     * Creation time is boxed, so it stays null when never set instead of reading as zero.
     */
    private Long created;
    private int reading;
    /**
     * Boxed so it has three states: null when never set, false and true.
     */
    private Boolean displayTop;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public List<String> getPic_urls() {
        return pic_urls;
    }

    public void setPic_urls(List<String> pic_urls) {
        this.pic_urls = pic_urls;
    }

    public String getArticle_type() {
        return article_type;
    }

    public void setArticle_type(String article_type) {
        this.article_type = article_type;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public int getReading() {
        return reading;
    }

    public void setReading(int reading) {
        this.reading = reading;
    }

    /**
     * Unboxing without a null check would throw; here setDisplayTop(null), or never calling it,
     * makes isDisplayTop() return false.
     */
    public boolean isDisplayTop() {
        return displayTop != null && displayTop;
    }

    public void setDisplayTop(Boolean displayTop) {
        this.displayTop = displayTop;
    }
}

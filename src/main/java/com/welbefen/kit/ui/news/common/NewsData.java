/*
 * Serializable bundle of the three lists the news page shows: categories, articles and carousel
 * pictures. Each is set and read as a whole list and stays null until its setter is called.
 */
package com.welbefen.kit.ui.news.common;

import java.io.Serializable;
import java.util.List;

/**
 * What the news page shows and caches: the categories, the articles and the carousel pictures.
 */
public class NewsData implements Serializable {

    private List<NewsCategories> categories;
    private List<NewsArticles> articles;
    private List<NewsCarouSal> carouselFigures;

    public List<NewsCategories> getCategories() {
        return categories;
    }

    public void setCategories(List<NewsCategories> categories) {
        this.categories = categories;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made through it show up in this bundle.
     */
    public List<NewsArticles> getArticles() {
        return articles;
    }

    public void setArticles(List<NewsArticles> articles) {
        this.articles = articles;
    }

    public List<NewsCarouSal> getCarouselFigures() {
        return carouselFigures;
    }

    public void setCarouselFigures(List<NewsCarouSal> carouselFigures) {
        this.carouselFigures = carouselFigures;
    }
}

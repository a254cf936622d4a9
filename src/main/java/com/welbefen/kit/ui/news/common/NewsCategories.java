/*
 * Serializable holder for one news category's id, title, current flag, category type and page
 * number, with plain getters and setters.
 */
package com.welbefen.kit.ui.news.common;

import java.io.Serializable;

public class NewsCategories implements Serializable{

	private int id;
    private String title;
    private boolean is_current;
	private int category_type;
	private int pageNumber;

	/**
	 * Sets only the page number and current flag; id and category_type stay 0 and title stays
	 * null.
	 */
	public NewsCategories(int pageNumber,boolean is_current) {
		this.pageNumber = pageNumber;
		this.is_current = is_current;
	}

	public NewsCategories() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean is_current() {
		return is_current;
	}

	public void setIs_current(boolean is_current) {
		this.is_current = is_current;
	}

	public int getCategory_type() {
		return category_type;
	}

	public void setCategory_type(int category_type) {
		this.category_type = category_type;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
}

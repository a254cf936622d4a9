/*
 * Result holder carrying a database Cursor together with the title, parent id, group flag, search
 * flag and condition that produced it. The one-argument constructor instead carries only an
 * absolute path. Fields are package-private, so classes in this package can read them directly.
 * isSearch and absolutPath have no setter and keep their constructor values.
 */
package com.welbefen.kit.internal.pan.object;

import android.database.Cursor;

public class PanQueryResult {
    Cursor cursor;
    String title;
    long parent_id;
    boolean isGroup;
    boolean isSearch;
    String absolutPath;
    String condition;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }


    /**
     * Leaves every field at its default: null references, 0 and false.
     */
    public PanQueryResult() {

    }

    /**
     * Leaves isSearch false and condition null.
     */
    public PanQueryResult(Cursor cursor, String title, long parent_id, boolean isGroup) {
        this.cursor = cursor;
        this.title = title;
        this.parent_id = parent_id;
        this.isGroup = isGroup;
    }

    public PanQueryResult(Cursor cursor, String title, long parent_id, boolean isGroup, boolean isSearch, String condition) {
        this.cursor = cursor;
        this.title = title;
        this.parent_id = parent_id;
        this.isGroup = isGroup;
        this.condition = condition;
        this.isSearch = isSearch;
    }

    /**
     * Only absolutPath is set; cursor, title and condition stay null, and parent_id stays 0.
     */
    public PanQueryResult(String absolutPath) {
        this.absolutPath = absolutPath;
    }


    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the stored cursor unchanged; nothing in this class closes it.
     */
    public Cursor getCursor() {
        return cursor;
    }


    public String getTitle() {
        return title;
    }

    public void setParent_id(long parent_id) {
        this.parent_id = parent_id;
    }

    public long getParent_id() {
        return parent_id;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public String getAbsolutPath() {
        return absolutPath;
    }
}

package com.welbefen.client.regist;

import java.io.Serializable;

/**
 * One extra registration attribute the server asks for: its column, its label and its order.
 */
public class AttrsParams implements Serializable {

    /**
     * Field names match the server's keys; being Serializable, a list of these can travel in an
     * Intent.
     */
    private String column;
    private String name;
    private String display_order;

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplay_order(String display_order) {
        this.display_order = display_order;
    }
}

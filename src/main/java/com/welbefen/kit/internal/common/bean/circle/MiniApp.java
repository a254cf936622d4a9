package com.welbefen.kit.internal.common.bean.circle;

import java.io.Serializable;

/**
 * A small app that can post into the circle, as the cached list of them holds it.
 */
public class MiniApp implements Serializable {

    /**
     * Only setters are declared; no method here reads the fields.
     */
    private int id;
    private String name;
    private String text;
    private boolean plugin;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPlugin(boolean plugin) {
        this.plugin = plugin;
    }
}

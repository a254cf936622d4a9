package com.welbefen.kit.internal.common.bean;

import android.view.View;

/**
 * One entry of a pop-up menu: its text and what a tap does.
 */
public class PopCenterEntity {

    private String name;
    /**
     * Held by reference, so whatever the listener refers to stays reachable as long as this entry
     * does.
     */
    private View.OnClickListener clickListener;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}

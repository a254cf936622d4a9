package com.welbefen.kit.internal.common.bean.circle;

/**
 * A reason the user may give when reporting a message; a placeholder only fills an empty cell of
 * the grid.
 */
public class ErrorReasonPO {

    private int type;
    private String content;
    private boolean placeHolder;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Defaults to false, and no setter here changes it.
     */
    public boolean isPlaceHolder() {
        return placeHolder;
    }
}

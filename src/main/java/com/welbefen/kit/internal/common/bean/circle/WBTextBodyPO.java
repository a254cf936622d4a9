package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * The text of a message, as plain text and as rich (HTML) text.
 */
public class WBTextBodyPO extends AbstractPO {

    private static final long serialVersionUID = 7302262963120879510L;

    private String plain;
    /**
     * plain and rich are set apart; nothing keeps one derived from the other.
     */
    private String rich;

    public String getPlain() {
        return plain;
    }

    public void setPlain(String plain) {
        this.plain = plain;
    }

    public String getRich() {
        return rich;
    }

    public void setRich(String rich) {
        this.rich = rich;
    }
}

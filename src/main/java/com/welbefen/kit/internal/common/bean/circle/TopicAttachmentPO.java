/*
 * Bean for a circle topic with an id, a name and a checked flag, where topics are compared by id
 * alone.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * A topic of the circle; checked marks it as picked in the topic list.
 */
public class TopicAttachmentPO extends AbstractPO {

    private static final long serialVersionUID = 2740591335622604378L;

    private int id;
    private String name;
    /**
     * Does not take part in equals or hashCode.
     */
    private boolean checked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Only the id decides equality, so topic 7 "A" checked and topic 7 "B" unchecked are equal. A
     * list's contains or remove, or a HashSet, therefore treats them as one topic.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TopicAttachmentPO && ((TopicAttachmentPO) o).id == id;
    }

    /**
     * Returns the id itself, so topic 7 hashes to 7, which matches the equality by id.
     */
    @Override
    public int hashCode() {
        return id;
    }
}

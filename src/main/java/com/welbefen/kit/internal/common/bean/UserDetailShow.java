package com.welbefen.kit.internal.common.bean;

/**
 * One line of a person's detail page as the server lists it under "user_show": which column, its
 * label and value, whether it may be dialled or changed.
 */
public class UserDetailShow extends AbstractPO {

    /**
     * Fixed so that serialized copies stay readable after fields are added; changing it makes
     * older serialized lines fail to load.
     */
    private static final long serialVersionUID = 3105497264016842718L;

    /**
     * Which field of the person this line shows. The name is its label, and the value is the text
     * shown.
     */
    private String column;
    private String name;
    private String value;
    private boolean dial;
    private boolean revisable;
    private boolean deleted;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDial() {
        return dial;
    }

    public void setDial(boolean dial) {
        this.dial = dial;
    }

    public boolean isRevisable() {
        return revisable;
    }

    public void setRevisable(boolean revisable) {
        this.revisable = revisable;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}

/*
 * Write-only holder for one menu item: id, name, order, identifier and ocuId are each set through
 * a setter, and the class declares no getter for any of them.
 */
package com.welbefen.kit.internal.common.bean;

/**
 * An item of a public account's menu.
 */
public class MenuInfo {

    private int id;
    private String name;
    private int order;
    private String identifier;
    private String ocuId;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setOcuId(String ocuId) {
        this.ocuId = ocuId;
    }
}

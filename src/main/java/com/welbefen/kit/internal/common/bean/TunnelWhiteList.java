/*
 * Serializable wrapper around a list of TunnelWhite entries; the list is null until setList runs
 * and is stored as the reference given.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The hosts the tunnel lets through.
 */
public class TunnelWhiteList implements Serializable {

    private List<TunnelWhite> list;

    public List<TunnelWhite> getList() {
        return list;
    }

    public void setList(List<TunnelWhite> list) {
        this.list = list;
    }
}

/*
 * Three boxed flags that are set one by one. Each stays null, not false, until its setter runs, so
 * an unset permission can be told apart from a denied one.
 */
package com.welbefen.kit.internal.backlog.bean;

import java.io.Serializable;

/**
 * What the current user may do with to-dos.
 */
public class BackLogPermission implements Serializable {

    private Boolean publicity;
    private Boolean read;
    private Boolean write;

    public void setPublicity(Boolean publicity) {
        this.publicity = publicity;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setWrite(Boolean write) {
        this.write = write;
    }
}

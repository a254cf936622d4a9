package com.welbefen.kit.mail.k9.activity;

import java.io.Serializable;

/**
 * Names one stored message: its account, folder and UID.
 */
public class MessageReference implements Serializable {
    /**
     * Fixed so that serialized references still read back after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    public String accountUuid;
    public String folderName;
    public String uid;

    public String getUid() {
        return uid;
    }
}

/*
 * Plain bean for an announcement: a title and a content string, each returned as set.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * Announcement attachment parsed from an "mmodule" attachment when app_type is "announcement".
 */
public class AnnouceAttachmentPO extends AbstractPO {

    /**
     * Fixed so that copies serialized earlier still deserialize after compatible class changes.
     */
    private static final long serialVersionUID = -6398411709218046225L;

    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

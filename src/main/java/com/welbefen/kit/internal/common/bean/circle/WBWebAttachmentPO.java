package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * Attachment of a web mini app, parsed from an "mmodule" attachment of any other app_type.
 */
public class WBWebAttachmentPO extends AbstractPO {

    /**
     * Declares no fields of its own; only this serial version is fixed here.
     */
    private static final long serialVersionUID = 1592730185247001366L;
}

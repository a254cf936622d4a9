package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * Question attachment parsed from an "mmodule" attachment when app_type is "question".
 */
public class WBQuestionAttachmentPO extends AbstractPO {

    /**
     * Declares no fields of its own; only this serial version is fixed here.
     */
    private static final long serialVersionUID = -6140914802378834437L;
}

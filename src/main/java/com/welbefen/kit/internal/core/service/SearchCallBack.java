/*
 * A WBViewCallBack that also carries a search condition string, set only by the two-argument
 * constructor and read back through getCondition.
 */
package com.welbefen.kit.internal.core.service;

import android.content.Context;

public class SearchCallBack extends WBViewCallBack {
    private String condition ;

    public SearchCallBack(Context  context ,boolean isupdateview, String requestId, String requestTag) {
        super(context, isupdateview, requestId, requestTag);
    }

    public SearchCallBack(Context context, String condition) {
        super(context);
        this.condition = condition ;
    }

    public String getCondition() {
        return condition;
    }
}

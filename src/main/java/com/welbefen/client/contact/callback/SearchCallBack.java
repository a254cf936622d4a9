package com.welbefen.client.contact.callback;

import com.welbefen.kit.api.callback.MXCommonCallBack;

/**
 * A contact search callback that remembers the text it was started for, so a late answer for older
 * text can be told apart.
 */
public abstract class SearchCallBack implements MXCommonCallBack {

    private final String condition;

    public SearchCallBack(String condition) {
        this.condition = condition;
    }

    /**
     * Compare with the current search text to drop answers for older text.
     */
    public String getCondition() {
        return condition;
    }
}

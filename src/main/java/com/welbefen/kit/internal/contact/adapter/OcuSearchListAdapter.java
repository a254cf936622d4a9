package com.welbefen.kit.internal.contact.adapter;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;

import java.util.List;

/**
 * The full list of service accounts matching a search condition, marked as in the search box's
 * results.
 */
public class OcuSearchListAdapter extends OcuSearchAdapter {

    /**
     * The condition is fixed at construction, so the rows are marked from their first bind.
     */
    public OcuSearchListAdapter(Context context, List<ConversationOCUOwner> owners, String condition) {
        super(context, owners);
        setCondition(condition);
    }
}

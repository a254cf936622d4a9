package com.welbefen.kit.internal.contact.adapter;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;

import java.util.List;

/**
 * Service accounts offered to follow: avatar, name and signature, as in the account searches.
 */
public class StarContactAdapter extends OcuSearchAdapter {

    /**
     * No condition is ever set, so names appear without marks.
     */
    public StarContactAdapter(Context context, List<ConversationOCUOwner> owners) {
        super(context, owners);
    }
}

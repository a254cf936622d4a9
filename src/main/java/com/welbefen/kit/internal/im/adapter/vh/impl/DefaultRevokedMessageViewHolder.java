/*
 * Shows a revoked message as a system-style row. createCurrentView inflates the layout and keeps
 * the header and text views. init renders the message body as rich text and fills the description
 * header from the list and position. init uses the fields that createCurrentView sets, so
 * createCurrentView has to run first.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.ui.chat.vh.RevokedMessageViewHolder;

import java.util.List;

public final class DefaultRevokedMessageViewHolder extends RevokedMessageViewHolder {

    private View currentView;
    private LinearLayout mx_message_descript_header = null;
    private SpannableTextView simpleText = null;

    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_system, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        simpleText = (SpannableTextView) currentView.findViewById(R.id.message_text);
        return currentView;
    }

    @Override
    public void init(Context context, int position, List<ConversationMessage> conversationMessages) {
        final ConversationMessage message = conversationMessages.get(position);
        simpleText.setRichText(message.getBody_text());
        displayMessageDescriptHeader(mx_message_descript_header, position, conversationMessages);
    }
}

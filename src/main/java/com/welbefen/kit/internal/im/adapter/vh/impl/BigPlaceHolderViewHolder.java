/*
 * Inflates a large placeholder layout for a chat row and binds no message data, so every row using
 * it shows the same static layout.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.receive.ReceivePluginViewHolder;

import java.util.List;

public final class BigPlaceHolderViewHolder extends ReceivePluginViewHolder {

	private View currentView = null;

	@Override
	public View createCurrentView(Context context) {
		currentView = LayoutInflater.from(context).inflate(
				R.layout.mx_conversation_message_item_placeholder_big, null);
		return currentView;
	}

	/**
	 * Left empty, so position, the message list and isShowSender never change the placeholder
	 * view.
	 */
	@Override
	public void init(Context context, int position,
			List<ConversationMessage> conversationMessages,
			Boolean isShowSender) {

	}

}

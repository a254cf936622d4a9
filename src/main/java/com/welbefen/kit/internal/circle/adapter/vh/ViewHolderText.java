/*
 * Binds text messages to a reusable row through PluginText, which is created with false as its
 * third argument and injected once into the base plugin container. Each init runs base binding,
 * then the text plugin with isDetail false.
 */
package com.welbefen.kit.internal.circle.adapter.vh;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.circle.plugin.PluginText;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

public class ViewHolderText extends ViewHolderBase {

	private PluginText pluginText;
	private boolean isConversationMessage;

	public ViewHolderText(Context mContext, boolean isConversationMessage, MessageChangeListener changeListener) {
		super(mContext, changeListener);
		pluginText = new PluginText(mContext, changeListener, false);
		pluginText.injectPlugin(currentView, plugin);
		currentView.setTag(this);
		this.isConversationMessage = isConversationMessage;
	}

	public View init(MessagePO messagePO) {
		super.initBase(messagePO);
		pluginText.initPlugin(messagePO, false);
		return currentView;
	}

	/**
	 * Overrides the base query with the flag passed at construction, so the answer depends only on
	 * what the creator of this holder chose.
	 */
	@Override
	public boolean isConversationTopicMessages() {
		return isConversationMessage;
	}

}

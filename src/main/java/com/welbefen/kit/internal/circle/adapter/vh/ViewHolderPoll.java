/*
 * Binds poll messages to a reusable row. The constructor injects PluginPoll's layout once into the
 * base plugin container, and each init call runs base binding, then the poll plugin, and returns
 * the same view.
 */
package com.welbefen.kit.internal.circle.adapter.vh;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.circle.plugin.PluginPoll;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

public class ViewHolderPoll extends ViewHolderBase {

	private PluginPoll pluginPoll;

	public ViewHolderPoll(Context mContext, MessageChangeListener changeListener) {
		super(mContext, changeListener);
		pluginPoll = new PluginPoll(mContext, changeListener);
		pluginPoll.injectPlugin(currentView, plugin);
		currentView.setTag(this);
	}

	public View init(MessagePO messagePO) {
		super.initBase(messagePO);
		pluginPoll.initPlugin(messagePO, false);
		return currentView;
	}
}

/*
 * Binds task messages to a reusable row. PluginTask is created once with false as its second
 * argument and injected into the base plugin container, and each init runs base binding before the
 * task plugin fills the row.
 */
package com.welbefen.kit.internal.circle.adapter.vh;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.circle.plugin.PluginTask;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

public class ViewHolderTask extends ViewHolderBase {

	private PluginTask pluginTask;

	public ViewHolderTask(Context mContext, MessageChangeListener changeListener) {
		super(mContext, changeListener);
		pluginTask = new PluginTask(mContext, false, changeListener);
		pluginTask.injectPlugin(currentView, plugin);
		currentView.setTag(this);
	}

	public View init(MessagePO messagePO) {
		super.initBase(messagePO);
		pluginTask.initPlugin(messagePO, false);
		return currentView;
	}
}

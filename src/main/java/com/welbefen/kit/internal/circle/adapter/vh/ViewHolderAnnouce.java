/*
 * Binds announcement messages to a reusable row the same way. PluginAnnouce is built with
 * fullscreen false and its layout goes into the base plugin container once. Each init call runs
 * base binding before the title and content are written.
 */
package com.welbefen.kit.internal.circle.adapter.vh;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.circle.plugin.PluginAnnouce;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

public class ViewHolderAnnouce extends ViewHolderBase {

	private PluginAnnouce pluginAnnouce;

	public ViewHolderAnnouce(Context mContext, MessageChangeListener changeListener) {
		super(mContext, changeListener);
		pluginAnnouce = new PluginAnnouce(mContext, changeListener, false);
		pluginAnnouce.injectPlugin(currentView, plugin);
		currentView.setTag(this);
	}

	public View init(MessagePO messagePO) {
		super.initBase(messagePO);
		pluginAnnouce.initPlugin(messagePO, false);
		return currentView;
	}
}

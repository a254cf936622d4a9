/*
 * Binds activity messages to a reusable row. The constructor adds PluginAction's layout to the
 * base's plugin container and tags the row with this holder, so code that holds only the view can
 * get the holder back through getTag(). Each init runs base binding first, then fills in the
 * activity details, and returns the same view.
 */
package com.welbefen.kit.internal.circle.adapter.vh;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.circle.plugin.PluginAction;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

public class ViewHolderAction extends ViewHolderBase {

	private PluginAction pluginAction;

	public ViewHolderAction(Context mContext, MessageChangeListener changeListener) {
		super(mContext, changeListener);
		pluginAction = new PluginAction(mContext, changeListener);
		pluginAction.injectPlugin(currentView, plugin);
		currentView.setTag(this);
	}

	public View init(MessagePO messagePO) {
		super.initBase(messagePO);
		pluginAction.initPlugin(messagePO, false);
		return currentView;
	}
}

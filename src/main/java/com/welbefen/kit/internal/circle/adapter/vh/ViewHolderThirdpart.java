/*
 * Binds third-party messages to a reusable row. PluginThirdpart is injected once into the base
 * plugin container, and each init runs base binding, then the plugin with isDetail false.
 */
package com.welbefen.kit.internal.circle.adapter.vh;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.circle.plugin.PluginThirdpart;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

/**
 * 第三方消息已废弃
 */
@Deprecated
public class ViewHolderThirdpart extends ViewHolderBase {

	/**
	 * Package-private, unlike the plugin fields of the other holders, so code in the same package
	 * can reach it.
	 */
	PluginThirdpart pluginThirdpart;

	public ViewHolderThirdpart(Context mContext, MessageChangeListener changeListener) {
		super(mContext, changeListener);
		pluginThirdpart = new PluginThirdpart(mContext, changeListener);
		pluginThirdpart.injectPlugin(currentView, plugin);
		currentView.setTag(this);
	}

	public View init(MessagePO messagePO) {
		super.initBase(messagePO);
		pluginThirdpart.initPlugin(messagePO, false);
		return currentView;
	}
}

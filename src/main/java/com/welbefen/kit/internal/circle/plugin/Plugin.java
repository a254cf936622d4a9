/*
 * Contract for message plugins: injectPlugin adds a layout to a container once, and initPlugin
 * then fills it for each message.
 */
package com.welbefen.kit.internal.circle.plugin;

import android.view.View;
import android.widget.RelativeLayout;

import com.welbefen.kit.internal.common.bean.circle.MessagePO;

public abstract class Plugin {

	public abstract void injectPlugin(final View convertView, final RelativeLayout plugin);

	public abstract void initPlugin(MessagePO message, boolean isDetail);
}

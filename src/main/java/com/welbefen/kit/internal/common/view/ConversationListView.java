/*
 * A ListView for the chat message list whose child layout can be paused. While the block flag is
 * set, layoutChildren does nothing, and any exception from the base layout is logged rather than
 * thrown.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.welbefen.kit.utils.logutils.MXLog;

/**
 * 该类用于聊天页面消息列表的展现，可通过 setBlockLayoutChildren 暂停子视图的布局
 * 
 */
public class ConversationListView extends ListView {

	public ConversationListView(Context context) {
		super(context);
	}

	public ConversationListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean mBlockLayoutChildren;

	public void setBlockLayoutChildren(boolean blockLayoutChildren) {
		this.mBlockLayoutChildren = blockLayoutChildren;
	}

	@Override
	protected void layoutChildren() {
		try {
			if (!mBlockLayoutChildren) {
				super.layoutChildren();
			}
		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}
	}

}

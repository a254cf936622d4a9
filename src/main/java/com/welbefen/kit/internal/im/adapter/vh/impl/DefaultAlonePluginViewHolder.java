/*
 * Renders a chat message whose body text is a JSON object that names a registered chat plugin by
 * "key", asks that plugin for a view built from the object's "data", and adds that view to the
 * row. Bad JSON is logged, and an empty key, an unknown plugin or a null view leave the row
 * without a plugin view instead of throwing. Separately from the plugin, init restores the
 * forward-selection flag from the message, wires the forward toggle to the selected listener and
 * fills the description header.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.chat.vh.AlonePluginViewHolder;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

public final class DefaultAlonePluginViewHolder extends AlonePluginViewHolder {

	@Override
	public void init(Context context, final int position,
			List<ConversationMessage> conversationMessages, Boolean isShowSender) {

		// position must index conversationMessages, or get throws.
		final ConversationMessage message = conversationMessages.get(position);

		JSONObject chatPluginItem = null;
		// Parse errors are caught and logged, so a malformed body renders a row with no plugin
		// view instead of failing the whole bind.
		try {
			chatPluginItem = JSONObject.parseObject(message.getBody_text());
		} catch (Exception ex) {
			MXLog.e("mx_app_warning", ex);
		}
		if (chatPluginItem != null) {

			String key = chatPluginItem.getString("key");
			if (key != null && !"".equals(key)) {
				MXChatPlugin plugin = MXUIEngine.getInstance()
						.getChatManager().getChatPlugin(key);
				if (plugin != null) {
					// A missing "data" object is treated as empty; the conversation id is
					// added so the plugin knows which conversation the message belongs to.
					JSONObject data = chatPluginItem.getJSONObject("data");
					if (data == null) {
						data = new JSONObject();
					}
					data.put("conversation_id", message.getConversation_id());
					View pluginView = plugin.getPluginView(context, data.toJSONString(), message.getMessage_id());
					if (pluginView != null) {
						// A long press on the plugin view goes to the shared long-click handling
						// with this row's position and message.
						pluginView
								.setOnLongClickListener(new View.OnLongClickListener() {

									@Override
									public boolean onLongClick(View arg0) {
										return handleLongClickEvent(
												arg0.getContext(), position,
												message);
									}

								});
						addPluginView(pluginView);
					}
				}
			}

		}

		// The toggle starts from the message's forward flag, but each click flips only the
		// holder's isselected field and reports it; the message's own flag is not changed here.
		isselected = conversationMessages.get(position).isForward();
		forwardView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isselected = !isselected;
				imgbtn_message_selected.setSelected(isselected);
				// The listener is called without a null check, so setOnSelectedListener must run
				// before the toggle can be clicked.
				mOnselectedListener.onSelect(isselected);
			}
		});

		displayMessageDescriptHeader(mx_message_descript_header, position,
				conversationMessages);

	}
	
	public void setOnSelectedListener(BaseViewHolder.OnSelectedListener listener) {
		this.mOnselectedListener = listener;
	}
	
	/**
	 * Only isSelectedShow decides whether to refresh; the button shows the field state, not the
	 * isSelected argument.
	 */
	public void setImgbtnView(Boolean isSelectedShow,Boolean isSelected) {
		// A null isSelectedShow throws when it is unboxed.
		if(isSelectedShow) {
			imgbtn_message_selected.setSelected(isselected);
		}
	}

}

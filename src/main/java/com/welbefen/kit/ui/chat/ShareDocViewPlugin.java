/*
 * Chat plugin for shared documents. A caller sets a DocShareMessage, then createPluginMessage
 * sends its creator, document URL and text as one JSON message tagged with this plugin's key.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.DocShareMessage;

public class ShareDocViewPlugin extends MXChatPlugin {

	/**
	 * Stays null until setDocShareMessage is called, and while it is null createPluginMessage
	 * sends nothing.
	 */
	private DocShareMessage docShareMessage;

	/**
	 * Only delegates to MXChatPlugin.
	 */
	@Override
	public void setKey(String key) {
		super.setKey(key);
	}

	@Override
	public void setName(String name) {
		super.setName(name);
	}

	@Override
	public void setNameResStringID(int resID) {
		super.setNameResStringID(resID);
	}

	@Override
	public View getPluginView(Context context, String content, int messageId) {
		// The same static layout is inflated for every message; content and messageId are not
		// read.
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.mx_chat_plugin_sharedocs, null);
	}

	@Override
	public void createPluginMessage(Context context, MXChatPluginMessageSender messageSender) {
		DocShareMessage docShareMessage = getDocShareMessage();
		if (docShareMessage == null) {
			return;
		}
		JSONObject json = new JSONObject();
		json.put("creator_id", docShareMessage.getCreator_id());
		json.put("doc_URL", docShareMessage.getDoc_URL());
		json.put("message_string", docShareMessage.getMessage_string());
		messageSender.sendSingleMessage(new MXChatPluginMessge(json.toJSONString(), getKey()));

	}

	public DocShareMessage getDocShareMessage() {
		return docShareMessage;
	}

	public void setDocShareMessage(DocShareMessage docShareMessage) {
		this.docShareMessage = docShareMessage;
	}

}

/*
 * Plain record for one conversation's sync state: ids, last read message id, network id, unread
 * count and version. Two flags, keep_conv and broken_up, carry their defaults until a setter
 * changes them. No method here derives or checks any value.
 */
package com.welbefen.kit.internal.common.bean.im;

public class SimpleConversation {

	private int id;
	private int last_read_message_id;
	private int network_id;
	private int unread_messages_count;
	private int version;
	/**
	 * 返回的会话是否有效的标识符，true为有效，false为无效
	 */
	private boolean keep_conv = true;
	/**
	 * MQTT接受到的此值true为重建该会话,false或者MQTT不存在此值为增量同步会话
	 */
	private boolean broken_up;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLast_read_message_id() {
		return last_read_message_id;
	}

	public void setLast_read_message_id(int last_read_message_id) {
		this.last_read_message_id = last_read_message_id;
	}

	public int getNetwork_id() {
		return network_id;
	}

	public void setNetwork_id(int network_id) {
		this.network_id = network_id;
	}

	public int getUnread_messages_count() {
		return unread_messages_count;
	}

	public void setUnread_messages_count(int unread_messages_count) {
		this.unread_messages_count = unread_messages_count;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isKeep_conv() {
		return keep_conv;
	}

	public boolean isBroken_up() {
		return broken_up;
	}

	public void setKeep_conv(boolean keep_conv) {
		this.keep_conv = keep_conv;
	}

	public void setBroken_up(boolean broken_up) {
		this.broken_up = broken_up;
	}


}

/*
 * Plain holder for one conversation sync result: the conversations, the failed sequence numbers, a
 * flag for remaining messages, a sequence-reset flag, an MQTT URL and the server time. It has no
 * logic. The array and the list are stored and returned by reference, not copied.
 */
package com.welbefen.kit.internal.common.bean.im;

import java.util.List;

public class ConversationsMetaData {
	private boolean has_remained_message;
	/**
	 * The getter returns the same array the setter received, so changes made through either
	 * reference show up in this object.
	 */
	private int[] failed_seq;
	private List<SimpleConversation> conversations;
	private boolean reset_seq;
	private String mqtt_url;
	/**
	 * Kept as a raw String. Nothing here parses it.
	 */
	private String server_time;

	public boolean isHas_remained_message() {
		return has_remained_message;
	}

	public void setHas_remained_message(boolean has_remained_message) {
		this.has_remained_message = has_remained_message;
	}

	public int[] getFailed_seq() {
		return failed_seq;
	}

	public void setFailed_seq(int[] failed_seq) {
		this.failed_seq = failed_seq;
	}

	public List<SimpleConversation> getConversations() {
		return conversations;
	}

	public void setConversations(List<SimpleConversation> conversations) {
		this.conversations = conversations;
	}

	public boolean isReset_seq() {
		return reset_seq;
	}

	public void setReset_seq(boolean reset_seq) {
		this.reset_seq = reset_seq;
	}

	public String getMqtt_url() {
		return mqtt_url;
	}

	public void setMqtt_url(String mqtt_url) {
		this.mqtt_url = mqtt_url;
	}

	public String getServer_time() {
		return server_time;
	}

	public void setServer_time(String server_time) {
		this.server_time = server_time;
	}

}

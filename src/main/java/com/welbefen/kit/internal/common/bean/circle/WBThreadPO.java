/*
 * Holds one thread's metadata and defines how threads sort. setUpdated_at converts the incoming
 * time through SystemDateUtils and parses the result into updated_time, which is the default sort
 * key. orderBy set to "thread" switches sorting to descending id. MessagePO delegates its ordering
 * here.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.AbstractPO;
import com.welbefen.kit.internal.common.util.SystemDateUtils;

import java.util.List;

public class WBThreadPO extends AbstractPO implements Comparable<WBThreadPO> {

	private static final long serialVersionUID = 6080104832600411356L;

	private int id;

	private boolean has_attachments;

	private String updated_at;

	/**
	 * Sort key for the default order. It is written by setUpdated_at or directly by
	 * setUpdated_time, and whichever runs last wins.
	 */
	private long updated_time;

	private int thread_starter_id;

	private String url;

	private WBThreadStatusPO stats;

	private long last_modified_at;

	/**
	 * Only the receiver's value is read in compareTo; the other thread's orderBy is ignored.
	 */
	private String orderBy;

	private List<TopicAttachmentPO> topics;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isHas_attachments() {
		return has_attachments;
	}

	public void setHas_attachments(boolean has_attachments) {
		this.has_attachments = has_attachments;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		// The stored updated_at is the converted value, not the original text. Since the next step
		// parses it with Long.parseLong, it must be numeric or a NumberFormatException is thrown.
		// A null or empty result leaves updated_time at its previous value.
		this.updated_at = SystemDateUtils.iso8601ToCustomerDate(updated_at, null);
		if (this.updated_at != null && !"".equals(this.updated_at)) {
			this.updated_time = Long.parseLong(this.updated_at);
		}
	}

	public long getUpdated_time() {
		return updated_time;
	}

	public void setUpdated_time(long updated_time) {
		this.updated_time = updated_time;
	}

	public int getThread_starter_id() {
		return thread_starter_id;
	}

	public void setThread_starter_id(int thread_starter_id) {
		this.thread_starter_id = thread_starter_id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public WBThreadStatusPO getStats() {
		return stats;
	}

	/**
	 * Same rule as the other Object setters: a JSONObject is mapped into a new WBThreadStatusPO,
	 * an existing bean is kept as is, and anything else is ignored.
	 */
	public void setStats(Object object) {
		if (object != null && object instanceof JSONObject) {
			this.stats = (WBThreadStatusPO) new WBThreadStatusPO().mapToBean(object);
		} else if (object != null && object instanceof WBThreadStatusPO) {
			this.stats = (WBThreadStatusPO) object;
		}
	}

	public long getLast_modified_at() {
		return last_modified_at;
	}

	public void setLast_modified_at(long last_modified_at) {
		this.last_modified_at = last_modified_at;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public List<TopicAttachmentPO> getTopics() {
		return topics;
	}

	public void setTopics(List<TopicAttachmentPO> topics) {
		this.topics = topics;
	}

	/**
	 * Any orderBy except "thread" sorts by updated_time, newest first, and equal times compare as
	 * equal. With "thread" it sorts by descending id.
	 */
	@Override
	public int compareTo(WBThreadPO another) {
		// Reduces to orderBy not equal to "thread". Example: times 100 and 200 give
		// Long.compare(200, 100) > 0 for the thread at 100, so the thread at 200 sorts first.
		if (orderBy == null || "".equals(orderBy) || !"thread".equals(orderBy)) {
			return Long.compare(another.getUpdated_time(), updated_time);
		} else
			return (another == null) ? -1 : Integer.compare(another.getId(), this.id);
	}

}

/*
 * Holds a task attachment mapped from JSON, with its check items. setCheck_items turns a JSON
 * array into a list of WBTaskItemPO through collectionConvert, or stores a prepared list.
 * getDirector and getCompletedCount recompute their results from check_items on every call, so
 * they reflect the latest list set.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.internal.common.bean.AbstractPO;

import java.util.ArrayList;
import java.util.HashSet;

public class WBTaskAttachmentPO extends AbstractPO {

	private static final long serialVersionUID = -1648333596274551202L;

	private int id;

	private int mini_app_id;

	private boolean can_modify;

	private int group_id;

	private int network_id;

	/**
	 * Stored as an int; isFinished treats only the value 1 as finished, so 0, 2 or -1 all read as
	 * not finished.
	 */
	private int finished;

	private String due_date;

	private String title;

	private String created_at;

	private String updated_at;

	private String status;

	private int created_by_id;

	private int thread_id;

	private String api_url;

	private ArrayList<WBTaskItemPO> check_items;

	/**
	 * Not kept in step by any setter; getDirector rebuilds it from check_items on every call and
	 * replaces whatever it held.
	 */
	private HashSet<String> director; // 执行人

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMini_app_id() {
		return mini_app_id;
	}

	public void setMini_app_id(int mini_app_id) {
		this.mini_app_id = mini_app_id;
	}

	public boolean isCan_modify() {
		return can_modify;
	}

	public void setCan_modify(boolean can_modify) {
		this.can_modify = can_modify;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public int getNetwork_id() {
		return network_id;
	}

	public void setNetwork_id(int network_id) {
		this.network_id = network_id;
	}

	public boolean isFinished() {
		return finished == 1 ? true : false;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public String getDue_date() {
		return due_date;
	}

	public void setDue_date(String due_date) {
		this.due_date = due_date;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getCreated_by_id() {
		return created_by_id;
	}

	public void setCreated_by_id(int created_by_id) {
		this.created_by_id = created_by_id;
	}

	public int getThread_id() {
		return thread_id;
	}

	public void setThread_id(int thread_id) {
		this.thread_id = thread_id;
	}

	public String getApi_url() {
		return api_url;
	}

	public void setApi_url(String api_url) {
		this.api_url = api_url;
	}

	public ArrayList<WBTaskItemPO> getCheck_items() {
		return check_items;
	}

	/**
	 * A JSONArray is converted element by element into WBTaskItemPO; an ArrayList is stored
	 * without checking its element types. Null or any other type leaves earlier items in place. A
	 * fastjson JSONArray is not an ArrayList, so raw JSON always takes the first branch.
	 */
	public void setCheck_items(Object object) {
		if (object != null && object instanceof JSONArray) {
			this.check_items = (ArrayList<WBTaskItemPO>) new WBTaskItemPO().collectionConvert(object,
					WBTaskItemPO.class);
		} else if (object != null && object instanceof ArrayList) {
			this.check_items = (ArrayList<WBTaskItemPO>) object;
		}
	}

	/**
	 * Returns null, not an empty set, when check_items was never set. Otherwise it collects both
	 * the assignee and the completer of every item, and the set removes duplicates. Example: items
	 * (a, b) and (a, null) give {a, b, null}, because a missing completer id is added as a null
	 * element.
	 */
	public HashSet<String> getDirector() {
		if (check_items == null)
			return null;

		director = new HashSet<String>();
		for (WBTaskItemPO taskItemPO : check_items) {
			String assignee_id = taskItemPO.getAssignee_id();
			String completer_id = taskItemPO.getCompleter_id();
			director.add(assignee_id);
			director.add(completer_id);
		}
		return director;
	}

	/**
	 * Counts the items whose isChecked is true. It returns 0 both when check_items is null and
	 * when it is empty.
	 */
	public int getCompletedCount() {
		int completeCount = 0;
		if (check_items == null)
			return 0;
		for (WBTaskItemPO check_item : check_items) {
			if (check_item.isChecked()) {
				completeCount++;
			}
		}
		return completeCount;
	}

}

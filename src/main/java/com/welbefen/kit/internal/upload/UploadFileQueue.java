/*
 * Holds upload wrappers in the order they were pushed, and every method synchronizes on the list
 * itself. getMsgs only looks at the head; an entry leaves only through remove or clear. remove and
 * contains match entries with equals.
 */
package com.welbefen.kit.internal.upload;

import java.util.ArrayList;
import java.util.List;

public class UploadFileQueue {

	private List<UploadFileWrapper> queue = new ArrayList<UploadFileWrapper>();

	public void push(UploadFileWrapper info) {
		synchronized (queue) {
			queue.add(info);
		}
	}

	/**
	 * Returns the first entry without removing it, or null when the list is empty.
	 */
	public UploadFileWrapper getMsgs() {
		synchronized (queue) {
			if (queue != null && queue.size() > 0) {
				return queue.get(0);
			} else {
				return null;
			}
		}

	}

	public boolean isEmpty() {
		synchronized (queue) {
			if (queue == null) {
				return true;
			} else {
				return queue.isEmpty();
			}
		}
	}

	public void remove(UploadFileWrapper info) {
		synchronized (queue) {
			if (queue != null && !queue.isEmpty())
				queue.remove(info);
		}
	}

	public boolean contains(UploadFileWrapper info) {
		synchronized (queue) {
			if (queue != null && !queue.isEmpty())
				return queue.contains(info);
			return false;
		}

	}

	public void clear() {
		synchronized (queue) {
			if (queue != null && !queue.isEmpty())
				queue.clear();
		}

	}

}

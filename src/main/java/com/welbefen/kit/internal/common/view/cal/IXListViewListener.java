/*
 * Callbacks for refresh and load-more actions, both taking no arguments.
 */
package com.welbefen.kit.internal.common.view.cal;

public interface IXListViewListener {
	public void onRefresh();
	public void onLoadMore();
}

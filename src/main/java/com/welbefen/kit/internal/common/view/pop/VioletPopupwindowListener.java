/*
 * Callback for visibility changes; PopCenter sends true after showing.
 */
package com.welbefen.kit.internal.common.view.pop;

public interface VioletPopupwindowListener {
	public void popupWindowIsVisiable(boolean isVisiable);
}

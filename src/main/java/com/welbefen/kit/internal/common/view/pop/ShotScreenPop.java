/*
 * Focusable popup wrapping a caller-supplied view at the caller's size, closing on outside touches
 * because of its empty background drawable.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 截图功能的PopWindow
 */
public class ShotScreenPop extends PopupWindow {

	public ShotScreenPop(View contentView, int width, int height) {
		super(contentView, width, height);
		setContentView(contentView);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
	}
}

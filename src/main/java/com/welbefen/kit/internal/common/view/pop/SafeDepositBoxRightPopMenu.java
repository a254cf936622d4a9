/*
 * Wrap-content popup offering four save choices: text, photo, video and file. Each choice reports
 * its index 0 to 3 to the optional OnMenuItemClickListener, then closes the popup. With no
 * listener set, a tap only closes the menu.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welbefen.kit.R;

/**
 * 右上角菜单
 */

public class SafeDepositBoxRightPopMenu extends PopupWindow {

	private Context mContext;
	private View contentView = null;
	private OnMenuItemClickListener onMenuItemClickListener;

	public SafeDepositBoxRightPopMenu(Context context) {
		super(context);
		this.mContext = context;
		// 填充布局
		contentView = LayoutInflater.from(mContext).inflate(R.layout.safe_deposit_box_top_right_menu, null);
		setContentView(contentView);
		setWidth(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的高
		setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		// Runs after setContentView because the buttons are looked up inside contentView.
		initView();
	}

	/**
	 * 初始化控件事件
	 */
	private void initView() {
		LinearLayout btnSaveText = (LinearLayout) contentView.findViewById(R.id.btn_save_text);
		btnSaveText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index order 0 to 3 matches the mapping documented on
				// OnMenuItemClickListener.onClick; the listener runs before dismiss.
				clickMenuItem(0);
				dismiss();
			}
		});
		LinearLayout btnSavePhoto = (LinearLayout) contentView.findViewById(R.id.btn_save_photo);
		btnSavePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMenuItem(1);
				dismiss();
			}
		});
		LinearLayout btnSaveVideo = (LinearLayout) contentView.findViewById(R.id.btn_save_video);
		btnSaveVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMenuItem(2);
				dismiss();
			}
		});
		LinearLayout btnSaveFile = (LinearLayout) contentView.findViewById(R.id.btn_save_file);
		btnSaveFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMenuItem(3);
				dismiss();
			}
		});
	}

	/**
	 * 添加监听
	 */
	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	/**
	 * The null check lets the menu be used before a listener is registered.
	 */
	private void clickMenuItem(int type) {
		if (onMenuItemClickListener != null)
			onMenuItemClickListener.onClick(type);
	}

	public interface OnMenuItemClickListener {

		/**
		 * <p>
		 * 0-文字;1-照片;2-视频;3-文件
		 * </p>
		 */
		void onClick(int type);
	}
}

/*
 * Full-width bottom menu offering share to chat, share to circle, or cancel. The chosen action
 * goes to the optional ShareDataListener, and the menu then closes. The menu also closes on a tap
 * on its content area, a cancel tap or the menu key. The circle option is hidden when the circle
 * manager reports a non-null message type at construction time.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;

public class SharePopMenu extends PopupWindow {

	private Context mContext;
	private View contentView = null;
	private ShareDataListener mListener = null;
	private TextView share_to_chat = null;
	private TextView share_to_circle = null;
	private TextView cancel_btn = null;

	public SharePopMenu(final Context context) {
		super(context);
		this.mContext = context;
		contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_share_menu_layout, null);
		share_to_chat = (TextView) contentView.findViewById(R.id.share_to_chat);
		share_to_circle = (TextView) contentView.findViewById(R.id.share_to_circle);
		cancel_btn = (TextView) contentView.findViewById(R.id.cancel_btn);
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		setHeight(LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.mx_popup_animation);
		// 设置弹出窗体可点击
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		// 点击外面消失

		contentView.setClickable(true);
		contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Needed so the content view receives the menu-key events handled below.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU) && (isShowing())) {
					dismiss();// 这里写明模拟menu的PopupWindow退出就行
					return true;
				}
				return false;
			}
		});
		share_to_chat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss; with no listener the tap only closes the menu.
				if (mListener != null)
					mListener.shareToChat();
				dismiss();
			}
		});
		// Checked once when the menu is built; later changes to the message type do not affect an
		// existing menu.
		if (MXUIEngine.getInstance().getCircleManager().getMessageType() != null) {
			share_to_circle.setVisibility(View.GONE);
		}
		share_to_circle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.shareToCircle();
				dismiss();
			}
		});
		cancel_btn.setOnClickListener(new OnClickListener() {
			// 消失
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	public void setShareDataListener(ShareDataListener listener) {
		this.mListener = listener;
	}

	public interface ShareDataListener {
		/** 分享到聊天 */
		public void shareToChat();

		/** 分享到工作圈 */
		public void shareToCircle();
	}
}

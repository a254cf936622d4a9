/*
 * Builds a full-width bottom menu of action buttons for one circle message. The constructor
 * inflates the layout and fills the options container from a string array. Each name in that array
 * points to another array that describes one button. The constructor then makes the popup close
 * when the content is tapped, the menu key is pressed or cancel is tapped. Buttons are filtered by
 * the signed-in identity and the circle manager's settings. Each click closes the popup and goes
 * to the shared CircleMessageEventListener.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.CircleMessageEventListener;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.ui.widget.MXVariableTextView;

public class MessageOptionPopMenu extends PopupWindow {

	private Context mContext;
	private View contentView = null;
	private MessageOptionListener mListener = null;
	/**
	 * Shared by every generated button: when the clicked item has a parameter, its id and
	 * parameter are set on this listener just before its onClick runs.
	 */
	private CircleMessageEventListener onOptionItemClickListener;
	private TextView cancel_btn = null;
	private MessagePO message;

	public MessageOptionPopMenu(Context context, int dataType, MessagePO message, CircleMessageEventListener onOptionItemClickListener) {
		super(context);
		this.mContext = context;
		contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_message_option_menu_layout, null);
		this.onOptionItemClickListener = onOptionItemClickListener;
		this.message = message;
		// Must run after contentView is inflated and after message and the listener are stored,
		// because building the items reads all three.
		initOptionItems();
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
		// A non-null background lets PopupWindow dismiss itself on outside touches and the back
		// key.
		setBackgroundDrawable(new BitmapDrawable());
		// 点击外面消失

		contentView.setClickable(true);
		// Taps on the content outside any button close the menu; buttons handle their own clicks
		// first.
		contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The content view needs focus in touch mode to receive the key events handled below.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the menu key is consumed while showing; every other key returns false and
				// passes on.
				if ((keyCode == KeyEvent.KEYCODE_MENU) && (isShowing())) {
					dismiss();// 这里写明模拟menu的PopupWindow退出就行
					return true;
				}
				return false;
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

	/**
	 * 初始化parser中的元素
	 */
	private void initOptionItems() {
		// 把parser的值放入控件
		String items[] = mContext.getResources().getStringArray(R.array.circle_quick_comment_more);
		LinearLayout container = (LinearLayout) contentView.findViewById(R.id.mx_circle_options_container);
		for (int i = 0; i < items.length; i++) {
			// 确保读取的顺序是固定的
			int count = container.getChildCount();
			String itemName = items[i];
			// Each outer entry is the name of another array resource in this package, resolved to
			// its id here and then read as a typed array.
			View itemView = generateItemView(mContext.getResources().getIdentifier(itemName, "array", mContext.getPackageName()));
			if (itemView != null) {
				// Inserting at count - 1 keeps the container's existing last child at the end, so
				// buttons stack above it in array order. With an empty container the index is -1,
				// which ViewGroup treats as append.
				container.addView(itemView, count - 1);
			}
		}
	}

	/**
	 * 初始化布局ITem
	 */
	private View generateItemView(int arrayId) {

		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		// Without a signed-in user and current identity, no option button is built at all.
		if (user == null || user.getCurrentIdentity() == null) {
			return null;
		}
		TypedArray array = mContext.getResources().obtainTypedArray(arrayId);
		// Expected layout: index 0 the item id, index 1 its title, index 2 an optional parameter;
		// arrays of any other length are skipped.
		if (array.length() >= 2 && array.length() <= 3) {
			final String id = array.getString(0);
			String title = array.getString(1);
			// A two-element array has no parameter.
			final String parameter = array.length() > 2 ? array.getString(2) : null;
			if (TextUtils.equals(id, mContext.getResources().getString(R.string.circle_quick_comment_id_topic))) {
				// The topic item needs topic icons enabled. If others may not add topics, it is
				// shown only when the message sender is the current identity.
				if (!MXUIEngine.getInstance().getCircleManager().isShowTopicIcon()) {
					return null;
				} else {
					if (!MXUIEngine.getInstance().getCircleManager().isAllowOthersAddTopicEnabled() && message.getMessageItemPO().getSender_id() != user.getCurrentIdentity().getId()) {
						return null;
					}
				}
			} else if (TextUtils.equals(id, mContext.getResources().getString(R.string.circle_quick_comment_id_error))) {
				// The error item is the report option and is hidden whenever report icons are
				// turned off.
				if (!MXUIEngine.getInstance().getCircleManager().isShowReportIcon()) {
					return null;
				}
			}
			MXVariableTextView item = new MXVariableTextView(mContext, TypedValue.COMPLEX_UNIT_DIP, 18);
			// The view id comes from the resource at index 0, or -1 when that entry is not a
			// resource reference.
			item.setId(array.getResourceId(0, -1));
			int btnHeight = (int) mContext.getResources().getDimension(R.dimen.mx_common_btn_height);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, btnHeight);
			// A 5dp top margin separates stacked buttons.
			params.setMargins(0, WindowUtils.dip2px(mContext, 5), 0, 0);
			item.setLayoutParams(params);
			item.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_comm_blue_button));
			item.setGravity(Gravity.CENTER);
			item.setText(title);
			item.setTextColor(mContext.getResources().getColor(R.color.mx_bg_grey_dark));
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// Items without a parameter leave the listener's id and parameter as an
					// earlier click set them.
					if (parameter != null) {
						onOptionItemClickListener.setId(id);
						onOptionItemClickListener.setParameter(parameter);
					}
					onOptionItemClickListener.onClick(v);
				}
			});
			// Runs last so it can override the title set above.
			renameTextWithUnlike(message, item, id);
			return item;
		} else {
			return null;
		}
	}

	/**
	 * Acts only on the like item. It swaps the title to the unlike text when the liked-by id list
	 * holds the current identity id as a string. For example, identity 42 matches the entry "42".
	 * Missing liked-by data, user or identity keeps the original title.
	 */
	private void renameTextWithUnlike(final MessagePO messagePO, MXVariableTextView textView, String itemId) {
		String like = mContext.getString(R.string.circle_quick_comment_id_like);
		if (!like.equals(itemId)) {
			return;
		}
		boolean islike = false;
		if (null != messagePO.getMessageItemPO().getLiked_by() && null != messagePO.getMessageItemPO().getLiked_by().getIds()) {
			UserAccount user = MXCacheManager.getInstance().getCurrentUser();
			if (user == null) {
				return;
			}
			UserIdentity identity = user.getCurrentIdentity();
			if (identity == null) {
				return;
			}
			islike = messagePO.getMessageItemPO().getLiked_by().getIds().contains(String.valueOf(identity.getId()));
		}
		if (islike) {
			textView.setText(mContext.getString(R.string.mx_work_circle_message_item_unlike));
		}
	}

	public interface MessageOptionListener {
		/** 添加topic标示 */
		public void addTopicOption();

		/** 取消topic标示 */
		public void cancelTopicOption();
	}

}

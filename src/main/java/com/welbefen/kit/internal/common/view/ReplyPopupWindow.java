/*
 * Shows a popup row of quick-comment actions built from string-array resources, where each entry
 * names another array holding an id, a title, an icon and an optional parameter. The owner creates
 * the window with its content view and a shared CircleMessageEventListener, sets the like, dislike
 * and forwardable flags, and then calls init to build the rows. The flags are read only while rows
 * are built, so setting them after init does not change the items already shown. Each click
 * dismisses the window and hands the clicked view to the listener, first passing the item's id and
 * parameter when the item has a parameter.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.CircleMessageEventListener;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.utils.ThemeUtils;
import com.welbefen.kit.utils.logutils.MXLog;

public class ReplyPopupWindow extends PopupWindow {

	private CircleMessageEventListener onCommentItemClickListener;

	private View contentView;

	private boolean like=false;

	private boolean dislike=false;

	private boolean forwardable = true;

	private boolean isConversationTopicMessage;
	public ReplyPopupWindow(View contentView, boolean isConversationTopicMessage, int width, int height,
			CircleMessageEventListener onCommentItemClickListener) {
		super(contentView, width, height);
		// 设置弹出窗体的View
		this.setContentView(contentView);
		// 设置弹出窗体可获得焦点
		this.setFocusable(true);
		// PopupWindow handles outside touches and the back key through its background, so an empty
		// BitmapDrawable is set below even though it draws nothing.
		this.setOutsideTouchable(true);
		// 设置背景
		this.setBackgroundDrawable(new BitmapDrawable());
		this.onCommentItemClickListener = onCommentItemClickListener;
		this.contentView = contentView;
		this.isConversationTopicMessage = isConversationTopicMessage;
	}

	/**
	 * Call this once, after the setters; each call adds another set of rows, because nothing
	 * clears the container first.
	 */
	public void init() {
		addItems(contentView);

	}

	/*
	 * 每一项是一个 array 资源：id、title、image，以及可选的 parameter
	 */
	private void addItems(View view) {
		Context context = view.getContext();
		LinearLayout listContent = (LinearLayout) view.findViewById(R.id.mx_circle_items_container);
		LinearLayout moreListContent = (LinearLayout) view.findViewById(R.id.more_container);
		View lastItemView = null;
		String[] commentItems;
		// Conversation-topic messages use their own entry list, and the check below never shows
		// the more button for them.
		if(!isConversationTopicMessage){
			commentItems = context.getResources().getStringArray(R.array.circle_quick_comment_visible);
		}else{
			commentItems = context.getResources().getStringArray(R.array.circle_quick_comment_visible_conversation_topic);
		}

		for (int i = 0; i < commentItems.length; i++) {
			String itemKey = commentItems[i];
			// Each entry is an array resource name resolved at run time; an unknown name gives 0,
			// obtainTypedArray then throws inside generateItemView's try block, and that entry
			// yields null.
			int currentItemResourceId = context.getResources().getIdentifier(itemKey, "array",
					context.getPackageName());

			View currentItem = generateItemView(context, currentItemResourceId);
			// Entries that generateItemView rejected come back as null and are not added.
			if (currentItem != null) {
				listContent.addView(currentItem, i);
			}
			// Holds the view of the final entry, or null when that entry was rejected; only this
			// view has its divider hidden below.
			lastItemView = currentItem;
		}

		String[] commentItemsMore = context.getResources().getStringArray(R.array.circle_quick_comment_more);
		if (commentItemsMore.length != 0&& !isConversationTopicMessage) {
			moreListContent.setVisibility(View.VISIBLE);
			moreListContent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ReplyPopupWindow.this.dismiss();
					ReplyPopupWindow.this.onCommentItemClickListener.onClick(v);
				}
			});
		} else {
			moreListContent.setVisibility(View.GONE);
			// With no more button after it, the final item's divider is made INVISIBLE, so the row
			// has no trailing separator but keeps its spacing.
			if (lastItemView != null) {
				View itemDivider = lastItemView.findViewById(R.id.mx_circle_comment_item_divider);
				itemDivider.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Returns null for an array that does not have three or four entries, for the share item when
	 * the circle manager hides sharing or this message is not forwardable, and for any exception,
	 * which is logged.
	 */
	private View generateItemView(Context context, int resourceId) {
		View view = null;
		try {
			TypedArray commentItem = context.getResources().obtainTypedArray(resourceId);
			if (commentItem.length() < 3 || commentItem.length() > 4) {
				return null;
			}
			String id = commentItem.getString(0);
			String title = commentItem.getString(1);
			Drawable image = commentItem.getDrawable(2);
			final String parameter = commentItem.getString(3);

			if(TextUtils.equals(id,context.getResources().getString(R.string.circle_quick_comment_id_share))){//分享
				if(!MXUIEngine.getInstance().getCircleManager().isShowShareIcon() || !forwardable){
					return null;
				}
			}

			view = LayoutInflater.from(context).inflate(R.layout.mx_circle_comment_item, null);
			View itemDivider = view.findViewById(R.id.mx_circle_comment_item_divider);
			// The divider uses the current theme colour at 0.2 alpha, returned as a colour string
			// that Color.parseColor turns into an int.
			String bgColor = ThemeUtils.changeColorAlpha(MXThemeSkinPreferenceUtil.getCurrentThemeColor(context), 0.2f);
			itemDivider.setBackgroundColor(Color.parseColor(bgColor));
			int commentItemHeight = (int) context.getResources().getDimension(R.dimen.mx_reply_popupwindow_height);
			// WRAP_CONTENT width with weight 1 makes the items share the row width by weight; the
			// height comes from a dimension resource.
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, commentItemHeight, 1));

			MXVariableTextView itemText = (MXVariableTextView) view.findViewById(R.id.mx_circle_item_text);
			// When the message is already liked, the like item shows the
			// mx_work_circle_message_item_unlike text instead of its title; every other item shows
			// its title.
			if (like&&context.getString(R.string.circle_quick_comment_id_like).equals(id)) {
				itemText.setText(context.getString(R.string.mx_work_circle_message_item_unlike));
			} else if (context.getString(R.string.circle_quick_comment_id_like).equals(id)) {
				itemText.setText(title);
			} else {
				itemText.setText(title);
			}

			// The egg item makes the same switch when dislike is set, and it reuses that same
			// unlike string.
			if (dislike&&context.getString(R.string.circle_quick_comment_id_egg).equals(id)) {
				itemText.setText(context.getString(R.string.mx_work_circle_message_item_unlike));

			} else if (context.getString(R.string.circle_quick_comment_id_egg).equals(id)) {
				itemText.setText(title);

			}

			itemText.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);

			// The view id is the array's first entry read as a resource reference, or -1 when that
			// entry is not one; the listener receives the view and can read this id.
			view.setId(commentItem.getResourceId(0, -1));

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ReplyPopupWindow.this.dismiss();
					// The listener is one shared object, so the id and parameter are written into
					// it just before onClick; items without a parameter leave whatever values it
					// already held.
					if (parameter != null) {
						onCommentItemClickListener.setId(id);
						onCommentItemClickListener.setParameter(parameter);
					}
					onCommentItemClickListener.onClick(v);
				}
			});

		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
			return null;
		}

		return view;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public void setDislike(boolean dislike) {
		this.dislike = dislike;
	}

	public void setForwardable(boolean forwardable) {
		this.forwardable = forwardable;
	}
}

/*
 * Drop-down window with two lists of named entries, a fixed section and a groups section, plus a
 * link that opens GroupActivity. setContext must be called before adding entries or tapping the
 * link, because inflation, colours and the intent all read that field. addFix and addGroup each
 * clear their section and inflate one row per PopCenterEntity. Each row's name click goes to that
 * entity's listener, and group rows also highlight while pressed. show places the window below an
 * anchor, aligned left, right or centre, then notifies the registered VioletPopupwindowListener.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.GroupActivity;
import com.welbefen.kit.internal.common.bean.PopCenterEntity;

import java.util.ArrayList;

public class PopCenter extends PopupWindow {
	Context context;
	VioletPopupwindowListener listener;
	LinearLayout fix_layout;
	protected LinearLayout groups_layout;
	protected TextView view_group_list;

	/**
	 * contentView must contain fix_layout, mygroup_label, groups_layout and view_group_list, all
	 * looked up here.
	 */
	public PopCenter(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);

		fix_layout = (LinearLayout) contentView.findViewById(R.id.fix_layout);
		mygroup_label = (TextView) contentView.findViewById(R.id.mygroup_label);
		groups_layout = (LinearLayout) contentView
				.findViewById(R.id.groups_layout);
		view_group_list = (TextView) contentView
				.findViewById(R.id.view_group_list);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		view_group_list.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// context is read at click time, so setContext may come after construction but
				// before the first tap.
				Intent intent = new Intent(context, GroupActivity.class);
				context.startActivity(intent);
			}
		});
	}

	protected TextView mygroup_label;

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void addVioletPopupwindowListener(VioletPopupwindowListener listener) {
		this.listener = listener;
	}

	public void addFix(ArrayList<PopCenterEntity> popCenterList) {
		fix_layout.removeAllViews();
		for (int i = 0; i < popCenterList.size(); i++) {
			final PopCenterEntity pojo = popCenterList.get(i);
			View contentView = LayoutInflater.from(context).inflate(
					R.layout.mx_pop_center_item, null);
			TextView name = (TextView) contentView.findViewById(R.id.name);
			name.setText(pojo.getName());
			name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The entity's listener is fetched on each click, while addGroup binds it once
					// when the row is built.
					pojo.getClickListener().onClick(view);
				}
			});
			fix_layout.addView(contentView);
		}
	}

	/**
	 * Paints the row light blue on press and clears it on release. Returning false lets the touch
	 * continue to the view's other handlers.
	 */
	public void setOnTouch(final View view) {
		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					view.setBackgroundColor(context.getResources().getColor(
							R.color.mx_lightblue));
				}
					break;
				case MotionEvent.ACTION_UP: {
					view.setBackgroundColor(context.getResources().getColor(
							R.color.mx_no_color));
				}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	public void addGroup(ArrayList<PopCenterEntity> popCenterList) {
		groups_layout.removeAllViews();
		for (int i = 0; i < popCenterList.size(); i++) {
			View contentView = LayoutInflater.from(context).inflate(
					R.layout.mx_pop_center_item, null);
			TextView name = (TextView) contentView.findViewById(R.id.name);
			name.setText(popCenterList.get(i).getName());
			setOnTouch(contentView);
			name.setOnClickListener(popCenterList.get(i).getClickListener());
			groups_layout.addView(contentView);
		}
	}

	public void show(View parent, VioletPopupLayoutGravity gravity) {
		switch (gravity) {
		// Right edges line up: the x offset is anchor width minus popup width. For example, popup
		// 300 and anchor 200 give -100, and both branches compute that same value.
		case RIGHT:
			if (getWidth() > parent.getWidth()) {
				showAsDropDown(parent, -(getWidth() - parent.getWidth()), 0);
			} else {
				showAsDropDown(parent, parent.getWidth() - getWidth(), 0);
			}
			break;
		case LEFT:
			showAsDropDown(parent);
			break;
		// Centres on the anchor with half that difference: popup 300 and anchor 200 give -50, and
		// popup 100 and anchor 200 give 50.
		case CENTER:
			if (getWidth() > parent.getWidth()) {
				showAsDropDown(parent, -(getWidth() - parent.getWidth()) / 2, 0);
			} else {
				showAsDropDown(parent, (parent.getWidth() - getWidth()) / 2, 0);
			}
			break;
		}
		// The listener hears about visibility only here, after the window is placed.
		if (listener != null) {
			listener.popupWindowIsVisiable(true);
		}

	}

}

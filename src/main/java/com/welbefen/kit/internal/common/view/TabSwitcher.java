/*
 * Shows a row of equally weighted tab labels taken from the string array given by the arrayId
 * attribute, with a colored indicator image below them. The first label starts selected; tapping
 * another recolors both labels, slides the indicator from the old position to the new one, and
 * notifies the item listener. The indicator width is the screen width divided by the tab count,
 * and the animation offsets use that same width. Without an array attribute no tabs are built.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.ui.widget.skin.MXThemeImageView;
import com.welbefen.kit.utils.ThemeUtils;

public class TabSwitcher extends LinearLayout {
	private Context mContext;
	private View content = null;
	private LinearLayout switch_container;
	private MXThemeImageView index_icon;
	private int arrayId;
	private WindowManager wm;
	private int width;
	private int iv_width;
	private int selectedPosition = 0;
	/**
	 * Starts equal to selectedPosition, matching the first label being colored as selected in
	 * init.
	 */
	private int oldPosition = selectedPosition;
	private String[] texts;
	private int itemSize;
	private OnItemClickLisener onItemClickLisener;
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Labels carry their index as an Integer tag; findViewWithTag below matches the old
			// label through that same boxed value.
			selectedPosition = (Integer) v.getTag();
			// Tapping the selected tab does nothing and does not notify the listener.
			if (selectedPosition != oldPosition) {
				doAnimation();
				TextView textView = (TextView) v;
				textView.setTextColor(ThemeUtils.currentColor(mContext));
				View labelView = content.findViewWithTag(oldPosition);
				if (labelView != null) {
					TextView label = (TextView) labelView;
					label.setTextColor(mContext.getResources().getColor(R.color.mx_switch_label_no_selected));
				}
				oldPosition = selectedPosition;
				if (onItemClickLisener != null) {
					onItemClickLisener.onItemClickLisener(v, selectedPosition);
				}
			}
		}
	};

	public TabSwitcher(Context context) {
		super(context);
		init(context);
	}

	public TabSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor reads arrayId; the single-argument one leaves it 0, so no tabs are
		// created.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.mx_tabswitcher_attr);
		arrayId = typedArray.getResourceId(R.styleable.mx_tabswitcher_attr_arrayId, 0);
		typedArray.recycle();
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		if (arrayId != 0) {
			texts = getResources().getStringArray(arrayId);
		} else {
			texts = new String[] {};
		}
		content = LayoutInflater.from(mContext).inflate(R.layout.mx_system_tab_switcher, null);
		switch_container = (LinearLayout) content.findViewById(R.id.switch_container);
		index_icon = (MXThemeImageView) content.findViewById(R.id.index_icon);
		index_icon.setColorFilter(ThemeUtils.currentColor(mContext));
		index_icon.setBackgroundColor(ThemeUtils.currentColor(mContext));
		itemSize = texts.length;
		if (itemSize > 0) {
			switch_container.setWeightSum(itemSize);
			switch_container.removeAllViews();
			for (int i = 0; i < itemSize; i++) {
				View labelView = LayoutInflater.from(mContext).inflate(R.layout.mx_system_tab_switcher_item, null);
				TextView label = (TextView) labelView.findViewById(R.id.switch_item_label);
				label.setTag(i);
				label.setText(texts[i]);
				label.setOnClickListener(listener);
				if (i == 0) {
					label.setTextColor(ThemeUtils.currentColor(mContext));
				}
				// Every label except the last gets a divider drawable on its right side.
				if (i < itemSize - 1) {
					label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mx_switch_split, 0);
				}
				// Weight 1 each against a weight sum equal to the tab count gives every tab an
				// equal share of the row.
				switch_container.addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

			}
			// The window manager is only fetched when there are tabs, and setLineWidth relies on
			// it.
			wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			width = wm.getDefaultDisplay().getWidth();// 手机宽度
			iv_width = width / itemSize;// 游标宽度
			ViewGroup.LayoutParams lp = index_icon
					.getLayoutParams();
			lp.width = iv_width;
			index_icon.setLayoutParams(lp);
			index_icon.setColorFilter(ThemeUtils.currentColor(mContext));
			index_icon.setBackgroundColor(ThemeUtils.currentColor(mContext));
		}
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

	}

	public void doAnimation() {
		// Offsets are multiples of the indicator width, e.g. a 1080-pixel screen with 3 tabs gives
		// 360, so moving from tab 0 to tab 2 slides from 0 to 720; fill-after keeps it at the new
		// position.
		TranslateAnimation anim = new TranslateAnimation(oldPosition * iv_width, selectedPosition * iv_width, 0, 0);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(200);
		anim.setFillAfter(true);
		index_icon.startAnimation(anim);
	}

	public void setOnItemClickLisener(OnItemClickLisener onItemClickLisener) {
		this.onItemClickLisener = onItemClickLisener;
	}

	public interface OnItemClickLisener {
		public void onItemClickLisener(View v, int position);
	}

	/**
	 * Recomputes the indicator width from the current screen width, e.g. after a rotation. It
	 * needs at least one tab: with none, the window manager is null and itemSize is 0.
	 */
	public void setLineWidth(){
		width = wm.getDefaultDisplay().getWidth();// 手机宽度
		iv_width = width / itemSize;// 游标宽度
		ViewGroup.LayoutParams lp = index_icon.getLayoutParams();
		lp.width = iv_width;
		index_icon.setLayoutParams(lp);
		index_icon.setColorFilter(ThemeUtils.currentColor(mContext));
		index_icon.setBackgroundColor(ThemeUtils.currentColor(mContext));
	}
}

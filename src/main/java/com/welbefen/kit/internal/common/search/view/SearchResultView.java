package com.welbefen.kit.internal.common.search.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;

import java.util.List;

/**
 * One section of the common search page: a title, one row per hit (made by the subclass in
 * generateSearchData and appended to search_result_container) and a "more" line that opens the
 * full list.
 */
public abstract class SearchResultView extends LinearLayout {

	protected Context mContext;
	protected LinearLayout search_result_container;
	// The divider of the row added last; the last row of the section shows none.
	protected ImageView mIvItemDivider;
	protected Handler mHandler;
	protected ProgressBar loadingView;
	// The section itself; the subclasses anchor their popup menus to it.
	protected View content;

	private final TextView titleView;
	private final TextView moreView;

	public SearchResultView(Context context) {
		this(context, null);
	}

	public SearchResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		content = this;
		setOrientation(VERTICAL);
		// 12dp in pixels for this screen. The title gets half of it above and below, and the
		// "more" line all of it: at density 2.0, 24px and 12px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		titleView = new TextView(context);
		titleView.setTextColor(Color.GRAY);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		titleView.setPadding(padding, padding / 2, padding, padding / 2);
		addView(titleView);
		search_result_container = new LinearLayout(context);
		search_result_container.setOrientation(VERTICAL);
		addView(search_result_container);
		moreView = new TextView(context);
		moreView.setTextColor(0xFF13ACF0);
		moreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		moreView.setGravity(Gravity.CENTER_VERTICAL);
		moreView.setPadding(padding, padding, padding, padding);
		addView(moreView);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setLoadingView(ProgressBar loadingView) {
		this.loadingView = loadingView;
	}

	/** Sets the section's title and its "more" line with what that line opens. */
	public void init(String title, String moreTitle, View.OnClickListener moreListener) {
		titleView.setText(title);
		moreView.setText(moreTitle);
		moreView.setOnClickListener(moreListener);
		// Without a listener the "more" line is hidden, so a section with nothing more to open
		// shows no such line.
		moreView.setVisibility(moreListener == null ? View.GONE : View.VISIBLE);
	}

	/** Replaces the rows by those of the given hits and shows the section. */
	public void refreshSearchData(List<CommonSearchResult> results) {
		search_result_container.removeAllViews();
		// Reset before the rows are built, so the divider hidden below belongs to this round's
		// last row and not to a removed one.
		mIvItemDivider = null;
		if (results != null) {
			for (CommonSearchResult result : results) {
				generateSearchData(result);
			}
		}
		// Null when no row was added or the subclass set no divider; then nothing is hidden.
		if (mIvItemDivider != null) {
			mIvItemDivider.setVisibility(View.GONE);
		}
		// Shown even with no hits; hiding an empty section is left to the caller.
		setVisibility(View.VISIBLE);
	}

	/**
	 * Must append the row to search_result_container and set mIvItemDivider to its divider, or the
	 * last row keeps its divider.
	 */
	protected abstract void generateSearchData(CommonSearchResult result);
}

/*
 * Footer for a list view that shows either a hint text or a progress indicator and can collapse
 * its content to zero height. setState chooses what is visible from the three STATE constants,
 * while hasemore blanks the hint text once no more items are available.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;

public class XListViewFooter extends LinearLayout {
	private Context				mContext;

	private View				mContentView;
	private View				mProgressBar;
	private TextView			mHintView;

	public final static int		STATE_NORMAL	= 0;
	public final static int		STATE_READY		= 1;
	public final static int		STATE_LOADING	= 2;

	/**
	 * When false, each hint text is set empty, but the hint view can still be visible and take
	 * space.
	 */
	private boolean				hasemore		= true;

	public XListViewFooter(Context context) {
		super(context);
		initView(context);
	}

	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Both views are hidden first so only one ends up shown; any value other than READY or LOADING
	 * is treated as NORMAL, so setState(5) shows the normal hint.
	 */
	public void setState(int state) {
		mHintView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		if (state == STATE_READY) {
			mHintView.setVisibility(View.VISIBLE);
			if (hasemore) {
				mHintView.setText(R.string.mx_xlistview_footer_hint_ready);
			} else {
				mHintView.setText("");
			}

		} else if (state == STATE_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mHintView.setVisibility(View.VISIBLE);
			if (hasemore) {
				mHintView.setText(R.string.mx_xlistview_footer_hint_normal);
			} else {
				mHintView.setText("");
			}

		}
	}

	/**
	 * Negative heights are ignored, so the margin never drops below zero through this method.
	 */
	public void setBottomMargin(int height) {
		if (height < 0)
			return;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * Unlike setState, normal and loading use GONE for the hidden view, so it stops taking layout
	 * space.
	 */
	public void normal() {
		mHintView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}

	public void loading() {
		mHintView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Collapses the footer by setting the content view's height to 0 rather than changing its
	 * visibility; show restores WRAP_CONTENT.
	 */
	public void hide() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		lp.height = 0;
		mContentView.setLayoutParams(lp);
	}

	public void show() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		mContentView.setLayoutParams(lp);
	}

	/**
	 * The inflated view is added first and then given full width; the three views found here are
	 * the only ones the other methods change.
	 */
	private void initView(Context context) {
		mContext = context;
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.mx_xlistview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mContentView = moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}

	/**
	 * Setting false clears the text at once; setting true brings back no text until setState is
	 * called again.
	 */
	public void setHasMore(boolean hasemore) {
		this.hasemore = hasemore;
		if (!this.hasemore) {
			mHintView.setText("");
		}
	}

	public boolean isHasemore() {
		return hasemore;
	}

}

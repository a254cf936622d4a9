/*
 * Turns vertical drags at the ends of the list into header and footer growth: the header row's
 * layout height and the footer's bottom margin grow by the finger's movement divided by
 * OFFSET_RADIO. On release, a header taller than its content starts a refresh and a footer margin
 * past PULL_LOAD_MORE_DELTA starts a load. Both parts then spring back through one shared Scroller
 * that computeScroll applies each frame, with mScrollBack telling which part it drives.
 * mPullRefreshing and mPullLoading stay set until stopRefresh and stopLoadMore, and while they are
 * set no pull starts another.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;

/**
 * A list that refreshes when pulled down past its header and loads more when pulled up past its
 * footer (or when the footer is tapped), reporting both to its IXListViewListener. The pull
 * header is the list's first header view, so item positions count it.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** A scroll listener that is also told while the header or footer springs back. */
	public interface OnXScrollListener extends AbsListView.OnScrollListener {
		/**
		 * Called on each header drag step and on each frame of the spring-back animation.
		 */
		void onXScrolling(View view);
	}

	/** An OnXScrollListener with empty methods, to override only what is needed. */
	public static class SimpleOnScrollListener implements OnXScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onXScrolling(View view) {
		}
	}

	private static final int HEADER_NORMAL = 0;
	private static final int HEADER_READY = 1;
	private static final int HEADER_REFRESHING = 2;

	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	private static final int SCROLL_DURATION = 400;
	// Pulled this far (px) past the end, a release loads more.
	private static final int PULL_LOAD_MORE_DELTA = 50;
	// The finger moves this much farther than the header or footer grows.
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Raw Y of the previous touch event; -1 means no gesture is being tracked.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	/**
	 * SCROLLBACK_HEADER or SCROLLBACK_FOOTER: which part the running Scroller animation resizes.
	 */
	private int mScrollBack;
	/**
	 * The owner's listener; the list itself stays registered with the superclass and forwards each
	 * event to it.
	 */
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	/**
	 * Cached full height of the header content; 0 until headerHeight measures it.
	 */
	private int mHeaderViewHeight;
	/**
	 * -1 matches no state, so the first setHeaderState call always applies its views.
	 */
	private int mHeaderState = -1;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;
	/**
	 * Item count from the last onScroll, header and footer rows included; a last visible position
	 * equal to this minus one means the list's end is on screen.
	 */
	private int mTotalItemCount;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// The override of setOnScrollListener only stores a listener, so the superclass call is
		// the only way to register the list itself.
		super.setOnScrollListener(this);

		mHeaderView = new LinearLayout(context);
		// Bottom gravity pins the content to the bottom of the visible strip, so its lower edge
		// shows first as the strip grows.
		mHeaderView.setGravity(Gravity.BOTTOM);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		int padding = dp(10);
		content.setPadding(0, padding, 0, padding);
		mHeaderProgress = new ProgressBar(context);
		mHeaderProgress.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
		mHeaderHint = new TextView(context);
		mHeaderTime = new TextView(context);
		mHeaderTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mHeaderTime.setVisibility(View.GONE);
		content.addView(mHeaderProgress);
		content.addView(mHeaderHint);
		content.addView(mHeaderTime);
		mHeaderContent = content;
		mHeaderView.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Height 0 starts the header hidden; from then on its visible height is this layout
		// height.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		setHeaderState(HEADER_NORMAL);
		// Added in the constructor and not selectable, so the pull header is position 0.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new XListViewFooter(context);
	}

	// The header's full height: that of its content, measured once on first need.
	private int headerHeight() {
		if (mHeaderViewHeight == 0) {
			// Measured unconstrained; if the content measures 0, nothing is cached and it is
			// measured again on the next call.
			mHeaderContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderViewHeight = mHeaderContent.getMeasuredHeight();
		}
		return mHeaderViewHeight;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, as the last footer view, before the adapter is wrapped.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
			// Replays a setPullLoadEnable choice made before the footer was attached.
			setPullLoadEnable(mEnablePullLoad);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE rather than GONE keeps the content's space in the header while hiding its hint
		// and progress.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling forgets any load in progress and resets the footer, so a tap on it can
			// start a new load.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/** Whether there is more to load; with nothing more the footer hint is blank and pulling up loads nothing. */
	public void setHasMore(boolean hasMore) {
		mFooterView.setHasMore(hasMore);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			// Cleared before resetHeaderHeight, so the header springs fully shut rather than back
			// to its refreshing height.
			mPullRefreshing = false;
			resetHeaderHeight();
		}
		setHeaderState(HEADER_NORMAL);
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
		mHeaderTime.setVisibility(time == null || time.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	/**
	 * Opens the header in its refreshing state without a pull, for a load the screen starts
	 * itself; stopRefresh closes it again. The listener is not called.
	 */
	public void forcePollLoad() {
		if (!mEnablePullRefresh) {
			return;
		}
		mPullRefreshing = true;
		setHeaderState(HEADER_REFRESHING);
		// Opens the header at once, with no animation; setSelection(0) scrolls the list to its top
		// so the header is seen.
		setVisibleHeaderHeight(headerHeight());
		setSelection(0);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	private void setHeaderState(int state) {
		// Repeating the current state does nothing, so drag steps that stay on one side of the
		// threshold leave the views alone.
		if (state == mHeaderState) {
			return;
		}
		mHeaderProgress.setVisibility(state == HEADER_REFRESHING ? View.VISIBLE : View.GONE);
		mHeaderHint.setVisibility(state == HEADER_REFRESHING ? View.GONE : View.VISIBLE);
		if (state == HEADER_READY) {
			mHeaderHint.setText(R.string.mx_xlistview_header_hint_ready);
		} else if (state == HEADER_NORMAL) {
			mHeaderHint.setText(R.string.mx_xlistview_header_hint_normal);
		}
		mHeaderState = state;
	}

	private int getVisibleHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setVisibleHeaderHeight(int height) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderView.getLayoutParams();
		// Negative heights clamp to 0, so dragging back up past shut leaves the header closed.
		lp.height = Math.max(height, 0);
		mHeaderView.setLayoutParams(lp);
	}

	private void invokeOnScrolling() {
		if (mScrollListener instanceof OnXScrollListener) {
			((OnXScrollListener) mScrollListener).onXScrolling(this);
		}
	}

	private void updateHeaderHeight(float delta) {
		setVisibleHeaderHeight((int) delta + getVisibleHeaderHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			// The threshold is the content's full height: with content 120 px tall, 121 px shows
			// the release hint and 120 px the pull hint. During a refresh the state is left alone.
			setHeaderState(getVisibleHeaderHeight() > headerHeight() ? HEADER_READY : HEADER_NORMAL);
		}
		setSelection(0);
	}

	// Springs the header back: shut, or open to its own height while refreshing.
	private void resetHeaderHeight() {
		int height = getVisibleHeaderHeight();
		if (height == 0) {
			return;
		}
		// While refreshing, a header at or below its full height stays where it is; only an
		// overpull springs back, down to the full height.
		if (mPullRefreshing && height <= headerHeight()) {
			return;
		}
		int finalHeight = mPullRefreshing ? headerHeight() : 0;
		mScrollBack = SCROLLBACK_HEADER;
		// Animates by finalHeight - height: from 300 px to a 120 px refreshing header moves -180
		// px over 400 ms, and invalidate leads to computeScroll.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// The margin grows as the finger moves up: a move of -108 px arrives as delta 60 (108 /
		// 1.8), past the 50 px threshold, so the footer shows ready.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			mFooterView.setState(height > PULL_LOAD_MORE_DELTA ? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
		}
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = mFooterView.getBottomMargin();
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			// Unlike the header, the footer always springs shut, even during a load.
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		// A load already running, a disabled footer, or a footer reporting no more each stop a
		// repeated tap or pull here.
		if (mPullLoading || !mEnablePullLoad || !mFooterView.isHasemore()) {
			return;
		}
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			// A gesture whose DOWN was not seen here starts tracking at this event, so its first
			// delta is 0.
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Raw screen coordinates keep the delta independent of the list moving under the
				// finger as the header grows.
				float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				// The header takes the drag when refresh is enabled, the top row shows, and it is
				// either already open or the finger moves down; only otherwise can the footer take
				// it, at the list's end, when open or moving up.
				if (mEnablePullRefresh && getFirstVisiblePosition() == 0
						&& (getVisibleHeaderHeight() > 0 || deltaY > 0)) {
					updateHeaderHeight(deltaY / OFFSET_RADIO);
					invokeOnScrolling();
				} else if (mEnablePullLoad && getLastVisiblePosition() == mTotalItemCount - 1
						&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
					updateFooterHeight(-deltaY / OFFSET_RADIO);
				}
				break;
			default:
				mLastY = -1;
				if (getFirstVisiblePosition() == 0) {
					// Only a release with the header past its full height starts a refresh, and
					// only while none is running.
					if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeaderHeight() > headerHeight()) {
						mPullRefreshing = true;
						setHeaderState(HEADER_REFRESHING);
						if (mListViewListener != null) {
							mListViewListener.onRefresh();
						}
					}
					resetHeaderHeight();
				}
				if (getLastVisiblePosition() == mTotalItemCount - 1) {
					if (mEnablePullLoad && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
						startLoadMore();
					}
					resetFooterHeight();
				}
				break;
		}
		// The superclass still handles every event, so the list scrolls normally alongside the
		// pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame applies the scroller's current value to the part mScrollBack names;
			// postInvalidate asks for the next frame until the scroller finishes.
			if (mScrollBack == SCROLLBACK_HEADER) {
				setVisibleHeaderHeight(mScroller.getCurrY());
			} else {
				mFooterView.setBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
			invokeOnScrolling();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Recorded for the end-of-list checks in onTouchEvent, then passed on.
		mTotalItemCount = totalItemCount;
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}

/*
 * Pull-to-refresh container with exactly two ViewGroup children: a header laid out above the
 * visible top and a content view holding a DynamicGridView. Interception takes over a downward
 * vertical drag once the grid is at its top. onTouchEvent then scrolls the whole layout by half
 * the finger movement, so a negative scrollY reveals the header. moveView switches the arrow and
 * mState between normal and ready as the header height is crossed. On release the layout either
 * springs back or settles at the header height, enters the refreshing state and calls the
 * listener; stopRefresh scrolls it back and stamps the time.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.third.grid.DynamicGridView;
import com.welbefen.kit.ui.RootActivity;

public class CustomPullLayout extends RelativeLayout {

    public static final int STATE_NORMAL = 0;

    public static final int STATE_READY = 1;

    public static final int STATE_REFRESHING = 2;

    /**
     * Finger distance is halved before scrolling: a 40 px drag moves the header by 20 px.
     */
    private static final float SCROLL_RATIO = 0.5f;// 阻尼系数

    private Scroller mScroller;

    private int mTouchSlop;

    private Point mTouchPoint = new Point();

    private Rect refreshRect = new Rect();

    private Rect contentRect = new Rect();

    /**
     * Goes from NORMAL to READY when a pull passes the header height and from READY to REFRESHING
     * on release; it returns to NORMAL through arowDown or stopRefresh.
     */
    private int mState = STATE_NORMAL;

    private ViewGroup refreshView;

    private ViewGroup contentView;

    private DynamicGridView gridView;

    private Context mContext;

    private TextView mHintTextView;

    private ImageView mArrowImageView;

    private ProgressBar mProgressBar;

    private TextView mRefreshTimeTextView;

    private Animation mRotateUpAnim;

    private Animation mRotateDownAnim;

    private final int ROTATE_ANIM_DURATION = 180;

    private onRefreshListener refreshListener;

    /**
     * Defaults to false, in which case onInterceptTouchEvent never takes a drag away from the
     * children.
     */
    private boolean pullRefreshAble; // 是否可以下拉刷新

    public CustomPullLayout(Context context) {
        super(context);
        init(context);
    }

    public CustomPullLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomPullLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Makes each arrow animation start once per threshold crossing: arowDown sets it true and
     * arrowUp sets it false, and moveView only calls the one whose condition on this flag matches.
     */
    private boolean isReadyRefresh;

    private void init(Context context) {

        // Touch slop is the smallest movement counted as a drag; smaller vertical moves leave
        // events with the children.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mScroller = new Scroller(context, new DecelerateInterpolator());
        mContext = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only more than two children is rejected; the casts below also need both children to be
        // ViewGroups and child 1 to contain the grid id, or they throw.
        if (getChildCount() > 2) {
            throw new RuntimeException("子孩子只能有两个");
        }
        refreshView = (ViewGroup) getChildAt(0);
        contentView = (ViewGroup) getChildAt(1);
        gridView = (DynamicGridView) contentView.findViewById(R.id.mx_gridview);
        // All four header views must exist inside the first child, since later state changes use
        // them without null checks.
        mArrowImageView = (ImageView) refreshView.findViewById(R.id.default_ptr_flip);
        mHintTextView = (TextView) refreshView.findViewById(R.id.refresh_tip);
        mProgressBar = (ProgressBar) refreshView.findViewById(R.id.default_ptr_rotate);
        mRefreshTimeTextView = (TextView) refreshView.findViewById(R.id.refresh_time);

        // Up turns the arrow from 0 to 180 degrees and down from 180 to 360, around its centre
        // over 180 ms; fillAfter keeps the final angle after each animation ends.
        mRotateUpAnim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
        mRotateUpAnim.setFillAfter(true);
        mRotateDownAnim = new RotateAnimation(180.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
        mRotateDownAnim.setFillAfter(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // While refreshing every event is intercepted, so the children get no touches until
        // stopRefresh resets the state.
        if (mState == STATE_REFRESHING) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start point is captured on each down; onTouchEvent later uses mTouchPoint as
                // the reference for its first move.
                mTouchPoint.set((int) ev.getX(), (int) ev.getY());
                refreshRect.set(refreshView.getLeft(), refreshView.getTop(), refreshView.getRight(),
                        refreshView.getBottom());
                contentRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(),
                        contentView.getBottom());
                break;

            case MotionEvent.ACTION_MOVE:
                int dx = (int) ev.getX() - mTouchPoint.x;
                int dy = (int) ev.getY() - mTouchPoint.y;

                // Moves that are mostly horizontal fall through to the default interception result
                // and stay with the children.
                if (Math.abs(dx) > Math.abs(dy)) {
                } else {
                    if (!gridView.isEditMode() ) {
                        if (pullRefreshAble){
                            if (dy > 0) {
                                // Takes over only for a downward pull beyond the touch slop while
                                // the grid is already at its top; returning true hands the rest of
                                // the gesture to onTouchEvent.
                                if (Math.abs(dy) > mTouchSlop && getTopPosition()) {
                                    ev.setAction(MotionEvent.ACTION_DOWN);
                                    return true;
                                }
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // mContext must be a RootActivity or this cast throws; orientation stays locked
                // for the length of the drag.
                activity = (RootActivity) mContext;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                mTouchPoint.set((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // dy is relative to the previous event because mTouchPoint is refreshed after
                // every move, so each call scrolls only the latest step.
                int dy = (int) (event.getY() - mTouchPoint.y);
                if (getTopPosition()) {
                    if (getScrollY() <= 0) {
                        // A downward step gives a positive dy and so a negative scroll delta: dy
                        // 30 scrolls by -15 and reveals more header.
                        moveView((int) (-dy * SCROLL_RATIO));
                        // 移动控件
                    }
                }
                mTouchPoint.set((int) event.getX(), (int) event.getY());
                return true;
            default:
                // Every action other than down and move, such as up or cancel, ends the drag:
                // orientation is restored and the scroll position decides the outcome.
                activity = (RootActivity) mContext;
                activity.setScreenOrientation();
                int dis = getScrollY();
                // During a refresh a pull past the header springs back only to the header height:
                // scrollY -300 with a 200 px header gives length 100, ending at -200.
                if (mState == STATE_REFRESHING && dis < 0 && Math.abs(dis) > refreshHeight) {
                    restView(-getScrollY() - refreshHeight);
                    return true;
                } else if (mState == STATE_REFRESHING && dis < 0 && Math.abs(dis) < refreshHeight) {
                    return true;
                }
                // Released before reaching the header height: spring back to 0 without refreshing.
                if (dis < 0 && Math.abs(dis) < refreshHeight) {// 未超过头部高度
                    returnView();
                } else if (dis < 0 && Math.abs(dis) > refreshHeight && mState == STATE_READY) {
                    restView(-getScrollY() - refreshHeight);
                    refreshing();
                    if (null != refreshListener) {
                        refreshListener.refresh();
                    }
                } else if (dis < 0 && Math.abs(dis) >= refreshHeight && mState == STATE_NORMAL) {
                    returnView();
                }
                break;

        }

        return true;
    }

    /**
     * Scrolls by dis only while the result stays at or above the resting position, otherwise snaps
     * to 0, so the content is never pushed upward. The arrow state is chosen from scrollY before
     * this step is applied.
     */
    private void moveView(int dis) {

        if (getScrollY() <= 0 && getScrollY() + dis <= 0) {
            if (getScrollY() < 0 && Math.abs(getScrollY()) > refreshHeight) {
                if (isReadyRefresh && mState != STATE_REFRESHING) {
                    arrowUp();
                }
            } else {
                if (!isReadyRefresh && mState != STATE_REFRESHING) {
                    arowDown();
                }
            }
            scrollBy(0, dis);
        } else {
            scrollTo(0, 0);
        }
    }

    private void arrowUp() {
        mArrowImageView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mArrowImageView.startAnimation(mRotateUpAnim);
        mHintTextView.setText(R.string.mx_xlistview_header_hint_ready);
        isReadyRefresh = false;
        mState = STATE_READY;
    }

    private void arowDown() {
        mArrowImageView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mArrowImageView.startAnimation(mRotateDownAnim);
        mHintTextView.setText(R.string.mx_xlistview_header_hint_normal);
        isReadyRefresh = true;
        mState = STATE_NORMAL;
    }

    private void refreshing() {
        // The arrow's retained rotation is cleared before it is hidden and the progress bar takes
        // its place.
        mArrowImageView.clearAnimation();
        mArrowImageView.invalidate();
        mArrowImageView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mState = STATE_REFRESHING;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Runs the Scroller started by restView: each draw moves to the current interpolated
        // offset and requests another frame until the scroll finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * 恢复刷新头部位置
     */
    private void returnView() {
        restView(-getScrollY());
    }

    /**
     * 平滑滚动指定距离
     *
     * @param length 纵向滚动距离
     */
    private void restView(int length) {
        // Animates from the current scrollY by length, so a length of -scrollY ends at the resting
        // position 0.
        mScroller.startScroll(0, getScrollY(), 0, length);
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Heights are re-read on every layout, so moveView and onTouchEvent compare against the
        // current measured header height.
        refreshHeight = getRefreshViewHeight();
        contentHeight = getContentViewHeight();
        // The header fills the band from -refreshHeight to 0, above the visible area, and shows
        // only while scrollY is negative.
        refreshView.layout(0, -refreshHeight, r - l, 0);
        contentView.layout(0, 0, r - l, contentHeight);

    }

    private int refreshHeight = 0;

    private int contentHeight = 0;

    private int getRefreshViewHeight() {
        return refreshView.getMeasuredHeight();
    }

    private int getContentViewHeight() {
        return contentView.getMeasuredHeight();

    }

    RootActivity activity;

    /**
     * True when the content child itself is unscrolled and the grid cannot scroll further up.
     */
    private boolean getTopPosition() {
        return contentView.getScrollY() <= 0 && !gridView.canScrollVertically(-1);
    }

    public void stopRefresh() {
        // State is reset before scrolling back so the next pull starts a fresh normal/ready cycle.
        mState = STATE_NORMAL;
        returnView();
        // The time is formatted with the pattern from the string resource and prefixed with a
        // space.
        mRefreshTimeTextView.setText(" "
                + WBSysUtils.getNowTime(mContext.getString(R.string.mx_refresh_format_m_d)));
    }

    public void setOnRefreshListener(onRefreshListener listener) {
        this.refreshListener = listener;
    }

    public boolean isPullRefreshAble() {
        return pullRefreshAble;
    }

    public void setPullRefreshAble(boolean pullRefreshAble) {
        this.pullRefreshAble = pullRefreshAble;
    }

    /**
     * Called once per refresh, when a pull is released in the ready state.
     */
    public interface onRefreshListener {
        void refresh();
    }

    public void setRefreshTime(String time) {
        mRefreshTimeTextView.setText(time);
    }

}

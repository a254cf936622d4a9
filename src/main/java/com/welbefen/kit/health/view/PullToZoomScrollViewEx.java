/*
 * Lays out an InternalScrollView whose single vertical column holds a header frame first and the
 * content view after it. onInterceptTouchEvent watches for a downward drag while the scroll is at
 * the top and then takes over the gesture. onTouchEvent grows the header's height with the drag
 * and, on release, animates it back to headerHeight. headerHeight, set only through
 * setHeaderLayoutParams, is the shared resting height; until it is positive, neither zoom nor
 * parallax happens.
 */
package com.welbefen.kit.health.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A scroll view with a picture header (the zoom view) above its content. Pulled down while at the
 * top, the header grows and its picture with it; released, it springs back. Scrolling up moves
 * the header at half speed when parallax is on.
 */
public class PullToZoomScrollViewEx extends LinearLayout {

    public interface OnScrollViewChangedListener {
        void onInternalScrollChanged(int l, int t, int oldl, int oldt);
    }

    /** The scroll view holding header and content; it reports its scrolling to a listener. */
    public class InternalScrollView extends ScrollView {
        private OnScrollViewChangedListener listener;

        public InternalScrollView(Context context) {
            super(context);
        }

        public void setOnScrollViewChangedListener(OnScrollViewChangedListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // Offsetting the header's content by minus half the scroll makes it lag behind: at t =
            // 100 it is drawn 50 px lower, so it moves at half speed. Past headerHeight the offset
            // is no longer updated and stays at its last value.
            if (parallax && headerHeight > 0 && t < headerHeight) {
                headerContainer.scrollTo(0, -t / 2);
            }
            if (listener != null) {
                listener.onInternalScrollChanged(l, t, oldl, oldt);
            }
        }
    }

    private final InternalScrollView rootView;
    private final LinearLayout rootContainer;
    private final FrameLayout headerContainer;
    private View zoomView;
    private View contentView;
    /**
     * Resting header height in px; every pull adds to it, and the spring back returns to it.
     */
    private int headerHeight;
    private boolean parallax = true;
    /**
     * True from the moment a pull is recognised until the finger lifts or the gesture is
     * cancelled.
     */
    private boolean zooming;
    /**
     * Y of the last touch down, reset when a pull starts so that growth is measured from that
     * point.
     */
    private float startY;
    private final int touchSlop;

    public PullToZoomScrollViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        rootView = new InternalScrollView(context);
        rootContainer = new LinearLayout(context);
        rootContainer.setOrientation(VERTICAL);
        headerContainer = new FrameLayout(context);
        rootContainer.addView(headerContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.addView(rootContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(rootView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setZoomView(View zoomView) {
        this.zoomView = zoomView;
        headerContainer.removeAllViews();
        // The zoom view fills the header frame, so it grows with each height change.
        headerContainer.addView(zoomView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getZoomView() {
        return zoomView;
    }

    public void setScrollContentView(View contentView) {
        if (this.contentView != null) {
            rootContainer.removeView(this.contentView);
        }
        this.contentView = contentView;
        rootContainer.addView(contentView);
    }

    public InternalScrollView getPullRootView() {
        return rootView;
    }

    /** Sets the header's size at rest; pulling grows it from this height. */
    public void setHeaderLayoutParams(LinearLayout.LayoutParams layoutParams) {
        // WRAP_CONTENT or MATCH_PARENT here store a negative height, which turns off both pulling
        // and parallax.
        headerHeight = layoutParams.height;
        headerContainer.setLayoutParams(layoutParams);
    }

    public void setParallax(boolean parallax) {
        this.parallax = parallax;
        if (!parallax) {
            // Clears any parallax offset left on the header when parallax is switched off.
            headerContainer.scrollTo(0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                zooming = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move larger than the touch slop, with the scroll at its top,
                // starts a pull; returning true then hands the rest of the gesture to
                // onTouchEvent.
                if (headerHeight > 0 && rootView.getScrollY() == 0 && ev.getY() - startY > touchSlop) {
                    startY = ev.getY();
                    zooming = true;
                }
                break;
        }
        return zooming;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!zooming) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The header grows by half the finger's travel and never shrinks below its resting
                // height: 300 px down adds 150 px.
                setHeaderHeight(headerHeight + (int) Math.max(0, (ev.getY() - startY) / 2));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                zooming = false;
                // Springs back from the present height to headerHeight over 200 ms.
                ValueAnimator animator = ValueAnimator.ofInt(headerContainer.getLayoutParams().height, headerHeight);
                animator.setDuration(200);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        setHeaderHeight((Integer) animation.getAnimatedValue());
                    }
                });
                animator.start();
                return true;
        }
        // While zooming, every other action is consumed as well.
        return true;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.height = height;
        headerContainer.setLayoutParams(lp);
    }
}

/*
 * Builds one text tab per pager page from the adapter's titles and keeps the tabs in step with the
 * ViewPager through a single page-change listener. Each scroll step stores currentPosition and
 * currentOffset, recentres the strip with scrollToTab and redraws. onDraw then slides the
 * underline from the current tab towards the next by that offset. Selecting a page recolours the
 * tabs, and a tap on a tab calls setCurrentItem, which comes back through the same listener. Tabs
 * are built only in setViewPager, so it must be called after the pager has its adapter.
 */
package com.welbefen.kit.ui.news.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page titled by the adapter's page titles, scrolling
 * sideways when they do not fit. An underline follows the pager as it is swiped; tapping a tab
 * shows its page, and the current page's tab is highlighted and kept in view.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private static final int SELECTED_COLOR = 0xFF13ACF0;
    private static final int NORMAL_COLOR = Color.DKGRAY;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final int tabPadding;
    private ViewPager pager;
    private int currentPosition;
    private float currentOffset;

    /**
     * currentPosition and currentOffset written here are the values onDraw reads, so invalidate is
     * needed after each step for the underline to move.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateTabColors(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; clearing this flag lets onDraw paint the underline.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Converts 2 dp and 16 dp to pixels, truncated; at density 2.75 the underline is 5 px tall
        // and the side padding is 44 px.
        indicatorHeight = (int) (2 * density);
        tabPadding = (int) (16 * density);
        indicatorPaint.setColor(SELECTED_COLOR);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        // The listener is added only for a different pager, so calling again with the same pager
        // to rebuild the tabs does not register it twice.
        if (this.pager != pager) {
            pager.addOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager with no adapter gives zero tabs, and the loop then never touches the null
        // adapter.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // WRAP_CONTENT with weight 1: with fillViewport on, spare width is shared equally when
            // the tabs are narrower than the strip, and wider rows scroll instead.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        // Starts at the pager's current page with no offset, so the underline sits fully under
        // that tab until the next scroll event.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        updateTabColors(currentPosition);
        invalidate();
    }

    private void updateTabColors(int selected) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selected ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        int x = tab.getLeft() + (int) (offset * tab.getWidth());
        // Centres the tab in the strip. For example, a tab at left 300, width 100, offset 0.5 and
        // strip width 400 gives x 350 and a scroll of 350 - 150 = 200. Negative targets are
        // clamped to 0.
        scrollTo(Math.max(0, x - (getWidth() - tab.getWidth()) / 2), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Moves both edges towards the next tab while swiping. With the current tab at 0..100, the
        // next at 100..260 and offset 0.25, the underline runs from 25 to 140. On the last tab
        // there is no next one, so the underline stays put.
        if (next != null && currentOffset > 0f) {
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        // The underline lies along the bottom edge of the view and is indicatorHeight pixels tall.
        int bottom = getHeight();
        canvas.drawRect(left, bottom - indicatorHeight, right, bottom, indicatorPaint);
    }
}

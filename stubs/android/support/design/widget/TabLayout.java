// Stand-in for the Android design support library's TabLayout: a row of tabs, one per page of the
// ViewPager it is set up with (titled by the adapter), that follows the pager's page, switches the
// pager when a tab is tapped and underlines the selected tab. MODE_FIXED shares the width equally,
// MODE_SCROLLABLE lets the tabs keep their own width and scroll sideways.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends HorizontalScrollView {

    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    /** One tab: a frame in the strip holding the title or the custom view. */
    public static class Tab {
        private final FrameLayout view;

        Tab(FrameLayout view) {
            this.view = view;
        }

        public Tab setCustomView(View customView) {
            view.removeAllViews();
            view.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return this;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private int indicatorHeight;
    private int mode = MODE_FIXED;
    private int selected = -1;

    private final LinearLayout strip = new LinearLayout(getContext()) {
        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (selected >= 0 && selected < getChildCount()) {
                View tab = getChildAt(selected);
                canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(),
                        indicatorPaint);
            }
        }
    };

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorHeight = Math.round(2 * getResources().getDisplayMetrics().density);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTabMode(int mode) {
        this.mode = mode;
        for (Tab tab : tabs) {
            tab.view.setLayoutParams(tabLayoutParams());
        }
    }

    public void setSelectedTabIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        strip.invalidate();
    }

    public void setSelectedTabIndicatorHeight(int height) {
        indicatorHeight = height;
        strip.invalidate();
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    /** Makes one tab per page of the pager's adapter and keeps tabs and pager in step. */
    public void setupWithViewPager(final ViewPager viewPager) {
        strip.removeAllViews();
        tabs.clear();
        // A null pager throws here, while the library accepts null to unlink the tabs.
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            final int position = i;
            FrameLayout view = new FrameLayout(getContext());
            view.setPadding(padding, 0, padding, 0);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(i));
            Tab tab = new Tab(view).setCustomView(title);
            tabs.add(tab);
            strip.addView(view, tabLayoutParams());
        }
        // Each call adds one more listener and none is removed, while the library replaces the
        // listener it added before. The tabs are also built once and do not follow later adapter
        // changes, which the library picks up by default.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Left empty, so the underline jumps when a page is selected instead of sliding with
            // the swipe as in the library.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).view.setSelected(i == position);
        }
        Tab tab = getTabAt(position);
        if (tab != null) {
            smoothScrollTo(tab.view.getLeft() - (getWidth() - tab.view.getWidth()) / 2, 0);
        }
        strip.invalidate();
    }

    private LinearLayout.LayoutParams tabLayoutParams() {
        return mode == MODE_FIXED
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}

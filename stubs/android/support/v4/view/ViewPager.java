// Stand-in for the Android support library's ViewPager: shows its adapter's pages one screen wide,
// keeps the pages next to the current one built, switches page on setCurrentItem or on a
// sideways swipe, and reports scrolling and the selected page to its listeners. Page changes are
// immediate (no settle animation). As the library's pager does, pages are first built once the pager is
// in a window (an activity's pages after its onCreate), not when the adapter is set.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    /**
     * There is no SCROLL_STATE_SETTLING, since page changes never animate; the library's value is
     * 2.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;

    /** Pages kept built on each side of the current one. */
    private static final int OFFSCREEN_PAGES = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static class Item {
        final Object object;
        final int position;

        Item(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private OnPageChangeListener listener;
    private PagerAdapter adapter;
    private int currentItem;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean pending;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (Item item : items) {
                adapter.destroyItem(this, item.position, item.object);
            }
            adapter.finishUpdate(this);
            items.clear();
            currentItem = 0;
            scrollTo(0, 0);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /** Shows page item, clamped to the adapter's pages; the switch is immediate either way. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (changed) {
            for (OnPageChangeListener l : pageListeners()) {
                l.onPageSelected(item);
            }
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Listeners cannot be removed: there is no removeOnPageChangeListener or
     * clearOnPageChangeListeners as in the library.
     */
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Added listeners are called before the one from setOnPageChangeListener; the library calls
     * that one first.
     */
    private List<OnPageChangeListener> pageListeners() {
        List<OnPageChangeListener> all = new ArrayList<>(listeners);
        if (listener != null) {
            all.add(listener);
        }
        return all;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pending && adapter != null) {
            populate();
        }
    }

    /** Builds the pages around the current one and destroys the others (once in a window). */
    private void populate() {
        pending = !isAttachedToWindow();
        if (pending) {
            requestLayout();
            return;
        }
        int first = Math.max(0, currentItem - OFFSCREEN_PAGES);
        int last = Math.min(adapter.getCount() - 1, currentItem + OFFSCREEN_PAGES);
        adapter.startUpdate(this);
        for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
            Item item = it.next();
            if (item.position < first || item.position > last) {
                it.remove();
                adapter.destroyItem(this, item.position, item.object);
            }
        }
        for (int position = first; position <= last; position++) {
            boolean built = false;
            for (Item item : items) {
                built |= item.position == position;
            }
            if (!built) {
                items.add(new Item(adapter.instantiateItem(this, position), position));
            }
        }
        adapter.finishUpdate(this);
        requestLayout();
    }

    /** Rebuilds the pages the adapter no longer has (POSITION_NONE) and fits the page count. */
    private void dataSetChanged() {
        adapter.startUpdate(this);
        for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
            Item item = it.next();
            if (adapter.getItemPosition(item.object) == PagerAdapter.POSITION_NONE) {
                it.remove();
                adapter.destroyItem(this, item.position, item.object);
            }
        }
        adapter.finishUpdate(this);
        currentItem = Math.max(0, Math.min(currentItem, adapter.getCount() - 1));
        populate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    /** Each page sits one pager width to the side of the current page per position step. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            for (Item item : items) {
                if (adapter.isViewFromObject(child, item.object)) {
                    int left = getPaddingLeft() + (item.position - currentItem) * (r - l);
                    child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                            getPaddingTop() + child.getMeasuredHeight());
                    break;
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && adapter != null) {
            startDragIfSwiped(event);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfSwiped(event);
                if (dragging) {
                    dragTo(downX - event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    release(downX - event.getX());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startDragIfSwiped(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        if (!dragging && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            for (OnPageChangeListener l : pageListeners()) {
                l.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
            }
        }
    }

    /** The drag offset in pixels, kept within one page and away from beyond the first and last. */
    private int clampedOffset(float offset) {
        int min = currentItem > 0 ? -getWidth() : 0;
        int max = currentItem < adapter.getCount() - 1 ? getWidth() : 0;
        return (int) Math.max(min, Math.min(max, offset));
    }

    private void dragTo(float offset) {
        int x = clampedOffset(offset);
        scrollTo(x, 0);
        int width = Math.max(1, getWidth());
        int position = x >= 0 ? currentItem : currentItem - 1;
        int pixels = x >= 0 ? x : width + x;
        for (OnPageChangeListener l : pageListeners()) {
            l.onPageScrolled(position, pixels / (float) width, pixels);
        }
    }

    /** A swipe past a third of the width moves one page that way. */
    private void release(float offset) {
        int x = clampedOffset(offset);
        dragging = false;
        scrollTo(0, 0);
        int step = x > getWidth() / 3 ? 1 : (x < -getWidth() / 3 ? -1 : 0);
        setCurrentItem(currentItem + step, true);
        for (OnPageChangeListener l : pageListeners()) {
            l.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }
}

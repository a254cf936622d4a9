// Stand-in for the Android support library's PagerAdapter: supplies a ViewPager's pages
// (instantiateItem / destroyItem, in the ViewGroup or the older View form) and tells the pager
// when its data changes.
package android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * There are no setPrimaryItem, saveState or restoreState hooks, unlike the library, so a pager can
 * pass neither the current page nor saved state.
 */
public abstract class PagerAdapter {

    /** getItemPosition: the item keeps its position. */
    public static final int POSITION_UNCHANGED = -1;
    /** getItemPosition: the item is gone and its page is rebuilt. */
    public static final int POSITION_NONE = -2;

    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public void startUpdate(ViewGroup container) {
    }

    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateItem((View) container, position);
    }

    public Object instantiateItem(View container, int position) {
        throw new UnsupportedOperationException("instantiateItem is not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        destroyItem((View) container, position, object);
    }

    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem is not overridden");
    }

    public void finishUpdate(ViewGroup container) {
    }

    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}

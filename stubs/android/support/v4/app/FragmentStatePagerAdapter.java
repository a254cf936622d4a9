// Stand-in for the Android support library's FragmentStatePagerAdapter: shows one Fragment per
// ViewPager page through the platform fragment manager; a page leaving the pager has its fragment
// removed and only its saved state kept, which is given back when the page returns.
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final List<android.app.Fragment.SavedState> savedStates = new ArrayList<>();
    private FragmentTransaction transaction;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // getItem runs on every instantiateItem, whereas the library returns the fragment it still
        // holds for that position. Saved page states also live only in this list, because
        // saveState and restoreState are not overridden to keep them.
        Fragment fragment = getItem(position);
        if (!fragment.isAdded()) {
            if (position < savedStates.size() && savedStates.get(position) != null) {
                fragment.setInitialSavedState(savedStates.get(position));
            }
            pending().add(container.getId(), fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        savedStates.set(position, fragment.isAdded()
                ? fragmentManager.platform.saveFragmentInstanceState(fragment) : null);
        pending().remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            FragmentTransaction t = transaction;
            transaction = null;
            t.commitNowAllowingStateLoss();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction pending() {
        if (transaction == null) {
            transaction = fragmentManager.platform.beginTransaction();
        }
        return transaction;
    }
}

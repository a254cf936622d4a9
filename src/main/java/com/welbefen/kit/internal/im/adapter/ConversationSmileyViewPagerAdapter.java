/*
 * Pages through a fixed list of pre-built views. The view at a position is added to the ViewPager
 * when needed and removed when it leaves, and the view itself serves as the page key.
 */
package com.welbefen.kit.internal.im.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ConversationSmileyViewPagerAdapter extends PagerAdapter {

	private List<View> pageViews = null;

	public ConversationSmileyViewPagerAdapter(List<View> pageViews) {
		this.pageViews = pageViews;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The identity check works because instantiateItem returns the page view itself.
		return view == object;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pageViews.get(position));

	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pageViews.get(position));
		return pageViews.get(position);
	}

}

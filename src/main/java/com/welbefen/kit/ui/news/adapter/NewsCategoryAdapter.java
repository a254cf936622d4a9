/*
 * Feeds a fragment pager with one supplied fragment per news category and titles each page from
 * its category. The page count comes from categoriesList but the pages come from fragments, so
 * both lists must have the same length and the same order.
 */
package com.welbefen.kit.ui.news.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.welbefen.kit.ui.news.common.NewsCategories;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

public class NewsCategoryAdapter extends FragmentStatePagerAdapter {

	private Context context;

	private FragmentManager fm;

    private List<Fragment> fragments;

	private List<NewsCategories> categoriesList;

	public NewsCategoryAdapter(FragmentManager fm, Context context,
							   List<NewsCategories> categoriesList, List<Fragment> fragments) {
		super(fm);
		this.context = context;
		this.categoriesList = categoriesList;
		this.fm = fm;
        this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return categoriesList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return categoriesList.get(position).getTitle();
	}

	/**
	 * Any exception from the base class's finishUpdate is caught and only its message is logged,
	 * so the failure never reaches the pager.
	 */
	@Override
	public void finishUpdate(ViewGroup container){
		try {
			super.finishUpdate(container);
		}catch (Exception e){
			MXLog.e(NewsCategoryAdapter.class.getSimpleName(), e.getMessage());
		}
	}

}

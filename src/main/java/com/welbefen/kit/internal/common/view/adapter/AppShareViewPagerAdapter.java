/*
 * Supplies a ViewPager with a caller-owned list of ready-made page views. instantiateItem attaches
 * the view at a position and returns that same view as the page key, isViewFromObject matches keys
 * by identity, and destroyItem detaches the view again. The list is kept by reference, so the page
 * count follows whatever the caller's list holds.
 */
package com.welbefen.kit.internal.common.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class AppShareViewPagerAdapter extends PagerAdapter {

    private List<View> pageViews;

    public AppShareViewPagerAdapter(List<View> pageViews) {
        super();
        this.pageViews = pageViews;
    }

    /**
     * 获取要滑动的控件的数量，在这又要获取多少个页面
     */
    @Override
    public int getCount() {
        return pageViews.size();
    }

    /**
     * 来判断显示的是否是同一张图片，这里我们将两个参数相比较返回即可
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    /**
     * Keeps PagerAdapter's default result, which reports every page as unchanged, so a data-set
     * change does not make the pager rebuild existing pages.
     */
    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    /**
     * 销毁position位置的界面
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(pageViews.get(position));
    }

    /**
     * 初始化获取到position位置的界面
     */
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(pageViews.get(position));
        return pageViews.get(position);
    }

}

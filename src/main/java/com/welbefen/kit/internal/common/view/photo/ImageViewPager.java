/*
 * ViewPager whose swiping can be switched off at runtime, and which turns any exception from the
 * base touch handling into an unconsumed event.
 */
package com.welbefen.kit.internal.common.view.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * whether the ImageViewPager can be slid
 * 
 */
public class ImageViewPager extends ViewPager {

	/**
	 * When false, both touch methods return false without reaching ViewPager, so pages cannot be
	 * swiped.
	 */
	private boolean isPagingEnabled = true;

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (isPagingEnabled) {
			try {
				return super.onInterceptTouchEvent(event);
			} catch (Exception e) {
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (isPagingEnabled) {
			try {
				return super.onTouchEvent(event);
			} catch (Exception e) {
			}
		}

		return false;
	}

	public void setPagingEnabled(boolean b) {
		this.isPagingEnabled = b;
	}

}

/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled. When it is off, both touch
 * methods return false, so swipes are neither consumed nor intercepted.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.welbefen.kit.utils.logutils.MXLog;

public class ImageViewPager extends ViewPager {

    private boolean isPagingEnabled = true;

    public ImageViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isPagingEnabled) {
            try{
                return super.onTouchEvent(event);
            }catch(Exception e){
                MXLog.e("mx_app_warning", e);
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isPagingEnabled) {
            try{
                return super.onInterceptTouchEvent(event);
            }catch(Exception e){
                MXLog.e("mx_app_warning", e);
            }
        }
        return false;
    }

    public void setPagingEnabled(boolean b) {
        isPagingEnabled = b;
    }

}

/*
 * Manages the app's floating overlay windows. createView builds layout params anchored at the top
 * left, windowManagerAddView adds a view with those params and makes it draggable, and clearView
 * or removeView take views away again. addedViewList records what is on screen, and
 * checkExistConference reports whether that list is non-empty; AudioMediaManager uses this to
 * block audio. getWindowManager must be called once before adding or removing views, because those
 * methods use the cached wm field directly. Adding, clearing and removing all synchronize on one
 * lock object around the list.
 */
package com.welbefen.kit.internal.common.manager;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class WindowManagerHelper {

    private static WindowManagerHelper windowManagerHelp;
    private WindowManager wm;
    /**
     * Holds the views currently added through this class, with no duplicates. Whether it is empty
     * is the answer checkExistConference gives.
     */
    private List<View> addedViewList = new ArrayList<View>();
    private final Object object = new Object();
    /**
     * These gesture fields, and the times and coordinates below, are shared by the touch listeners
     * of every added view rather than kept per view.
     */
    private boolean isSurfaceViewClick = false;
    private long startTime = 0;
    private long endTime = 0;
    // 手指按下时在视图内的偏移量X
    private float mTouchStartX = 0;
    // 手指按下时在视图内的偏移量Y
    private float mTouchStartY = 0;
    private float x;
    private float y;

    public static WindowManagerHelper getInstance() {
        if (windowManagerHelp == null) {
            windowManagerHelp = new WindowManagerHelper();
        }
        return windowManagerHelp;
    }

    /**
     * Uses the application context, so the cached manager does not hold on to an Activity. The
     * first context passed in is the one used; later contexts are ignored.
     */
    public WindowManager getWindowManager(Context context) {
        if (wm == null) {
            wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return wm;
    }

    /**
     * The listener moves the window with the finger by rewriting param.x and param.y, so param
     * must be the same object used to add the view. If the view is already in the list, its touch
     * listener is still replaced with one bound to the new param, but addView is skipped.
     */
    public void windowManagerAddView(final View view, final WindowManager.LayoutParams param) {
        synchronized (object) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    x = event.getRawX();
                    y = event.getRawY() - 25;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 记录手指在视图内按下的坐标
                            mTouchStartX = event.getX();
                            mTouchStartY = event.getY();
                            isSurfaceViewClick = false;
                            startTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            // UP applies the final position one more time, then clears the stored
                            // offsets.
                            param.x = (int) (x - mTouchStartX);
                            param.y = (int) (y - mTouchStartY);
                            wm.updateViewLayout(v, param);
                            mTouchStartX = mTouchStartY = 0;
                            endTime = System.currentTimeMillis();
                            // 通过手指按下屏幕时间的长短来设置辨别单击与拖动事件
                            if ((endTime - startTime) > 100.0) {
                                isSurfaceViewClick = true;
                            } else {
                                isSurfaceViewClick = false;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Keeps the grab point under the finger. With a press at (30, 40)
                            // inside the view and a raw position of (200, 325), y becomes 300 and
                            // the window's top left moves to (170, 260).
                            param.x = (int) (x - mTouchStartX);
                            param.y = (int) (y - mTouchStartY);
                            wm.updateViewLayout(v, param);
                            break;
                    }
                    // Only UP can return true, because DOWN resets the flag before any MOVE
                    // arrives.
                    return isSurfaceViewClick;
                }
            });
            // The list is not allowed to hold duplicates, and addView is called only for a view
            // not already in it.
            if (!addedViewList.contains(view)) {
                addedViewList.add(view);
                wm.addView(view, param);
            }
        }
    }

    /**
     * Tries every view even if some removals fail, logging each failure, then empties the list so
     * checkExistConference turns false.
     */
    public void clearView() {
        synchronized (object) {
            for (int i = 0; i < addedViewList.size(); i++) {
                try {
                    wm.removeView(addedViewList.get(i));
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
            }
            addedViewList.clear();
        }
    }

    /**
     * The list entry is dropped only when removeView succeeds. If the window manager throws, the
     * view stays listed and checkExistConference keeps returning true.
     */
    public void removeView(View view) {
        synchronized (object) {
            try {
                wm.removeView(view);
                addedViewList.remove(view);
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
        }
    }

    /**
     * Any added view counts, whatever it shows.
     */
    public boolean checkExistConference(){
        if(addedViewList != null && addedViewList.size() > 0){
            return true;
        }
        return false;
    }

    /**
     * The window type depends on the OS version and the format is a raw number in the layout
     * params; width and height are given
     * in dp and converted to pixels.
     */
    public WindowManager.LayoutParams createView(Context context, int width, int height) {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

        wmParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : 2003;
        wmParams.format = 1;
        wmParams.width = WindowUtils.dip2px(context, width);
        wmParams.height = WindowUtils.dip2px(context, height);
        // NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it, and
        // NOT_FOCUSABLE leaves key input with the app below.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 调整悬浮窗口至左上角
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值
        wmParams.x = 0;
        // With top-left gravity, these values are offsets from the screen corner, which is the
        // same frame the drag listener writes into.
        wmParams.y = 0;

        return  wmParams;
    }
}

/*
 * Shows at most one overlay banner at the top of the screen, with an icon, a title and text, and
 * hides it after three seconds or when touched. showNoticWindow builds the view, adds it through
 * the WindowManager and posts hideNoticWindow on the main looper. A tap opens the given app URL,
 * while a movement over 20 px only dismisses the banner. The isShow flag blocks a second banner
 * until hideNoticWindow resets it, and hideNoticWindow also removes the pending dismiss runnable.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

/**
 * 通知窗口
 */

public class CustomNoticWindow {

    private static CustomNoticWindow instance;

    private CustomNoticWindow() {
    }

    public static CustomNoticWindow getInstance() {
        if (instance == null) {
            instance = new CustomNoticWindow();
        }
        return instance;
    }

    private WindowManager.LayoutParams windowParam;

    private View floatView = null;

    /**
     * Set at the start of showNoticWindow and cleared only by hideNoticWindow; while true, further
     * show calls return at once.
     */
    private boolean isShow = false;

    private WindowManager windowManager;

    /**
     * Touch-down position inside the banner, compared with the release position to tell a tap from
     * a swipe; reset to 0 after each release.
     */
    float downX = 0;
    float downY = 0;

    /**
     * Inflates and fills the banner. The icon is loaded only when iconUrl is non-empty; otherwise
     * the icon view is left as inflated.
     */
    private View getFloatView(final Context context, String iconUrl, String title, String content, final String appUrl) {
        View root = View.inflate(context, R.layout.mx_notic_float_view_layout, null);
        TextView title_tv = (TextView) root.findViewById(R.id.mx_notic_title);
        TextView content_tv = (TextView) root.findViewById(R.id.mx_notic_content);
        ImageView icon_iv = (ImageView) root.findViewById(R.id.mx_notic_icon);
        title_tv.setText(title);
        content_tv.setText(content);
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.getInstance().displayImage(iconUrl, icon_iv, MXKit.getInstance().getAppIconImageOptions());
        }
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    // ACTION_CANCEL is handled like ACTION_UP, so a cancelled gesture with little
                    // movement still launches the app.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        float y = Math.abs(event.getY() - downY);
                        float x = Math.abs(event.getX() - downX);
                        // A movement over 20 px on either axis counts as a swipe and only
                        // dismisses. For example, down at (100,40) and up at (110,75) is 35 px
                        // vertically, so the app is not launched.
                        if (y > 20 || x > 20) {
                            hideNoticWindow();
                        } else {
                            MXUIEngine.getInstance().getAppCenterManager().launchAppByUrl(context, appUrl);
                            hideNoticWindow();
                        }
                        downX = 0;
                        downY = 0;
                        break;
                }
                // Returning true for every event consumes the whole gesture, so the UP event keeps
                // reaching this listener after DOWN.
                return true;
            }
        });

        return root;
    }

    public void showNoticWindow(Context context, String iconUrl, String title, String content, String appUrl) {

        if(isShow){
            return ;
        }
        isShow = true;

        int type;

        // API 26 and later use the raw window type 2038; older versions use TYPE_PRIORITY_PHONE.
        if (Build.VERSION.SDK_INT >= 26) {//8.0新特性
            type = 2038;
        } else {
            type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //设置大小

        windowParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );

        windowParam.gravity = Gravity.TOP;
        windowParam.x = 0;

        // The vertical offset is 48 dp plus the status bar height plus 20 px. For example, if
        // dip2px gives 96 and the status bar is 50 px, y = 96 + 50 + 20 = 166.
        int top = WindowUtils.dip2px(context, 48);
        top += getStatusBarHeight(context);
        windowParam.y = top + 20;
        windowParam.verticalMargin = 0;
        windowParam.horizontalMargin = 0;

        floatView = getFloatView(context, iconUrl, title, content, appUrl);
        windowManager.addView(floatView, windowParam);

        // The dismiss is posted on the context's main looper, so hideNoticWindow runs on the UI
        // thread.
        handler = new Handler(context.getMainLooper());

        removeRunnable();
        handler.postDelayed(disWinRunnable = new Runnable() {
            @Override
            public void run() {
                hideNoticWindow();
            }
        }, 3000);
    }

    private Handler handler = null;

    private Runnable disWinRunnable = null;

    private void removeRunnable() {
        if (handler != null) {
            handler.removeCallbacks(disWinRunnable);
        }
    }

    /**
     * Removes the view only when one is attached, then drops the queued auto-dismiss and allows
     * the next show. A second call only resets the flag.
     */
    public void hideNoticWindow() {
        if (windowManager != null && floatView != null) {
            windowManager.removeViewImmediate(floatView);
            floatView = null;
        }
        removeRunnable();
        isShow = false;
    }

    /**
     * Looks up the platform status_bar_height dimension by name and returns 0 when the id is not
     * found.
     */
    private int getStatusBarHeight(Context context) {
        int height = 0;
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            height = context.getResources().getDimensionPixelSize(id);
        }
        return height;
    }
}

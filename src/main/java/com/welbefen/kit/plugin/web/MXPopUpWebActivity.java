/*
 * Shows a web page inside a pop-up frame on top of the MXWebActivity base. The web view passed to
 * setContentView is wrapped in an inflated dialog layout with a close button and a tappable inner
 * area that reopens the same launch URL full screen. onCreate finds the scroll view and bottom
 * strip, sets up the web manager, reads the intent and loads the URL, falling back to the intent's
 * data string. The inherited isPopUpFlag gates both the dialog layout and the resize on error,
 * because the dialog views are only assigned in that branch. Back always closes the activity.
 */
package com.welbefen.kit.plugin.web;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.widget.ActionScrollView;

public class MXPopUpWebActivity extends MXWebActivity {

    private ImageButton mBtnWebViewDialog;
    private LinearLayout dialogWebviewContainer;
    private RelativeLayout dialogWebContain;
    private PermissionRequest permissionRequest;
    private ActionScrollView scrollView;
    private ImageView bottomWhite;
    private FrameLayout dialogWebOutside;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These lookups run after super.onCreate because findViewById only finds views once
        // content has been set.
        scrollView = (ActionScrollView) findViewById(R.id.web_scroll_view);
        bottomWhite = (ImageView) findViewById(R.id.mx_web_bottom_white);
        setBottomWhite();
        webManager = MXUIEngine.getInstance().getWebManager();
        setWebManager(webManager);
        handleIntentData();
        // Extra parameters are only handled for a URL already present after handleIntentData; a
        // URL taken from the intent's data string below skips this step.
        if (null != url && !"".equals(url)) {
            handleExtParams();
        }
        initWebListener();
        if (TextUtils.isEmpty(url)) {
            url = this.getIntent().getDataString();
        }
        this.loadUrl(url);

    }

    @Override
    public void setContentView(View view) {

        if (isPopUpFlag) {
            dialogWebContain = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.mx_activity_web_dialog, null);
            mBtnWebViewDialog = (ImageButton) dialogWebContain.findViewById(R.id.mx_web_close);
            dialogWebviewContainer = (LinearLayout) dialogWebContain.findViewById(R.id.mx_webView_contain);
            dialogWebOutside = (FrameLayout) dialogWebContain.findViewById(R.id.fl_mx_activity_web_dialog_outside);

            LinearLayout dialogWebviewInside = (LinearLayout) dialogWebContain.findViewById(R.id.fl_mx_activity_web_dialog_inside);

            // On large and extra-large screens the frame gets fixed tablet dimensions. The params
            // are changed in place and need no setLayoutParams, because the inflated tree is not
            // yet attached and reads them on its first layout.
            if (isTablet(getApplicationContext())) {
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) dialogWebviewInside.getLayoutParams();
                frameLayoutParams.height = (int) getResources().getDimension(R.dimen.mx_tablet_pop_screen_height);
                frameLayoutParams.width = (int) getResources().getDimension(R.dimen.mx_tablet_pop_screen_width);

                FrameLayout.LayoutParams frameLayoutParamsForDialogWebviewContainer = (FrameLayout.LayoutParams) dialogWebviewContainer.getLayoutParams();
                frameLayoutParamsForDialogWebviewContainer.width = (int) getResources().getDimension(R.dimen.mx_tablet_pop_screen_width);
                RelativeLayout.LayoutParams dialogWebOutsideLP = (RelativeLayout.LayoutParams) dialogWebOutside.getLayoutParams();
                dialogWebOutsideLP.height = (int) getResources().getDimension(R.dimen.mx_tablet_pop_screen_height);
            }
            dialogWebviewContainer.addView(view);

            // Tapping the inner area opens a separate, non-pop-up MXWebActivity with the launch
            // URL this activity was started with; this pop-up stays open underneath.
            dialogWebviewInside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intnet = new Intent(getApplicationContext(), MXWebActivity.class);
                    intnet.putExtra("MXKIT_WEB_LAUNCH_URL", MXPopUpWebActivity.this.getIntent().getStringExtra("MXKIT_WEB_LAUNCH_URL"));
                    intnet.putExtra("MXKIT_WEB_IS_POPUP", false); //当前是不是弹窗类型的展示
                    startActivity(intnet);

                }
            });
            mBtnWebViewDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MXPopUpWebActivity.this.finish();
                }
            });

            // Hiding the keyboard is delayed 200 ms so the dialog has been attached to a window;
            // before attachment getWindowToken returns null.
            Handler handler = new Handler(this.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialogWebContain.getWindowToken(), 0);
                }
            }, 200);

            super.setContentView(dialogWebContain);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and closes the activity outright, so the base class never sees the
        // back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回关闭组件
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        super.onReceivedError(errorCode, description, failingUrl);
        // Only the pop-up branch of setContentView assigns dialogWebviewContainer, hence the flag
        // check. The container is set to 60% of the display height, for example 1200 px on a 2000
        // px display.
        if (isPopUpFlag) {
            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) dialogWebviewContainer.getLayoutParams();
            frameLayoutParams.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.6);
            dialogWebviewContainer.setLayoutParams(frameLayoutParams);
        }
    }

    private void setBottomWhite() {
        scrollView.setOnScrollActionListener(new ActionScrollView.OnScrollActionListener() {
            @Override
            public void onScroll(int action, int distance) {
                // Actions 10 and 12 show the bottom strip, -1 and 1 hide it, and any other action
                // leaves it as it is.
                if (action == 10) {
                    bottomWhite.setVisibility(View.VISIBLE);
                } else if (action == 12) {
                    bottomWhite.setVisibility(View.VISIBLE);
                } else if (action == -1) {
                    bottomWhite.setVisibility(View.GONE);
                } else if (action == 1) {
                    bottomWhite.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Masks the size bits of screenLayout and counts anything from LARGE upward, so a large (3) or
     * xlarge (4) screen is a tablet and a normal (2) screen is not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}

/*
 * AppCompat version of the root activity. It forwards each lifecycle step to the kit's lifecycle
 * callbacks when they are registered, applies the per-account orientation on create and resume,
 * and sets up the immersive status bar with a placeholder during onCreate. Its launch methods use
 * the same one-second duplicate filter and the same background-detector switch, but choose the
 * transition from boolean extras rather than an animation code. finish hides the soft keyboard
 * before closing and always notifies onActivityFinish.
 */
package com.welbefen.kit.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.screenlock.BackgroundDetector;
import com.welbefen.kit.utils.logutils.MXLog;

public class RootAppcompatActivity extends AppCompatActivity
{

    /**
     * Static holder of the last per-account orientation preference, separate from the one in the
     * other root activity.
     */
    protected static Boolean isSensor;

    /**
     * Component of the last recorded launch; together with startActivityTime it drives the
     * one-second duplicate filter.
     */
    private ComponentName componentName = getComponentName();

    private long startActivityTime = 0;

    /**
     * Milliseconds during which a repeat launch of the same component is ignored.
     */
    private final long DELAYTIME = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenOrientation();
        if (MXKit.getInstance().getLifecycleCallbacks() != null) {
            MXKit.getInstance().getLifecycleCallbacks().onActivityCreate(this, savedInstanceState);
        }
        // Status bar setup, with a placeholder, runs once here after the lifecycle callback, not
        // in setContentView. A subclass that calls super.onCreate before setting its content
        // therefore gets it in place first.
        MXStatusBarUtils.setupImmersionStatusBar(this, true);
    }

    /**
     * 设置屏幕方向
     */
    public void setScreenOrientation() {
        // Account id 0 is used when no user is cached. While system auto-rotate is off, portrait
        // is forced and the account preference is not read.
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        int accountId = 0;
        if (currentUser != null) {
            accountId = currentUser.getAccount_id();
        }
        int mIsAutoRotateOn = Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        // 检查系统是否开启自动旋转
        if (mIsAutoRotateOn == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            isSensor = MXAPI.getInstance(this).getScreenOrientation(this, accountId);
            if (isSensor) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

    }

    @Override
    protected void onStart() {
        // The callbacks for start, stop, save and destroy run before the superclass method, while
        // those for create, resume and pause run after it.
        if (MXKit.getInstance().getLifecycleCallbacks() != null) {
            MXKit.getInstance().getLifecycleCallbacks().onActivityStart(this);
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setScreenOrientation();
        // Turns background detection back on, after startActivityForResult turned it off, once
        // this screen is in the foreground again.
        BackgroundDetector.getInstance().setDetectorStop(false);
        if (MXKit.getInstance().getLifecycleCallbacks() != null) {
            MXKit.getInstance().getLifecycleCallbacks().onActivityResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MXKit.getInstance().getLifecycleCallbacks() != null) {
            MXKit.getInstance().getLifecycleCallbacks().onActivityPause(this);
        }
    }

    @Override
    protected void onStop() {
        if (MXKit.getInstance().getLifecycleCallbacks() != null) {
            MXKit.getInstance().getLifecycleCallbacks().onActivityStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (MXKit.getInstance().getLifecycleCallbacks() != null) {
            MXKit.getInstance().getLifecycleCallbacks().onActivitySaveInstanceState(this, outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (MXKit.getInstance().getLifecycleCallbacks() != null) {
            MXKit.getInstance().getLifecycleCallbacks().onActivityDestroy(this);
        }
        super.onDestroy();
        DownloaderManager.getInstance(getApplicationContext());
    }

    @Override
    public void startActivity(Intent intent) {
        // For example, the same component launched 300 ms after the last recorded launch is
        // dropped. After more than 1000 ms, or for a different component or an intent without one,
        // the launch goes through.
        if (componentName == null || intent.getComponent() == null
                || SystemClock.uptimeMillis() - startActivityTime > DELAYTIME
                || !intent.getComponent().equals(componentName)) {
            super.startActivity(intent);
            // The image-details extra selects the image transition, and the PC-login-status extra
            // selects a slide up from the bottom. Either one skips the callback and leaves the
            // launch unrecorded, so only plain launches update the duplicate filter. The
            // transition is applied to the parent activity when there is one.
            if (intent != null && intent.getBooleanExtra("intent_key_to_image_details", false)) {
                if (getParent() != null) {
                    getParent().overridePendingTransition(R.anim.slider_in_for_image, R.anim.slide_out_for_image);
                } else {
                    overridePendingTransition(R.anim.slider_in_for_image, R.anim.slide_out_for_image);
                }
            } else if (intent != null && intent.getBooleanExtra("mxkit_pc_login_status", false)) {
                if (getParent() != null) {
                    getParent().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.mx_slide_no_anim);
                } else {
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.mx_slide_no_anim);
                }
            } else {
                if (MXKit.getInstance().getLifecycleCallbacks() != null) {
                    MXKit.getInstance().getLifecycleCallbacks().onStartActivity(this);
                }
                startActivityTime = SystemClock.uptimeMillis();
                componentName = intent.getComponent();
            }
        }

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Background detection is turned off before the launch is tried, and stays off even if the
        // launch is dropped or fails, until onResume runs.
        BackgroundDetector.getInstance().setDetectorStop(true);
        try {
            if (componentName == null || intent.getComponent() == null
                    || SystemClock.uptimeMillis() - startActivityTime > DELAYTIME
                    || !intent.getComponent().equals(componentName)) {
                super.startActivityForResult(intent, requestCode);
                // Only the image-details extra is handled here. A PC-login-status launch for a
                // result takes the plain path and is recorded.
                if (intent != null && intent.getBooleanExtra("intent_key_to_image_details", false)) {
                    if (getParent() != null) {
                        getParent().overridePendingTransition(R.anim.slider_in_for_image, R.anim.slide_out_for_image);
                    } else {
                        overridePendingTransition(R.anim.slider_in_for_image, R.anim.slide_out_for_image);
                    }
                } else {
                    if (MXKit.getInstance().getLifecycleCallbacks() != null) {
                        MXKit.getInstance().getLifecycleCallbacks().onStartActivityForResult(this);
                    }
                    startActivityTime = SystemClock.uptimeMillis();
                    componentName = intent.getComponent();
                }
            }
        } catch (final Exception e) {
            // An exception from the launch is logged and shown as a toast instead of reaching the
            // caller. A view intent gets the localized cannot-open-file text and any other intent
            // a fixed English one, both posted to the main thread.
            MXLog.e("mx_app_warning", e);
            MXLog.e("TAG", "" + e);
            if (!android.text.TextUtils.isEmpty(intent.getAction()) && Intent.ACTION_VIEW.equals(intent.getAction())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WBSysUtils.toast(RootAppcompatActivity.this, getString(R.string.mx_toast_can_not_open_this_file), Toast.LENGTH_SHORT);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WBSysUtils.toast(RootAppcompatActivity.this, "Fail To start Activity!", Toast.LENGTH_SHORT);
                    }
                });
            }
        }

    }

    @Override
    public void finish() {
        // The keyboard is hidden before super.finish(), while the focused view's window token is
        // still valid. When nothing has focus, this step is skipped.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        super.finish();
        if (MXKit.getInstance().getLifecycleCallbacks() != null) {
            MXKit.getInstance().getLifecycleCallbacks().onActivityFinish(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (MXKit.getInstance().getLifecycleCallbacks() != null) {
            MXKit.getInstance().getLifecycleCallbacks().onActivityConfigurationChanged(newConfig);
        }
    }
}

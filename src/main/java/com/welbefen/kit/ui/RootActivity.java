/*
 * Base activity that forwards each lifecycle step to the kit-wide lifecycle callbacks, when they
 * are registered, and applies a per-account screen orientation. Each setContentView overload first
 * sets up the immersive status bar, with or without a placeholder view, so
 * setIsAddStatusBarPlaceHolderView must be called before setContentView to take effect.
 * startActivity and startActivityForResult ignore a repeat launch of the last recorded component
 * within one second, and choose an entry transition from the "activity_start_anim" extra.
 * startActivityForResult also turns off the background detector, which onResume turns back on.
 * finish chooses an exit transition by concrete subclass.
 */
package com.welbefen.kit.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.MXAppLoadingActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.screenlock.BackgroundDetector;
import com.welbefen.kit.utils.logutils.MXLog;

public class RootActivity extends PlaceholderActivity
{

    /**
     * Last per-account sensor-orientation preference read by setScreenOrientation. It is static,
     * so all instances of this class and its subclasses share it. It is not updated while system
     * auto-rotate is off.
     */
    protected static Boolean isSensor;

    /**
     * Component of the last recorded launch, compared with each new launch's target for the
     * one-second duplicate filter; both launch methods replace it after a plain launch.
     */
    private ComponentName componentName = getComponentName();

    /**
     * Uptime in milliseconds of the last recorded launch. It starts at 0, so the first launch
     * passes the time test.
     */
    private long startActivityTime = 0;

    /**
     * Window in milliseconds within which a second launch of the same component is ignored.
     */
    private final long DELAYTIME = 1000;

    /**
     * Whether setupImmersionStatusBar adds a status-bar placeholder view. Each setContentView
     * overload reads it, so it has to be set before that call.
     */
    private boolean mIsAddStatusBarPlaceHolderView = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is requested here and again in onResume, so a change to the system
        // auto-rotate setting or to the account preference takes effect when the screen comes
        // back.
        setScreenOrientation();
        if(MXKit.getInstance().getLifecycleCallbacks() != null) {
            MXKit.getInstance().getLifecycleCallbacks().onActivityCreate(this, savedInstanceState);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Status bar setup runs before the content is attached, and the same applies in all three
        // overloads, so a subclass gets the same result whichever overload it uses.
        MXStatusBarUtils.setupImmersionStatusBar(this, mIsAddStatusBarPlaceHolderView);
        super.setContentView(view, params);
    }

    @Override
    public void setContentView(int viewID) {
        MXStatusBarUtils.setupImmersionStatusBar(this, mIsAddStatusBarPlaceHolderView);
        super.setContentView(viewID);
    }

    @Override
    public void setContentView(View view) {
        MXStatusBarUtils.setupImmersionStatusBar(this, mIsAddStatusBarPlaceHolderView);
        super.setContentView(view);
    }

    public void setIsAddStatusBarPlaceHolderView(boolean paramBoolean) {
        this.mIsAddStatusBarPlaceHolderView = paramBoolean;
    }

    /**
     * 设置屏幕方向
     */
    public void setScreenOrientation() {
        // Account id 0 is used when no user is cached, and that id goes to the per-account
        // orientation lookup. The setting reads 0 when auto-rotate is off, and 0 is also the
        // default when the setting is missing; in that case portrait is forced and the account
        // preference is not consulted.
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
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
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
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityPause(this);
        }
    }

    @Override
    protected void onStop() {
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivitySaveInstanceState(this,outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityDestroy(this);
        }
        super.onDestroy();
        DownloaderManager.getInstance(getApplicationContext());
    }

    @Override
    public void startActivity(Intent intent) {
        // A launch goes through unless it targets the same component as the last recorded launch
        // and comes within DELAYTIME of it. For example, a second tap that opens the same screen
        // 400 ms after the first is dropped without any feedback, while one 1200 ms later goes
        // through. An intent with no explicit component is never filtered.
        if (componentName == null || intent.getComponent() == null
                || SystemClock.uptimeMillis() - startActivityTime > DELAYTIME
                || !intent.getComponent().equals(componentName)) {
            super.startActivity(intent);

            if (intent != null) {
                // The extra chooses the entry transition. When this activity is hosted in a parent
                // activity, the transition is applied to the parent; otherwise it is applied to
                // this activity.
                int animFlag = intent.getIntExtra("activity_start_anim",
                        MXConstants.MXActivityStartAnim.ACTIVITY_START_DEFAULT);
                if (animFlag == MXConstants.MXActivityStartAnim.ACTIVITY_START_BOTTOM_TO_TOP) {
                    if (getParent() != null) {
                        getParent().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.mx_slide_no_anim);
                    } else {
                        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.mx_slide_no_anim);
                    }
                    // Both animated paths return here, so they neither notify onStartActivity nor
                    // update the time and component that the one-second check compares against.
                    return;
                }else if (animFlag == MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA) { //半透明的
                    if (getParent() != null) {
                        getParent().overridePendingTransition(R.anim.slider_in_for_image, R.anim.slide_out_for_image);
                    } else {
                        overridePendingTransition(R.anim.slider_in_for_image, R.anim.slide_out_for_image);
                    }
                    return;
                }
            }
            if(MXKit.getInstance().getLifecycleCallbacks()!=null){
                MXKit.getInstance().getLifecycleCallbacks().onStartActivity(this);
            }
            // Only a plain launch is recorded, so the next launch is compared with this one.
            startActivityTime = SystemClock.uptimeMillis();
            componentName = intent.getComponent();
        }

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Background detection is turned off before the launch is tried, and stays off even if the
        // launch is then dropped or fails, until onResume runs.
        BackgroundDetector.getInstance().setDetectorStop(true);
        try {
            if (componentName == null || intent.getComponent() == null
                    || SystemClock.uptimeMillis() - startActivityTime > DELAYTIME
                    || !intent.getComponent().equals(componentName)) {
                super.startActivityForResult(intent, requestCode);

                if (intent != null) {
                    int  animFlag = intent.getIntExtra("activity_start_anim",
                            MXConstants.MXActivityStartAnim.ACTIVITY_START_DEFAULT);
                    // Only the translucent style is handled here. A bottom-to-top value goes on to
                    // the callback and is recorded like a plain launch.
                    if (animFlag == MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA) { //半透明的
                        if (getParent() != null) {
                            getParent().overridePendingTransition(R.anim.slider_in_for_image, R.anim.slide_out_for_image);
                        } else {
                            overridePendingTransition(R.anim.slider_in_for_image, R.anim.slide_out_for_image);
                        }
                        return;
                    }
                }
                if(MXKit.getInstance().getLifecycleCallbacks()!=null){
                    MXKit.getInstance().getLifecycleCallbacks().onStartActivityForResult(this);
                }
                startActivityTime = SystemClock.uptimeMillis();
                componentName = intent.getComponent();
            }
        } catch (final Exception e) {
            // Any exception from the launch, for example when no activity can handle the intent,
            // is logged and turned into a toast instead of reaching the caller.
            MXLog.e("mx_app_warning", e);
            MXLog.e("TAG",""+e);
            // A view intent gets the localized cannot-open-file message and every other intent
            // gets a fixed English text. Each toast is posted through runOnUiThread so that it is
            // shown on the main thread.
            if(!android.text.TextUtils.isEmpty(intent.getAction())&& Intent.ACTION_VIEW.equals(intent.getAction())){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WBSysUtils.toast(RootActivity.this, getString(R.string.mx_toast_can_not_open_this_file), Toast.LENGTH_SHORT);
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WBSysUtils.toast(RootActivity.this, "Fail To start Activity!", Toast.LENGTH_SHORT);
                    }
                });
            }
        }

    }

    @Override
    public void finish() {
        // The exit transition is set after super.finish(). ImageDetailsActivity uses the image
        // transition and two other subclasses turn animation off. Only activities outside those
        // three notify onActivityFinish.
        super.finish();
        if (this instanceof ImageDetailsActivity) {
            overridePendingTransition(R.anim.slider_in_for_image,
                    R.anim.slide_out_for_image);
        } else if (this instanceof PCLoginStatusActivity) {
            overridePendingTransition(R.anim.mx_slide_no_anim,
                    R.anim.mx_slide_no_anim);
        }else if (this instanceof MXAppLoadingActivity) {
            overridePendingTransition(R.anim.mx_slide_no_anim,
                    R.anim.mx_slide_no_anim);
        } else {
            if(MXKit.getInstance().getLifecycleCallbacks()!=null){
                MXKit.getInstance().getLifecycleCallbacks().onActivityFinish(this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(MXKit.getInstance().getLifecycleCallbacks()!=null){
            MXKit.getInstance().getLifecycleCallbacks().onActivityConfigurationChanged(newConfig);
        }
    }
}

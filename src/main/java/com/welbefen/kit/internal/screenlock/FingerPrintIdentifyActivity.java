/*
 * Lock-screen activity that makes the current user pass a fingerprint check before moving on.
 * onCreate copies the launch extras into fields, builds the fingerprint checker and dialogs, and
 * registers a receiver that records unread messages and can close the page. Each onResume builds a
 * fresh checker, then shows either the "no fingerprint enrolled" tip dialog or the fingerprint
 * dialog. On success, startMainView either calls a per-app auth listener taken from
 * PasswordEntryHelper and finishes, or passes the unread and navigation state to the MXKit
 * screen-lock listener. The password and "other user" buttons go through reset, which can clear
 * the stored fingerprint switch before calling that listener's onReset.
 */
package com.welbefen.kit.internal.screenlock;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.RoundImageView;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerIdentifyDialog;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerprintIdentify;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.base.BaseFingerprint;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.utils.logutils.MXLog;

public class FingerPrintIdentifyActivity extends RootActivity {

    /**
     * Public, non-final key for an app id extra; getIntentData uses that id to take an auth
     * listener from PasswordEntryHelper. display never puts this extra.
     */
    public static String INTENT_APP_PARAMETER_KEY = "INTENT_APP_PARAMETER_KEY";

    private RoundImageView my_avatar;

    private TextView other_user_login; // 其他用户登录

    private LinearLayout userinfo_layout;

    private MXCurrentUser currentUser = null;

    private FingerprintIdentify mFingerprintIdentify;

    private FingerIdentifyDialog mFingerIdentifyDialog;

    private boolean cancelFingerIdentify = false;

    private ImageView fingerprint_click_pic; // 指纹

    private boolean isLogin = false;

    private Object upgradeInfo;

    /**
     * Built in initView; onResume shows it when no fingerprint is enrolled and hides it when one
     * is.
     */
    private Dialog tipDialog; // 指纹认证提示及跳转系统设置指纹的对话框

    /**
     * Falls back to PWD_SCREEN_MODE_FREE when the launch intent has no mode extra, which is the
     * case when display gets -1.
     */
    private int pwdScreenMode = 0;

    /**
     * Set by the receiver and passed to onStartMainView; nothing in this class sets it back to
     * false.
     */
    private boolean haveUnread = false;

    private AppCenterManager.AppAuthRequestListener appAuthRequestListener; //应用打开时的密码校验回调方法。

    /**
     * Registered in checkUpgradeInfo and unregistered in onDestroy. The two actions are checked
     * separately, and the isFinishing guard stops a second finish when the close broadcast arrives
     * again.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("com.welbefen.kit.dispatch.unread")) {
                    haveUnread = true;
                }

                if(action.equals("com.welbefen.action.FINISH_AUTH_ACTIVITY")) {
                    if(!FingerPrintIdentifyActivity.this.isFinishing()) {
                        FingerPrintIdentifyActivity.this.finish();
                    }
                }
            }
        }
    };
    private boolean showChatList = false;
    /**
     * -999 is also the default used when the extra is read, so it marks "no chat to open".
     */
    private int chatId = -999;
    private String appUrl = null;

    /**
     * 进入指纹认证页面
     *
     * @param context         当前上下文
     * @param pwd_screen_mode 密码页面的类型，-1时不传递
     * @param start_type_app2app 记录是通过哪种启动打开指纹认证页面的，-1时不传递
     * @param showChatList 记录是否需要启动时自动进入聊天列表
     * @param chatId 记录是否需要启动时自动进入聊天会话界面。
     * @param appUrl 记录是否需要启动时自动应用内应用。
     */
    public static void display(final Context context, final int pwd_screen_mode, final int start_type_app2app, final boolean showChatList,
                               final int chatId, final String appUrl) {
        Intent intent = new Intent(context, FingerPrintIdentifyActivity.class);
        // Passing -1 leaves the extra out, so getIntentData falls back to the free mode.
        if (pwd_screen_mode != -1) {
            intent.putExtra(MXConstants.MXScreenlock.PWD_SCREEN_MODE_KEY, pwd_screen_mode);
        }

        // Both app2app extras are written only for values other than -1; this activity never reads
        // them back.
        if(start_type_app2app != -1){
            intent.putExtra("start_type_app2app", true);
            intent.putExtra("app2app_data_type", start_type_app2app);
        }

        /**
         * 保证指纹页在最前显示。
         */
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // These three extras are always set; onCreate and onNewIntent both copy them into
        // fields.
        intent.putExtra(MXConstants.MXScreenlock.SHOW_CHAT_LIST_FLAG, showChatList);
        intent.putExtra(MXConstants.MXScreenlock.AUTO_ENTER_CHAT_ID, chatId);
        intent.putExtra(MXConstants.MXScreenlock.AUTO_OPEN_APP_URL, appUrl);

        // Raised before the page opens; startMainView lowers it again once the check passes.
        MXKit.getInstance().setStartGesturePsd(true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
        setContentView(R.layout.mx_system_fingerprint_pwd);
        /**
         强制设定竖屏
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Fields are filled before initView, because initView may finish early when there is no
        // user.
        getIntentData();

        initView();
        // Only registers the receiver. It runs even after initView finished early, which keeps the
        // unregister call in onDestroy matched.
        checkUpgradeInfo();
    }

    /**
     * 获取打开参数
     */
    private void getIntentData() {
        pwdScreenMode = getIntent().getIntExtra(MXConstants.MXScreenlock.PWD_SCREEN_MODE_KEY,
                MXConstants.MXScreenlock.PWD_SCREEN_MODE_FREE);
        showChatList = getIntent().getBooleanExtra(MXConstants.MXScreenlock.SHOW_CHAT_LIST_FLAG, false);
        chatId = getIntent().getIntExtra(MXConstants.MXScreenlock.AUTO_ENTER_CHAT_ID, -999);
        appUrl = getIntent().getStringExtra(MXConstants.MXScreenlock.AUTO_OPEN_APP_URL);

        String appId = getIntent().getStringExtra(INTENT_APP_PARAMETER_KEY);

        // Once the listener is removed from the helper, this activity holds the only reference to
        // it. On success, startMainView reports to it instead of to the screen-lock listener.
        if (!TextUtils.isEmpty(appId)) {
            appAuthRequestListener = PasswordEntryHelper.getInstance().getAppAuthRequestListener(appId);

            PasswordEntryHelper.getInstance().removeAppAuthRequestListener(appAuthRequestListener);
        }
    }


    /**
     * Refreshes only the three navigation fields. pwdScreenMode and appAuthRequestListener keep
     * the values from onCreate, and getIntent still returns the first intent because setIntent is
     * not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showChatList = intent.getBooleanExtra(MXConstants.MXScreenlock.SHOW_CHAT_LIST_FLAG, false);
        chatId = intent.getIntExtra(MXConstants.MXScreenlock.AUTO_ENTER_CHAT_ID, -999);
        appUrl = intent.getStringExtra(MXConstants.MXScreenlock.AUTO_OPEN_APP_URL);
    }

    private void initView() {
        // With no logged-in user the page finishes and all views and dialogs stay null. onResume
        // still runs and guards tipDialog and mFingerIdentifyDialog against null.
        currentUser = MXAPI.getInstance(this).currentUser();

        if (currentUser == null) {
            finish();
            return;
        }

        // onResume replaces this instance every time the page resumes, including the first time.
        mFingerprintIdentify = new FingerprintIdentify(this,
                new BaseFingerprint.FingerprintIdentifyExceptionListener() {
                    @Override
                    public void onCatchException(Throwable exception) {
                        MXLog.d("MX_FINGER_PRINT", exception.toString());
                    }
                });

        mFingerIdentifyDialog = new FingerIdentifyDialog(FingerPrintIdentifyActivity.this);

        // The positive button clears the stored fingerprint switch without showing login
        // (reset(false, true)); the negative button only dismisses.
        tipDialog = WBSysUtils.createSystemDialog(FingerPrintIdentifyActivity.this,
                getString(R.string.mx_system_setting),
                getString(R.string.mx_fingerprint_dialogtip_none),
                getString(R.string.mx_fingerdialog_passlogin), getString(R.string.mx_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //监听确定点击
                        //重置指纹开关并重新登录。
                        reset(false, true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, false);


        other_user_login = (TextView) findViewById(R.id.other_user_login);
        other_user_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A different user logs in: the login screen is shown and the fingerprint switch
                // is left as it is.
                reset(true, false);
            }
        });

        userinfo_layout = (LinearLayout) findViewById(R.id.userinfo_layout);

        my_avatar = (RoundImageView) findViewById(R.id.my_avatar);

        if (currentUser != null) {
            String iconURL = currentUser.getAvatarUrl();
            ImageLoader.getInstance().displayImage(iconURL, my_avatar, Constant.AVATAR_OPTIONS);
        }

        fingerprint_click_pic = (ImageView) findViewById(R.id.fingerprint_click_pic);

        fingerprint_click_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enrollment is checked again on each tap. With no enrolled fingerprint, a new
                // system dialog with the same texts and actions as tipDialog is shown; otherwise
                // the fingerprint dialog opens.
                if(!mFingerprintIdentify.isRegisteredFingerprint()) {
                    WBSysUtils.showSystemDialog(FingerPrintIdentifyActivity.this, FingerPrintIdentifyActivity.this.getString(R.string.mx_system_setting),
                            FingerPrintIdentifyActivity.this.getString(R.string.mx_fingerprint_dialogtip_none), FingerPrintIdentifyActivity.this.getString(R.string.mx_fingerdialog_passlogin),
                            FingerPrintIdentifyActivity.this.getString(R.string.mx_cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    reset(false, true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, false);
                }else {
                    setFingerIdentifyDialog(FingerPrintIdentifyActivity.this);
                }
            }
        });

    }

    /**
     * 设置并显示指纹认证窗口，认证成功后关闭窗口并进入主界面
     */
    private void setFingerIdentifyDialog(Context context) {
        // The listener is replaced on each call, so repeated resumes do not stack callbacks. fail
        // and dialogcancel do nothing, so the user stays here, because back is blocked.
        mFingerIdentifyDialog.setmCurrentType(FingerIdentifyDialog.DialogType.FROM_LOADINGPAGE);
        mFingerIdentifyDialog.setFingerIdentifyListener(new FingerIdentifyDialog.FingerIdentifyDialogListener() {
            @Override
            public void success() {
                if (mFingerIdentifyDialog != null && mFingerIdentifyDialog.isShowing()) {
                    mFingerIdentifyDialog.dismiss();
                }
                startMainView();
            }

            @Override
            public void fail() {

            }

            @Override
            public void dialogcancel() {

            }

            @Override
            public void usepasslogin() {
                // Falls back to password login without clearing the fingerprint switch or showing
                // the login screen.
                reset(false, false);
            }

        });
        mFingerIdentifyDialog.show();
    }

    /**
     * 如果指纹验证通过，进入主界面。
     */
    private void startMainView() {
        // Both lock flags are cleared before control leaves, whichever path follows.
        BackgroundDetector.getInstance().setPasswordCheckActive(false);

        MXKit.getInstance().setStartGesturePsd(false);

        // An app-open auth request is answered and this page closes. Otherwise the screen-lock
        // listener decides what opens next, and without a listener the page stays open.
        if (appAuthRequestListener != null) {
            appAuthRequestListener.onSuccess();
            finish();
        }else{
            MXKit.MXScreenLockStatusChangeListener screenlockListener = MXKit.getInstance().getScreenLockSrarusChagneListener();
            if (null == screenlockListener) {
                return;
            }
            screenlockListener.onStartMainView(this, haveUnread, showChatList, chatId, appUrl);
        }
    }

    /**
     * 重置当前账户的数据或者重新登录
     *
     * @param showLogin 是否需要弹出登录窗口
     * @param needReset 是否需要重置指纹开关
     */
    public void reset(boolean showLogin, boolean needReset) {
        // currentUser is non-null here, because the buttons that call reset are wired only after
        // initView's null check.
        if (needReset) {
            MXSharePreferenceEngine.reSetFingerPrintIdentify(FingerPrintIdentifyActivity.this, currentUser.getLoginName(), false);
        }

        MXKit.MXScreenLockStatusChangeListener screenlockListener = MXKit.getInstance().getScreenLockSrarusChagneListener();
        if (null == screenlockListener) {
            return;
        }
        // showLogin tells the listener whether to show the login screen. For example, the "other
        // user" button passes true and the password fallback passes false.
        screenlockListener.onReset(this, showLogin);
    }

    /**
     * 注册未读消息及关闭认证页面的广播
     */
    private void checkUpgradeInfo() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welbefen.kit.dispatch.unread");
        filter.addAction("com.welbefen.action.FINISH_AUTH_ACTIVITY");
        // Passing a permission means only senders that hold it can reach the receiver.
        registerReceiver(receiver, filter, MXKit.getInstance().getAppSignaturePermission(), null);
    }


    /**
     * 屏蔽返回键
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Runs after onCreate and after each return to the page. onPause has cancelled the previous
     * checker's identification by then.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 每次恢复时重新创建指纹识别实例
        if (mFingerprintIdentify != null) {
            mFingerprintIdentify = null;
        }
        // A fresh checker picks up fingerprints enrolled in system settings while the page was in
        // the background.
        mFingerprintIdentify = new FingerprintIdentify(this,
                new BaseFingerprint.FingerprintIdentifyExceptionListener() {
                    @Override
                    public void onCatchException(Throwable exception) {
                        MXLog.d("MX_FINGER_PRINT", exception.toString());
                    }
                });
        if (!mFingerprintIdentify.isRegisteredFingerprint()) {
            if (tipDialog != null) {
                tipDialog.show();
            }

            if (mFingerIdentifyDialog != null) {
                if (mFingerIdentifyDialog.isShowing()) {
                    mFingerIdentifyDialog.dismiss();
                }
            }

        } else {
            if (tipDialog != null) {
                if (tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
            }

            // With a fingerprint enrolled, the dialog opens on every resume without a tap.
            setFingerIdentifyDialog(FingerPrintIdentifyActivity.this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // 当退出当前页面的时候，取消指纹识别
        if (mFingerprintIdentify != null) {
            // Stops listening for fingerprints while the page is not in front; onResume starts
            // again with a new checker.
            mFingerprintIdentify.cancelIdentify();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFingerprintIdentify != null) {
            mFingerprintIdentify.cancelIdentify();
        }
        // Matches the registration in onCreate, which runs even when the page finished early for
        // lack of a user.
        unregisterReceiver(receiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Portrait is set again after each configuration change, matching onCreate.
        super.onConfigurationChanged(newConfig);
        /**
         强制设定竖屏
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }
}

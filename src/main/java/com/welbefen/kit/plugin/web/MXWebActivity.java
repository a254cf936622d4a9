/*
 * Hosts a Cordova web page in an Android activity and wraps it in a native header, a bottom
 * toolbar, option menus and share menus, all of which can be configured. onCreate first resolves
 * the launch URL from intent extras: a plain URL, an app id, a plugin config, a local app home
 * path, a route and extra params. It loads that URL, then builds the chrome and applies settings
 * read from the AppPluginConfig and from query parameters such as mxLayout, navBarColor,
 * enableZoom and watermark. Page script reaches the activity through listeners registered on the
 * shared WebManager. Menu clicks arrive as numbered messages to ShareHandler, which runs the
 * share, copy, browser and zoom actions.
 */
package com.welbefen.kit.plugin.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.SafeConfig.SafeConfig;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.StyleUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.WebviewBottomPopMenu;
import com.welbefen.kit.internal.common.view.WebviewBottomSharePopMenu;
import com.welbefen.kit.internal.common.view.WebviewTopRightPopMenu;
import com.welbefen.kit.internal.core.service.WBUserService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.plugin.android.dev.debug.wifi.WFSyncManager;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.ui.widget.MXSmallProgramHeader;
import com.welbefen.kit.ui.widget.skin.base.JSInvokeThemeGroupManager;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MXWebActivity extends CordovaActivity {

    /**
     * Shared manager taken from MXUIEngine in onCreate. The activity registers itself as the
     * manager's web activity in onCreate and onResume, and onPause clears that registration again.
     */
    protected WebManager webManager = null;
    /**
     * Launch URL, rewritten in several steps before loading. handleIntentData resolves it,
     * handleExtParams appends the route and extra params, and onCreate falls back to the intent
     * data string before adding theme-group parameters.
     */
    protected String url;

    /**
     * Read from the MXKIT_WEB_IS_POPUP extra. When true, setContentView installs the bare web view
     * and onCreate skips initView and all header, layout, zoom and watermark handling, so most
     * view fields below stay null.
     */
    protected boolean isPopUpFlag = false;

    private LinearLayout convertView;
    private RelativeLayout webviewTitleLayout = null;
    private RelativeLayout webviewFooterLayout = null;
    private RelativeLayout customHeader;
    private MXSmallProgramHeader mSmallProgramHeader;
    private TextView webviewTitle = null;
    private ImageButton backButton = null;
    private ImageButton title_right_more = null;
    private ImageButton returnButton = null;
    private ImageButton backButtonSmall = null;
    /**
     * Holds header items built by refreshMenuItem from page JSON; while it has children,
     * showOptionMenu hides title_right_more in its favour.
     */
    private LinearLayout title_right_option_menus;
    /**
     * Set by the page through disableBackKey; afterwards onKeyDown consumes every back key press,
     * and nothing in this class resets it.
     */
    private boolean isBackKeyDisabled = false;

    private Button web_back = null;
    private Button web_forward = null;
    private Button web_refresh = null;

    private ProgressBar loading;

    /**
     * Title from the MXKIT_WEB_LAUNCH_TITLE extra, read in handleIntentData and again in
     * setContentView, and shown by initHeaderView.
     */
    private String title;
    /**
     * Title last pushed by the page through setWebViewTitle; makeShareData uses it as the share
     * title, so it is null until the page sets one.
     */
    private String mTitle;
    /**
     * From MXKIT_WEB_LAUNCH_CUSTOM_TITLE_FLAG; when set, initHeaderView either hides both headers
     * or shows the WebManager's custom header view instead of the standard title bar.
     */
    private boolean isNeedCustomTitle = false;

    /**
     * Top-right dropdown used when isScalablePop is false; it is replaced by a JSON-built instance
     * each time the page calls customHeaderMenu.
     */
    private WebviewTopRightPopMenu sharePopMenu;
    /**
     * Bottom menu shown for message 4 (zoom panel); handleRightTopMore creates it on its first
     * call.
     */
    private WebviewBottomPopMenu bottomPopMenu;
    /**
     * Bottom share menu used instead of sharePopMenu when isScalablePop is true.
     */
    private WebviewBottomSharePopMenu shareBottomPopMenu;

    /**
     * Share payload rebuilt by makeShareData each time the scalable share menu opens; messages 7
     * to 11 share it.
     */
    private UMWeb uMweb;// 分享对象

    private AppPluginConfig appConfig;
    /**
     * Three independent sources for sensor rotation: the plugin config, the autoScreenOrientation
     * URL parameter and the per-account user setting. handleScreenOrientation allows rotation if
     * any one of them is true.
     */
    private boolean configAutoScreen = false;
    private boolean urlAutoScreen = false;
    private boolean settingAutoScreen = false;
    /**
     * Resource flag mx_web_show_header_return_btn, read in onCreate before setContentView builds
     * the header that uses it.
     */
    private boolean isShowReturnBtn = false;

    private boolean enableZoom = false;
    /**
     * Public copy of the window focus state, updated on every focus change so other code can read
     * it.
     */
    public boolean hasFocus;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;
    }

    /**
     * Resource flag mx_share_scalable_pop; it selects the bottom share menu over the top-right
     * dropdown in header setup, customHeaderMenu and handleRightTopMore.
     */
    private boolean isScalablePop = false;
    /**
     * Computed in handleIntentData; when true, the compact program header replaces the standard
     * back and more buttons.
     */
    private boolean isShowSmallHeader = false;

    /**
     * Runs menu actions posted by the pop menus, chosen by message code. It holds the activity
     * through a SoftReference, so a queued message does not by itself keep the activity reachable.
     * Codes 0 and 1 go to the WebManager share listener, 2 copies the current URL, 3 opens it with
     * a VIEW intent, 4 shows the zoom panel, 5 sets text zoom, 6 collects the link, and 7 to 11
     * share uMweb.
     */
    static class ShareHandler extends Handler {
        final Reference<MXWebActivity> mActivityRef;

        ShareHandler(MXWebActivity activity) {
            mActivityRef = new SoftReference<MXWebActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MXWebActivity mActivity = mActivityRef.get();
            switch (msg.what) {
                case 0:
                    if (mActivity.getWebManager().getOnShareClickListener() != null) {
                        mActivity.getWebManager().getOnShareClickListener().onShareToChatClick();
                    }
                    break;
                case 1:
                    if (mActivity.getWebManager().getOnShareClickListener() != null) {
                        mActivity.getWebManager().getOnShareClickListener().onShareToCircleClick();
                    }
                    break;
                case 2:
                    if (mActivity.appView != null) {
                        // Uses the android.text ClipboardManager type; setText stores the current
                        // page URL as plain text before the toast confirms it.
                        ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(mActivity.appView.getUrl());
                        WBSysUtils.toast(mActivity, mActivity.getString(R.string.mx_toast_have_copy_link_to_clipboard), Toast.LENGTH_SHORT);
                    }
                    break;
                case 3:
                    if (!TextUtils.isEmpty(mActivity.appView.getUrl())) {
                        if (mActivity.appView != null) {
                            Intent intent = new Intent();
                            // Implicit VIEW intent with the page URL as data, so the system picks
                            // an app that handles that URI scheme.
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(mActivity.appView.getUrl());
                            intent.setData(content_url);
                            intent.putExtra("direct", true);
                            mActivity.startActivity(intent);
                        }
                    }

                    break;
                case 4:
                    if (mActivity.appView != null) {
                        mActivity.showWebviewBottomPopMenu();
                    }
                    break;
                case 5:
                    // msg.obj must be a String holding a decimal integer; for example "120"
                    // becomes setTextZoom(120), which also stores the level for the current
                    // account. A non-numeric string throws NumberFormatException here.
                    mActivity.setTextZoom(Integer.parseInt((String) msg.obj));
                    break;
                case 6:
                    if (mActivity.getWebManager().getOnCollectionClickListener() != null) {
                        mActivity.getWebManager().getOnCollectionClickListener().onLinkCollection();
                    }
                    break;
                case 7:
                    // Cases 7 to 11 differ only in the platform constant. uMweb must already
                    // exist; handleRightTopMore builds it with makeShareData before showing the
                    // scalable share menu that sends these codes.
                    new ShareAction(mActivity).withMedia(mActivity.uMweb)
                            .setCallback(mActivity.umShareListener).setPlatform(SHARE_MEDIA.WEIXIN).share();
                    break;
                case 8:
                    new ShareAction(mActivity).withMedia(mActivity.uMweb)
                            .setCallback(mActivity.umShareListener).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).share();
                    break;
                case 9:
                    new ShareAction(mActivity).withMedia(mActivity.uMweb)
                            .setCallback(mActivity.umShareListener).setPlatform(SHARE_MEDIA.SINA).share();
                    break;
                case 10:
                    new ShareAction(mActivity).withMedia(mActivity.uMweb)
                            .setCallback(mActivity.umShareListener).setPlatform(SHARE_MEDIA.QQ).share();
                    break;
                case 11:
                    new ShareAction(mActivity).withMedia(mActivity.uMweb)
                            .setCallback(mActivity.umShareListener).setPlatform(SHARE_MEDIA.QZONE).share();
                    break;

            }
        }
    }

    /**
     * Created by whichever of setContentView or initView runs first, then passed to every pop menu
     * before it is shown.
     */
    private ShareHandler handler;

    /**
     * Reports share results with short toasts for success and failure; cancel and start are
     * ignored.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(MXWebActivity.this, "分享成功了", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(MXWebActivity.this, "分享失败了", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {
        }
    };

    private WebManager.OnWebViewUIChangeListener onWebViewUIChangeListener;

    /**
     * Network id of the current identity, read once in onCreate; it stays 0 when no user is
     * cached.
     */
    private int netWorkId;
    /**
     * Dropdown offsets passed to showAsDropDown; both are 0 until customPopupMenuBgColor succeeds,
     * which sets each to 2.
     */
    private int popWindowXOff = 0;
    private int popWindowYOff = 0;

    /**
     * From the CustomSetting extra, read in setContentView. It selects initClientTabHeader, makes
     * a network switch reload the page, and sends a back press at the start of history to
     * handleBack.
     */
    private boolean customSetting;


    private CallbackContext callbackContext;

    public static String MX_WEB_SELECT_USERS_COMPLETED = "select_user_completed";

    /**
     * Starts a new instance with the URL under MXKIT_WEB_LAUNCH_URL, the key handleIntentData
     * reads. From a non-activity context, Android requires FLAG_ACTIVITY_NEW_TASK, which the flags
     * overload can supply.
     */
    public static void loadUrl(Context context, String url) {
        Intent intent = new Intent(context, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
        context.startActivity(intent);

    }

    /**
     * addFlags keeps any flags already on the intent and adds the given ones.
     */
    public static void loadUrl(Context context, int flags, String url) {
        Intent intent = new Intent(context, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    /**
     * The debug extra makes handleDebugApp turn on the webview cache preference and take the URL
     * and plugin config as given, skipping app-id and base-path resolution when the URL is
     * non-empty. setFlags replaces all flags with FLAG_ACTIVITY_NEW_TASK.
     */
    public static void loadDebugUrl(Context context, String url) {
        Intent intent = new Intent(context, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("debug", true);
        context.startActivity(intent);
    }

    /**
     * Passing false makes onResume report a host lookup error whenever the device is offline; with
     * true, cached content may be shown instead.
     */
    public static void loadUrl(Context context, String url, boolean isShowCacheIfNetError) {
        Intent intent = new Intent(context, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
        intent.putExtra("MXKIT_WEB_IS_SHOW_CACHE_IF_NET_ERROR", isShowCacheIfNetError);
        context.startActivity(intent);
    }

    /**
     * The steps run in a fixed order. The manager is stored before handleIntentData writes the
     * current app id to it, and ext params are appended only to a non-empty URL. Cordova's loadUrl
     * runs init when no view exists yet, and init calls the overridden setContentView that builds
     * the header. Only after that can initView find its views. Any exception is logged and the
     * activity stays open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            WFSyncManager.getInstance().setLoadingActivity(this);
            webManager = MXUIEngine.getInstance().getWebManager();
            setWebManager(webManager);
            webManager.setMxWebActivity(this);

            UserAccount currentAcount = MXCacheManager.getInstance().getCurrentUser();
            if (currentAcount != null) {
                netWorkId = currentAcount.getCurrentIdentity().getNetwork_id();
            }

            // Read before loadUrl, because initHeaderView runs inside setContentView during the
            // load and uses it.
            isShowReturnBtn = ResourceUtil.getConfBoolean(this, "mx_web_show_header_return_btn");

            handleIntentData();
            if (url != null && !"".equals(url)) {
                handleExtParams();
            }
            initWebListener();

            if (TextUtils.isEmpty(url)) {
                // Covers launches by a VIEW intent, where the address comes as intent data rather
                // than as an extra.
                url = getIntent().getDataString();
            }

            // 引用主题包的相对路径url转换
            url = JSInvokeThemeGroupManager.getInstance(this).jointThemeGroupParameterIntoUrl(url);

            loadUrl(url);

            // A popup window has no header or toolbar layout, so view setup and URL-driven styling
            // are skipped entirely.
            if (!isPopUpFlag) {
                initView();
                // handleAppConfig runs after initHeaderView, so plugin config choices for title,
                // menu and toolbar override the defaults set during header creation.
                handleAppConfig(appConfig);
                handleWebViewLayout(url);
                handleWebViewZoom(url);
                showWaterMark(url);
            }
        } catch (Exception e) {
            MXLog.e(TAG, e);
        }


    }

    /**
     * When the device is offline and cache display is off, the error page is shown and the method
     * returns early. On that resume, orientation and manager registration are skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!showCacheIfNetError && !WBSysUtils.isNetworkConnected(MXWebActivity.this)) {
            onReceivedError(WebViewClient.ERROR_HOST_LOOKUP, "ERR_INTERNET_DISCONNECTED", url);
            return;
        }

        int currentUid = 0;
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account != null) {
            currentUid = account.getAccount_id();
        }
        // The orientation setting is stored per account id; 0 is used when no user is cached.
        settingAutoScreen = MXAPI.getInstance(this).getScreenOrientation(this, currentUid);

        handleScreenOrientation();

        if (webManager != null) {
            webManager.setMxWebActivity(this);
            // The manager is re-registered on every resume because onPause clears it. A network
            // switch reloads the page only in custom-setting mode.
            webManager.setNetworkSwitchListener(new MXUIEngine.NetworkSwitchListener() {

                @Override
                public void switchNetwork(int new_network_id) {

                    if (customSetting) {
                        loadUrl(url);
                    }
                }
            });
        }
    }

    /**
     * Unregisters this activity and its network listener before pausing; onResume registers both
     * again.
     */
    @Override
    protected void onPause() {
        if (webManager != null) {
            webManager.clearWebActivity();
            webManager.setNetworkSwitchListener(null);
        }
        super.onPause();
    }

    /**
     * The top-right dropdown is dismissed on any configuration change, such as rotation, rather
     * than kept open across it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sharePopMenu != null) {
            sharePopMenu.dismiss();
        }
    }

    /**
     * Forwards every activity result to the share library as well as to Cordova through super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 分享类型
     */
    private void makeShareData() {
        // Built from the page's current URL at the moment the menu opens. The title is mTitle, a
        // bundled drawable is the thumbnail, and the URL doubles as the description.
        uMweb = new UMWeb(appView.getUrl());
        uMweb.setTitle(mTitle);//标题

        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.mx_bg_link_avatar);
        UMImage image = new UMImage(this, bitmap);

        uMweb.setThumb(image);  //缩略图
        uMweb.setDescription(appView.getUrl());//描述
    }

    /**
     * Runs after loadUrl, so the layout inflated by setContentView is already in place. Back and
     * forward start disabled until onPageFinished checks the history.
     */
    private void initView() {
        loading = (ProgressBar) findViewById(R.id.pb_download);

        if (appConfig != null && appConfig.isHideProgressbar()) {
            loading.setVisibility(View.GONE);
        }

        web_refresh = (Button) findViewById(R.id.web_refresh);
        web_refresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                appView.reload();
            }
        });
        webviewFooterLayout = (RelativeLayout) findViewById(R.id.webview_footer);
        if (handler == null) {
            handler = new ShareHandler(this);
        }


        // title_right_more is null in custom-setting mode without a custom view. Otherwise this
        // listener replaces the one initHeaderView set, and does the same thing.
        if (title_right_more != null) title_right_more.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Posting to a new Handler on the current looper runs handleRightTopMore after the
                // click dispatch has finished.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        handleRightTopMore(title_right_more);
                    }
                });

            }
        });

        web_back = (Button) findViewById(R.id.web_back);
        web_back.setEnabled(false);
        web_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (appView.canGoBack()) {
                    appView.backHistory();
                    return;
                }
            }
        });

        web_forward = (Button) findViewById(R.id.web_forward);
        web_forward.setEnabled(false);
        web_forward.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

    }

    /**
     * Requires webviewTitleLayout, so it runs only from initHeaderView. Exit and close both finish
     * the activity. refreshMenuItem may later replace the more listener set here.
     */
    private void initSmallHeader() {
        mSmallProgramHeader = (MXSmallProgramHeader) webviewTitleLayout.findViewById(R.id.mx_small_program_header);
        mSmallProgramHeader.setSelfVisible(isShowSmallHeader);
        mSmallProgramHeader.setMenuVisible(isShowSmallHeader);
        View.OnClickListener closeExit = new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        };
        mSmallProgramHeader.setOnExit(closeExit);
        mSmallProgramHeader.setOnClose(closeExit);
        mSmallProgramHeader.setOnMore(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //弹出底部菜单须主线程发送
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        handleRightTopMore(mSmallProgramHeader);
                    }
                });

            }
        });
    }

    private void hideSmallHeader() {
        if (mSmallProgramHeader != null) {
            mSmallProgramHeader.setSelfVisible(false);
        }
    }

    /**
     * isScalablePop decides which menu opens. The scalable path rebuilds the share data and shows
     * the bottom share menu, but returns without showing anything if no bottom menu was created.
     * Otherwise the top-right dropdown is anchored below popView using the current offsets.
     * bottomPopMenu is created here on the first call.
     */
    private void handleRightTopMore(View popView) {
        if (bottomPopMenu == null) {
            bottomPopMenu = new WebviewBottomPopMenu(MXWebActivity.this);
        }
        if (isScalablePop) {
            makeShareData();
            if (shareBottomPopMenu == null) {
                return;
            }
            shareBottomPopMenu.setHandler(handler);
            if (!shareBottomPopMenu.isShowing()) {
                // The y offset is the portrait soft-button bar height, so the menu sits just above
                // that bar.
                shareBottomPopMenu.showAtLocation(convertView,
                        Gravity.BOTTOM, 0, WBSysUtils.getSoftButtonsBarSizePort(MXWebActivity.this));

            }
        } else {
            sharePopMenu.setHandler(handler);
            if (!sharePopMenu.isShowing()) {

                if (popView != null) {
                    sharePopMenu.showAsDropDown(popView, popWindowXOff, popWindowYOff);
                }
            }
        }
    }

    /**
     * Registers four listeners on the WebManager. The UI listener is keyed by this instance's hash
     * code, so onDestroy removes only this instance's entry. The state, webview and page-event
     * listeners are set or added without a key and are not removed in onDestroy.
     */
    protected void initWebListener() {
        getWebManager().addOnWebViewUIChangeListener(String.valueOf(this.hashCode()), new WebManager.OnWebViewUIChangeListener() {

            @Override
            public void hideOptionMenu() {
                MXWebActivity.this.hideOptionMenu();
            }

            @Override
            public void showOptionMenu() {
                MXWebActivity.this.showOptionMenu();
            }

            @Override
            public void hideWebViewTitle() {
                MXWebActivity.this.hideWebViewTitle();
            }

            @Override
            public void showWebViewHeader() {
                MXWebActivity.this.showWebViewHeader();
            }

            @Override
            public void showWebViewTitle(String title) {
                MXWebActivity.this.showWebViewTitle(title);
            }

            @Override
            public void setWebViewTitle(String title) {
                // The title is stored as well as shown, because makeShareData uses mTitle as the
                // share title.
                mTitle = title;
                MXWebActivity.this.setWebViewTitle(title);
            }

            @Override
            public void hideToolbar() {
                MXWebActivity.this.hideToolbar();
            }

            @Override
            public void showToolbar() {
                MXWebActivity.this.showToolbar();
            }

            @Override
            public void closeWindow() {
                finish();
            }

            @Override
            public void disableBackKey() {
                isBackKeyDisabled = true;
                // The flag makes onKeyDown consume back presses, and the Cordova view is told as
                // well so it does not handle back itself.
                appView.setBackKeyEnable(false);
            }

            @Override
            public void setHeaderColor(final String color) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customHeaderByColor(color);
                    }
                });
            }

            @Override
            public void customHeaderMenu(final String json) {
                // Each call builds a new menu instance from the JSON, replacing the previous one.
                // refreshMenuItem then builds header items from the same JSON on the UI thread.
                if (isScalablePop) {
                    shareBottomPopMenu = new WebviewBottomSharePopMenu(MXWebActivity.this, json);
                } else {
                    sharePopMenu = new WebviewTopRightPopMenu(MXWebActivity.this, json);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshMenuItem(json);
                    }
                });
            }

            @Override
            public void showZoomPanel() {
                if (appView != null) {
                    // Message 4 reaches showWebviewBottomPopMenu through ShareHandler.
                    handler.sendEmptyMessage(4);
                }
            }

            @Override
            public void setPopupMenuBgColor(final String colorStr) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customPopupMenuBgColor(colorStr);
                    }
                });
            }

            // Opens the URL in a new instance. The plugin config shows the title and option menu
            // and hides the toolbar, and its launch URL overrides every other URL source in
            // handleIntentData.
            @Override
            public void openUrlPage(String url) {
                Intent intent = new Intent(MXWebActivity.this, MXWebActivity.class);
                AppPluginConfig pluginConfig = new AppPluginConfig();
                pluginConfig.setHideOptionMenu(false);
                pluginConfig.setHideToolbar(true);
                pluginConfig.setHideWebViewTitle(false);
                pluginConfig.setLaunchUrl(url);
                intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", pluginConfig);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MXWebActivity.this.startActivity(intent);
            }

            @Override
            public void closeWindowForResult(JSONArray result) {

                ContactManager contactManager = MXUIEngine.getInstance().getContactManager();
                if (result != null) {
                    contactManager.setOriginalSelectedUsers(result);
                } else {
                    finish();
                    return;
                }
                JSONArray jsonArray;
                try {
                    jsonArray = result.getJSONArray(0);
                    String[] ids = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ids[i] = jsonArray.getString(i);
                    }

                    WBUserService userService = new WBUserService();
                    userService.getSyncUserIdsFromLoginnames(new WBViewCallBack(MXWebActivity.this) {

                        @Override
                        public void success(Object result) {
                            super.success(result);
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                            pluginResult.setKeepCallback(true);

                            //回填到联系人选择界面
                            StringBuffer userids = new StringBuffer();
                            StringBuffer deptids = new StringBuffer();

                            List<WBPersonPO> persons = (List<WBPersonPO>) result;
                            // With one person the id is written alone. With several, each id is
                            // followed by a comma, including the last, so persons a, b and c give
                            // "a,b,c,".
                            for (int i = 0; i < persons.size(); i++) {
                                WBPersonPO person = persons.get(i);

                                if (persons.size() == 1) {
                                    userids.append(person.getId());
                                } else {
                                    userids.append(person.getId()).append(",");
                                }
                            }
                            // The department list is always returned empty; only persons are
                            // filled.
                            deptids.append("");

                            ContactsResult contactsResult = new ContactsResult();
                            contactsResult.setPersonResult(persons);
                            contactsResult.setDeptidSB(deptids);
                            contactsResult.setUseridSB(userids);
                            Intent backIntent = new Intent();
                            backIntent.putExtra("result_for_choice", contactsResult);
                            ContactsParams params = (ContactsParams) MXWebActivity.this.getIntent().getSerializableExtra("mxkit_contact_params");
                            String callBackIndex = null;
                            if (params != null) {
                                callBackIndex = params.getCallbackIndex();
                            }
                            if (callBackIndex != null) {
                                backIntent.putExtra("callbackIndex", callBackIndex);
                            }
                            MXWebActivity.this.setResult(Activity.RESULT_OK, backIntent);


                            MXWebActivity.this.finish();
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                        }
                    }, ids);


                } catch (JSONException e) {
                    MXLog.e(TAG, e);
                }


            }
        });

        // Drives the progress bar and the menu controls across a page load. When the config hides
        // the progress bar, each callback returns at once, so the menu buttons and history buttons
        // are not updated either.
        getWebManager().setOnWebkitStateChangeListener(new WebManager.OnWebkitStateChangeListener() {

            @Override
            public void onPageStarted() {
                Log.d(TAG, "onPageStarted() called");
                if (appConfig != null && appConfig.isHideProgressbar()) {
                    return;
                }
                if (loading != null) {
                    loading.setVisibility(View.VISIBLE);
                    // Progress starts at 1 so the freshly shown bar is not empty.
                    loading.setProgress(1);
                }

                if (title_right_more != null) {
                    title_right_more.setEnabled(false);
                }

                if (mSmallProgramHeader != null) {
                    mSmallProgramHeader.setMenuEnable(false, true);
                }

                if (title_right_option_menus != null) {
                    title_right_option_menus.setEnabled(false);
                }

                if (web_refresh != null) {
                    web_refresh.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished() {
                Log.d(TAG, "onPageFinished() called");
                if (appConfig != null && appConfig.isHideProgressbar()) {
                    return;
                }


                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }

                if (title_right_more != null) {
                    title_right_more.setEnabled(true);
                }

                if (mSmallProgramHeader != null) {
                    mSmallProgramHeader.setMenuEnable(true, true);
                }

                if (title_right_option_menus != null) {
                    title_right_option_menus.setEnabled(false);
                }

                // History buttons are enabled only after a load completes, based on the web view's
                // back and forward history at that moment.
                if (web_back != null) {
                    if (appView.canGoBack()) {
                        web_back.setEnabled(true);
                    } else {
                        web_back.setEnabled(false);
                    }
                }

                if (web_forward != null) {

                    if (appView.canGoForward()) {
                        web_forward.setEnabled(true);
                    } else {
                        web_forward.setEnabled(false);
                    }
                }

                if (web_refresh != null) {
                    web_refresh.setVisibility(View.VISIBLE);
                }

                // The return button shows only while there is history to go back to.
                if (returnButton != null) {
                    if (appView.canGoBack()) {
                        returnButton.setVisibility(View.VISIBLE);
                    } else {
                        returnButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onProgressChanged(int newProgress) {
                if (appConfig != null && appConfig.isHideProgressbar()) {
                    return;
                }
                if (loading != null) {
                    loading.setProgress(newProgress);
                }
            }
        });
        getWebManager().setMxWebviewListener(new WebManager.MXWebviewListener() {
            @Override
            public boolean shouldOverrideUrlLoading(Context context, String url) {

                // Re-reads autoScreenOrientation from each navigated URL before returning false.
                handleAutoScreenOrientation(url);
                return false;
            }

            @Override
            public Object onMessage(Context context, String id, Object data) {
                return null;
            }
        });

        this.getWebManager().addWebViewPageEventListener(new WebManager.WebViewPageEventListener() {

            @Override
            public void finish() {


            }

            @Override
            public void onGoBack(String url) {
                // After going back, orientation and mxLayout are re-applied from the URL of the
                // restored page.
                handleAutoScreenOrientation(url);
                handleWebViewLayout(url);
            }
        });
    }

    /**
     * Hides both the standard title bar and the custom header.
     */
    private void hideWebViewTitle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webviewTitleLayout != null)
                    webviewTitleLayout.setVisibility(View.GONE);
                if (customHeader != null)
                    customHeader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * An empty or null title keeps the existing text and only makes the title bar visible.
     */
    private void showWebViewTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webviewTitleLayout != null && webviewTitle != null) {
                    webviewTitleLayout.setVisibility(View.VISIBLE);
                    if (title != null && !"".equals(title)) {
                        webviewTitle.setText(title);
                    }
                }
            }
        });
    }

    private void showSmallHeader() {
        if (mSmallProgramHeader != null) {
            mSmallProgramHeader.setSelfVisible(true);
        }
    }

    /**
     * Unlike showWebViewTitle, this sets the text even when the title is null or empty, and does
     * not change visibility.
     */
    private void setWebViewTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webviewTitle != null) {
                    webviewTitle.setText(title);
                }
            }
        });
    }

    private void showWebViewTitle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webviewTitleLayout != null)
                    webviewTitleLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showToolbar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webviewFooterLayout != null)
                    webviewFooterLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each config boolean picks hide or show, and colors are applied only when non-empty.
     * configAutoScreen is only recorded here and takes effect at the next handleScreenOrientation,
     * for example in onResume. Zoom can only be switched on here, never off.
     */
    private void handleAppConfig(AppPluginConfig mpc) {
        if (mpc == null) {
            return;
        }

        if (mpc.isHideWebViewTitle()) {
            hideWebViewTitle();
        } else {
            showWebViewTitle();
        }

        if (mpc.isHideOptionMenu()) {
            hideOptionMenu();
        } else {
            showOptionMenu();
        }

        if (mpc.isHideToolbar()) {
            hideToolbar();
        } else {
            showToolbar();
        }

        String navBarColorStr = mpc.getNavBarColor();
        if (!TextUtils.isEmpty(navBarColorStr)) {
            customHeaderByColor(navBarColorStr);
        }

        String popUpMenuBgColorStr = mpc.getPopUpMenuBgColor();
        if (!TextUtils.isEmpty(popUpMenuBgColorStr)) {
            customPopupMenuBgColor(popUpMenuBgColorStr);
        }

        if (mpc.isAutoScreenOrientation()) {
            configAutoScreen = true;
        } else {
            configAutoScreen = false;
        }

        if (mpc.isEnableZoom()) {
            enableZoom = true;
            appView.setZoom();

        }
    }

    public void loadMXUrl(String url) {
        if (url.startsWith("launchApp://")) {
            init();
            String newUrl = UrlAppLaunchHelper.generateH5PluginUrlByAppLauncher(MXWebActivity.this, url);
            handleAutoScreenOrientation(newUrl);
            handleWebViewLayout(newUrl);
            loadUrl(newUrl);
        } else if (url.startsWith("http")) {
            loadUrl(url);
        }
    }

    private void handleAutoScreenOrientation(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String decodeStr = null;
        try {
            decodeStr = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            MXLog.e(TAG, e);
        }

        if (decodeStr != null) {
            int startIndex = decodeStr.indexOf("?" + "autoScreenOrientation" + "=");
            if (startIndex < 0) {
                startIndex = decodeStr.indexOf("&" + "autoScreenOrientation" + "=");
            }
            // A match at index 0, a decoded string that begins with the separator, counts as
            // absent. An absent parameter calls setScreenOrientation instead.
            if (startIndex > 0) {
                startIndex++;
                String autoScreenOrientation = decodeStr.substring(startIndex);
                int endIndex = autoScreenOrientation.indexOf("&");
                String str = null;
                if (endIndex != -1) {
                    str = autoScreenOrientation.substring("autoScreenOrientation".length() + 1, endIndex);
                } else {
                    str = autoScreenOrientation.substring("autoScreenOrientation".length() + 1);
                }

                urlAutoScreen = (boolean) Boolean.valueOf(str);
                // The orientation request is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleScreenOrientation();
                    }
                });
            } else {
                setScreenOrientation();
            }
        }
    }

    /**
     * With system auto-rotate off (ACCELEROMETER_ROTATION of 0, which is also the default when
     * unset), portrait is forced. With it on, sensor rotation is requested if any of the three
     * flags is true. Otherwise the requested orientation is left unchanged.
     */
    private void handleScreenOrientation() {
        if (Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (configAutoScreen || urlAutoScreen || settingAutoScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    /**
     * mxLayout is a bit mask. Bit 0 shows the header, bit 1 the toolbar and bit 2 the option menu.
     * For example, 5 (binary 101) shows the header, hides the toolbar and shows the menu, while 0
     * hides all three. A non-numeric value is logged and changes nothing. The parameter is found
     * the same way as in handleAutoScreenOrientation.
     */
    private void handleWebViewLayout(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String decodeStr = null;
        try {
            decodeStr = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            MXLog.e(TAG, e);
        }

        if (decodeStr != null) {
            int startIndex = decodeStr.indexOf("?" + "mxLayout" + "=");
            if (startIndex < 0) {
                startIndex = decodeStr.indexOf("&" + "mxLayout" + "=");
            }
            if (startIndex > 0) {
                startIndex++;
                String mxLayout = decodeStr.substring(startIndex);
                int endIndex = mxLayout.indexOf("&");
                String str = null;
                if (endIndex != -1) {
                    str = mxLayout.substring("mxLayout".length() + 1, endIndex);
                } else {
                    str = mxLayout.substring("mxLayout".length() + 1);
                }
                try {
                    int layout = Integer.parseInt(str);
                    // headerButton
                    if ((layout & 1) == 0) {
                        // Hiding also hides the custom header, while showWebViewHeader below only
                        // shows the standard title layout.
                        hideWebViewTitle();
                    } else {
                        showWebViewHeader();
                    }

                    // toolbar
                    if ((layout & 2) == 0) {
                        hideToolbar();
                    } else {
                        showToolbar();
                    }

                    // optionMenu
                    if (((layout >> 2) & 1) == 0) {
                        hideOptionMenu();
                    } else {
                        showOptionMenu();
                    }
                } catch (NumberFormatException e) {
                    MXLog.e(TAG, e);
                }
            }
        }
    }

    private void showWebViewHeader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webviewTitleLayout != null)
                    webviewTitleLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides all three menu surfaces: the more button, the small header's menu and the page-defined
     * items.
     */
    private void hideOptionMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (title_right_more != null)
                    title_right_more.setVisibility(View.GONE);

                if (mSmallProgramHeader != null) {
                    mSmallProgramHeader.setMenuVisible(false);
                }
                if (title_right_option_menus != null)
                    title_right_option_menus.setVisibility(View.GONE);
            }
        });
    }

    private void showOptionMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's own items (refreshMenuItem) take the place of the "more" button.
                if (title_right_more != null)
                    title_right_more.setVisibility(isShowSmallHeader || (title_right_option_menus != null
                            && title_right_option_menus.getChildCount() > 0) ? View.GONE : View.VISIBLE);

                // The small header's menu and the item container are shown even when the container
                // has no children.
                if (mSmallProgramHeader != null) {
                    mSmallProgramHeader.setMenuVisible(true);
                }
                if (title_right_option_menus != null)
                    title_right_option_menus.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideToolbar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webviewFooterLayout != null)
                    webviewFooterLayout.setVisibility(View.GONE);
            }
        });
    }

    protected void handleIntentData() {

        if (handleDebugApp()) {
            return;
        }

        /**
         是否需要显示缓存：
         true：需要--->网络错误时，显示缓存页面
         false：不需要--->网络错误时，显示ERR_INTERNET_DISCONNECTED页面
         */
        showCacheIfNetError = getIntent().getBooleanExtra("MXKIT_WEB_IS_SHOW_CACHE_IF_NET_ERROR", true);
        url = getIntent().getStringExtra("MXKIT_WEB_LAUNCH_URL");
        NativeOperation launchUrl = new NativeOperation();
        String appId = getIntent().getStringExtra("appid");
        if (!TextUtils.isEmpty(appId)) {
            url = "launchApp://" + appId;
        } else if (!TextUtils.isEmpty(url) && url.startsWith("launchApp://") && url.contains("#")) {
            launchUrl.construct(this.launchUrl);
            launchUrl.getOperation().substring("launchApp://".length());
        }
        // The helper's result replaces url only when non-empty, so an address it cannot convert is
        // kept as it is.
        String newUrl = UrlAppLaunchHelper.generateH5PluginUrlByAppLauncher(MXWebActivity.this, url);
        if (!TextUtils.isEmpty(newUrl)) {
            url = newUrl;
        }

        appConfig = (AppPluginConfig) getIntent().getSerializableExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG");
        String launchUrlStr = null;
        if (appConfig != null) {
            launchUrlStr = appConfig.getLaunchUrl();
            // The config's app id is published to the shared manager here; onDestroy clears it.
            webManager.setCurrentAppId(appConfig.getAppID());
        }
        if (!TextUtils.isEmpty(launchUrlStr)) {
            url = launchUrlStr;
        }

        // With no URL yet, the page is a local HTML app named by the extra, or by the config's app
        // id. The home path defaults to File.separator plus index.html, which is "/index.html" on
        // Android.
        if (TextUtils.isEmpty(url)) {
            String appName = getIntent().getStringExtra("MXKIT_WEB_APP_LAUNCH_NAME");
            String homePath = getIntent().getStringExtra("MXKIT_WEB_APP_LAUNCH_HOME_PATH");
            if (TextUtils.isEmpty(appName) && appConfig != null) {
                appName = appConfig.getAppID();
            }

            if (!TextUtils.isEmpty(appName)) {
                if(TextUtils.isEmpty(homePath)){
                    homePath =  File.separator+"index.html";
                }
                url = homePath;
                if (appConfig == null) {
                    // The app config is loaded from the app center only when the intent did not
                    // carry one.
                    appConfig = AppcenterUtils.getAPPConfig(this, "html5", appName, false);
                }
            }
        }

        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http") && appConfig != null) {
                if (appConfig.getAppBasePath().endsWith("/") && url.startsWith("/")) {
                    //去掉重复的 /
                    url = url.replaceFirst("/", "");
                }
                url = appConfig.getAppBasePath() + url;
            }
        }

        isPopUpFlag = getIntent().getBooleanExtra("MXKIT_WEB_IS_POPUP", false);
        if (isPopUpFlag) {
            String ext = "popupStyle=true";
            String extParams = Uri.encode(ext);
            // "&" or "?" is appended depending on an existing "?". The value is Uri-encoded, so
            // "=" is sent as "%3D".
            url = url + (url != null && url.contains("?") ? "&" : "?") + "ext_params=" + extParams;
        }
        isShowSmallHeader = ResourceUtil.getConfBoolean(this, "mx_app_show_small_header", false) && ((appConfig != null && !TextUtils.isEmpty(appConfig.getAppID())) || (!TextUtils.isEmpty(url) && url.startsWith("launchApp://")) || getIntent().getBooleanExtra("launch_remote_web_app", false));
        // url may still be null here; onCreate then falls back to the intent data string.
        if (TextUtils.isEmpty(webManager.getCurrentAppId()) && url != null && url.contains("?app_id=")) {
            // Only an app id that immediately follows "?" is found; an "&app_id=" parameter is not
            // matched here.
            webManager.setCurrentAppId(handleHiddenAppId(url));
        }
        title = getIntent().getStringExtra("MXKIT_WEB_LAUNCH_TITLE");
        isNeedCustomTitle = getIntent().getBooleanExtra("MXKIT_WEB_LAUNCH_CUSTOM_TITLE_FLAG", false);
        // Read here, before loadUrl triggers setContentView, because initHeaderView decides which
        // share menu to create from it.
        isScalablePop = ResourceUtil.getConfBoolean(this, "mx_share_scalable_pop", false);
    }

    @Nullable
    private String handleHiddenAppId(@NonNull String result) {
        String appId = null;
        String[] setIds = result.split("\\?app_id=");
        if (setIds.length > 1) {
            appId = setIds[1];
            if (appId.contains("&")) {
                appId = new StringBuilder(appId).substring(0, appId.indexOf("&"));
            }
        }
        return appId;
    }

    /**
     * Shown at the bottom, above the soft-button bar, with the shared handler so its choices
     * arrive as messages 4 and 5.
     */
    public void showWebviewBottomPopMenu() {
        bottomPopMenu.setHandler(handler);
        if (!bottomPopMenu.isShowing()) {
            bottomPopMenu.showAtLocation(convertView,
                    Gravity.BOTTOM, 0, WBSysUtils.getSoftButtonsBarSizePort(MXWebActivity.this));
        }
    }

    protected void handleExtParams() {
        String extParams = getIntent().getStringExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS");
        String localH5Params = getIntent().getStringExtra("MXKIT_WEB_LAUNCH_LOCAL_H5_PARAMS");
        String routeUrl = getIntent().getStringExtra("mx_route_url");
        // 路由跳转
        if (!TextUtils.isEmpty(routeUrl)) {
            this.url = this.url + "#" + routeUrl;
        }
        if (!TextUtils.isEmpty(localH5Params)) {
            url = url + localH5Params;
        }

        if (extParams != null && !"".equals(extParams) && url != null) {
            // For an SSO redirect, the part after "sso_redirect?" is decoded only to choose '?' or
            // '&'. The separator and params are then URL-encoded so they belong to the redirect
            // target. For ".../sso_redirect?url=http%3A%2F%2Fh%2Fp" with "a=1", the target has no
            // '?', so "?a=1" is appended as "%3Fa%3D1".
            if (url.contains("sso_redirect?")) {
                try {
                    String myUrl = url.split("sso_redirect\\?")[1];
                    myUrl = URLDecoder.decode(myUrl, "UTF-8");
                    if (myUrl.contains("?")) {
                        // A bare value with no '=' is wrapped as ext_params=value.
                        if (extParams.contains("=")) {
                            extParams = "&" + extParams;
                        } else {
                            extParams = "&ext_params=" + extParams;
                        }
                    } else {
                        if (extParams.contains("=")) {
                            extParams = "?" + extParams;
                        } else {
                            extParams = "?ext_params=" + extParams;
                        }
                    }
                    extParams = URLEncoder.encode(extParams, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    MXLog.e(TAG, e);
                }
                url = url + extParams;
            } else if (url.startsWith("http")) {
                if (url.contains("?")) {
                    url = url + "&" + extParams;
                } else {
                    url = url + "?" + extParams;
                }

            } else if (!url.startsWith("http")) {
                if (!url.contains("#")) {
                    url = url + "#";
                }
                if (url.contains("?")) {
                    url = url + "&" + extParams;
                } else {
                    url = url + "?" + extParams;
                }
            }
        }
    }

    /**
     * Wraps Cordova's web view in the webview_container of mx_activity_web, picks up the two
     * header containers, builds the header, and watches layout changes for the keyboard. Popup
     * mode installs the bare web view with none of this. Errors are logged and can leave the
     * activity without any content view.
     */
    @Override
    public void setContentView(View view) {

        try {
            if (!this.isPopUpFlag) {

                convertView = (LinearLayout) View.inflate(this, R.layout.mx_activity_web, null);
                LinearLayout webviewContainer = (LinearLayout) convertView.findViewById(R.id.webview_container);
                webviewContainer.addView(view);
                // When the security config disallows copying, a long-press listener that returns
                // true consumes the event, so the web view's own long-press handling never starts.
                if (!SafeConfig.getInstance().isAllowCircleAndWebCopyMessageEnabled()) {
                    view.setOnLongClickListener(new OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    });
                }
                customHeader = (RelativeLayout) convertView.findViewById(R.id.custom_header);
                webviewTitleLayout = (RelativeLayout) convertView.findViewById(R.id.webview_title);
                Intent intent = getIntent();
                // customSetting is read only here, so it stays false in popup mode.
                customSetting = intent.getBooleanExtra("CustomSetting", false);
                if (handler == null) {
                    handler = new ShareHandler(this);
                }

                title = intent.getStringExtra("MXKIT_WEB_LAUNCH_TITLE");
                if (customSetting) {
                    initClientTabHeader();
                } else {
                    initHeaderView();
                }
                initKeyboardListener(convertView);
                super.setContentView(convertView);
            } else {
                super.setContentView(view);

            }
        } catch (Exception e) {
            MXLog.e(TAG, e);
        }

    }

    /**
     * Handles back presses in order. A disabled back key is consumed. Web history goes back one
     * page. Custom-setting mode delegates to handleBack and returns its result. Otherwise the
     * activity finishes and false is returned. Other keys also return false, without calling
     * super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isBackKeyDisabled) {
                return true;
            } else {
                if (appView.canGoBack()) {
                    appView.backHistory();
                    return true;
                } else if (customSetting) {
                    return handleBack();
                }
                finish();
            }
        }

        return false;
    }

    /**
     * Defaults to true, and debug launches keep that default because handleIntentData returns
     * before reading the extra.
     */
    private boolean showCacheIfNetError = true;

    /**
     * Returns the home-screen back listener's result, or false when none is registered; in that
     * case the activity does not finish here.
     */
    protected boolean handleBack() {
        ChatManager.HomeScreenBackListener homeScreenBackListener = MXUIEngine.getInstance().getChatManager().getBackListener();

        if (homeScreenBackListener != null) {
            return homeScreenBackListener.onBack(this);
        }
        return false;
    }

    /**
     * Infers the soft keyboard state from each global layout pass. With a root height of 1920, a
     * visible bottom of 1000 and a navigation bar of 120, the difference is 800, so the keyboard
     * counts as shown. With a visible bottom of 1800, the difference is 0, and after 500 ms it is
     * marked hidden.
     */
    private void initKeyboardListener(View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                Window window = getWindow();
                //获取当前界面可视部分
                window.getDecorView().getWindowVisibleDisplayFrame(r);
                //获取屏幕的高度
                int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                int NavigationbarHeight = WBSysUtils.getNavigationBarHeight(MXWebActivity.this);
                int heightDifference = screenHeight - r.bottom - NavigationbarHeight;
                if (heightDifference > 0) {
                    webManager.setKeyboardShown(true);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webManager.setKeyboardShown(false);
                        }
                    }, 500);

                }
            }
        });
    }

    /**
     * Three cases. If the custom title flag is set and there is no custom view, no header is
     * shown. If the flag is set and there is a custom view, that view goes into customHeader.
     * Otherwise the standard title bar is built. The custom view is detached from any previous
     * parent first, because addView throws if a View already has a parent.
     */
    private void initHeaderView() {
        if (isScalablePop) {
            if (shareBottomPopMenu == null) {
                shareBottomPopMenu = new WebviewBottomSharePopMenu(MXWebActivity.this, null);
            }
        } else {
            if (sharePopMenu == null) {
                sharePopMenu = new WebviewTopRightPopMenu(MXWebActivity.this, null);
            }
        }


        View customView = this.webManager.getHeaderView();
        if (customView == null && isNeedCustomTitle) {
            customHeader.setVisibility(View.GONE);
            webviewTitleLayout.setVisibility(View.GONE);
        } else if (customView != null && isNeedCustomTitle) {
            customHeader.removeAllViews();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }

            customHeader.addView(customView, params);
            customHeader.setVisibility(View.VISIBLE);
            webviewTitleLayout.setVisibility(View.GONE);
        } else {
            customHeader.setVisibility(View.GONE);
            webviewTitleLayout.setVisibility(View.VISIBLE);
            // 左上方按钮
            ImageButton title_left_button = (ImageButton) webviewTitleLayout.findViewById(R.id.title_left_button);
            title_left_button.setVisibility(View.GONE);
            backButton = (ImageButton) webviewTitleLayout.findViewById(R.id.title_left_web_button);
            // This visibility is provisional; the small-header block at the end sets the final
            // visibility of the back and more buttons.
            backButton.setVisibility(isShowSmallHeader ? View.GONE : View.VISIBLE);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            returnButton = (ImageButton) webviewTitleLayout.findViewById(R.id.title_left_button_web);

            returnButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appView.canGoBack()) {
                        appView.backHistory();
                    } else {
                        finish();
                    }
                }
            });

            /**
             * 由资源文件的配置项： mx_web_show_header_return_btn 控制是否现实返回按钮和关闭按钮
             */
            if (isShowReturnBtn) {
                // The config swaps the full back button for a smaller close button and shows the
                // history return button at once.
                backButton.setVisibility(View.GONE);

                backButtonSmall = (ImageButton) webviewTitleLayout.findViewById(R.id.title_left_web_button_small);
                backButtonSmall.setVisibility(View.VISIBLE);
                backButtonSmall.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                returnButton.setVisibility(View.VISIBLE);
            }

            // 标题
            webviewTitle = (TextView) webviewTitleLayout.findViewById(R.id.title_name);
            webviewTitle.setVisibility(View.VISIBLE);
            webviewTitle.setText(title);

            // 右上方按钮
            title_right_more = (ImageButton) webviewTitleLayout.findViewById(R.id.title_right_more);
            title_right_option_menus = (LinearLayout) webviewTitleLayout.findViewById(R.id.title_right_option_menus);
            title_right_more.setVisibility(isShowSmallHeader ? View.GONE : View.VISIBLE);
            title_right_more.setEnabled(true);
            title_right_more.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    //弹出底部菜单须主线程发送
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            handleRightTopMore(title_right_more);
                        }
                    });
                }
            });
            // The small header is set up in every standard-header case. The block after it
            // overrides the earlier visibility of title_right_more and backButton.
            initSmallHeader();
            if (isShowSmallHeader) {
                showSmallHeader();
                //隐藏常规的头
                title_right_more.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);

            } else {
                hideSmallHeader();
                title_right_more.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);

            }
        }

        // Colors and orientation come from URL parameters. The option menu starts hidden, and
        // handleAppConfig or the page may show it later.
        handleWebHeader(url);
        handleWebPopuMenuColor(url);
        handleAutoScreenOrientation(url);
        hideOptionMenu();
    }

    /**
     * Custom-setting header. A WebManager header view is added to customHeader without changing
     * its visibility, and the standard title and more button are hidden. Without a custom view
     * only the title view is looked up. Orientation is not read from the URL here.
     */
    private void initClientTabHeader() {
        if (isScalablePop) {
            if (shareBottomPopMenu == null) {
                shareBottomPopMenu = new WebviewBottomSharePopMenu(MXWebActivity.this, null);
            }
        } else {
            if (sharePopMenu == null) {
                sharePopMenu = new WebviewTopRightPopMenu(MXWebActivity.this, null);
            }
        }

        View customView = MXUIEngine.getInstance().getWebManager().getHeaderView();
        if (customView != null) {
            customHeader.removeAllViews();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }

            customHeader.addView(customView, params);

            backButton = (ImageButton) webviewTitleLayout.findViewById(R.id.title_left_button);
            backButton.setVisibility(View.GONE);

            webviewTitle = (TextView) webviewTitleLayout.findViewById(R.id.title_name);
            webviewTitle.setVisibility(View.GONE);

            title_right_more = (ImageButton) webviewTitleLayout.findViewById(R.id.title_right_more);

            title_right_option_menus = (LinearLayout) webviewTitleLayout.findViewById(R.id.title_right_option_menus);

            title_right_more.setVisibility(View.GONE);

        } else {
            webviewTitle = (TextView) webviewTitleLayout.findViewById(R.id.title_name);
        }

        handleWebHeader(url);
        handleWebPopuMenuColor(url);
    }


    /**
     * Applies the zoom to the web view and saves it per account id, so it is kept only while a
     * user is cached.
     */
    private void setTextZoom(int textZoom) {
        appView.setTextZoom(textZoom);
        UserAccount currentAccount = MXCacheManager.getInstance().getCurrentUser();
        if (currentAccount != null) {
            MXPreferenceEngine.getInstance(this).saveWebZoomLevel(textZoom, currentAccount.getAccount_id());
        }
    }

    public int getTextZoom() {
        return appView.getTextZoom();
    }

    /**
     * 处理页面注入style属性，定制头部状态
     */
    private void handleWebHeader(String url) {

        if (TextUtils.isEmpty(url)) {
            return;
        }

        String decodeStr = null;
        try {
            decodeStr = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            MXLog.e(TAG, e);
        }

        if (decodeStr != null) {
            // navBarColor is searched in the fully decoded URL, so an encoded value such as
            // "%233366CC" and a raw "#3366CC" are both found. The value is applied on the UI
            // thread through customHeaderByColor.
            int startIndex = decodeStr.indexOf("?" + "navBarColor" + "=");
            if (startIndex < 0) {
                startIndex = decodeStr.indexOf("&" + "navBarColor" + "=");
            }
            if (startIndex > 0) {
                startIndex++;
                String navBarColor = decodeStr.substring(startIndex);
                int endIndex = navBarColor.indexOf("&");
                String str = null;
                if (endIndex != -1) {
                    str = navBarColor.substring("navBarColor".length() + 1, endIndex);
                } else {
                    str = navBarColor.substring("navBarColor".length() + 1);
                }


                final String navBar = str;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customHeaderByColor(navBar);
                    }
                });

            }
        }
    }

    private void handleWebPopuMenuColor(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String decodeStr = null;
        try {
            decodeStr = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            MXLog.e(TAG, e);
        }

        if (decodeStr != null) {
            int startIndex = decodeStr.indexOf("?" + "popUpMenuBgColor" + "=");
            if (startIndex < 0) {
                startIndex = decodeStr.indexOf("&" + "popUpMenuBgColor" + "=");
            }
            if (startIndex > 0) {
                startIndex++;
                String topColor = decodeStr.substring(startIndex);
                int endIndex = topColor.indexOf("&");
                String str = null;
                if (endIndex != -1) {
                    str = topColor.substring("popUpMenuBgColor".length() + 1, endIndex);
                } else {
                    str = topColor.substring("popUpMenuBgColor".length() + 1);
                }
                final String popupMenuBgColor = str;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customPopupMenuBgColor(popupMenuBgColor);
                    }
                });
            }
        }
    }

    // 自定义头部颜色
    private void customHeaderByColor(String colorStr) {
        // Normalizes the color, then paints both headers and the header buttons. Quotes and every
        // '#' are removed, and a 6-digit value gets an "FF" alpha prefix, so "#3366CC" becomes
        // "FF3366CC"; an 8-digit value is used as it is. Any exception is logged and stops the
        // remaining styling.
        try {

            if (colorStr.contains("\"")) {
                colorStr = colorStr.replace("\"", "");
            }
            colorStr = colorStr.replace("#", "");
            if (colorStr.length() == 6) {
                colorStr = "FF" + colorStr;
            }
            int color = StyleUtil.argbFromString(colorStr);
            customHeader.setBackgroundColor(color);
            webviewTitleLayout.setBackgroundColor(color);
            title_right_more = (ImageButton) webviewTitleLayout.findViewById(R.id.title_right_more);
            title_right_option_menus = (LinearLayout) webviewTitleLayout.findViewById(R.id.title_right_option_menus);
            StyleUtil.getCustomHeaderDrawable(colorStr);
            // setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable. Each button gets its own drawable from a separate call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                backButton.setBackgroundDrawable(StyleUtil.getCustomHeaderDrawable(colorStr));


                title_right_more.setBackgroundDrawable(StyleUtil.getCustomHeaderDrawable(colorStr));
                title_right_option_menus.setBackgroundDrawable(StyleUtil.getCustomHeaderDrawable(colorStr));
            } else {
                backButton.setBackground(StyleUtil.getCustomHeaderDrawable(colorStr));


                title_right_more.setBackground(StyleUtil.getCustomHeaderDrawable(colorStr));
                title_right_option_menus.setBackground(StyleUtil.getCustomHeaderDrawable(colorStr));
            }
        } catch (Exception e) {
            MXLog.e(TAG, e);
        }
    }

    private void customPopupMenuBgColor(String colorStr) {
        // Uses the same normalization as customHeaderByColor, for example "#3366CC" becomes
        // "FF3366CC". Only the top-right dropdown is colored, and the dropdown offsets become 2
        // once that succeeds.
        try {
            if (colorStr.contains("\"")) {
                colorStr = colorStr.replace("\"", "");
            }
            colorStr = colorStr.replace("#", "");
            if (colorStr.length() == 6) {
                colorStr = "FF" + colorStr;
            }

            sharePopMenu.setBackgroundColor(colorStr);
            popWindowXOff = 2;
            popWindowYOff = 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A value of "true" turns zoom on. Any other value only clears the field and does not undo a
     * zoom that handleAppConfig has already enabled.
     */
    private void handleWebViewZoom(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String decodeStr = null;
        try {
            decodeStr = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            MXLog.e(TAG, e);
        }

        if (decodeStr != null) {
            int startIndex = decodeStr.indexOf("?" + "enableZoom" + "=");
            if (startIndex < 0) {
                startIndex = decodeStr.indexOf("&" + "enableZoom" + "=");
            }
            if (startIndex > 0) {
                startIndex++;
                String enableZoom = decodeStr.substring(startIndex);
                int endIndex = enableZoom.indexOf("&");
                String str = null;
                if (endIndex != -1) {
                    str = enableZoom.substring("enableZoom".length() + 1, endIndex);
                } else {
                    str = enableZoom.substring("enableZoom".length() + 1);
                }

                this.enableZoom = (boolean) Boolean.valueOf(str);
                if (this.enableZoom) {
                    appView.setZoom();
                }
            }
        }
    }

    /**
     * When the URL asks for a watermark, a full-size overlay view is added to the decor view after
     * the content, so it is drawn above the page.
     */
    private void showWaterMark(String url) {
        boolean isEnableWaterMark = this.isWaterMarkEnabled(url);
        if (isEnableWaterMark) {
            View v = new View(this);
            WBSysUtils.showWatermarkBackground(v, WindowUtils.getDisplayMetrics(this).density);
            ((ViewGroup) getWindow().getDecorView()).addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Returns false for an empty URL, a decode failure or a missing parameter. Otherwise only a
     * case-insensitive "true" enables the watermark.
     */
    private boolean isWaterMarkEnabled(String url) {
        boolean result = false;
        if (TextUtils.isEmpty(url)) {
            return result;
        }

        String decodeStr = null;
        try {
            decodeStr = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (decodeStr != null) {
            int startIndex = decodeStr.indexOf("?" + "watermark" + "=");
            if (startIndex < 0) {
                startIndex = decodeStr.indexOf("&" + "watermark" + "=");
            }
            if (startIndex > 0) {
                startIndex++;
                String watermark = decodeStr.substring(startIndex);
                int endIndex = watermark.indexOf("&");
                String str = null;
                if (endIndex != -1) {
                    str = watermark.substring("watermark".length() + 1, endIndex);
                } else {
                    str = watermark.substring("watermark".length() + 1);
                }
                result = Boolean.valueOf(str);
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the share library and clears the loading activity. The shared current app id is
        // set to null, and only this instance's UI listener is removed, using the same hash-code
        // key it was added under.
        UMShareAPI.get(this).release();
        WFSyncManager.getInstance().setLoadingActivity(null);
        getWebManager().setCurrentAppId(null);
        getWebManager().removeOnWebViewUIChangeListener(String.valueOf(this.hashCode()));
    }

    /**
     * A debug launch turns the webview cache preference on and takes the URL and config directly,
     * returning true only for a non-empty URL. If the debug URL is empty, normal resolution runs
     * afterwards. A non-debug launch turns the preference off if it was on.
     */
    private boolean handleDebugApp() {
        boolean result = false;
        if (getIntent().getBooleanExtra("debug", false)) {
            MXPreferenceEngine.getInstance(this).saveWebviewCacheEnable(true);
            url = getIntent().getStringExtra("MXKIT_WEB_LAUNCH_URL");
            appConfig = (AppPluginConfig) getIntent().getSerializableExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG");
            if (!TextUtils.isEmpty(url)) {
                result = true;
            }
        } else {
            if (MXPreferenceEngine.getInstance(this).isWebviewCacheEnable()) {
                MXPreferenceEngine.getInstance(this).saveWebviewCacheEnable(false);
            }
        }

        return result;
    }


    /**
     * Builds header items from page JSON, and accepts only 1 or 2 items; 0 or more than 2 leave
     * the menus unchanged. Each item needs string key, icon and title fields. A missing field
     * throws JSONException, which stops the loop and keeps the items added so far. An item tagged
     * "more" alone gets special handling below.
     */
    private void refreshMenuItem(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            if (jsonArray.length() == 0 || jsonArray.length() > 2) {
                return;
            }
            title_right_more.setVisibility(View.GONE);
            title_right_option_menus.setVisibility(View.VISIBLE);
            // Clearing first means repeated calls replace the items instead of adding to them.
            title_right_option_menus.removeAllViews();

            for (int i = 0; i < jsonArray.length(); i++) {
                String key = jsonArray.getJSONObject(i).getString("key");
                String icon = jsonArray.getJSONObject(i).getString("icon");
                String titleStr = jsonArray.getJSONObject(i).getString("title");
                LinearLayout menuItem = (LinearLayout) View.inflate(this, R.layout.mx_webview_header_option_menu_item, null);
                ImageView mx_web_header_option_item_icon = (ImageView) menuItem.findViewById(R.id.mx_web_header_option_item_icon);
                TextView mx_web_header_option_item_text = (TextView) menuItem.findViewById(R.id.mx_web_header_option_item_text);
                menuItem.setTag(key);
                menuItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleRightOptionMenuClick((String) view.getTag());
                    }
                });

                if (!TextUtils.isEmpty(icon)) {
                    // An item with an icon shows the icon only; otherwise its title text is shown.
                    // The icon is resolved through sharePopMenu, which is created here if missing.
                    if (sharePopMenu == null) {
                        sharePopMenu = new WebviewTopRightPopMenu(MXWebActivity.this, null);
                    }
                    mx_web_header_option_item_icon.setImageResource(sharePopMenu.getDrawableResource(icon));
                    mx_web_header_option_item_text.setVisibility(View.GONE);
                    mx_web_header_option_item_icon.setVisibility(View.VISIBLE);
                    title_right_option_menus.addView(menuItem);
                } else {
                    mx_web_header_option_item_icon.setVisibility(View.GONE);
                    mx_web_header_option_item_text.setVisibility(View.VISIBLE);
                    mx_web_header_option_item_text.setText(titleStr);
                    title_right_option_menus.addView(menuItem);
                }
            }

            if (title_right_option_menus != null) {
                // A single item keyed "more" stands in for the menu. It stays in the header only
                // without the small header, and the small header's more button is redirected to
                // the page's handler, so the native dropdown no longer opens from there.
                if (title_right_option_menus.getChildCount() == 1) {
                    final String key = (String) title_right_option_menus.getChildAt(0).getTag();
                    if ("more".equals(key)) {
                        title_right_more.setVisibility(View.GONE);
                        if (!isShowSmallHeader) {
                            title_right_option_menus.setVisibility(View.VISIBLE);
                        } else {
                            title_right_option_menus.setVisibility(View.GONE);
                        }
                        if (mSmallProgramHeader != null) {
                            mSmallProgramHeader.setMenuVisible(true);
                            mSmallProgramHeader.setMenuEnable(true, true);
                            mSmallProgramHeader.setOnMore(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    handleRightOptionMenuClick(key);
                                }
                            });
                        }
                    }
                }
            }
        } catch (JSONException e) {
            MXLog.e(TAG, e);
        }
    }

    /**
     * Passes the clicked item's key to each non-null pop listener registered on the manager, in
     * list order; with none registered, the click does nothing.
     */
    private void handleRightOptionMenuClick(String tag) {
        WebManager webManager = MXUIEngine.getInstance().getWebManager();
        List<WebManager.WebViewPopListener> listenerList = webManager.getPopListenerList();
        if (listenerList != null && !listenerList.isEmpty()) {
            for (WebManager.WebViewPopListener listener : listenerList) {
                if (listener != null) {
                    listener.onPopItemClickListener(tag);
                }
            }
        }
    }


}

/*
 * Central singleton of the SDK: it holds the kit configuration and every callback the host app
 * registers, and it drives startup, login, push start, logout and proxy setup. The expected order
 * is init first, then prepareResource on its worker thread, then one of the login methods. Each
 * login path ends in initComplete, which registers the device, refreshes cached data, syncs user
 * data and then starts the native push task. The instance fields act as shared state between those
 * steps, above all loginListener, which each login call overwrites and later async callbacks read.
 * The foreground listener uses initTimestamp to tell a fresh launch from a return to the app.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.MXOperationManagerFactory;
import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXDomain;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXLaunchTask;
import com.welbefen.kit.api.bean.MailMessage;
import com.welbefen.kit.api.callback.MXDownLoaderCallback;
import com.welbefen.kit.api.callback.MXLocationProvider;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.attendance.AttendManager;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.health.service.SensorService;
import com.welbefen.kit.internal.common.ForeBackgroundDetector;
import com.welbefen.kit.internal.common.bean.ExtParam;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.bean.WBNetWorkPreferences;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.internal.common.bean.appstore.OcuImageInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.manager.ActivityManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.common.util.AESUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXMQTTStartHelper;
import com.welbefen.kit.internal.core.PushConnectService;
import com.welbefen.kit.internal.core.PushDataHandleService;
import com.welbefen.kit.internal.core.proxy.ISocksSocket;
import com.welbefen.kit.internal.core.push.MXMQTTClient;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBNotificationService;
import com.welbefen.kit.internal.core.service.WBUserService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.im.assist.ConversationSynchronizer;
import com.welbefen.kit.internal.im.assist.RevokeMessageDetector;
import com.welbefen.kit.internal.im.assist.SyncReadMessageDetector;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.internal.push.PushReceiver;
import com.welbefen.kit.internal.push.PushUtil;
import com.welbefen.kit.internal.schedule.service.ScheduleUploadService;
import com.welbefen.kit.internal.screenlock.BackgroundDetector;
import com.welbefen.kit.internal.screenlock.PasswordEntryHelper;
import com.welbefen.kit.internal.startup.MXAppLauncher;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.MXMailService;
import com.welbefen.kit.plugin.PluginUpgrader;
import com.welbefen.kit.plugin.android.dev.debug.wifi.websocket.WebSocketService;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.chat.PushNotificationClickListener;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.ui.widget.CustomNoticWindow;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.LogConfigurator;
import com.welbefen.kit.utils.logutils.MXLog;
import com.special.AndroidSmartUpdates.helper.PatchHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;

/**
 * Instances come only from getInstance, because the constructor is private; every field below is
 * therefore shared by all callers in the process.
 */
public class MXKit {
    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static MXKit mInstance;
    /**
     * Filled by init from the package's versionName and read by getAppVersionName and
     * getUseragent; it stays null until init succeeds in reading package info.
     */
    private static String APP_VERSION_NAME = null;
    /**
     * Corner radius in pixels for avatar images; the default of 0 gives square corners.
     * setAvatarRoundPixels changes it and drops the cached avatar options so they are rebuilt.
     */
    private int avatarRoundPixels = 0;
    /**
     * Corner radius for app icons, read only when getAppIconImageOptions builds its options for
     * the first time.
     */
    private int appIconRoundPixels = 18;
    /**
     * Corner radius for news images; setNewsRoundPixels changes it and clears
     * newsDisplayImageOptions so the next getNewsImageOptions call picks up the new radius.
     */
    private int newsImageRoundPixels = 5;
    /**
     * Lazily built Glide request options; each getter builds its options once while the field is
     * null and returns the same object after that.
     */
    private RequestOptions avatarDisplayImageOptions;
    private RequestOptions AppIconDisplayImageOptions;
    private RequestOptions newsDisplayImageOptions;
    private MXKitConfiguration kitConfig;
    private MXKitLoginListener loginListener;
    private MXChatNotificationListener notifyListener;
    private MXMailNotificationListener mailNotifyListener;
    private MXKitLifecycleCallbacks lifecycleCallbacks;
    private MXUIListener mxUIListener;
    private MXKitUserConflictListener conflictListener;
    private MXKitForceExitListener forceExitListener;
    private MXKitMasterClearListener masterClearListener;
    private ForeBackgroundDetector foreBackgroundDetector;
    private MXKitCountEventsListener countEventsListener;
    private MXCustomPushNotificationClickListener customPushNotificationClickListener;
    private MXKitChatFlipperOnClickListener chatFlipperOnClickListener;
    private MXScreenLockStatusChangeListener screenLockSrarusChagneListener;
    private MXVPNListener whiteListListener;
    private GestureInterceptListener gestureInterceptListener;
    private ChangeLoginPassWordlistener changeLoginPassWordlistener;
    /**
     * Placeholder value; init replaces it with the running package name followed by
     * ".permission.SIGNIGNATURE".
     */
    private String appSignaturePermission = "com.welbefen.client.permission.SIGNIGNATURE";
    /**
     * Only stored and returned here; callers of the getter and setter decide what a retry count
     * means.
     */
    private int startPushRetryTimes = 0;
    /**
     * Set in initComplete just before syncUserNeccessaryData is requested.
     */
    private long timeStart = 0;
    private OnVerifyClickListener onVerifyClickListener;
    private OnVerifyCompleteListener onVerifyCompleteListener;
    private Map<String, String> verifyMaps = new HashMap<>();
    /**
     * Listeners are called in the order they were added by saveCurrentDomainId; a List allows the
     * same listener to be added twice and then called twice.
     */
    private List<DomainSwitchListener> domainSwitchListenerList = new ArrayList<>();
    /**
     * Host list kept for the tunnel setup; it is only stored and returned here.
     */
    private  List<String> proxyWhiteList;
    private int proxyPort;

    /**
     * Optional hook supplied by the host app; this class only stores it and hands it back through
     * getInterceptor.
     */
    private Interceptor mInterceptor;

    public Interceptor getInterceptor()
    {
        return mInterceptor;
    }
    public void setInterceptor(Interceptor mInterceptor)
    {
        this.mInterceptor = mInterceptor;
    }  

    /**
     * Lets the host app supply its own HTTP clients and URL objects and see each WebView as it is
     * created; createUrl may throw MalformedURLException to callers.
     */
    public interface Interceptor {
        public HttpClient createAndroidHttpClient(ClientConnectionManager rawConMan, HttpParams params);

        public HttpClient createHttpClient(ClientConnectionManager rawConMan,
                                           HttpParams params);

        public URL createUrl(String url) throws MalformedURLException;

        public void onWebViewCreated(WebView webView);
    }

    public interface GestureInterceptListener {
        /**
         * Each method returns a boolean that reports whether the host app took over the gesture
         * step for the given context, URL and status.
         */
        boolean checkGesture(Context context,int trustId,int domainID,String url,boolean isclient,int status);
        boolean settingGesture(Activity activity);
        boolean resetGesture(Activity activity);
        boolean forbiddenGesture(Activity activity);
    }

    public interface OnVerifyClickListener {
        void onClick(String url,String arg);
    }

    public interface OnVerifyCompleteListener {
        void onComplete();
    }

    public interface ChangeLoginPassWordlistener {
        /**
         * Receives both the plain and the encoded new password together with the activity that
         * holds the save button.
         */
        void onSaveButtonClick(final String newPsd, final String enPsd, final Activity activity);
    }

    /*
     * 应用是否在前台(所有页面onResumed)
     * 锁屏后，默认为false(无Activity处于resumed)
     * */
    private boolean isForeground;

    /**
     * Read after startup to learn whether gesture unlock was turned on before the app was entered;
     * it is only set through setStartGesturePsd.
     */
    public boolean isStartGesturePsd() {
        return isStartGesturePsd;
    }

    public void setStartGesturePsd(boolean startGesturePsd) {
        isStartGesturePsd = startGesturePsd;
    }

    public boolean isStartFingerPsd() {
        return isStartFingerPsd;
    }

    public void setStartFingerPsd(boolean startFingerPsd) {
        isStartFingerPsd = startFingerPsd;
    }

    //手势密码在进入程序之前是否开启
    private boolean isStartGesturePsd;
    //指纹密码在进入程序之前是否开启
    private boolean isStartFingerPsd;

    /**
     * Native entry point from the MXPush library; startPushTask calls it with a fixed action
     * string before the MQTT helper starts.
     */
    public static native void create(String pkgName);

    public static native void destroy();

    static {
        // Runs when the class is first loaded, so the MXPush native library must be present before
        // any use of MXKit, getInstance included.
        System.loadLibrary("MXPush");
    }

    /**
     * Builds a new APK at newApkPath from the patch file and the APK now installed, and returns
     * the result code string from PatchHelper. When the installed path can't be read, null is
     * passed as the old APK path.
     */
    public String smartPatch(Context context, String patchFilePath, String newApkPath) {
        String oldApkFilePath = getApkFilePath(context);
        MXLog.log("mxdebug", "[MXKit][smartPatch] oldApkFilePath and newApkFilePath is {}", oldApkFilePath, newApkPath);
        String code = new PatchHelper(context)
                .patch(patchFilePath, newApkPath, oldApkFilePath); // 三个参数分别是patch包文件路径、合成的新apk包输出路径、当前正在使用的apk文件路径
        return code;
    }

    /**
     * Returns the sourceDir of the installed package, or null when the package lookup throws
     * NameNotFoundException.
     */
    private String getApkFilePath(Context context) {
        PackageInfo info = null;

        try {
            info = WBSysUtils.getCurrentPackageInfo(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        ApplicationInfo appInfo = info.applicationInfo;

        return appInfo.sourceDir;
    }

    private void configLog(Context context) {
        LogConfigurator.confifure(context);
    }

    public interface MXKitLogoutListener {
        void onLogout();
    }

    /**
     * onSMSVerify is called before the SMS verification page opens; onFail may receive a null
     * error, as several login paths pass null.
     */
    public interface MXKitLoginListener {
        void onSuccess();

        void onSMSVerify();

        void onFail(MXError error);
    }

    /**
     * Adapter used by prepareResource so that the plugin upgrader's progress and result reach the
     * resource listener.
     */
    public interface MXKitPluginUpgradeListener {
        void onComplete();

        void onProcessing(String message);

        void onFail(MXError error);
    }

    /**
     * All four callbacks are called from the worker thread that prepareResource creates, not from
     * the main thread.
     */
    public interface MXKitPrepareResourceListener {
        void onStart();

        void onProgress(String message);

        void onComplete();

        void onFail(MXError error);
    }

    /**
     * Watcher for Push Notification
     */
    public interface MXChatNotificationListener {
        /**
         * showInNotificationBar tells the host whether the message should also appear in the
         * notification bar.
         */
        void onChatNotify(Context context, ChatMessage msg, boolean showInNotificationBar);
        void onMessageRevoked(Context context, ChatMessage msg);
        void dismissNotification(Context context, int id);
    }

    public interface MXCustomPushNotificationClickListener {
        void handleNotificationClick(Context context);
    }

    public interface MXKitChatFlipperOnClickListener {
        void onPanelFlipperOnClick(int index);
    }

    /* Watcher for MailMessage Notification */
    public interface MXMailNotificationListener {
        void onMailNotify(Context context, MailMessage msg);
    }

    public interface MXKitCountEventsListener {
        /**
         * Receives a duration event: an event id, its attributes and a duration;
         * callBackCountDurationEvent forwards these unchanged.
         */
        void getSendDuration(Context context,String message,Map<String,String> message1,int message2);
        void getClickNumber(Context context,String message,HashMap message1);
    }

    /**
     * Watcher for fragment / activity lifecycle
     */
    public interface MXKitLifecycleCallbacks {
        /**
         * Gives the host app a callback for each activity lifecycle step and for activity starts
         * and finishes that the kit reports.
         */
        void onActivityCreate(Activity activity, Bundle savedInstanceState);

        void onActivityStart(Activity activity);

        void onActivityResume(Activity activity);

        void onActivityPause(Activity activity);

        void onActivityStop(Activity activity);

        void onActivityDestroy(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle state);

        void onStartActivity(Activity activity);

        void onStartActivityForResult(Activity activity);

        void onActivityFinish(Activity activity);

        void onActivityConfigurationChanged(Configuration newConfig);
    }

    public interface MXUIListener {
        /**
         * switchToMainScreen and reLaunchApp on MXKit forward to these methods, and do nothing if
         * no listener has been set.
         */
        void switchToMainScreen(Context context);

        void reLaunchApp(Context context);
    }

    /**
     * Lazily creates the singleton on first use and logs when it does so; later calls return the
     * same object.
     */
    public static MXKit getInstance() {
        if (mInstance == null) {
            MXLog.log("apptunnel","mInstance == null");
            mInstance = new MXKit();
        }
        return mInstance;
    }

    private MXKit() {
	}

	/**
	 * Only stores the flag after logging it; isPushDependentMode reads it back.
	 */
	public void setPushDependentMode(boolean pushDependentMode) {
		MXLog.log("mxpush", "[PC][setPushDependentMode]pushDependentMode {}", pushDependentMode);
		this.pushDependentMode = pushDependentMode;
	}

	public boolean isPushDependentMode() {
		return this.pushDependentMode;
	}

	/**
	 * Package-private so that classes in the same package can read the factory set by
	 * setMDMOperationManagerFactory.
	 */
	MXOperationManagerFactory operationManagerFactory;

	/**
	 * Optional launch task that loginMXKitWithToken runs when no user token is stored.
	 */
	private MXLaunchTask vpnInitTask;

	private boolean pushDependentMode = false;

	public void setCustomPushNotificationClickListener(MXCustomPushNotificationClickListener t) {
		this.customPushNotificationClickListener = t;
	}

	public MXCustomPushNotificationClickListener getCustomPushNotificationClickListener() {
		return this.customPushNotificationClickListener;
	}

	public MXKitChatFlipperOnClickListener getChatFlipperOnClickListener() {
		return this.chatFlipperOnClickListener;
	}

	public void setChatFlipperOnClickListener(MXKitChatFlipperOnClickListener t) {
		this.chatFlipperOnClickListener = t;
	}

	public void setScreenLockSrarusChagneListener(MXScreenLockStatusChangeListener t) {
		this.screenLockSrarusChagneListener = t;
	}

	public MXScreenLockStatusChangeListener getScreenLockSrarusChagneListener() {
		return this.screenLockSrarusChagneListener;
	}

	public MXVPNListener getVPNListener() {
		return this.whiteListListener;
	}

	public void setVPNListener(MXVPNListener t) {
		this.whiteListListener = t;
	}

	public void setGestureInterceptListener(GestureInterceptListener t) {
		gestureInterceptListener = t;
	}

	public GestureInterceptListener getGestureInterceptListener() {
		return gestureInterceptListener;
	}

	public ChangeLoginPassWordlistener getChangeLoginPassWordlistener() {
		return changeLoginPassWordlistener;
	}

	public void setChangeLoginPassWordlistener(ChangeLoginPassWordlistener t) {
		changeLoginPassWordlistener = t;
	}

	/**
	 * Must run before addKitMXForegroundListener, which uses this field directly to register its
	 * listener.
	 */
	public void initForeBackgroundDetector(final Application application) {
		foreBackgroundDetector = ForeBackgroundDetector.getInstance(application);
	}

	/**
	 * Registers the kit's own handler for app-level foreground and background changes;
	 * initForeBackgroundDetector must have run before this call.
	 */
	public void addKitMXForegroundListener(final Application application) {
		MXForegroundListener mxForegroundListener = new MXForegroundListener() {
			@Override
			public void onBecameForeground(Context context) {
				// On return to the foreground, all notifications are cleared, the time is recorded
				// for getBecomeForegroundTimeStmap, and the alarm action is broadcast to the push
				// side.
				isForeground = true;
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				becomeForegroundTimeStmap = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.welbefen.kit.push.service.launch.alarm");
                application.sendBroadcast(intent);
                // Picks a branch by time since refreshInitTimestamp. If the last refresh was at T
                // and the app comes forward at T+90 s, the gap of 90,000 ms is over 60,000, so
                // conversations are refreshed. At T+30 s, the foreground is taken as a launch from
                // a push and the click handler runs. If initTimestamp was never refreshed it is 0,
                // so the refresh branch is always taken.
                if(System.currentTimeMillis() - initTimestamp > 60 * 1000){
                    // The refresh is skipped while the MQTT helper reports that its push task is
                    // starting.
                    if(!MXMQTTStartHelper.getInstance().isPushTastIsStarting()) {
                        refreshConversations(application.getApplicationContext(), null, false);
                    }
                }else{
                    // The loading activity returns early, which also skips the revoke and
                    // read-sync handling at the end of this method.
                    String className = context.getClass().getName();
                    boolean loadingActivity = TextUtils.equals(className, "com.welbefen.client.LoadingActivity");
                    if(loadingActivity){
                        return;
                    }
                    // Without a host-supplied click handler, a default
                    // PushNotificationClickListener is created and stored, so later foreground
                    // events reuse that same instance.
                    MXCustomPushNotificationClickListener customPushNotificationClickListener =  MXKit.getInstance().getCustomPushNotificationClickListener();
                    if(customPushNotificationClickListener == null){
                        PushNotificationClickListener listener = new PushNotificationClickListener();
                        MXKit.getInstance().setCustomPushNotificationClickListener(listener);
                        listener.handleNotificationClick(context);
                    }else{
                        customPushNotificationClickListener.handleNotificationClick(context);
                    }
                    MXLog.e("MXTabActivity","[MXKit] onBecameForeground handle third push msg < 60s");
                }

                // Applies revoke and read-sync events stored locally while the app was in the
                // background; both branches above reach this unless they returned early.
                RevokeMessageDetector.getIntance().handleLocalStoreRevokeMsg(context);
				SyncReadMessageDetector.getIntance().handleLocalStoreRevokeMsg(context);
			}

			@Override
			public void onBecameBackground(Context context) {
				// The toast shows only when the string resource is non-empty, so resources can
				// turn it off by defining an empty string.
				if (!TextUtils.isEmpty(application.getResources().getString(R.string.mx_toast_app_is_not_in_foreground)))
					WBSysUtils.toast(application, R.string.mx_toast_app_is_not_in_foreground, 0);

				isForeground = false;

				// 通知PushServie 使用闹钟服务
				Intent intent = new Intent();
				// The same alarm action is sent on the background event; PushReceiver receives
				// this action from startServiceAlarm.
				intent.setAction("com.welbefen.kit.push.service.launch.alarm");
				application.sendBroadcast(intent);

				// Every activity on the kit's own stack is popped on going to the background, and
				// the custom notice window is hidden.
				ActivityManager.getActivityManager().popAllActivityFromStack();

				CustomNoticWindow.getInstance().hideNoticWindow();
			}
		};
		foreBackgroundDetector.addListener(mxForegroundListener);
	}

	public ForeBackgroundDetector getForeBackgroundDetector() {
		return foreBackgroundDetector;
	}

	public MXKitConfiguration getKitConfiguration() {
		return kitConfig;
	}

	/**
	 * Sets global state that later steps read: applicationContext, kitConfig, the signature
	 * permission, the SQLCipher native libraries and APP_VERSION_NAME. config must not be null,
	 * since initAPPDataDir is called on it at once. Log setup runs on the thread pool, so it may
	 * not be done when init returns.
	 */
	public void init(final Context context, MXKitConfiguration config) {
		Log.e("mxpush", "MXKit [init]");
		applicationContext = context;
		// The installed-package check runs only when the mx_security_check_package setting is
		// true; its default is false.
		if(ResourceUtil.getConfBoolean(context,"mx_security_check_package",false)){
			checkPackage(context);
		}

		this.kitConfig = config;

		// Sets the app data directory, which upgradeLocalContatsDB later reads through
		// getAppRomCache.
		kitConfig.initAPPDataDir(context);

		this.appSignaturePermission = context.getPackageName()
				+ ".permission.SIGNIGNATURE";

		// SQLCipher's native libraries must be loaded before any encrypted database is opened, as
		// InitializeSQLCipher does later in prepareResource.
		net.sqlcipher.database.SQLiteDatabase.loadLibs(context);

		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			APP_VERSION_NAME = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure APP_VERSION_NAME keeps its old value, null on a first run, and
			// getUseragent then uses its default version.
			e.getStackTrace();
		}

		// Builds the smiley conversion singleton now so that it is ready before any conversation
		// text is shown.
		ConversationSmileyConversionUtil.getInstace(context);

		// Clears the contact sync mark and the current and draft conversation IDs, so no state
		// carries over from an earlier session in the same process.
		MXContext.getInstance().resetContactSyncMark();
		MXContext.getInstance().resetCurrentConversationID();
		MXContext.getInstance().resetCurrentDraftConversationID();

		// Removes the object stored under the key "apps" on every init.
		WBSysUtils.deleteObj("apps");

		ThreadPoolManager.getGlobalThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				configLog(context);
			}
		});

        //func:获取是否有OfficeKit
        initOfficeKit(context);
	}

	/**
	 * Returns true when either stored push registration flag reads as "true". Boolean.parseBoolean
	 * ignores case and gives false for any other text, and each flag defaults to "false" when not
	 * stored.
	 */
	private boolean registThirdPush(final Context context) {
		MXSharePreferenceUtils MXSharePreferenceUtils = new MXSharePreferenceUtils(context);

		boolean isHWMXPushServiceRegisted = Boolean.parseBoolean(MXSharePreferenceUtils.getString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_HUAWEI_PUSH_REGISTED, "false"));
		MXLog.log("mxpush", "[MXKIT] [init] isHWMXPushServiceRegisted:" + isHWMXPushServiceRegisted);

		if (isHWMXPushServiceRegisted) {
			return true;
		}
		boolean isXMMXPushServiceRegisted = Boolean.parseBoolean(MXSharePreferenceUtils.getString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_XIAOMI_PUSH_REGISTED, "false"));
		MXLog.log("mxpush", "[MXKIT] [init] isXMMXPushServiceRegisted:" + isXMMXPushServiceRegisted);

		if (isXMMXPushServiceRegisted) {
			return true;
		}
		return false;
	}

	/**
	 * Opens the three encrypted stores in a fixed order: preferences, cache, then the main
	 * database. An exception from any of them reaches the catch block in prepareResource.
	 */
	private void InitializeSQLCipher(final Context context) {
		Log.e("MXKit", "InitializeSQLCipher");
		MXPreferenceEngine.getInstance(context).writeSQLToOpenDB();
		MXCacheEngine.getInstance(context).writeSQLToOpenDB();
		DBStoreHelper.getInstance(context).writeSQLToOpenDB();
	}

	/**
	 * Called for its side effect of reading the debug switch once the plugin upgrade is complete;
	 * its return value is not used.
	 */
	private void initLogConfig(Context context) {
		MXSharePreferenceEngine.isDebugEnable(context);
	}

	/**
	 * On a first-time run, all four database files are deleted, both plain and ciphered, before
	 * anything opens them.
	 */
	private void initMXDB(Context context, boolean isAPPFTT) {
		Log.e("MXKit", "[initMXDB]isAPPFTT:" + isAPPFTT);
		if (isAPPFTT) {
			WBSysUtils.clearDBFile("PREFERENCE.db");
			WBSysUtils.clearDBFile("LOCALCACHE.db");
			WBSysUtils.clearDBFile("PREFERENCE_CIPHERED.db");
			WBSysUtils.clearDBFile("LOCALCACHE_CIPHERED.db");
		}
	}

	/**
	 * Loads cached persons, then applies the stored HTTP and push server configs only when each is
	 * non-null and non-empty, so an unset value keeps the config from init. It then broadcasts the
	 * package name followed by ".MDM_SERVICE_FINISH".
	 */
	private void initDBData(Context context) {
		MXCacheEngine.getInstance(context).initAllCachePerson();
		String httpServerConfig = MXPreferenceEngine.getInstance(context)
				.getHttpServerConfig();
		if (httpServerConfig != null && !"".equals(httpServerConfig)) {
			kitConfig.switchHttpServerConfig(context, httpServerConfig);
		}
		String pushServerConfig = MXPreferenceEngine.getInstance(context)
				.getPushServerConfig();
		MXLog.log("mxpush", "[MXKit][initDBData] get cluster push server address is {}", pushServerConfig);
		if (pushServerConfig != null && !"".equals(pushServerConfig)) {
			kitConfig.switchPushServerConfig(context, pushServerConfig);
		}
		Intent intent = new Intent(context.getPackageName() + ".MDM_SERVICE_FINISH");
		context.sendBroadcast(intent);
	}

	/**
	 * Runs on a new thread: it opens the encrypted stores, loads stored config and then starts the
	 * plugin upgrade, forwarding every step to listener. listener must not be null, because it is
	 * called without a check. init must have run first, since kitConfig and the SQLCipher
	 * libraries are used here.
	 */
	public void prepareResource(final Context context, final boolean isAPPFTT,
								final MXKitPrepareResourceListener listener) {
		MXLog.log("mxdebug", "MXKit [prepareResource]");
		Thread thread = new Thread() {
			@Override
			public void run() {
				Log.e("MXKit", "[prepareResource]isAPPFTT:" + isAPPFTT);
				MXLog.log("mxdebug", "MXKit [prepareResource]isAPPFTT:"
						+ isAPPFTT);
				try {
					listener.onStart();
					// The migration message is shown only when the ciphered preference database
					// does not yet exist, meaning the encrypted stores are about to be created.
					boolean isPreferenceCipherDBExist = WBSysUtils.checkDBExists("PREFERENCE_CIPHERED.db");
					if (!isPreferenceCipherDBExist) {
						listener.onProgress(context.getString(R.string.mx_migrate_db_alert_content));
					}
					MXLog.log("mxdebug", "MXKit [prepareResource]isPreferenceCipherDBExist:"
							+ isPreferenceCipherDBExist);

					InitializeSQLCipher(context);
					initDBData(context);
				} catch (Exception e) {
					MXLog.log("mxdebug", "MXKit [prepareResource]Exception:" + e.getMessage());
					e.printStackTrace();
					listener.onFail(new MXError());
					return;
				}
				PluginUpgrader.getInstance().upgrade(isAPPFTT, context,
						new MXKitPluginUpgradeListener() {
							@Override
							public void onComplete() {
								initLogConfig(context);
								// Records when the upgrade finished before onComplete is reported.
								MXPreferenceEngine.getInstance(context).setFromlastseenStartTime(System.currentTimeMillis());
								MXLog.log("mxpush", "[MXKit][prepareResource]app upgrade complete and from last seen not finished");
								listener.onComplete();
							}

							@Override
							public void onProcessing(String id) {
								listener.onProgress(context
										.getString(R.string.mx_migrate_db_alert_content));
							}

							@Override
							public void onFail(MXError error) {
								MXLog.log("mxdebug", "MXKit [prepareResource]Exception");
								listener.onFail(error);
							}
						});

			}
		};
		thread.start();
	}

	/**
	 * Reports a failure with a null error to the last registered login listener, if there is one.
	 */
	public void loginFail() {
		if (loginListener != null) {
            loginListener.onFail(null);
		}
	}

	/**
	 * Shared final step of each login path. It enables WebView, registers the device when online,
	 * and returns at once if no user is cached, in which case no listener is told. Otherwise it
	 * refreshes the app list, fetches slider items whose reply reports login success, does local
	 * fixes, and then syncs user data, which starts the push task.
	 */
	public void initComplete(final Context context) {
		MXLog.log("mxdebug", "MXKit [initComplete]");

		long startCheckNetworkTime = System.currentTimeMillis();

		WBSysUtils.setWebViewEnabled(context, true);

		boolean isNetWorkConnected = WBSysUtils.isNetworkConnected(context);
		if (isNetWorkConnected) {
			// Device registration is tried only with a network connection; offline logins skip it
			// and nothing retries it here.
			registerCurrentDevice(context);
		}

		UserAccount currentUserAccount = MXCacheManager.getInstance()
				.getCurrentUser();

		if (currentUserAccount == null) {
			return;
		}

		ChatController.getInstance().fixCustomConversationUserId(context);

		// A failure to load or update the app list is only printed, so login goes on.
		try {
			List<AppInfo> list = AppCenterController.getInstance().loadAppList(context, currentUserAccount.getCurrentIdentity().getId());
			AppCenterController.getInstance().updateAppList(context, list);
		} catch (Exception e) {
			e.printStackTrace();
		}

		WBUserService wbUserService = new WBUserService();
		// Both outcomes report onSuccess, so a failed slider request never blocks login. The
		// parsed list is saved only when it is non-empty, which leaves an older saved list in
		// place otherwise.
		WBViewCallBack changeIdentityCallBack = new WBViewCallBack(context) {
			@Override
			public void success(Object object) {
				List<OcuImageInfo> list = getOcuImageList(object);
				if (list != null && !list.isEmpty()) {
					MXAPI.saveObj("mx_ocu_image_list", (java.io.Serializable) list);
				}
				if (loginListener != null) {
					loginListener.onSuccess();
				}
			}

			@Override
			public void failure(MXError error) {
				if (loginListener != null) {
					loginListener.onSuccess();
				}
			}
		};
		wbUserService.getAllImageSliderOcus(changeIdentityCallBack);
		MXMail.getInstance().fixAccountStoredKeyByUpgrade(context);
		// Moves the account-level contact database to the identity-level name before contacts are
		// used.
		upgradeLocalContatsDB(currentUserAccount);
		MXContext.getInstance().resetMultiConversationSyncMark();
		initScheduleUpload(context);

		MXLog.log("mxmessage", "[MXKit][android.os.Debug.startMethodTracing");
		timeStart = System.currentTimeMillis();
		wbUserService.syncUserNeccessaryData(new WBViewCallBack(context){
			@Override
			public void success(Object object) {
				MXLog.log("mxpush", "[MXKit] [syncUserNeccessaryData]success!!");
				// On success, the push task starts 1000 ms later on a daemon Timer thread; on
				// failure it starts at once, so push starts either way.
				new Timer(true).schedule(new TimerTask() {
					@Override
					public void run() {
						MXLog.log("mxmqttprocess", "[MXKit] [syncUserNeccessaryData]success!!  execute [syncConversationMessagesFromLastSeen]");
						startPushTask();
					}
				}, 1000);
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				MXLog.log("mxpush", "[MXKit] [syncUserNeccessaryData]failure!!");
				MXLog.log("mxmqttprocess", "[MXKit] [syncUserNeccessaryData]failure!!  execute [syncConversationMessagesFromLastSeen]");
				startPushTask();
			}
		});
		//获取电话功能的配置并更新通讯录
		new Thread(new Runnable() {
			@Override
			public void run() {
					// Contacts are checked and downloaded only when the client_call_show_on
					// setting is true, and the download starts only when the server reports that
					// an update is available.
					boolean clientCallOn = ResourceUtil.getConfBoolean(context, "client_call_show_on");
					if(clientCallOn){
						final ContactManager contactManager = MXUIEngine.getInstance().getContactManager();
						final int accountId =  MXAPI.getInstance(context).currentUser().getId();
						if (contactManager != null) {
							contactManager.checkContactUpdateOut(context, accountId, new ContactManager.MXUpdateCallBack() {
								@Override
								public void success(boolean status) {
									if(status){
										contactManager.downLoadContact(context, accountId, false, false, new MXDownLoaderCallback() {
											@Override
											public void onStart() {
												MXLog.d("download_contact","onStart");
											}

											@Override
											public void onCompelte() {
												MXLog.d("download_contact","onCompelte");
											}

											@Override
											public void onError(String error) {
												MXLog.d("download_contact","onError"+error);
											}

											@Override
											public void onProgress(long progress, long Max) {
												MXLog.d("download_contact","onProgress");
											}
										});
									}
								}
								@Override
								public void fail(MXError error) {
									MXLog.e("download_contact",error.getMessage());
								}
							});
						}
					}
			}
		}).start();
	}

	/**
	 * Turns the slider result into at most three OcuImageInfo items. From an array of five, only
	 * indexes 0 to 2 are read, and entries without ocu_info are skipped, so fewer than three may
	 * come back. Null input, an empty array or a result that is not a JSONArray give null. A parse
	 * error part way through returns the items collected so far.
	 */
	private List<OcuImageInfo> getOcuImageList(Object object) {
		if (object == null) {
			return null;
		}
		JSONObject jsonObject = null;
		List<OcuImageInfo> list = null;
		try {
			JSONArray jsonArray = (JSONArray) object;
			if (jsonArray == null || jsonArray.isEmpty()) {
				return list;
			}
			int maxLength = 0;
			if (jsonArray.size() > 3) {
				maxLength = 3;
			} else {
				maxLength = jsonArray.size();
			}
			list = new ArrayList<OcuImageInfo>();
			for(int i = 0; i < maxLength; i++){
				jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject != null) {
					JSONObject ocuInfoJsonObj = jsonObject.getJSONObject("ocu_info");
					if (ocuInfoJsonObj != null) {
						OcuImageInfo ocuImageInfo = new OcuImageInfo();

						String ocu_id = ocuInfoJsonObj.getString("ocu_id");
						ocuImageInfo.setOcu_id(ocu_id);
						list.add(ocuImageInfo);
					}
				}
			}
		} catch(Exception e){
			MXLog.log("mxdebug", "[MXKit] [getOcuImageList] getAllImageSlideOcus parse error");
		}

		return list;
	}

	/**
	 * Reads the stored last message ID for the account; the stored value -1 means there is none,
	 * and the highest ID in the local conversation store is used instead.
	 */
	private int getLastMessageID(Context context, UserAccount userAccountCache) {
		Log.e("MXKit", "[getLastMessageID]");
		MXLog.log("mxdebug", "MXKit [getDatabase]getLastMessageID.getAccount_id():"
				+ userAccountCache.getAccount_id());
		int lastMessageID1 = MXPreferenceEngine
				.getInstance(context)
				.getConversationLastMessageID(userAccountCache.getAccount_id());
		Log.e("MXKit", "[getLastMessageID]lastMessageID1:" + lastMessageID1);
		MXLog.log("mxdebug", "MXKit [getDatabase]lastMessageID1:" + lastMessageID1);
		int lastMessageID2 = lastMessageID1;
		if (lastMessageID1 == -1) {
			ConversationService conversationService = new ConversationService();
			lastMessageID2 = conversationService.getlocalLastMessageId(context,userAccountCache);
		}
		MXLog.log("mxdebug", "MXKit [getDatabase]lastMessageID2:" + lastMessageID2);
		Log.e("MXKit", "[getLastMessageID]lastMessageID2:" + lastMessageID2);
		return lastMessageID2;
	}

	/**
	 * Sets a one-shot wakeup alarm that fires 60,000 ms of elapsed realtime from now and sends the
	 * alarm action to PushReceiver; request code 0 and flags 0 are used for the PendingIntent.
	 */
	private void startServiceAlarm(Context context) {
		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent mMyIntent = new Intent(context, PushReceiver.class);
		mMyIntent.setAction("com.welbefen.kit.push.service.launch.alarm");
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, mMyIntent, 0);
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 60 * 1000, mPendingIntent);
	}

	/**
	 * Calls the native create with its fixed action string first, then asks the MQTT helper to
	 * start the push task tagged "active_launch_task".
	 */
	private void startPushTask() {
		create("com.welbefen.kit.push.c.service.launch");
		MXMQTTStartHelper.getInstance().startPushTask("active_launch_task", true);
	}

    private boolean officeLibraryExits;

    public interface MXForegroundListener {
        void onBecameForeground(Context context);
        void onBecameBackground(Context context);
    }

	/**
	 * Gathers the hardware serial, the stored unique identifier, the OS release, the build
	 * fingerprint, the maker and model, and the app versionName, which is sent as sdk_version. Any
	 * of these reads that fails leaves an empty string. The push token is always sent empty, and
	 * the callback uses WBViewCallBack's default handling.
	 */
	private void registerCurrentDevice(Context context) {
		String id = "";
		try {
			id = Build.SERIAL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String deviceCode = WBSysUtils.getUniqueIdentifierByPre(context);
		String os_version = Build.VERSION.RELEASE;
		String bios_version = Build.FINGERPRINT;
		String hardware_description = Build.MANUFACTURER + "-" + Build.MODEL;

		WBNotificationService wbNotificationService = new WBNotificationService();

		String token = "";
		String sdk_version = "";

		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			sdk_version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.getStackTrace();
		}

		WBViewCallBack callBack = new WBViewCallBack(context) {
		};

		wbNotificationService.registerCurrentDevice(deviceCode, token,
				id, os_version, bios_version, hardware_description,
				sdk_version, callBack);
	}

	/**
	 * Logs in from a stored token without asking for credentials. A null listener keeps the
	 * previous loginListener, so results go to whichever listener was set last.
	 */
	public void loginMXKitWithToken(Context context, MXKitLoginListener listener) {
		MXLog.log("mxpush", "[MXKit] [loginMXKitWithToken]");

		if (listener != null) {
			this.loginListener = listener;
		}

		final Context mContext = context;

		WBUserService wbUserService = new WBUserService();
		MXContext.getInstance().resetCurrentConversationID();
		MXContext.getInstance().resetCurrentDraftConversationID();
		UserToken user_token = MXPreferenceEngine.getInstance(mContext).getUserToken();
		// With a cached user, the identity refresh is sent without waiting and initComplete runs
		// at once. Without one, the refresh must succeed with a non-null result before
		// initComplete runs, and being offline reports failure.
		if (user_token != null) {
			WBSysUtils.setHeader2ImageLoader(context);

			UserAccount currentUser = null;
			try {
				currentUser = MXCacheManager.getInstance().getCurrentUser();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}

			if (currentUser != null) {
				if (WBSysUtils.isNetworkConnected(context)) {
					WBViewCallBack cb = new WBViewCallBack(mContext) {

					};

					wbUserService.getUserAllIdentify(cb);
				}
				initComplete(context);
			} else {
				if (WBSysUtils.isNetworkConnected(context)) {
					WBViewCallBack cb = new WBViewCallBack(mContext) {

						@Override
						public void success(Object object) {
							if (object != null) {
								initComplete(mContext);
							} else {
								if (loginListener != null) {
                                    loginListener.onFail(null);
								}
							}
						}

						@Override
						public void failure(MXError error) {
							if (loginListener != null) {
                                loginListener.onFail(null);
							}
							super.failure(error);
						}
					};

					wbUserService.getUserAllIdentify(cb);
				} else {
					if (loginListener != null) {
                        loginListener.onFail(null);
					}
				}
			}
		} else {
			// With no stored token, the VPN launch task runs with empty callbacks if one is set,
			// and failure is reported at once without waiting for that task.
			MXLaunchTask mxVpnTask = MXKit.getInstance().getVpnInitTask();
			if(mxVpnTask != null){
				mxVpnTask.execute(context, new MXAppLauncher.MXTaskExecuteListener() {
					@Override
					public void onComplete() {
					}

					@Override
					public void onFail(MXError error) {
					}
				});
			}
			if (loginListener != null) {
				loginListener.onFail(null);
			}
		}
	}

	/**
	 * Logs in with credentials. The kit's launch tasks run first, and the OAuth2 request is sent
	 * only after they complete, so a failing launch task reports through the same failure path as
	 * a rejected login.
	 */
	public void loginMXKit(final Context context, final boolean appTourist,
						   final String account, final String password,
						   MXKitLoginListener listener) {
		MXLog.log("mxpush", "[MXKit] [loginMXKit]");

		if (listener != null) {
			this.loginListener = listener;
		}
		// When both account and password are present, a new random key is made and the password is
		// stored in the launcher encrypted with that key, with the key stored next to it.
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			MXAppLauncher.getInstance().setLoginName(account);
			String nonce = AESUtil.getRawKey();
			MXAppLauncher.getInstance().setNonce(nonce);
			String pw = AESUtil.encrypt(nonce, password);
			MXAppLauncher.getInstance().setPassword(pw);
		}

		final WBViewCallBack loginCallBack = new WBViewCallBack(context) {
			@Override
			public void success(Object object) {
				// The success result is handled by type: null means failure; a String is a
				// verification page URL; a Boolean gives error code -333; any other object counts
				// as a logged-in user and leads to initComplete.
				if (object == null) {
					if (loginListener != null) {
						loginListener.onFail(null);
					}
				} else if (object instanceof String) {
					String url = (String) object;
					if (url != null && !"".equals(url)) {
						// The page opens only when the URL starts with the configured server host;
						// any other non-empty URL does nothing and no listener is told. The web
						// view is set up with its menu and toolbar hidden.
						if (url.startsWith(getKitConfiguration().getServerHost())) {
							WBSysUtils.setWebViewEnabled(context, true);
							Intent intent = new Intent(context,MXWebActivity.class);
							intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
							AppPluginConfig appPluginConfig = new AppPluginConfig();
							appPluginConfig.setHideOptionMenu(true);
							appPluginConfig.setHideToolbar(true);
                            appPluginConfig.setHideWebViewTitle(false);
							appPluginConfig.setLaunchUrl(url);
							intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG",appPluginConfig);
							if (loginListener != null) {
								loginListener.onSMSVerify();
							}
							context.startActivity(intent);
						}
					}
				} else if (object instanceof Boolean) {
					MXError MXError = new MXError();
					MXError.setErrorCode(-333);
					if (loginListener != null) {
						loginListener.onFail(MXError);
					}
				} else {
					initComplete(context);
				}
			}

			@Override
			public void failure(MXError error) {
				if (loginListener != null) {
					loginListener.onFail(error);
				}
			}
		};

		MXAppLauncher.getInstance().execute(context, new MXAppLauncher.MXTaskExecuteListener() {
			@Override
			public void onComplete() {
				String deviceCode = WBSysUtils.getUniqueIdentifierByPre(context);
				WBUserService wbUserService = new WBUserService();
				wbUserService.oauth2(context, appTourist, account, password,
						getKitConfiguration().getGrantType(), deviceCode,
						loginCallBack);
			}

			@Override
			public void onFail(MXError error) {
				if (loginCallBack != null) {
					loginCallBack.failure(error);
				}
			}
		});
	}

	/**
	 * Sends the SMS code for the given network id number; a non-null reply leads to initComplete,
	 * and a null reply or a failure is passed to loginListener.
	 */
	public void loginMXKitWithSMSCode(final Context context, final String network_id_number, String code, MXKitLoginListener listener) {
		MXLog.log("mxpush", "[MXKit] [loginMXKitWithSMSCode]");

		if (listener != null) {
			this.loginListener = listener;
		}

		final WBViewCallBack loginCallBack = new WBViewCallBack(context) {
			@Override
			public void success(Object object) {
				if (object == null) {
					if (loginListener != null) {
						loginListener.onFail(null);
					}
				} else {
					initComplete(context);
				}
			}

			@Override
			public void failure(MXError error) {
				if (loginListener != null) {
					loginListener.onFail(error);
				}
			}
		};

		WBUserService wbUserService = new WBUserService();
		wbUserService.verifySMSCode(context, network_id_number, code, loginCallBack);

	}

	/**
	 * Fetches every identity of the user; a non-null result leads to initComplete, which in turn
	 * reports to loginListener.
	 */
	public void getUserAllIdentify(final Context context, MXKitLoginListener listener) {
		if (listener != null) {
			this.loginListener = listener;
		}

		final WBViewCallBack loginCallBack = new WBViewCallBack(context) {
			@Override
			public void success(Object object) {
				if (object == null) {
					if (loginListener != null) {
						loginListener.onFail(null);
					}
				} else {
					initComplete(context);
				}
			}

			@Override
			public void failure(MXError error) {
				if (loginListener != null) {
					loginListener.onFail(error);
				}
			}
		};

		WBUserService wbUserService = new WBUserService();
		wbUserService.getUserAllIdentify(loginCallBack);
	}

	/**
	 * Stops push and sensors, then logs out by one of two routes. Offline, state is cleared
	 * locally, the listener is told, and then the stored user token is deleted. Online, the server
	 * logout is sent, and clear and the listener run on both success and failure.
	 */
	public void logout(final Context context, final MXKitLogoutListener listener) {
		MXLog.log("mxpush", "[MXKit]logout");
		// A new Exception is logged so that the log entry records the call stack of whoever asked
		// for logout.
		MXLog.log("mxpush", "[MXKit]logout e:", new Exception());

		MXContext.getInstance().resetContactSyncMark();

		// Clears the uploading file map so no in-flight upload carries over into the next session.
		ConversationMessageSender.getInstance().getUploadingFileMap().clear();

		MXLog.log("mxpush", "[MXKit][logout] from last seen is not finished");

		PushConnectService.startServiceToStopMqtt(context);
		SensorService.stopService(context);

		boolean isNetworkConnected = WBSysUtils.isNetworkConnected(context);

		if (!isNetworkConnected) {

			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			// Before Lollipop, cookies are removed with the synchronous call. From Lollipop on,
			// the async call is used with an empty callback, so removal may still be running when
			// the next steps go ahead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.removeAllCookie();
			} else {
				cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean value) {

					}
				});
			}

			MXContext.getInstance().destory();

			UserAccount userAccount = MXCacheManager.getInstance()
					.getCurrentUser();
			MXPreferenceEngine.getInstance(context).clearCircleDrafts(
					userAccount);
			ConversationSynchronizer.getInstance().clear();

			if (listener != null) {
				listener.onLogout();
			}

			WBSysUtils.setWebViewEnabled(context, false);

			MXMail.setMailServices(context, false);

			MXPreferenceEngine.getInstance(context).deleteUserToken();
		} else {
			// The debug WebSocket service is stopped only on the online route.
			context.stopService(new Intent(context, WebSocketService.class));

			WBUserService wbUserService = new WBUserService();

			WBViewCallBack callBack = new WBViewCallBack(context) {
				@Override
				public void success(Object object) {
					// The mail logout is started only when MXMail says it is needed; its result
					// does not delay clear and the listener, which run right after it is sent.
					if (MXMail.getInstance().isNeedLogoutExchange(
							context, null)) {
						MXMailService.getInstance().logoutExchange(null,
								new WBViewCallBack(context) {
							@Override
							public void success(Object object) {
								super.success(object);
								MXLog.log("mxmail", "[MXKit] clear notify new mail");
								MXMail.getInstance().clearMailNotification(context);
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});
					}
					clear(context);
					if (listener != null) {
						listener.onLogout();
					}
				}

				@Override
				public void failure(MXError error) {

					clear(context);
					if (listener != null) {
						listener.onLogout();
					}
				}
			};
			wbUserService.logout(context, callBack);
		}
	}

	/**
	 * Removes cookies and clears the cache and the MXContext state. Circle drafts are cleared for
	 * whatever user the cache returns after it has been cleared. WebView and mail services are
	 * then turned off and mail notifications cancelled.
	 */
	public void clear(final Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookie();
		} else {
			cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean value) {

				}
			});
		}

		MXCacheManager.getInstance().clearCache(context);
		MXContext.getInstance().destory();

		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();

		MXPreferenceEngine.getInstance(context).clearCircleDrafts(userAccount);

		WBSysUtils.setWebViewEnabled(context, false);

		MXMail.setMailServices(context, false);

		MXMail.cancelMailNotify(context);
	}

	public void startScan(Activity context) {
		NativeOperation operation = new NativeOperation();
		operation.construct("native://showScan");
		NativeOperationInvoker.getInstance().handleNativeInvoke(context, operation, null);
	}

	public void setupNotification(MXChatNotificationListener listener) {
		this.notifyListener = listener;
	}

	public MXChatNotificationListener getChatNotifyListener() {
		return this.notifyListener;
	}

	public void setupMailNotification(MXMailNotificationListener listener) {
		this.mailNotifyListener = listener;
	}

	public MXMailNotificationListener getMailNotifyListener() {
		return this.mailNotifyListener;
	}

	public void setLifecycleCallbacks(MXKitLifecycleCallbacks listener) {
		this.lifecycleCallbacks = listener;
	}

	public MXKitLifecycleCallbacks getLifecycleCallbacks() {
		return this.lifecycleCallbacks;
	}

	public void setMXUIListener(MXUIListener listener) {
		this.mxUIListener = listener;
	}

	/**
	 * The current conversation ID is reset only when a UI listener is set; without one, nothing
	 * happens.
	 */
	public void switchToMainScreen(Context context) {
		if (mxUIListener != null) {
			mxUIListener.switchToMainScreen(context);
			MXContext.getInstance().resetCurrentConversationID();
		}
	}

	public void reLaunchApp(Context context) {
		if (mxUIListener != null) {
			mxUIListener.reLaunchApp(context);
		}
	}

	public String getUniqueIdentifier(Context context) {
		return WBSysUtils.getUniqueIdentifierByPre(context);
	}

	public interface MXKitUserConflictListener {
		public void onUserConflict(MXError error);

		void onUserChangePassword(MXError error);
	}

	public interface MXKitForceExitListener {
		public void onForceExit();
	}

	public interface MXKitMasterClearListener {
		public void onKitMasterClear();
	}

	/**
	 * This and the other callback methods below do nothing when no matching listener is set, so
	 * callers need no null check.
	 */
	public void callbackUserConflict(MXError error) {
		if (conflictListener != null) {
			conflictListener.onUserConflict(error);
		}
	}

	public void callbackUserChangePsd(MXError error) {
		if (conflictListener != null) {
			conflictListener.onUserChangePassword(error);
		}
	}

	public void callbackKitMasterClear() {
		if (masterClearListener != null) {
			masterClearListener.onKitMasterClear();
		}
	}

	public void callbackForceExit() {
		if (forceExitListener != null) {
			forceExitListener.onForceExit();
		}
	}

	public void callBackCountDurationEvent(Context context,String eventId, Map<String,String> map,int duration) {
		if (countEventsListener != null) {
			countEventsListener.getSendDuration(context,eventId, map, duration);
		}
	}

	public void callBackClickNumberEvent(Context context,String eventId,HashMap map){
		if (countEventsListener != null) {
			countEventsListener.getClickNumber(context,eventId, map);
		}
	}

	public void setConflictListener(MXKitUserConflictListener listener) {
		this.conflictListener = listener;
	}

	public void setForceExitListener(MXKitForceExitListener listener) {
		this.forceExitListener = listener;
	}

	public void setMasterClearListener(MXKitMasterClearListener listener) {
		this.masterClearListener = listener;
	}

	public MXKitCountEventsListener getCountEventsListener() {
		return countEventsListener;
	}

	public void setCountEventsListener(MXKitCountEventsListener countEventsListener) {
		this.countEventsListener = countEventsListener;
	}

	public void setViewSwitchListener(MXUIEngine.ViewSwitchListener t) {
		MXUIEngine.getInstance().setViewSwitchListener(t);
	}

	public String getAppVersionName() {
		return APP_VERSION_NAME;
	}

	/**
	 * Setting the radius drops the cached avatar options, so the next getAvatarDisplayImageOptions
	 * call builds them with the new value.
	 */
	public void setAvatarRoundPixels(int avatarRoundPixels) {
		this.avatarRoundPixels = avatarRoundPixels;
		avatarDisplayImageOptions = null;
	}

	public int getAvatarRoundPixels() {
		return this.avatarRoundPixels;
	}

    public void setAppIconRoundPixels(int appIconRoundPixels) {
        this.appIconRoundPixels = appIconRoundPixels;
    }

	/**
	 * Built once: the memory cache stays on, the original data is cached on disk, and the default
	 * avatar drawable serves as both placeholder and error image. The corners are rounded by
	 * avatarRoundPixels with a margin of 0.
	 */
	public RequestOptions getAvatarDisplayImageOptions() {
		if (avatarDisplayImageOptions == null) {
			avatarDisplayImageOptions = new RequestOptions()
					.skipMemoryCache(false)
					.diskCacheStrategy(DiskCacheStrategy.DATA)
					.error(R.drawable.mx_default_icon_avatar)
					.placeholder(R.drawable.mx_default_icon_avatar)
					.transform(new RoundedCornersTransformation(avatarRoundPixels, 0));
		}
		return avatarDisplayImageOptions;
	}

    public RequestOptions getAppIconImageOptions() {
        if (null == AppIconDisplayImageOptions) {
            AppIconDisplayImageOptions = new RequestOptions()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.mx_default_icon_avatar)
                    .placeholder(R.drawable.mx_default_icon_avatar)
                    .transform(new RoundedCornersTransformation(appIconRoundPixels, 0));
        }
        return AppIconDisplayImageOptions;
    }



	/**
	 * Like setAvatarRoundPixels, this clears the cached news options so that the new radius takes
	 * effect on the next get.
	 */
	public void setNewsRoundPixels(int newsImageRoundPixels) {
		this.newsImageRoundPixels = newsImageRoundPixels;
		newsDisplayImageOptions = null;
	}

	public RequestOptions getNewsImageOptions() {
		if (null == newsDisplayImageOptions) {
			newsDisplayImageOptions = new RequestOptions()
					.skipMemoryCache(false)
					.diskCacheStrategy(DiskCacheStrategy.DATA)
					.error(R.drawable.mx_default_icon_avatar)
					.placeholder(R.drawable.mx_default_icon_avatar)
					.transform(new RoundedCornersTransformation(newsImageRoundPixels, 0));
		}
		return newsDisplayImageOptions;
	}

	public String getAppSignaturePermission() {
		return appSignaturePermission;
	}

	public int getStartPushRetryTimes() {
		return startPushRetryTimes;
	}

	public void setStartPushRetryTimes(int startPushRetryTimes) {
		this.startPushRetryTimes = startPushRetryTimes;
	}

	/**
	 * android App 获取Activity栈的最高层Activity
	 */
	public String getTopActivity(Context context) {
		// Asks the system for only the first running task and returns the short class name of its
		// top activity; getRunningTasks is deprecated.
		android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation") List<android.app.ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
		if (runningTaskInfos != null)
			return (runningTaskInfos.get(0).topActivity).getShortClassName().toString();
		else
			return null;
	}

	/**
	 * Renames the account-level contact database to the identity-level name. For account_id 10 and
	 * identity id 25, LOCALCONTACT_10.db in the databases folder becomes LOCALCONTACT_25.db.
	 * Nothing happens when the target already exists or the source is missing. The result of
	 * renameTo is not checked, and exceptions are only printed.
	 */
	private void upgradeLocalContatsDB(UserAccount account) {
		try {
			String baseFileName = "LOCALCONTACT" + "_" + account.getAccount_id() + ".db";
			String targetFileName = "LOCALCONTACT" + "_" + account.getCurrentIdentity().getId() + ".db";
			File targetFile = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/", targetFileName);

			if (targetFile.exists()) {
				return;
			}

			File sourceFile = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/", baseFileName);

			if (!sourceFile.exists()) {
				return;
			}

			sourceFile.renameTo(targetFile);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean isForeground() {
		return isForeground;
	}

	/**
	 * Uses the no-argument getInstance of the detector, so the detector is expected to have been
	 * built already with an Application.
	 */
	public void addBackgroundListener(MXForegroundListener t) {
		ForeBackgroundDetector.getInstance().addListener(t);
	}

	public boolean isOfficeLibraryExits(){
		return this.officeLibraryExits;
	}
    /**
     * func:判断是否有有支持文件显示的Office库
     *
     * @param context 上下文
     */
    private void initOfficeKit(Context context) {
        // Class.forName throws when the class is absent and does not return null, so a missing
        // library sets the flag false through the catch block. The result is then saved in the
        // settings.
        try {
            if (Class.forName("com.olivephone.office.demo.R") == null)
                this.officeLibraryExits = false;
            else
                this.officeLibraryExits = true;
        } catch (Exception ex) {
            this.officeLibraryExits = false;
        }
        // 存入配置文件
        WBSysUtils.setOfficeEnabled(context, this.officeLibraryExits);
    }

	/**
	 * Starts ScheduleUploadService with the application context only when scheduled upload is
	 * turned on and the service is not already running, so repeated calls start it at most once.
	 */
	public void initScheduleUpload(final Context context) {
		boolean scheduleUpload = WBSysUtils.isScheduleUpload(context);
		if (scheduleUpload && !PushUtil.isServiceRunning(context, ScheduleUploadService.class)) {
			Intent intent = new Intent(context.getApplicationContext(),
					ScheduleUploadService.class);
			context.startService(intent);
		}
	}

	public String getUseragent() {
		String appVersion = MXKit.getInstance().getAppVersionName();
		String useragent = "WelbefenMessenger/1.0.0";
		// Falls back to version 1.0.0 when the version name is unknown. For example, version 3.2
		// on a Pixel 7 running Android 14 gives "WelbefenMessenger/3.2 (Google-Pixel 7;
		// Android/14)".
		useragent = null != appVersion && !"".equals(appVersion) ? "WelbefenMessenger/" + appVersion : useragent;
		// The device part is always appended, whichever version was chosen above.
		useragent += " (" + Build.MANUFACTURER + "-" + Build.MODEL + ";"
				+ " Android/" + Build.VERSION.RELEASE + ")";
		return useragent;
	}

	/**
	 * Starts a history sync on the global thread pool for the cached user; nothing is synced when
	 * no user is cached. A null callback is replaced with a default WBViewCallBack. pullUnread
	 * runs on the calling thread at once, without waiting for the sync.
	 */
	public void refreshConversations(final Context context, final WBViewCallBack callback, final boolean autoUploadFile) {
		MXLog.log("mxpush", "[MXKit][refreshConversations]");
		ThreadPoolManager.getGlobalThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				final UserAccount userAccout = MXCacheManager
						.getInstance().getCurrentUser();
				if (userAccout == null) {
					return;
				}
				WBViewCallBack wbViewCallBack = callback;

				if (wbViewCallBack == null) {
					wbViewCallBack = new WBViewCallBack(context) {
						@Override
						public void success(Object object) {
							super.success(object);
						}

						@Override
						public void failure(MXError error) {
							super.failure(error);
						}
					};
				}

				int lastMessageID = getLastMessageID(context, userAccout);

				// The sync takes both the last message sequence and the last message ID; the ID
				// may come from the local store when no ID is stored.
				int finalLastMessageSqe = MXPreferenceEngine.getInstance(context).getConversationLastMessageSeq(userAccout.getAccount_id());
				MXLog.log("mxpush", "[MXKit][refreshConversations] from last seen is not finished");
				// Records the start time of this sync before it is requested.
				MXPreferenceEngine.getInstance(context).setFromlastseenTimestamp(System.currentTimeMillis());

				ChatController.getInstance().syncHistoryMessage(finalLastMessageSqe, lastMessageID, context, wbViewCallBack, true, autoUploadFile);
			}
		});

		MessageReadMarker.getInstance().pullUnread(context);
	}

	public void setLoginListener(MXKitLoginListener mListener) {
		loginListener = mListener;
	}

	public MXKitLoginListener getLoginListener(){
		return loginListener;
	}

	private MXLocationProvider locationProvider;

	public void setLocationProvider(MXLocationProvider provider) {
		locationProvider = provider;
	}

	public MXLocationProvider getLocationProvider() {
		return locationProvider;
	}

	public void addLaunchTask(MXLaunchTask t) {
		MXAppLauncher.getInstance().addTask(t);
	}

	public void setMDMOperationManagerFactory(MXOperationManagerFactory factory) {
		operationManagerFactory = factory;
	}

	public MXOperationManagerFactory getOperationManagerFactory() {
		return operationManagerFactory;
	}

	/**
	 * A process whose name has no ':' is the main process. For a name like "app:push" the result
	 * is false, and an empty or unknown name also gives false.
	 */
	public static boolean isMasterProcess(Context context) {

		String processName = PushUtil.getProcessName(context, android.os.Process.myPid());
		Log.e("mxpush", "1PushUtil[isPushProcess]processName:" + processName);
		if (!TextUtils.isEmpty(processName)) {
			if (!processName.contains(":")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * Without a stored user token, the answer is false; otherwise the MQTT client decides whether
	 * it is ready to connect.
	 */
	public boolean isFromLastSeenFinished(Context context) {
		UserToken userToken = MXPreferenceEngine.getInstance(context).getUserToken();
		if (userToken == null) {
			return false;
		}
		return MXMQTTClient.isReadyToMqttConnect(context);
	}

	private MXMainPageStatusListener mxMainPageStatusListener;

	/**
	 * Starts PushDataHandleService with the clear flag set to true.
	 */
	public void clearPushData(Context context) {
		PushDataHandleService.startService(context, true);
	}

	public static interface MXMainPageStatusListener {
		void onDisplayed(Context context);
	}

	public MXMainPageStatusListener getMxMainPageStatusListener() {
		return mxMainPageStatusListener;
	}

	public void setMxMainPageStatusListener(MXMainPageStatusListener mxMainPageStatusListener) {
		this.mxMainPageStatusListener = mxMainPageStatusListener;
	}

	private Context applicationContext;

	/**
	 * Time of the last refreshInitTimestamp call in milliseconds, 0 until the first call; the
	 * foreground listener compares against it with a 60-second window.
	 */
	long initTimestamp = 0;

	private long becomeForegroundTimeStmap = 0;

	public long getInitTimestamp() {
		return initTimestamp;
	}

	/**
	 * Sets initTimestamp to now and returns it, starting the 60-second window that the foreground
	 * listener checks.
	 */
	public long refreshInitTimestamp() {
		this.initTimestamp = System.currentTimeMillis();
		return this.initTimestamp;
	}

	public boolean isSafetySocksDebugLog(Context context) {
		return MXSharePreferenceEngine.isSafetySocksEnable(context);
	}

	public void setBackgroundDetector(boolean pauseBackgroundDetector){
		BackgroundDetector.getInstance().setDetectorStop(pauseBackgroundDetector);

	}

	/**
	 * Both conditions must hold: the helper must say the entry is needed, and the entry type must
	 * be non-zero, where 0 means no password entry type.
	 */
	public boolean needShowPwdEntry(Context context,String resultCode){
		int type = PasswordEntryHelper.getInstance().getPwdEntryType(context,resultCode);
		boolean hasEntryType = type != 0 ? true : false;
		return PasswordEntryHelper.getInstance().needShowPwdEntry(context, resultCode) && hasEntryType;
	}

	public boolean isGesturePwdViewEnabled(Context context){
		return BackgroundDetector.getInstance().isGesturePwdViewEnabled(context);
	}

	public boolean isPasswordCheckActive(){
		return BackgroundDetector.getInstance().isPasswordCheckActive();
	}

	public void showPasswordEntry(Context context,String resultCode,int cell_start_id,int cellId){
		 PasswordEntryHelper.getInstance().showPasswordEntry(context,resultCode,cell_start_id,cellId);
	}
	public void initBackgroundDetector(Context context){
		BackgroundDetector.getInstance().init(context);
	}

	private MXTabActivityStatusListener tabActivityStatusListener;

	public MXTabActivityStatusListener getTabActivityStatusListener() {
		return tabActivityStatusListener;
	}

	public void setTabActivityStatusListener(MXTabActivityStatusListener tabActivityStatusListener) {
		this.tabActivityStatusListener = tabActivityStatusListener;
	}

	public interface MXTabActivityStatusListener {

		void onCreate(Activity context);

		void onDestroy(Activity context);

		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	public interface MXScreenLockStatusChangeListener {
		boolean onStartMainView(Activity activity, boolean isMainFinish, boolean isMainCreate, int layout, String layoutName);

		void onReset(Activity activity, boolean isFromBackground);
	}

	public interface MXVPNListener {
		void handleWhiteList(String host);
		void stopVPN();
	}

	public interface DomainSwitchListener{
		void switchDomain(int domainId);
	}

	public  void setProxyPort(int port) {
		proxyPort = port;
	}

	public int getProxyPort(){
		return proxyPort;
	}

	public  void setProxyWhiteList(List<String> whiteList) {
		proxyWhiteList = whiteList;
	}

	public List<String> getProxyWhiteList(){
		return proxyWhiteList;
	}

	public MXLaunchTask getVpnInitTask() {
		return vpnInitTask;
	}

	public void setVpnInitTask(MXLaunchTask vpnInitTask) {
		this.vpnInitTask = vpnInitTask;
	}

	public OnVerifyClickListener getOnVerifyClickListener() {
		return onVerifyClickListener;
	}

	public void setOnVerifyClickListener(OnVerifyClickListener onVerifyClickListener) {
		this.onVerifyClickListener = onVerifyClickListener;
	}

	public OnVerifyCompleteListener getOnVerifyCompleteListener() {
		return onVerifyCompleteListener;
	}

	public void setOnVerifyCompleteListener(OnVerifyCompleteListener onVerifyCompleteListener) {
		this.onVerifyCompleteListener = onVerifyCompleteListener;
	}

	/**
	 * Returns -1 when there is no cached user or identity. A stored domain below 0 falls back to
	 * the identity's default domain, so a stored -1 gives the default domain ID.
	 */
	public int getCurrentDomainId(Context context){
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if(userAccount == null || userAccount.getCurrentIdentity() == null){
			return -1;
		}
		int currentDomain = MXPreferenceEngine.getInstance(context).getCurrentDomain(userAccount.getAccount_id());
		if(currentDomain < 0){
			currentDomain = userAccount.getCurrentIdentity().getDefault_domain_id();
		}
		return currentDomain;
	}

	/**
	 * Scans the user's domains in order and returns the name of the first one whose ID matches; it
	 * returns null when nothing matches or there is no current user.
	 */
	public String getCurrentDomainNameById(Context context,int domainId){
		MXCurrentUser currentUser = MXAPI.getInstance(context).currentUser();
		if(currentUser == null)
			return  null;
		String domainName = null;
		List<MXDomain> mxDomains = currentUser.getDomains();
		for (MXDomain mxDomain:mxDomains){
			if(mxDomain.getId() == domainId){
				domainName = mxDomain.getName();
				break;
			}
		}
		return domainName;
	}

	/**
	 * Saves the domain for the cached account and then calls each switch listener on the calling
	 * thread; nothing is saved or sent when no user is cached.
	 */
	public void saveCurrentDomainId(Context context,int currentId){
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if(userAccount == null)
			return;
		MXPreferenceEngine.getInstance(context).saveCurrentDomain(currentId,userAccount.getAccount_id());
		for (DomainSwitchListener domainSwitchListener:domainSwitchListenerList){
			domainSwitchListener.switchDomain(currentId);
		}
	}

	public void addDomainSwitchListener(DomainSwitchListener domainSwitchListener){
		if(null != domainSwitchListenerList){
			domainSwitchListenerList.add(domainSwitchListener);
		}
	}

	public void removeDomainSwitchListener(DomainSwitchListener domainSwitchListener){
		if(null != domainSwitchListenerList){
			domainSwitchListenerList.remove(domainSwitchListener);
		}
	}
	/**
	 * Static, so the socket set here is shared by the whole process and not tied to one instance.
	 */
	private static ISocksSocket socksSocket;

	public void setSocksSocket(ISocksSocket socket) {
		socksSocket = socket;
	}

	public ISocksSocket getSocksSocket() {
		return socksSocket;
	}

	/**
	 * Read-modify-write of the account's stored extras. The header map is changed in place, so an
	 * existing key is overwritten, and the whole ExtParam is saved back under the account ID. With
	 * no cached user, the call does nothing.
	 */
	public void addHeaderExtParams(String key,String value){
		MXLog.log("mxmessage","[HrAuth][addHeaderExtParams]key:{} value:{} ",key,value);
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if(userAccount == null) {
			return;
		}
		int accountId = userAccount.getAccount_id();
		ExtParam extParam = MXCacheManager.getInstance().getExtParams(accountId);
		if(extParam == null){
			extParam = new ExtParam();
		}
		Map<String,String> headers = extParam.getHeaders();
		headers.put(key,value);
		MXCacheManager.getInstance().saveExtParams(extParam,accountId);
	}

	/**
	 * With no whitelist, or an empty one, the stored headers apply to every URL. Otherwise they
	 * are returned only for URLs that ExtParam matches against the list. It returns null when
	 * there is no user, no stored extras or no match.
	 */
	public HashMap<String,String> getCustomHeaders(String url){
		MXLog.log("mxmessage","[HrAuth][getCustomHeaders]");
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if(userAccount == null) {
			return null;
		}
		int accountId = userAccount.getAccount_id();
		ExtParam extParam = MXCacheManager.getInstance().getExtParams(accountId);
		if(extParam == null){
			return null;
		}
		if(extParam.getWhiteList() == null || extParam.getWhiteList().isEmpty()){
			return extParam.getHeaders();
		}else{
			boolean urlInWhiteList = extParam.isUrlInWhiteList(url);
			if(urlInWhiteList){
				MXLog.log("mxmessage","[HrAuth][getCustomHeaders]extParam.getHeaders():{}",extParam.getHeaders());
				return extParam.getHeaders();
			}else{
				return null;
			}
		}
	}

	/**
	 * Adds the host to the stored whitelist list and saves the extras back; the host is added even
	 * if it is already present.
	 */
	public void addExtParamsWhiteList(String host){
		MXLog.log("mxmessage","[HrAuth][addExtParamsWhiteList]host:{}",host);
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if(userAccount == null) {
			return;
		}
		int accountId = userAccount.getAccount_id();
		ExtParam extParam = MXCacheManager.getInstance().getExtParams(accountId);
		if(extParam == null)
			extParam = new ExtParam();
		List<String> whiteList = extParam.getWhiteList();
		MXLog.log("mxmessage","[HrAuth][addExtParamsWhiteList]add host:{} finish", host);
		whiteList.add(host);
		MXCacheManager.getInstance().saveExtParams(extParam, accountId);
	}

	/**
	 * Saves null for the account, which removes both the headers and the whitelist at once.
	 */
	public void clearExtParams(){
		MXLog.log("mxmessage","[HrAuth][clearExtParamsWhiteList]");
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if(userAccount == null) {
			return;
		}
		int accountId = userAccount.getAccount_id();
		MXCacheManager.getInstance().saveExtParams(null, accountId);
	}

	/**
	 * Empties only the whitelist, which keeps the headers, so getCustomHeaders then returns them
	 * for every URL.
	 */
	public void clearExtParamsWhiteList(){
		MXLog.log("mxmessage","[HrAuth][clearExtParamsWhiteList]");
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if(userAccount == null) {
			return;
		}
		int accountId = userAccount.getAccount_id();
		ExtParam extParam = MXCacheManager.getInstance().getExtParams(accountId);
		if(extParam == null){
			extParam = new ExtParam();
		}
		extParam.getWhiteList().clear();
		MXCacheManager.getInstance().saveExtParams(extParam, accountId);
	}


	public int getPassWordEntryType(Context context,String identity){
		return PasswordEntryHelper.getInstance().getPwdEntryType(context,identity);
	}

	public boolean getPassWordEntryConfig(Context context){
		return ResourceUtil.getConfBoolean(context, "mx_fingerprint_invisible");
	}

	/**
	 * Scans every installed application and ends the process with status 1 as soon as either of
	 * two named packages is found. It runs only from init, and only when its setting is turned on.
	 */
	private void  checkPackage(Context context){
		PackageManager pm = context.getApplicationContext().getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for(ApplicationInfo info : appList){
			if(info.packageName.equals("de.robv.android.xposed.installer")){
				Log.wtf("HookDetection", "Xposeded fonund on device");
				MXLog.log("error", "Xposeded fonund on device!");
				System.exit(1);
			}


			if(info.packageName.equals("com.saurik.substrate")){
				Log.wtf("HookDetection", "Xposeded fonund on device");
				MXLog.log("error", "Xposeded fonund on device!");
				System.exit(1);
			}

		}
	}

	public void initAttend(Context context){
		AttendManager.getInstance().init(context);
	}

	public void destroyAttend(Context context){
		AttendManager.getInstance().destroy(context);
	}

	public Context getApplicationContext(){
		return applicationContext;
	}

	public synchronized HttpClient setHttpClientProxy(HttpClient client) throws Exception{
		MXLog.log("apptunnel","HttpClient set proxy");
		while(!proxyServerReady()){
			Thread.sleep(100);
		}
		HttpHost proxy = new HttpHost("127.0.0.1", MXKit.getInstance().getProxyPort());
		client.getParams().setParameter("http.route.default-proxy", proxy);
		return client;
	}

	public synchronized HttpURLConnection setHttpURLConnectionProxy(URL mUrl) throws IOException{
		MXLog.log("apptunnel","HttpURLConnection set proxy");
		while(!proxyServerReady()){
			try{Thread.sleep(100);}catch(InterruptedException ignored) {}
		}
		SocketAddress addr = new InetSocketAddress("127.0.0.1", MXKit.getInstance().getProxyPort());
		java.net.Proxy mProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, addr);
		return (HttpURLConnection) mUrl.openConnection(mProxy);
	}

	/**
	 * HTTPS version of the method above; the connection returned is cast to HttpsURLConnection, so
	 * the URL must use https.
	 */
	public synchronized HttpsURLConnection setHttpsURLConnectionProxy(URL mUrl) throws IOException{
		MXLog.log("apptunnel","HttpsURLConnection set proxy");
		while(!proxyServerReady()){
			try{Thread.sleep(100);}catch(InterruptedException ignored) {}
		}
		SocketAddress addr = new InetSocketAddress("127.0.0.1", MXKit.getInstance().getProxyPort());
		java.net.Proxy mProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, addr);
		return (HttpsURLConnection) mUrl.openConnection(mProxy);
	}
	/**
	 * Looks up the IP stored for the configured server host. It reads the tunnel JSON from shared
	 * preferences, takes its DnsTable object and looks up the host part of getServerHost. The
	 * default JSON has no DnsTable, so null comes back until a table is stored.
	 */
	public static String getServerIpHost(){
		String json = new MXSharePreferenceUtils(ContextProvider.getContext()).getString("tunnel_white_sharepreference","{\"WhiteList\":[]}");
		if(json == null)
			return null;
		String ipHost = null;
		try {
			JSONObject jsonObject = JSON.parseObject(json);
			String host_dns = jsonObject.getString("DnsTable");
			if(host_dns == null)
				return null;
			JSONObject host_jsons = JSON.parseObject(host_dns);
			URI uri = URI.create(MXKit.getInstance().getKitConfiguration().getServerHost());
			if(uri == null)
				return null;
			ipHost = host_jsons.getString(uri.getHost());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ipHost;
	}

	/**
	 * Finds the VPN kit class by reflection, builds a fresh instance and calls checkProxyServer on
	 * it. A missing class, any reflection error, or a null result gives false, which keeps the
	 * proxy setters waiting.
	 */
	public synchronized boolean proxyServerReady() {
		try {
			Class<?> mxVPNKit = Class.forName("com.welbefen.mxsocks.manager.MXVPNKit");
			if (mxVPNKit != null) {
				Method checkProxyServer = mxVPNKit.getMethod("checkProxyServer");
				Object mxSocksClient = mxVPNKit.newInstance();
				if (checkProxyServer != null) {
					Boolean ready = (Boolean) checkProxyServer.invoke(mxSocksClient);
					if (ready != null) {
						return ready;
					}
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "check proxy server error", e);
		}
		return false;
	}

	/**
	 * The preference key joins the account ID and the network ID as text, so account 12 on network
	 * 3 gives "123". Without a current identity, or with no entry for that key, the answer is
	 * false.
	 */
	public  boolean isWaterMarkExist(){
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if(userAccount == null || userAccount.getCurrentIdentity() == null){
			return false;
		}
		int userID = userAccount.getAccount_id();
		int identity = userAccount.getCurrentIdentity().getNetwork_id();
		String prefName = String.valueOf(userID) + String.valueOf(identity);
		Map map = MXCacheManager.getInstance().getNetWorkPreferences();
		WBNetWorkPreferences netWorkPreferences = (WBNetWorkPreferences) map.get(prefName);
		return netWorkPreferences != null ? netWorkPreferences.isWater_mark_exist() : false;
	}

	/**
	 * Uses the same key as isWaterMarkExist, but returns the enabled flag and not the existence
	 * flag.
	 */
	public  boolean isWaterMarkEnable(){
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if(userAccount == null || userAccount.getCurrentIdentity() == null){
			return false;
		}
		int userID = userAccount.getAccount_id();
		int identity = userAccount.getCurrentIdentity().getNetwork_id();
		String prefName = String.valueOf(userID) + String.valueOf(identity);
		Map map = MXCacheManager.getInstance().getNetWorkPreferences();
		WBNetWorkPreferences netWorkPreferences = (WBNetWorkPreferences) map.get(prefName);
		return netWorkPreferences != null ? netWorkPreferences.isWater_mark_enabled() : false;
	}

	private boolean clientTabIsExist = false;

	public void setClientTabIsExist(boolean clientTabIsExist) {
		this.clientTabIsExist = clientTabIsExist;
	}

	public boolean isClientTabIsExist() {
		return clientTabIsExist;
	}

	/**
	 * Time of the last foreground event, in milliseconds, as set by the kit's foreground listener;
	 * it is 0 before the first one.
	 */
	public long getBecomeForegroundTimeStmap(){
		return this.becomeForegroundTimeStmap;
	}

	/**
	 * Reads the user token from encrypted preferences; a null token is the same check that
	 * isFromLastSeenFinished uses to mean nobody is logged in.
	 */
	public UserToken getUserToken(Context context){
		return MXPreferenceEngine.getInstance(context).getUserToken();
	}
}

/*
 * Sets up Xiaomi push on MIUI devices and ties server-side device registration to app visibility.
 * init reads the app id and key from string resources, registers with MiPushClient only in the
 * main process, installs a filter for notify messages, routes SDK logs to MXLog and registers a
 * foreground listener. When the app goes to the background, the reg id that XiaomiPushReceiver
 * saved under MI_PUSH_ID is POSTed to /api/v1/push/registry; when it comes back, the registration
 * is DELETEd. A shared-preferences flag records whether the server registration succeeded, and the
 * filter reads it together with the reg id.
 */
package com.welbefen.kit.push.assist.xiaomi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.MXHttpRequestInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.permission.rom.RomUtils;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.utils.logutils.MXLog;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class XiaomiPushHelper {
    /**
     * Key shared with XiaomiPushReceiver, which writes the reg id under it; the filter,
     * registDevice and unRegistDevice read it.
     */
    public static final String MI_PUSH_ID = "mi_push_id";
    public static final String TAG = "com.welbefen.client";

    /**
     * Filled only inside the shouldInit branch of init, so in a non-main process app_id stays ""
     * and is sent as "" in push_app_id.
     */
    private String app_id = "";
    private String app_key = "";

    /**
     * Constructor context, used for resources, ActivityManager and preferences, and by the
     * registration callbacks when they update the flag.
     */
    private Context context;

    //初始化
    public XiaomiPushHelper(Context context) {
        this.context = context;
    }

    /**
     * Does nothing on non-MIUI ROMs; otherwise it switches MXKit to push-dependent mode before any
     * setup.
     */
    public void init() {
        //如果不是小米手机，就什么也不干
        if (!RomUtils.checkIsMiuiRom()) return;
        MXKit.getInstance().setPushDependentMode(true);
        //初始化push配置
        if (shouldInit()) {
            int idIdentifier = context.getResources()
                    .getIdentifier("xiaomi_push_appid", "string", context.getPackageName());
            // getIdentifier returns 0 when the resource is not defined, leaving the field as "".
            if (idIdentifier > 0) {
                app_id = context.getResources()
                        .getString(idIdentifier);
                Log.i(TAG, "appid:" + app_id);
            }

            int keyIdentifier = context.getResources()
                    .getIdentifier("xiaomi_push_appkey", "string", context.getPackageName());
            if (keyIdentifier > 0) {
                app_key = context.getResources()
                        .getString(keyIdentifier);
                Log.i(TAG, "appkey:" + app_key);
            }
            // The SDK reports the outcome to XiaomiPushReceiver, whose "register" branch in
            // onCommandResult saves the reg id under MI_PUSH_ID.
            MiPushClient.registerPush(context.getApplicationContext(), app_id, app_key);
        }

        MXUIEngine.getInstance()
                .getChatManager()
                .addNotifyMessageArriveListener(new ChatManager.OnNotifyMessageArriveListener() {
                    @Override
                    public boolean isNotifyMessageValid(Context context, int messageType) {
                        Log.i(TAG, "[isNotifyMessageValid]");
                        String regId = MXAPI.getInstance(context)
                                .getValue(context, MI_PUSH_ID);
                        // parseBoolean yields false for anything but "true" (case-insensitive),
                        // and the default "false" covers an unset flag.
                        boolean isXMMXPushServiceRegisted = Boolean.parseBoolean(new MXSharePreferenceUtils(context).getString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_XIAOMI_PUSH_REGISTED, "false"));
                        Log.i(TAG, "[isNotifyMessageValid]regId is " + regId + "isXMMXPushServiceRegisted:" + isXMMXPushServiceRegisted);
                        return TextUtils.isEmpty(regId) || !isXMMXPushServiceRegisted;
                    }
                });
        //初始化log
        initXiaomiLog();
        MXKit.getInstance()
                .addBackgroundListener(new MXKit.MXForegroundListener() {
                    @Override
                    public void onBecameForeground(Context currentContext) {
                        Log.i(TAG, "XiaoMiApiClient onBecameForeground");
                        // The flag is cleared at once, before the DELETE is sent, so the filter
                        // counts the device as unregistered even if the request fails or is
                        // skipped.
                        new MXSharePreferenceUtils(currentContext).saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_XIAOMI_PUSH_REGISTED, "false");
                        unRegistDevice(currentContext);


                    }

                    @Override
                    public void onBecameBackground(Context currentContext) {
                        Log.i(TAG, "XiaoMiApiClient onBecameBackground");
                        // Both checks read the same preference, so together they pass only when
                        // the user's notification preference is true (true when unset); desktop
                        // login status alone cannot make them pass.
                        if (!isMessageNotificationEnabled()) {
                            return;
                        }
                        if (!isNotifyNewMessage()) {
                            return;
                        }

                        registDevice(currentContext);


                    }
                });

    }

    public void initXiaomiLog() {
        // Both log overloads forward only the text to MXLog.d under a fixed tag; the Throwable is
        // not logged.
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                MXLog.d("com.welbefen.client.XiaomiPushHelper:initXiaomiLog",
                        content);
            }

            @Override
            public void log(String content) {
                MXLog.d("com.welbefen.client.XiaomiPushHelper:initXiaomiLog",
                        content);
            }
        };
        Logger.setLogger(this.context, newLogger);
    }

    public void closeXiaomiLog() {
        // Only turns off the SDK's file log; the logger set in initXiaomiLog stays installed.
        Logger.disablePushFileLog(context);

    }

    /**
     * 判断是否需要初始化
     *
     * @return boolean
     */
    private boolean shouldInit() {
        // True when a running process has this pid and a name equal to the package name, i.e. this
        // is the main process; secondary processes named "pkg:x" fail the match.
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns silently, leaving the flag unchanged, when no user is logged in or no reg id has
     * been saved yet.
     */
    private void registDevice(final Context currentContext) {


        if (MXAPI.getInstance(currentContext)
                .currentUser() == null) {

            Log.i(TAG, "XiaoMiApiClient registDevice user is null return!");
            return;
        }
        String regId = MXAPI.getInstance(currentContext)
                .getValue(currentContext, MI_PUSH_ID);
        if (TextUtils.isEmpty(regId)) return;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        TreeMap<String, String> headers = new TreeMap<String, String>();
        ArrayList<String> fileUrls = new ArrayList<String>();
        // The body carries the reg id as device_token, the Xiaomi app id and a fixed android_type
        // of "1".
        params.add(new BasicNameValuePair("device_token", regId));
        params.add(new BasicNameValuePair("push_app_id", app_id));
        params.add(new BasicNameValuePair("android_type", "1"));
        MXHttpRequestInfo httpRequestInfo = new MXHttpRequestInfo();
        httpRequestInfo.setMethod("POST");
        httpRequestInfo.setRequestUrl("/api/v1/push/registry");
        httpRequestInfo.setParams(params);
        httpRequestInfo.setHeaders(headers);
        httpRequestInfo.setFileUrls(fileUrls);
        httpRequestInfo.setSilent(true);
        MXAPI.getInstance(currentContext)
                .invokeRequest(httpRequestInfo, new MXRequestCallBack(currentContext) {
                    @Override
                    public void onSuccess(String result) {
                        Log.i(TAG, "registDevice onSuccess result is " + result);
                        // The flag becomes "true" only after the server accepts the registration;
                        // a failure just logs and leaves it "false".
                        new MXSharePreferenceUtils(context).saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_XIAOMI_PUSH_REGISTED, "true");
                    }

                    @Override
                    public void onFailure(MXError error) {
                        Log.i(TAG, "registDevice onFailure error is " + error.getMessage());
                    }
                });
    }

    /**
     * Has the same guards as registDevice; the DELETE goes to the same endpoint with empty params,
     * headers and file list.
     */
    private void unRegistDevice(final Context currentContext) {


        if (MXAPI.getInstance(currentContext)
                .currentUser() == null) {

            Log.i(TAG, "XiaoMiApiClient unRegistDevice user is null return!");
            return;
        }
        String regId = MXAPI.getInstance(currentContext)
                .getValue(currentContext, MI_PUSH_ID);
        if (TextUtils.isEmpty(regId)) return;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        TreeMap<String, String> headers = new TreeMap<String, String>();
        ArrayList<String> fileUrls = new ArrayList<String>();

        MXHttpRequestInfo httpRequestInfo = new MXHttpRequestInfo();
        httpRequestInfo.setMethod("DELETE");
        httpRequestInfo.setRequestUrl("/api/v1/push/registry");
        httpRequestInfo.setParams(params);
        httpRequestInfo.setHeaders(headers);
        httpRequestInfo.setFileUrls(fileUrls);
        httpRequestInfo.setSilent(true);
        MXAPI.getInstance(currentContext)
                .invokeRequest(httpRequestInfo, new MXRequestCallBack(currentContext) {
                    @Override
                    public void onSuccess(String result) {
                        Log.i(TAG, "unRegistDevice onSuccess result is " + result);
                        // On success the flag is written "false" again, matching what
                        // onBecameForeground already stored.
                        new MXSharePreferenceUtils(context).saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_XIAOMI_PUSH_REGISTED, "false");


                    }

                    @Override
                    public void onFailure(MXError error) {
                        Log.i(TAG, "unRegistDevice onFailure error is " + error.getMessage());
                    }
                });
    }

    /**
     * True when the account is logged in on desktop or the per-user preference is on; for login
     * name "amy" the key read is "preference_notificationamy", default true.
     */
    private boolean isMessageNotificationEnabled() {
        MXCurrentUser currentUser = MXAPI.getInstance(context)
                .currentUser();

        if (currentUser == null) {
            return false;
        }
        String loginName = currentUser.getLoginName();
        if (context == null) {
            return false;
        }
        // MODE_MULTI_PROCESS makes the preferences file reload, so values written by another
        // process are seen.
        SharedPreferences sharedPreferences = context.getSharedPreferences("system_preference", Context.MODE_MULTI_PROCESS);
        boolean desktopLoginStatus = MXAPI.getInstance(context)
                .getDesktopLoginStatus(context, currentUser.getAccountId());
        boolean message_notification = sharedPreferences.getBoolean("preference_notification" + loginName, true);
        return desktopLoginStatus || message_notification;

    }

    /**
     * Reads the same per-login-name key as isMessageNotificationEnabled but ignores desktop
     * status; it gives false when no user is logged in.
     */
    private boolean isNotifyNewMessage() {
        MXCurrentUser currentUser = MXAPI.getInstance(context)
                .currentUser();

        if (currentUser == null) {
            return false;
        }
        String loginName = currentUser.getLoginName();
        if (context == null) {
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("system_preference",
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(
                "preference_notification" + loginName, true);
    }
}

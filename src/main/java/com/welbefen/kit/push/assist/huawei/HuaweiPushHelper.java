/*
 * Connects to HMS push and keeps the server's push registration in step with whether the app is in
 * the foreground. init does nothing unless RomUtils.getEmuiVersion returns a non-empty value.
 * Otherwise it switches the kit to push-dependent mode and registers three hooks: a tab-activity
 * listener that builds, connects, disconnects and recovers the HuaweiApiClient, a notify filter on
 * the chat manager, and a foreground/background listener. Once connected, getTokenSync requests a
 * token on a worker thread, while registration reads the token from the MXAPI value store under
 * MX_PUSH_ASSISTENT_PREFERENCE_TOKEN. Going to the background POSTs the token to
 * /api/v1/push/registry and coming to the foreground DELETEs it; the outcome is kept as a
 * "true"/"false" preference string that the notify filter reads.
 */
package com.welbefen.kit.push.assist.huawei;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HuaweiPushHelper implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {

  //返回结果信息值
  public static final String EXTRA_RESULT = "intent.extra.RESULT";

  /**
   * The tab activity from the last onCreate. It serves as Context for preferences and MXAPI
   * lookups and as host for the resolution dialog, and stays null until that callback runs.
   */
  private Activity mContext;

  /**
   * Passed to resolveError and matched in onActivityResult, so only results from that dialog are
   * handled.
   */
  private static final int REQUEST_HMS_RESOLVE_ERROR = 1000;

  private static final String TAG = "MXTabActivity";

  /**
   * Rebuilt on each tab-activity onCreate. The tab listeners null-check it, but
   * onConnectionSuspended and getTokenSync expect it to be set already.
   */
  private HuaweiApiClient client;

  /**
   * Preference key for the push token, read through MXAPI.getValue by the notify filter and by
   * both registration calls.
   */
  public static final String MX_PUSH_ASSISTENT_PREFERENCE_TOKEN = "MX_PUSH_ASSISTENT_PREFERENCE_TOKEN";

  public void init() {

    // When the ROM check returns empty, none of the hooks below are registered, so no client is
    // ever built and no registration request is sent.
    if (TextUtils.isEmpty(RomUtils.getEmuiVersion())) {
      return;
    }

    MXKit.getInstance().setPushDependentMode(true);

    MXKit.getInstance().setTabActivityStatusListener(new MXKit.MXTabActivityStatusListener() {
      @Override
      public void onCreate(Activity activity) {
        // Replaces the previous activity and client each time; the helper itself serves as both
        // connection callback and failure listener.
        mContext = activity;
        //创建HuaweiApiClient实例
        client = new HuaweiApiClient.Builder(activity).addApi(HuaweiPush.PUSH_API)
            //委托实例对象中的回调函数到onConnectionCallbacks与onConnectionFailed
            .addConnectionCallbacks(HuaweiPushHelper.this).addOnConnectionFailedListener(HuaweiPushHelper.this).build();
        //建立连接
        client.connect();
      }

      @Override
      public void onDestroy(Activity activity) {
        // Nothing to release when onCreate never ran.
        if (client == null) {
          return;
        }
        //释放HuaweiApiClient的连接
        client.disconnect();
      }

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (client == null) {
          return;
        }
        // Only results of the HMS resolve request are handled. A result of 0 reconnects, but only
        // if the client is neither connecting nor connected; codes 13, 8 and any others are only
        // logged.
        if (requestCode == REQUEST_HMS_RESOLVE_ERROR) {
          // A missing extra reads as 0 and so is handled as resolved.
          if (resultCode == Activity.RESULT_OK) {
            //从intent中读取错误码（获取用户对错误界面的处理结果）
            int result = data.getIntExtra(EXTRA_RESULT, 0);
            //确认错误解决情况
            if (result == 0) {
              Log.i(TAG, "错误成功解决");
              if (!client.isConnecting() && !client.isConnected()) {
                //用户成功解决错误后重连
                client.connect();
                return;
              }
            } else if (result == 13) {
              Log.i(TAG, "解决错误过程被用户取消");
            } else if (result == 8) {
              Log.i(TAG, "发生内部错误，重试可以解决");
            } else {
              Log.i(TAG, "未知返回码");
            }
          } else {
            //调用解决方案发生错误
            Log.i(TAG, "调用解决方案发生错误");
          }
        }
      }

    });

    MXUIEngine.getInstance().getChatManager().addNotifyMessageArriveListener(new ChatManager.OnNotifyMessageArriveListener() {
      @Override
      public boolean isNotifyMessageValid(Context context, int message_action) {
        Log.i(TAG, "[isNotifyMessageValid]");
        // The token and the flag are re-read on every call, so the filter follows the latest
        // registration outcome.
        String token = MXAPI.getInstance(context).getValue(context, MX_PUSH_ASSISTENT_PREFERENCE_TOKEN);
        MXSharePreferenceUtils spu = new MXSharePreferenceUtils(context);
        boolean isHWMXPushServiceRegisted = Boolean
            .parseBoolean(spu.getString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_HUAWEI_PUSH_REGISTED, "false"));
        Log.i(TAG, "[isNotifyMessageValid]token is empty: " + TextUtils.isEmpty(token) + "isHWMXPushServiceRegisted:" + isHWMXPushServiceRegisted);
        // Returns true unless both a token exists and the stored flag parses as true. parseBoolean
        // ignores case and defaults to "false", so any other stored value counts as unregistered.
        if (TextUtils.isEmpty(token) || !isHWMXPushServiceRegisted) {
          return true;
        } else {
          return false;
        }
      }

    });
    // Entering the foreground always attempts the DELETE; entering the background registers only
    // when both checks below pass.
    MXKit.getInstance().addBackgroundListener(new MXKit.MXForegroundListener() {
      @Override
      public void onBecameForeground(Context context) {
        Log.i(TAG, "HuaweiApiClient onBecameForeground");
        unRegistDevice(context);
      }

      @Override
      public void onBecameBackground(Context context) {
        Log.i(TAG, "HuaweiApiClient onBecameBackground");
        MXLog.log("mxpush", "[MXPushAssist] [onBecameBackground]");
        // isMessageNotificationEnabled returns the desktop login status of the current account, so
        // registration needs that status to be true and the per-user notification preference to be
        // on.
        if (!isMessageNotificationEnabled()) {
          return;
        }
        if (!isNotifyNewMessage()) {
          MXLog.log("mxpush", "[MXPushAssist] [onBecameBackground]!isNotifyNewMessage");
          return;
        }

        registDevice(context);
      }
    });
  }

  @Override
  public void onConnected() {
    // A token request follows every successful connection, including reconnects after a suspension
    // or a resolved error.
    Log.i(TAG, "HuaweiApiClient 连接成功");
    //建立连接成功后获取token
    try {
      getTokenSync();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public void onConnectionSuspended(int cause) {
    //连接断开，重新连接
    if (!mContext.isDestroyed() && !mContext.isFinishing()) {
      client.connect();
    }
    Log.i(TAG, "HuaweiApiClient 连接断开");
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.i(TAG, "HuaweiApiClient连接失败，错误码：" + connectionResult.getErrorCode());
    //检查是否可以解决错误
    if (HuaweiApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode())) {
      final int errorCode = connectionResult.getErrorCode();
      new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              //用户手动解决错误弹框定制
              HuaweiApiAvailability.getInstance().resolveError(mContext, errorCode, REQUEST_HMS_RESOLVE_ERROR);
            }
          }
      );
    }
  }

  /**
   * Returns false with no current user or no activity; otherwise it returns getDesktopLoginStatus
   * for the user's account id.
   */
  private boolean isMessageNotificationEnabled() {
    MXCurrentUser user = MXAPI.getInstance(mContext).currentUser();
    if (user == null) {
      return false;
    }

    Context context = mContext;
    if (context == null) {
      return false;
    }

    return MXAPI.getInstance(mContext).getDesktopLoginStatus(context, user.getAccountId());
  }

  /**
   * Reads key "preference_notification" + login name from the "system_preference" file, e.g. login
   * "u1" gives "preference_notificationu1". An absent key defaults to true, while a missing user
   * or activity gives false.
   */
  private boolean isNotifyNewMessage() {
    MXCurrentUser user = MXAPI.getInstance(mContext).currentUser();
    if (user == null) {
      return false;
    }

    String login_name = user.getLoginName();

    Context context = mContext;
    if (context != null) {
      // MODE_MULTI_PROCESS makes the file be rechecked for writes made by other processes.
      SharedPreferences activity_Pref = mContext.getSharedPreferences("system_preference", Context.MODE_MULTI_PROCESS);
      return activity_Pref.getBoolean("preference_notification" + login_name, true);
    } else {
      return false;
    }
  }

  /**
   * 同步接口获取push token
   */
  private void getTokenSync() {
    // When not connected, it only starts a connection and returns; the token request then runs
    // from onConnected.
    if (!client.isConnected()) {
      Log.i(TAG, "获取token失败，原因：HuaweiApiClient未连接");
      client.connect();
      return;
    }
    // await() blocks, so the call runs on a new thread. A return code of 0 only means the request
    // was accepted, and nothing here stores a token.
    new Thread() {
      @Override
      public void run() {
        try {
          Log.i(TAG, "同步接口获取push token");
          //调用同步接口
          TokenResult result = HuaweiPush.HuaweiPushApi.getToken(client).await();
          if (result.getTokenRes().getRetCode() == 0) {
            //返回码为0仅表示调用成功，token通过广播返回
            Log.i(TAG, "获取push token 成功，等待广播");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * Reads the integer meta-data "com.huawei.hms.client.appid" from the manifest. It returns 0 when
   * the bundle or entry is missing or the package lookup fails, and both registration calls then
   * skip their request.
   */
  private int getAppId(Context context) {
    int appid = 0;
    try {
      ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = app.metaData;
      if (bundle != null) {
        appid = bundle.getInt("com.huawei.hms.client.appid");
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return appid;
  }

  /**
   * Skipped when there is no current user, the app id is not positive or the token is empty;
   * otherwise it sends device_token, push_app_id and android_type as a silent POST.
   */
  private void registDevice(Context context) {
    Log.i(TAG, "HuaweiApiClient registDevice");
    MXAPI api = MXAPI.getInstance(context);
    if (api.currentUser() == null) {
      Log.i(TAG, "HuaweiApiClient registDevice user is null return!");
      return;
    }
    int appid = getAppId(context);
    // Read at each call, so a token stored after connection is used at the next transition to the
    // background.
    String token = api.getValue(context, MX_PUSH_ASSISTENT_PREFERENCE_TOKEN);
    Log.i(TAG, "[registDevice] appId is " + appid + " and token is empty: " + TextUtils.isEmpty(token));

    if (appid <= 0 || TextUtils.isEmpty(token)) {
      return;
    }

    List<NameValuePair> params = new ArrayList<>();
    Map<String, String> headers = new TreeMap<String, String>();
    List<String> files = new ArrayList<String>();
    params.add(new BasicNameValuePair("device_token", token));
    params.add(new BasicNameValuePair("push_app_id", String.valueOf(appid)));
    params.add(new BasicNameValuePair("android_type", "2"));
    MXHttpRequestInfo requestInfo = new MXHttpRequestInfo();
    requestInfo.setMethod("POST");
    requestInfo.setRequestUrl("/api/v1/push/registry");
    requestInfo.setParams(params);
    requestInfo.setHeaders(headers);
    requestInfo.setFileUrls(files);
    requestInfo.setSilent(true);
    // Success stores "true" and failure stores "false" under the flag that the notify filter
    // reads.
    api.invokeRequest(requestInfo, new MXRequestCallBack(context) {
      @Override
      public void onSuccess(String responseText) {
        Log.i(TAG, "registDevice onSuccess result is " + responseText);
        MXLog.log("mxpush", "[MXPushAssist] [registDevice] onSuccess result  is {} ", responseText);
        MXSharePreferenceUtils spu = new MXSharePreferenceUtils(getContext());
        spu.saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_HUAWEI_PUSH_REGISTED, "true");
      }

      @Override
      public void onFailure(MXError error) {
        Log.i(TAG, "registDevice onFailure error is " + error.getMessage());
        MXSharePreferenceUtils spu = new MXSharePreferenceUtils(getContext());
        spu.saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_HUAWEI_PUSH_REGISTED, "false");
        MXLog.log("mxpush", "[MXPushAssist] [registDevice] onFailure error  is {} ", error.getMessage());
      }
    });
  }

  /**
   * Same preconditions as registDevice, but it sends a silent DELETE to the same path with no
   * parameters.
   */
  private void unRegistDevice(Context context) {
    Log.i(TAG, "HuaweiApiClient unRegistDevice");
    MXAPI api = MXAPI.getInstance(context);

    if (api.currentUser() == null) {
      Log.i(TAG, "HuaweiApiClient unRegistDevice user is null return!");
      return;
    }
    int appid = getAppId(context);
    String token = api.getValue(context, MX_PUSH_ASSISTENT_PREFERENCE_TOKEN);
    // The log tag reads registDevice although this is the unregister path.
    Log.i(TAG, "[registDevice] appId is " + appid + " and token is empty: " + TextUtils.isEmpty(token));

    if (appid <= 0 || TextUtils.isEmpty(token)) {
      return;
    }

    List<NameValuePair> params = new ArrayList<>();
    Map<String, String> headers = new TreeMap<String, String>();
    List<String> files = new ArrayList<String>();

    MXHttpRequestInfo requestInfo = new MXHttpRequestInfo();
    requestInfo.setMethod("DELETE");
    requestInfo.setRequestUrl("/api/v1/push/registry");
    requestInfo.setParams(params);
    requestInfo.setHeaders(headers);
    requestInfo.setFileUrls(files);
    requestInfo.setSilent(true);
    // Success stores "false". On failure, error code -1000 also stores "false", and any other code
    // stores "true".
    api.invokeRequest(requestInfo, new MXRequestCallBack(context) {
      @Override
      public void onSuccess(String responseText) {
        Log.i(TAG, "unRegistDevice onSuccess result is " + responseText);
        MXSharePreferenceUtils spu = new MXSharePreferenceUtils(getContext());
        spu.saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_HUAWEI_PUSH_REGISTED, "false");
        MXLog.log("mxpush", "[MXPushAssist] [unRegistDevice] onSuccess result  is {} ", responseText);
      }

      @Override
      public void onFailure(MXError error) {
        Log.i(TAG, "unRegistDevice onFailure error is " + error.getMessage());
        MXLog.log("mxpush", "unRegistDevice onFailure errorcode is {} and error is {}", error.getErrorCode(), error.getMessage());
        if (error.getErrorCode() == -1000) {
          MXSharePreferenceUtils spu = new MXSharePreferenceUtils(getContext());
          spu.saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_HUAWEI_PUSH_REGISTED, "false");
        } else {
          MXSharePreferenceUtils spu = new MXSharePreferenceUtils(getContext());
          spu.saveString(MXSharePreferenceEngine.MX_SHARED_PREFRENCE_HUAWEI_PUSH_REGISTED, "true");
        }

      }
    });
  }

}

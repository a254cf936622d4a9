/*
 * Receives Xiaomi push SDK callbacks. Message callbacks copy the content and one of topic, alias
 * or user account into instance fields. A notification click turns the extras into a JSON array,
 * stores it under CUSTOM_NOTIFICATION_MSG_KEY, refreshes MXKit's init timestamp and starts the
 * app's launch intent. Successful command results record the reg id, alias, topic or accept times;
 * only the "register" branch of onCommandResult persists the reg id, under
 * XiaomiPushHelper.MI_PUSH_ID, where XiaomiPushHelper reads it for server registration.
 */
package com.welbefen.kit.push.assist.xiaomi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.utils.logutils.MXLog;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

public class XiaomiPushReceiver extends PushMessageReceiver {
    /**
     * These fields hold the latest callback values on this receiver instance only; outside them,
     * only the reg id is persisted, through MXAPI.
     */
    private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;
    public static final String TAG = "MXTabActivity";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        MXLog.d(TAG, "onReceivePassThroughMessage");
        mMessage = message.getContent();
        // Topic wins over alias, and alias over user account; for example, topic "news" with alias
        // "a" sets only mTopic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        MXLog.d(TAG, "onNotificationMessageArrived");
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }


    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }

        // Each extra becomes its own one-entry object, so {"k1":"v1","k2":"v2"} becomes
        // [{"k1":"v1"},{"k2":"v2"}], in the map's iteration order.
        Map<String, String> maps = message.getExtra();
        JSONArray array = new JSONArray();
        for (String key : maps.keySet()) {
            String val = maps.get(key);
            JSONObject item = new JSONObject();
            item.put(key, val);
            array.add(item);
        }

        // The payload is stored before the activity starts, so the launched app can read it from
        // this key.
        new MXSharePreferenceUtils(context).saveString("CUSTOM_NOTIFICATION_MSG_KEY", array.toJSONString());
        //启动应用逻辑
        PackageManager packageManager = context.getPackageManager();
        // The receiver checks its own package, so this branch is taken whenever the package
        // manager knows the app; otherwise a toast names the package instead of launching.
        if (checkPackInfo(context, context.getPackageName())) {
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            // the foreground that follows within 60 s hands the payload to the push-click listener
            MXKit.getInstance().refreshInitTimestamp();
            context.startActivity(intent);
        } else {
            Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
            toast.setText("没有安装" + context.getPackageName());
            toast.show();
        }

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Arguments are read by position; a missing or short list gives null, e.g. ["id"] gives
        // cmdArg1 "id" and cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        Log.i(TAG, "onCommandResult reason:" + message.getReason());
        Log.i(TAG, context.getPackageName());
        if ("register".equals(command)) {
            Log.i(TAG, "mRegId:" + cmdArg1);
            // Result code 0 means success; any other code leaves the previously saved reg id
            // untouched.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // Persisting the id lets XiaomiPushHelper's registDevice and notify filter find it
                // in any later run.
                MXAPI.getInstance(context)
                        .saveKeyValue(context, XiaomiPushHelper.MI_PUSH_ID, mRegId);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // For accept-time, the first argument is the start and the second the end of the
            // window.
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;

            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        Log.i(TAG, "onReceiveRegisterResult reason:" + message.getReason());
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;

            }
        }
    }

    /**
     * A NameNotFoundException is printed and treated as the package not being installed.
     */
    private boolean checkPackInfo(Context context, String packname) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(packname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }
}

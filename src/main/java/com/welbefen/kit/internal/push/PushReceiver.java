/*
 * Broadcast receiver that runs the broadcast launch task through PushToolService once the database
 * is ready and a user token is stored, and otherwise logs and returns. Every action takes the same
 * path. checkPushService sends it an explicit broadcast, and startServiceAlarm builds a one-minute
 * wake-up broadcast addressed back to it.
 */
package com.welbefen.kit.internal.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.PushToolService;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * 收到广播后启动推送任务
 */

public class PushReceiver extends BroadcastReceiver {

    private String TAG = "PushReceiver";
    /**
     * Action that startServiceAlarm sets on its wake-up broadcast.
     */
    public final static String MXKIT_PUSH_LAUNCH_WAKEUP_ALARM = "com.welbefen.kit.push.service.weakup.alarm";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action is only logged here and never used to choose a path.
        String action = intent.getAction();
        MXLog.log("mxalive", "[PushReceiver] [onReceive]  action {}", action);
        MXLog.log("mxmqttprocess", "[PushReceiver] [onReceive]  action {}", action);
        //此处判断db是否正常
        if (!WBSysUtils.dbReday()) {
            MXLog.log("mxmqttprocess", "[PushReceiver] [onReceive]  dbReday is false");
            return;
        }

        // A user counts as present when the preference engine returns a non-null token.
        if (!isCurrentUserExist(context)) {
            MXLog.log("mxalive", "[PushReceiver]CurrentUser not Exist!");
            Log.i(TAG, "currentUser not exist  RETURN!");
            return;
        }

        // Same task type that JobSchedulerService requests, so both wake-up paths end in the same
        // push task.
        PushToolService.startServiceToStartTaskByType(context, "broadcast_launch_task");
        MXLog.log("mxmqttprocess", "[PushReceiver] [onReceive]  end");

    }


    /**
     * 一分钟后发送唤醒广播
     *
     * @param context
     */
    private void startServiceAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(context, PushReceiver.class);
        intentAlarm.setPackage(context.getPackageName());
        intentAlarm.setAction(MXKIT_PUSH_LAUNCH_WAKEUP_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm,
                0);
        int oneminute = 1000 * 60;
        // ELAPSED_REALTIME_WAKEUP counts time since boot, so the 60000 ms delay is unaffected by
        // wall-clock changes, and the alarm wakes the device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + oneminute, pendingIntent);
    }

    private boolean isCurrentUserExist(Context context) {
        return MXPreferenceEngine.getInstance(context).getUserToken() != null;
    }

    public static void checkPushService(Context context) {
        Intent intent = new Intent(context, PushReceiver.class);
        // The intent names PushReceiver explicitly, so it reaches this receiver with an action
        // string that differs from MXKIT_PUSH_LAUNCH_WAKEUP_ALARM.
        intent.setAction("com.welbefen.kit.push.service.launch.alarm");
        context.sendBroadcast(intent);
    }

}

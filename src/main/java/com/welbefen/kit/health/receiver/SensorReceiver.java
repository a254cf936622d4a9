/*
 * Reacts to any broadcast it receives by checking whether the pedometer feature is enabled for the
 * current user and, if so, making sure SensorService is alive. The flag is read from SpUtils under
 * "health_install" plus the user ID. When the flag is set and PushUtil reports the service as not
 * running, MXHealth starts it again; in every other case the outcome is only logged.
 */
package com.welbefen.kit.health.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.health.MXHealth;
import com.welbefen.kit.health.service.SensorService;
import com.welbefen.kit.health.utils.DateUtils;
import com.welbefen.kit.health.utils.SpUtils;
import com.welbefen.kit.internal.push.PushUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.text.SimpleDateFormat;

public class SensorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        MXAPI mApi = MXAPI.getInstance(context);
        MXCurrentUser user = mApi.currentUser();
        // With no logged-in user the ID stays 0, so the flag lookup uses the key ending in 0.
        int currentUserID = 0;
        if (user != null) {
            currentUserID = user.getId();
        }
        MXLog.log("pedometer", "[SR] [onReceive]  action {}", intent.getAction() + "=====currentUserID=======" + currentUserID);
        SpUtils spUtils = new SpUtils(context);
        boolean runningState = spUtils.getBoolean("health_install" + currentUserID, false);
        if (runningState) {
            boolean bool = PushUtil.isServiceRunning(context, SensorService.class);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            String time = DateUtils.getCurDateTime(df);
            if (!bool) {
                MXLog.log("pedometer", "time:====" + time + "========SensorService is death");
                MXHealth.getInstance().startSensorService(context);
            } else {
                MXLog.log("pedometer", "time:====" + time + "========SensorService is living");
            }
        } else {
            MXLog.log("pedometer", "===[SR]==[onReceive]=====running_man is unInstall====================");
        }
    }
}

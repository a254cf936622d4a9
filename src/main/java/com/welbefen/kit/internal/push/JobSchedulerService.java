/*
 * Job scheduled by MXPushKeeperService. Each of its callbacks funnels into startMainService, which
 * broadcasts a wake-up action and starts the keeper service with its alarm action. When the
 * network is connected, startMainService also asks PushToolService to run the broadcast launch
 * task.
 */
package com.welbefen.kit.internal.push;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.PushToolService;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * 应用拉活类
 */
@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        MXLog.log("mxalive", "[JobSchedulerService][onStartJob]");
        startMainService();
        // The work above runs synchronously, so the job is marked finished at once with no
        // reschedule, and returning false reports that nothing is still running.
        jobFinished(jobParameters, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Restarts the service chain even when the system stops the job; returning false requests
        // no retry.
        startMainService();
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task triggers the same restart chain.
        startMainService();
    }

    /**
     * 启动主进程
     */
    public void startMainService() {
        MXLog.log("mxalive", "[JobSchedulerService] [startMainService]");
        MXLog.log("mxmqttprocess", "[JobSchedulerService] [startMainService]");

        Intent serviceCheckIntent = new Intent();
        // Implicit broadcast with a fixed action string; whichever receivers are registered for it
        // handle it.
        serviceCheckIntent.setAction("com.welbefen.kit.weakup.alarm");
        sendBroadcast(serviceCheckIntent);
        // From O on, startForegroundService obliges the started service to call startForeground
        // soon after, and MXPushKeeperService does so for the alarm action built by
        // getIntentAlarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForegroundService(MXPushKeeperService.getIntentAlarm(this));
            } catch (IllegalStateException e) {
                // From Android S on this is refused while the app is in the background; the push
                // task below still runs.
                MXLog.e("mx_app_warning", e);
            }
        } else {
            startService(MXPushKeeperService.getIntentAlarm(this));
        }
        //此处判断当前的网络是不可用的的话退出任务。
        if (!WBSysUtils.isNetworkConnected(this)) {
            return;
        }

        // Runs after the keeper start, so the keeper is started even when the network check above
        // ends the method early.
        PushToolService.startServiceToStartTaskByType(this, "broadcast_launch_task");

        MXLog.log("mxmqttprocess", "[JobSchedulerService] [startMainService] end");

    }

}

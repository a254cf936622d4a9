/*
 * Starts the push task or marks it finished, in response to intents built by the static helpers. A
 * start intent carries START_PUSH_TASK, an optional force flag and an optional type, and spawns a
 * new thread that calls MXMQTTStartHelper.startPushTask. A complete intent clears the helper's
 * starting flag through setPushTastIsStarting(false). onCreate stops the service when
 * MXCacheManager has no current user.
 */
package com.welbefen.kit.internal.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.utils.logutils.MXLog;

public class PushToolService extends Service{

    public static final String START_PUSH_TASK = "start_push_task";

    public static final String FORCE_START_PUSH_TASK = "force_start_push_task";

    public static final String COMPLETE_PUSH_TASK = "complete_push_task";

    public static final String START_PUSH_TASK_BY_TYPE = "start_push_task_by_type";

    private UserAccount currentUser;

    /**
     * Carries the type and force flag onto a worker thread, so startPushTask runs off the main
     * thread that delivers onStartCommand.
     */
    static class PushStartRunnable implements Runnable {

        private boolean force;

        private String type;

        PushStartRunnable(boolean force, String type) {
            this.force = force;
            this.type = type;
        }

        @Override
        public void run() {
            MXMQTTStartHelper.getInstance().startPushTask(type, force);
        }
    }

    /**
     * The helpers are static synchronized, so they lock on the class object and send their intents
     * one at a time. Each sets FLAG_INCLUDE_STOPPED_PACKAGES so the intent also reaches a stopped
     * package.
     */
    public static synchronized void startServiceToStartTaskByType(Context context, String type) {
        Intent intent = new Intent(context, PushToolService.class);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra(START_PUSH_TASK, true);
        intent.putExtra(START_PUSH_TASK_BY_TYPE, type);
        context.startService(intent);
    }

    public static synchronized void startServiceToStartTask(Context context) {
        Intent intent = new Intent(context, PushToolService.class);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra(START_PUSH_TASK, true);
        context.startService(intent);
    }

    /**
     * Force start sets both START_PUSH_TASK and FORCE_START_PUSH_TASK. The force flag is read only
     * when START_PUSH_TASK is true.
     */
    public static synchronized void startServiceToForceStartTask(Context context) {
        Intent intent = new Intent(context, PushToolService.class);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra(START_PUSH_TASK, true);
        intent.putExtra(FORCE_START_PUSH_TASK, true);
        context.startService(intent);
    }

    /**
     * Carries no START_PUSH_TASK, so handleIntent reaches the completion branch.
     */
    public static synchronized void startServiceToCompleteTask(Context context) {
        Intent intent = new Intent(context, PushToolService.class);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra(COMPLETE_PUSH_TASK, true);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (null == currentUser) {
            stopService();
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        handleIntent(intent);
        // Returns the base class default, START_STICKY for modern targets. Under that mode a
        // restarted service may receive a null intent, hence the null check in handleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntent(Intent intent) {

        MXLog.log("mxmqttprocess", "[PushToolService] [onStartCommand]  start");
        if(intent != null){

            boolean isToStartTask = intent.getBooleanExtra(START_PUSH_TASK, false);
            if(isToStartTask){

                boolean force = intent.getBooleanExtra(FORCE_START_PUSH_TASK, false);
                String type = intent.getStringExtra(START_PUSH_TASK_BY_TYPE);
                // A missing or empty type falls back to "push_process_launch_task".
                if (TextUtils.isEmpty(type)) {
                    type = "push_process_launch_task";
                }

                MXLog.log("mxmqttprocess", "[PushToolService] [onStartCommand]  start Thread to start push task, type is " + type);

                // Each start intent spawns its own thread, so repeated intents can run
                // startPushTask concurrently.
                new Thread(new PushStartRunnable(force, type)).start();
            }else{

                boolean isToCompleteTask = intent.getBooleanExtra(COMPLETE_PUSH_TASK, false);
                // When START_PUSH_TASK is set, COMPLETE_PUSH_TASK is not checked at all.
                if(isToCompleteTask){

                    MXMQTTStartHelper.getInstance().setPushTastIsStarting(false);
                }
            }
        }else{

            MXLog.log("mxmqttprocess", "[PushToolService] [onStartCommand]  intent == null \uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f");
        }
        MXLog.log("mxmqttprocess", "[PushToolService] [onStartCommand]  end");
    }

    private void stopService() {

        this.stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

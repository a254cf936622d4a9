/*
 * Decides whether a new MQTT connection run is needed and, if so, stops the current link before
 * starting an MXSyncPushRunnable on a fresh thread. startPushTask runs its checks in order: a
 * stored user token, then a live network, then mqttIsConnected (skipped when forceExecute is set),
 * then the pushTastIsStarting flag, which counts as stale once it is older than
 * MAX_PUSH_TASK_RUNNING_TIME_OUT. In push-dependent mode the in-process MXMQTTClient is cleared
 * directly through listener callbacks. Otherwise PushConnectService is asked to stop MQTT, and the
 * connect status stored in MXPreferenceEngine is polled until it settles. The stored status and
 * lost-time stamp are what these steps read and write to learn the link state. The running flag is
 * cleared by MXSyncPushRunnable when its run ends, or by the failure callbacks here.
 */
package com.welbefen.kit.internal.core;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.ContextProvider;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.push.MXMQTTClient;
import com.welbefen.kit.internal.push.PushUtil;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Singleton holding the per-process running flag and timestamps; each process that loads this
 * class keeps its own copy of that state.
 */
public class MXMQTTStartHelper {

    /**
     * 启动任务（广播触发）
     */
    public static final String BROADCAST_LAUNCH_TASK = "broadcast_launch_task";
    /**
     * 启动任务（主动触发）
     */
    public static final String ACTIVE_LAUNCH_TASK = "active_launch_task";
    /**
     * 推送进程启动任务
     */
    public static final String PUSH_PROCESS_LAUNCH_TASK = "push_process_launch_task";

    /**
     * Built lazily by getInstance; volatile so the double-checked construction hands other threads
     * a fully built object.
     */
    private static volatile MXMQTTStartHelper instance  = null;
    /**
     * Limit in ms (60 s) on how long the push-process branch polls for a stopped status before it
     * moves on anyway.
     */
    public static final long                  STOP_MQTT_INTERRUP_MAX_TIME           = 60000;
    /**
     * mqtt重连间隔时间
     */
    public static final long                  MAX_MQTT_RECONNECT_INTERVAL_TIME      = 120000L;
    /**
     * push task 执行最长时限
     */
    public static final long                  MAX_PUSH_TASK_RUNNING_TIME_OUT        = 300000L;
    /**
     * launch push Task flag
     */
    private Object                            lock                                  = new Object();
    /**
     * current is Running
     */
    private boolean                           pushTastIsStarting;
    /**
     * set push task Running time
     */
    private long                              setPushTaskIsRunningTimeStmap;
    /**
     * stopMqttMillis
     */
    private long                              stopMqttMillis                        = 0;

    private MXMQTTStartHelper() {

    }

    /**
     * Double-checked locking: the first, unlocked check avoids taking the class lock once the
     * instance exists, and the second check inside the lock stops two racing threads from each
     * building one.
     */
    public static MXMQTTStartHelper getInstance() {
        if (instance == null) {
            synchronized (MXMQTTStartHelper.class) {
                if (instance == null) {
                    instance = new MXMQTTStartHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Synchronized on the instance, so the checks and the flag set cannot interleave with another
     * caller; the teardown and reconnect run on pool and new threads, so this returns before any
     * connection work is done. launchType is only logged, and forceExecute skips only the
     * connected check, not the user, network or running checks.
     */
    public synchronized void startPushTask(final String launchType, final boolean forceExecute){

        MXLog.log("mxmqttprocess", "MXMQTTStartHelper  launchType is "+launchType+", forceExecute is "+forceExecute);

        /*
        check current user exist
         */
        if(!isCurrentUserExist(ContextProvider.getContext())){
            MXLog.log("mxmqttprocess", "MXMQTTStartHelper  CurrentUser not Exist!");
            return;
        }

        /*
        check net work status
         */
        if(!WBSysUtils.isNetworkConnected(ContextProvider.getContext())){
            MXLog.log("mxmqttprocess", "MXMQTTStartHelper  net work disConnected   pass this command");
            return;
        }

        /*
        check mqtt is connected
         */
        if(!forceExecute){ // 不是强制链接 先判断状态
            // This check has side effects: in independent mode mqttIsConnected kills a push
            // process whose service is gone.
            if(mqttIsConnected()) {
                MXLog.log("mxmqttprocess", "MXMQTTStartHelper  check mqtt is connected   pass this command");
                return;
            }
        }

        /*
        check current push is starting
         */
        if(isPushTastIsStarting()&&!checkPushTaskRunningTimeOut()){
            MXLog.log("mxmqttprocess", "MXMQTTStartHelper  push task is running   pass this command");
            return;
        }


        // Set before any work is queued, so a second caller arriving while the pool thread is
        // still pending is turned away above; setting it also stamps the start time used for the
        // stale check.
        setPushTastIsStarting(true);


        MXLog.log("mxmqttprocess", "MXMQTTStartHelper start stop Mqtt, then execute Push Task");

        // Dependent mode works on the in-process MXMQTTClient; the else branch goes through
        // PushConnectService and the stored status.
        if(MXKit.getInstance().isPushDependentMode()){ // 推送主动模式
            // 主进程
            ThreadPoolManager.getGlobalThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // 先停止MQTT链接 然后开始推送流程 直到链接Mqtt
                    MXMQTTClient.getInstance().clear(new MXMQTTClient.MqttCloseListener() {
                        @Override public void onSuccess() {
                            MXLog.log("mxmqttprocess", "MXMQTTStartHelper Mqtt stop success, execute push connect task, this is Main process");
                            // Runs on its own thread: MXSyncPushRunnable blocks on a latch, then
                            // polls for up to 60 s, and clears the running flag when done.
                            new Thread(new MXSyncPushRunnable()).start();
                        }
                        @Override public void onFailure(Throwable exception) {
                            MXLog.log("mxmqttprocess", "MXMQTTStartHelper Mqtt stop fail, execute push connect task !!!!!!!!!!!!!!!!!!!!!!!! this is Main process");
                            /*
                            状态码为 32110 时不做任何操作，只重置任务标志；
                            状态码为已连接时保存连接状态后返回
                             */
                            if (exception instanceof MqttException) {
                                MqttException mqttException = (MqttException)exception;
                                int errorCode = mqttException.getReasonCode();
                                // Reason code 32110 ends the attempt with only the flag cleared;
                                // no relaunch is requested here, so the next startPushTask call
                                // decides again.
                                if (errorCode == 32110) {
                                    setPushTastIsStarting(false);
                                    return;
                                } else if (errorCode == MqttException.REASON_CODE_CLIENT_CONNECTED) {
                                    MXPreferenceEngine.getInstance(ContextProvider.getContext())
                                        .saveMqttConnectStatus(Constant.LastMqttStatus.CONNECTED);
                                    setPushTastIsStarting(false);
                                    return;
                                }
                            }
                            //抛出异常说明disConnect失败，那么就强制断开链接
                            MXMQTTClient.getInstance().disconnectForcibly(3000, 5000, new
                                MXMQTTClient.MqttCloseListener() {
                                @Override public void onSuccess() {
                                    MXLog.log("mxmqttprocess", "MXMQTTStartHelper Mqtt stop forcibly success ....");
                                    // Cleared before the relaunch request so that a later
                                    // startPushTask call is not turned away by the running check.
                                    setPushTastIsStarting(false);
                                    //强制断开链接重置状态为Blank
                                    MXPreferenceEngine.getInstance(ContextProvider.getContext()).saveMqttConnectStatus(Constant.LastMqttStatus.BLANK);
                                    //通过broadcast_launch_task重新启动推送任务
                                    PushToolService.startServiceToStartTaskByType(ContextProvider.getContext(), MXMQTTStartHelper.BROADCAST_LAUNCH_TASK);
                                }

                                @Override public void onFailure(Throwable throwable) {
                                    MXLog.log("mxmqttprocess", "MXMQTTStartHelper Mqtt stop forcibly failure ....");
                                    // Same steps as the success path, so even a failed forced
                                    // disconnect frees the flag and asks for a new launch.
                                    setPushTastIsStarting(false);
                                    //强制断开链接重置状态为Blank
                                    MXPreferenceEngine.getInstance(ContextProvider.getContext()).saveMqttConnectStatus(Constant.LastMqttStatus.BLANK);
                                    //通过broadcast_launch_task重新启动推送任务
                                    PushToolService.startServiceToStartTaskByType(ContextProvider.getContext(), MXMQTTStartHelper.BROADCAST_LAUNCH_TASK);
                                }
                            });
                        }
                    });
                }
            });
        }else {
            // wait,保证MQTT stop 以后再 connect

            ThreadPoolManager.getGlobalThreadPool().execute(new Runnable() {
                // Runs off the caller thread because it may sleep-poll for up to
                // STOP_MQTT_INTERRUP_MAX_TIME.
                @Override public void run() {
                    // 判断 mqtt status

                    int mqttConnectStatus = MXPreferenceEngine.getInstance(ContextProvider.getContext()).getMqttConnectStatus();

                    if (mqttConnectStatus != Constant.LastMqttStatus.BLANK) {

                        MXLog.log("mxmqttprocess", "MXMQTTStartHelper Mqtt status is not BLANK, start stop mqtt, this is push process");
                        // 执行 stop service 操作
                        PushConnectService.startServiceToStopMqtt(ContextProvider.getContext());
                        // Start of the wait window that the loop below measures against
                        // STOP_MQTT_INTERRUP_MAX_TIME.
                        stopMqttMillis = System.currentTimeMillis();

                        /*
                        等待状态变成断开成功或断开失败，超时后跳出循环，开始push任务流程。
                         */
                        while (mqttConnectStatus != Constant.LastMqttStatus.BLANK&&mqttConnectStatus != Constant.LastMqttStatus.CLOSE_FAIL){
                            // Example: if the status never changes from its non-BLANK value, the
                            // loop breaks once 60000 ms have passed, and the service is killed
                            // below.
                            if(System.currentTimeMillis()-stopMqttMillis > STOP_MQTT_INTERRUP_MAX_TIME){
                                break;
                            }
                            try {
                                // A 100 ms poll interval, so a full timeout reads the status about
                                // 600 times.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // An interruption is only printed; polling goes on until a final
                                // status or the timeout.
                                e.printStackTrace();
                            }
                            mqttConnectStatus = MXPreferenceEngine.getInstance(ContextProvider.getContext()).getMqttConnectStatus();
                        }
                    }

                    // 状态为blank直接执行业务流程，否则强制停止推送服务

                    if (mqttConnectStatus == Constant.LastMqttStatus.BLANK) {
                        MXLog.log("mxmqttprocess", "MXMQTTStartHelper Mqtt stop success, execute push connect task, this is push process");
                    } else {
                        // Reached on CLOSE_FAIL or on timeout; the push service is killed before
                        // the run below starts.
                        MXLog.log("mxmqttprocess", "MXMQTTStartHelper Mqtt stop fail, execute push connect task !!!!!!!!!!!!!!!!!!!!!!!!  this is push process, Status is {}", mqttConnectStatus);

                        // 副进程强制结束
                        PushConnectService.killService(ContextProvider.getContext());
                    }

                    // Started in both outcomes, so a failed stop never prevents reconnecting.
                    new Thread(new MXSyncPushRunnable()).start();
                }
            });
        }
    }

    /**
     * Returns true when the link is up, or was lost recently enough that a reconnect is still
     * expected; false tells startPushTask to begin a new run. In independent mode it also kills a
     * push process whose service is gone.
     */
    private boolean mqttIsConnected(){
        long maxReConnectIntervalTime = MAX_MQTT_RECONNECT_INTERVAL_TIME;
        if(MXKit.getInstance().isPushDependentMode()) { // 推送主动模式
            // In dependent mode the in-process client is asked directly; the stored status is
            // consulted only if it says no.
            if(MXMQTTClient.getInstance().isConnected()){
                MXLog.log("mxmqttprocess", "MXMQTTStartHelper mqtt is connected ...");
                return true;
            }else {
                // With no running PushConnectService nothing can be reconnecting, so the stored
                // status is not used.
                boolean serviceExist = PushUtil.isServiceRunning(ContextProvider.getContext(), PushConnectService.getService());
                MXLog.log("mxmqttprocess", "MXMQTTStartHelper  isServiceExist (MainProcess) is {}", serviceExist);

                if(!serviceExist){
                    return false;
                }

                //判断状态
                int mqttConnectStatus = MXPreferenceEngine.getInstance(ContextProvider.getContext()).getMqttConnectStatus();
                MXLog.log("mxmqttprocess", "MXMQTTStartHelper mqtt is not connected, mqtt status is "+mqttConnectStatus);
                // These three statuses mean the link is down with no attempt pending.
                if(mqttConnectStatus==Constant.LastMqttStatus.BLANK
                        || mqttConnectStatus==Constant.LastMqttStatus.CLOSE_FAIL
                        || mqttConnectStatus==Constant.LastMqttStatus.CONNECT_FAIL){
                    // 已断开 或 失败
                    return false;
                }else {
                    // 开始判断 mqtt 时间 判断是否是超时状态
                    /*
                    重连间隔时间：配置项 mx_mqtt_lost_reconnect_interval_time -> 默认值
                     */
                    long mqttConnectLostTimeStmap = MXPreferenceEngine.getInstance(ContextProvider.getContext()).getMqttConnectLostTimeStmap();
                    MXLog.log("mxmqttprocess", "MXMQTTStartHelper mqtt is not connected, last lost time is "+mqttConnectLostTimeStmap);
                    // A lost time of 0 is taken as not connected.
                    if(mqttConnectLostTimeStmap == 0) {
                        return false;
                    }else {
                        long currentTimeMillis = System.currentTimeMillis();
                        long diff = currentTimeMillis - mqttConnectLostTimeStmap;
                        MXLog.log("mxmqttprocess", "MXMQTTStartHelper mqtt is not connected, current time is "+currentTimeMillis+", diff time is "+diff);
                        // The config value replaces the default only when it parses to a non-zero
                        // long; an empty, malformed or 0 value falls back to
                        // MAX_MQTT_RECONNECT_INTERVAL_TIME (120 s).
                        String config = ResourceUtil.getConfString(ContextProvider.getContext(), "mx_mqtt_lost_reconnect_interval_time");
                        MXLog.log("mxmqttprocess", "MXMQTTStartHelper mqtt is not connected, config interval time is "+config);
                        long configLong = 0l;
                        if (!TextUtils.isEmpty(config)) {
                            try {
                                configLong = Long.parseLong(config);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        long intervalTime = configLong == 0 ? maxReConnectIntervalTime : configLong;
                        // Example with the default: lost at 1000000 and now 1150000 gives a diff
                        // of 150000 > 120000, so false and a new run; a diff of 100000 returns
                        // true and leaves the pending reconnect alone.
                        if (diff > intervalTime) {
                            return false;
                        } else {
                            return true;
                        }

                    }
                }
            }
        } else { // 不是推送主动模式 通过服务和推送进程判断
            // 判断服务是否存在
            boolean isServiceExist = PushUtil.isServiceRunning(ContextProvider.getContext(), PushConnectService.getService());
            // 判断推送进程是否存在
            boolean processExist = pushProcessExist(ContextProvider.getContext());

            MXLog.log("mxmqttprocess", "MXMQTTStartHelper  isServiceExist is {}", isServiceExist);
            MXLog.log("mxmqttprocess", "MXMQTTStartHelper  processExist is {}", processExist);


            if(isServiceExist&&processExist){
                // 副进程已经启动 判断MQTT状态
                if(isMqttConnectedSubscribed(ContextProvider.getContext())) {
                    MXLog.log("mxmqttprocess", "MXMQTTStartHelper mqtt is connected ...");
                    return true;
                }else {
                    //判断状态
                    int mqttConnectStatus = MXPreferenceEngine.getInstance(ContextProvider.getContext()).getMqttConnectStatus();
                    // Same status and lost-time rules as the dependent branch, including the
                    // config fallback and the diff comparison.
                    if(mqttConnectStatus==Constant.LastMqttStatus.BLANK
                            || mqttConnectStatus==Constant.LastMqttStatus.CLOSE_FAIL
                            || mqttConnectStatus==Constant.LastMqttStatus.CONNECT_FAIL){
                        // 已断开 或 失败
                        return false;
                    }else {
                        // 开始判断 mqtt 时间 判断是否是超时状态
                        /*
                        重连间隔时间：配置项 mx_mqtt_lost_reconnect_interval_time -> 默认值
                         */
                        long mqttConnectLostTimeStmap = MXPreferenceEngine.getInstance(ContextProvider.getContext()).getMqttConnectLostTimeStmap();
                        MXLog.log("mxmqttprocess", "MXMQTTStartHelper mqtt status is not connected, last lost time is "+mqttConnectLostTimeStmap);
                        if(mqttConnectLostTimeStmap == 0) {
                            return false;
                        }else {
                            long currentTimeMillis = System.currentTimeMillis();
                            long diff = currentTimeMillis - mqttConnectLostTimeStmap;
                            MXLog.log("mxmqttprocess", "MXMQTTStartHelper mqtt is not connected, current time is "+currentTimeMillis+", diff time is "+diff);
                            String config = ResourceUtil.getConfString(ContextProvider.getContext(), "mx_mqtt_lost_reconnect_interval_time");
                            MXLog.log("mxmqttprocess", "MXMQTTStartHelper mqtt is not connected, config interval time is "+config);
                            long configLong = 0l;
                            if (!TextUtils.isEmpty(config)) {
                                try {
                                    configLong = Long.parseLong(config);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            long intervalTime = configLong == 0 ? maxReConnectIntervalTime : configLong;
                            if (diff > intervalTime) {
                                return false;
                            } else {
                                return true;
                            }

                        }
                    }
                }
            }else if(!isServiceExist&&processExist) {
                MXLog.log("mxmqttprocess", "MXMQTTStartHelper  kill Push Process");
                // 副进程强制结束
                PushConnectService.killService(ContextProvider.getContext());
            }
        }
        return false;
    }


    /**
     * Only SUBSCRIBEED counts; a stored CONNECTED status returns false here.
     */
    private static boolean isMqttConnectedSubscribed(Context context) {
        int lastMqttStatus = MXPreferenceEngine.getInstance(context).getMqttConnectStatus();
        MXLog.log("mxmqttprocess", "MXMQTTStartHelper [isMqttConnectedLost]  lastMqttStatus is {} ", lastMqttStatus);
        return lastMqttStatus == Constant.LastMqttStatus.SUBSCRIBEED;
    }

    /**
     * 判断mqtt连接是否是断开状态
     *
     * @return BLANK
     */
    private boolean isMqttBlank(Context context) {
        int lastMqttStatus = MXPreferenceEngine.getInstance(context).getMqttConnectStatus();
        return lastMqttStatus == Constant.LastMqttStatus.BLANK;
    }

    /**
     * 判断副Process存不存在
     *
     * @return true 存在  false不存在
     */
    private boolean pushProcessExist(Context context) {
        // Looks for a running process named after the package with the :push suffix, e.g. package
        // a.b gives a.b:push.
        return PushUtil.isRunningTaskExist(context, context.getPackageName() + ":push");
    }

    /**
     * 判断 mxKit 缓存中是否存在登陆后的用户
     *
     * @param context
     * @return
     */
    private boolean isCurrentUserExist(Context context) {
        // Only a null token stops startPushTask.
        return MXPreferenceEngine.getInstance(context).getUserToken() != null;
    }


    /**
     * Guarded by lock, not the instance monitor, so callback and runnable threads can read or set
     * the flag while startPushTask holds the instance lock.
     */
    public boolean isPushTastIsStarting() {
        synchronized (lock) {
            return pushTastIsStarting;
        }
    }

    /**
     * Setting true also records the start time for checkPushTaskRunningTimeOut; setting false
     * leaves the old time in place.
     */
    public void setPushTastIsStarting(boolean pushTastIsStarting) {
        synchronized (lock) {
            MXLog.log("mxmqttprocess", "MXMQTTStartHelper set push task is running \uff0c{} ", pushTastIsStarting);
            this.pushTastIsStarting = pushTastIsStarting;
            //记录任务执行时间
            if(pushTastIsStarting){
                setPushTaskIsRunningTimeStmap = System.currentTimeMillis();
            }
        }
    }

    /**
     * Measures how long ago the flag was last set true; startPushTask calls it only while the flag
     * is set.
     */
    private boolean checkPushTaskRunningTimeOut(){
        long now=System.currentTimeMillis();
        long diff=now-setPushTaskIsRunningTimeStmap;
        MXLog.log("mxmqttprocess", "MXMQTTStartHelper  checkPushTaskRunningTimeOut diff is "+diff);
        return diff>MAX_PUSH_TASK_RUNNING_TIME_OUT;
    }
}

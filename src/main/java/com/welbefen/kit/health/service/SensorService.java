/*
 * Runs in the background to collect steps into the per-user daily total and upload that total
 * every hour. onStartCommand picks a sensor by API level and hardware, and onSensorChanged routes
 * that sensor's events to HandleSCData or HandleALMTData. onStartCommand also starts the upload
 * timer and registers a receiver for the finish action. The timer uploads the stored total and
 * stops the service once the per-user install flag is cleared. The finish broadcast or the static
 * stopService can kill the process hosting the service, and onDestroy removes the listener, timer
 * and receiver.
 */
package com.welbefen.kit.health.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.MXHttpRequestInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.health.sensor.HandleALMTData;
import com.welbefen.kit.health.sensor.HandleSCData;
import com.welbefen.kit.health.utils.DateUtils;
import com.welbefen.kit.health.utils.SpUtils;
import com.welbefen.kit.health.utils.StringUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;

public class SensorService extends Service implements SensorEventListener {
    private SensorManager sensorManager;
    /**
     * Upload period in milliseconds.
     */
    private static final int TIME = 60 * 60 * 1000;//每小时上传一次
    private static final int MICROSECONDS_IN_ONE_MINUTE = 60 * 1000 * 1000;
    /**
     * Static, so a new start cancels the previous timer instead of adding a second one.
     */
    private static Timer scheduleTimer;
    /**
     * Records whether the receiver is registered, so repeated start commands register it once and
     * onDestroy unregisters it only when needed.
     */
    private boolean mReceiverTag = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service. The proxy port is then
        // skipped, but the listener, timer and receiver are still set up again.
        if (intent != null) {
            int proxyPort = intent.getIntExtra("proxy_port", -1);
            if (proxyPort != -1) {
                MXKit.getInstance().setProxyPort(proxyPort);
            }
        }
        MXLog.log("pedometer", "time:====" + DateUtils.getCurDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")) + "========SensorService [onStartCommand] ");
        // Below KitKat only the accelerometer is used.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            if (isSupportStepCountSensor(this)) {
                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                // 最长五分钟批量上报一次
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, 300 * 1000 * 1000);
            } else {
                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        //启动上传服务，每小时上传一次
        scheduleUploadStep();
        registReceiver();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Both handlers come from getInstance, so each keeps its state between events within this
        // process.
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_STEP_COUNTER) {
            float tSteps = event.values[0];
            HandleSCData.getInstance().judgeStep(tSteps, SensorService.this);
        } else if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            float[] values = event.values;
            HandleALMTData.getInstance().judgeStep(values, this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void scheduleUploadStep() {
        // Cancelling first keeps a single upload timer when onStartCommand runs again.
        if (scheduleTimer != null) {
            scheduleTimer.cancel();
            scheduleTimer = null;
        }
        scheduleTimer = new Timer();
        // With a delay of 0 the first upload and install check run at once, then every hour on the
        // Timer's own thread.
        scheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                upLoadStep();
                checkAppInstall();
            }
        }, 0, TIME);
    }


    private void upLoadStep() {
        final MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
        // Nothing is uploaded without a logged-in user.
        if (currentUser == null) {
            return;
        }
        final int currentUserID = currentUser.getId();
        final SpUtils spUtils = new SpUtils(this);
        String value = spUtils.getString("health_sp_today_step" + currentUserID, StringUtils.getDefaultVal());
        String[] values = StringUtils.handleSpValue(value);
        String date = DateUtils.getcurrentDay();
        // Only a total recorded for today is sent, and an older day's value is skipped.
        if (!TextUtils.equals(values[0], date)) {
            MXLog.log("pedometer", "not today");
            return;
        }
        MXLog.log("pedometer", "Start upLoad steps to server,step count is " + values[1] + ",currentUserID is [" + currentUserID + "]----loginName is [" + currentUser.getLoginName() + "]");
        MXAPI mxApi = MXAPI.getInstance(this);
        ArrayList<NameValuePair> myParams = new ArrayList<NameValuePair>();
        // The step count goes into the URL path, and the parameter list stays empty.
        String requestUrl = "/api/app/running_man/step/" + values[1];
        MXHttpRequestInfo info = new MXHttpRequestInfo();
        info.setMethod("POST");
        info.setRequestUrl(requestUrl);
        info.setParams(myParams);
        info.setHeaders(null);
        info.setFileUrls(null);
        // Success and failure are only logged, so a failed upload waits for the next hourly run.
        info.setSilent(true);
        if (TextUtils.equals(values[0], date)) {
            mxApi.invokeRequest(info, new MXRequestCallBack(this) {
                @Override
                public void onSuccess(String responseInfo) {
                    MXLog.log("pedometer", " upLoad success [" + currentUser.getLoginName() + "]");
                }

                @Override
                public void onFailure(MXError error) {
                    MXLog.log("pedometer", " upLoad failure");
                }
            });
        }
    }


    private boolean isSupportStepCountSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        // Either the step counter or the step detector makes this return true, even though only
        // the step counter is registered.
        Sensor countSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        Sensor detectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (countSensor != null || detectorSensor != null) {
            return true;
        }
        return false;
    }

    private void checkAppInstall() {
        MXAPI mxApi = MXAPI.getInstance(this);
        MXCurrentUser currentUser = mxApi.currentUser();
        int currentUserID = 0;
        if (currentUser != null) {
            currentUserID = currentUser.getId();
        }
        SpUtils spUtils = new SpUtils(this);
        boolean isInstall = spUtils.getBoolean("health_install" + currentUserID, false);
        // When the install flag is not set the service stops itself, which leads to the cleanup in
        // onDestroy.
        if (!isInstall) {
            MXLog.log("pedometer", "=====[checkAppInstall]=====running_man is unInstall====================");
            stopSelf();
        } else {
            MXLog.log("pedometer", "=====[checkAppInstall]=====running_man is install====================");
        }
    }

    private void registReceiver() {
        if (!mReceiverTag) {
            IntentFilter filter = new IntentFilter();
            // Passing the app signature permission means only senders holding it can deliver the
            // finish action.
            filter.addAction(getPackageName() + ".finish");
            registerReceiver(receiver, filter,
                    MXKit.getInstance().getAppSignaturePermission(), null);
            mReceiverTag = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String time = DateUtils.getCurDateTime(df);
        MXLog.log("pedometer", "time:====" + time + "========SensorService [onDestroy] ");
        // The service itself is the listener, so this removes whichever sensor onStartCommand
        // registered.
        sensorManager.unregisterListener(this);
        if (scheduleTimer != null) {
            scheduleTimer.cancel();
            scheduleTimer = null;
        }
        unregisterReceiver();
    }

    private void unregisterReceiver() {
        if (mReceiverTag) {
            // Clearing the flag first keeps a second call from unregistering the receiver again.
            mReceiverTag = false;
            unregisterReceiver(receiver);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((context.getPackageName() + ".finish").equals(action)) {
                MXLog.log("pedometer", "[SensorService] [BroadcastReceiver]stopSelf!");
                // The listener is removed here as well as in onDestroy. Outside push-dependent
                // mode, the process running SensorService is then killed.
                sensorManager.unregisterListener(SensorService.this);
                stopSelf();
                if (!MXKit.getInstance().isPushDependentMode()) {
                    android.os.Process.killProcess(getPushServicePid(context, SensorService.class));
                }
            }
        }
    };

    /**
     * Looks through the running services for one whose package and class name match this package
     * and SensorService, and returns its PID. It returns -1 when the context is null or no service
     * matches.
     */
    private static int getPushServicePid(Context context, Class<SensorService> clz) {
        if (context == null) {
            return -1;
        }
        ActivityManager mActivityManager = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager
                    .getRunningServices(Integer.MAX_VALUE);
            if (serviceList != null && !serviceList.isEmpty()) {
                for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                    ComponentName serviceName = serviceInfo.service;
                    if (serviceName != null && serviceName.getPackageName().equals(context.getPackageName())) {
                        if (clz.getName().equals(serviceName.getClassName())) {
                            return serviceInfo.pid;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Unlike the finish broadcast, this only kills the service's process, and only outside
     * push-dependent mode; it neither calls stopSelf nor removes the listener, timer or receiver.
     */
    public synchronized static void stopService(Context mContext) {
        MXLog.log("pedometer", "[SensorService] [BroadcastReceiver]stopSelf!");
        if (!MXKit.getInstance().isPushDependentMode()) {
            android.os.Process.killProcess(getPushServicePid(mContext, SensorService.class));
        }
    }
}

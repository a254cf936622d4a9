/*
 * Keeper service that schedules a periodic wake-up, runs in the foreground with a notification,
 * and starts itself again when it ends. On first create or start, it registers either a persisted
 * JobScheduler job for JobSchedulerService or a repeating AlarmManager alarm for its own alarm
 * intent. JobSchedulerService in turn starts this service again with the alarm action. Each start
 * enables the PushConnectService component and returns START_STICKY. Static helpers build the
 * three action intents and cancel the scheduled wake-up.
 */
package com.welbefen.kit.internal.push;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.core.PushConnectService;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

public class MXPushKeeperService extends Service {

    private static final String ACTION_START = "MXPushKeeperService.Action.Start";
    private static final String ACTION_ALARM = "MXPushKeeperService.Action.Alarm";
    private static final String ACTION_END_START = "MXPushKeeperService.Action.EndStart";
    /**
     * Channel id used only for the O-and-later foreground notification.
     */
    private static final String NOTIFICATION_CHANNEL = "mx_push_keep";

    /**
     * Per-instance guard, so onCreate and onStartCommand schedule the wake-up once per instance; a
     * new instance after the process dies schedules again.
     */
    private boolean mIsAddAliveAlarm = false;

    /**
     * Three minutes in milliseconds, 1000 * 60 * 3 = 180000, used as the alarm period and as the
     * job period before N.
     */
    private static final int KEEP_ALIVE_INTERVAL = 1000 * 60 * 3;
    /**
     * Shared id for the job, the alarm PendingIntent request code, and both foreground
     * notifications, so cancelJobAlarmSub finds the job by it.
     */
    protected static final int HASH_CODE = 2;
    /**
     * Static so cancelJobAlarmSub can reach the pre-Lollipop alarm; it stays null until
     * addAliveAlarm has taken that branch in this process.
     */
    private static PendingIntent pendingIntent;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        MXLog.log("mxalive", "[MXPushKeeperService][onCreate]\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
        // Schedules before super.onCreate; the flag then makes the same check in onStartCommand
        // skip.
        if (!mIsAddAliveAlarm) {
            addAliveAlarm();
            mIsAddAliveAlarm = true;
        }
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MXLog.log("mxalive", "[MXPushKeeperService][onStartCommand]");
        if (null != intent) {
            String action = intent.getAction();
            // Intents from getActionIntent always carry an action; a switch on a null action
            // string would throw. Every case is empty, so the action matters only in the O branch
            // below.
            switch (action) {
                case ACTION_START:
                    break;
                case ACTION_ALARM:
                    break;
                case ACTION_END_START:
                    break;
            }
        }
        if (!mIsAddAliveAlarm) {
            addAliveAlarm();
            mIsAddAliveAlarm = true;
        }
        // Reads a boolean config key with default false, so the pre-O notification is shown unless
        // the host app sets it.
        boolean hideNotification = ResourceUtil.getConfBoolean(this, "mx_hide_push_keeper_notification", false);
        // Up to Android N the foreground notification is shown only unless the config key hides it.
        // From O on JobSchedulerService starts this service with the alarm action through
        // startForegroundService, after which it must call startForeground (below).
        if (!hideNotification && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getString(R.string.mx_push_keep_notification_title, "\"" + getString(R.string.app_name) + "\""));
            builder.setContentText(getString(R.string.mx_push_keep_notification_msg));
            // Tapping the notification opens this app's system application-details screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent()
                    .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", getPackageName(), null)),
                    PendingIntent.FLAG_UPDATE_CURRENT));

            boolean isBuild21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            int smallIconId = 0;
            smallIconId = this.getResources().getIdentifier("notification_small_icon", "drawable", this.getPackageName());
            // Worked case: on API 21 or later with a drawable named notification_small_icon, that
            // id is used; below 21, or when getIdentifier returns 0 because none exists, the app's
            // launcher icon is used.
            smallIconId = smallIconId > 0 && isBuild21 ? smallIconId : this.getApplicationInfo().icon;
            builder.setSmallIcon(smallIconId);
            int largeIconId = this.getResources().getIdentifier("ic_launcher", "drawable", this.getPackageName());
            // Prefers the host app's ic_launcher drawable and falls back to the library's
            // mx_ic_launcher when the lookup returns 0.
            largeIconId = largeIconId > 0 ? largeIconId : R.drawable.mx_ic_launcher;
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), largeIconId));
            startForeground(HASH_CODE, builder.build());
            // From JELLY_BEAN_MR2 on, it also starts WatchDogNotificationService, which posts a
            // foreground notification with the same id and then stops itself; start failures are
            // only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    startService(new Intent(this, WatchDogNotificationService.class));
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && null != intent && ACTION_ALARM.equals(intent.getAction())) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists is allowed, so repeating this on every
            // alarm start leaves one channel.
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            int smallIconId = getResources().getIdentifier("notification_small_icon", "drawable", getPackageName());
            startForeground(HASH_CODE, new Notification.Builder(this, NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.mx_push_keep_notification_title, "\"" + getString(R.string.app_name) + "\""))
                    .setContentText(getString(R.string.mx_push_keep_notification_msg))
                    .setSmallIcon(smallIconId > 0 ? smallIconId : R.drawable.mx_ic_launcher)
                    .build());
        }
        // Enables the push connect component on every start without killing the app; the
        // component's class comes from PushConnectService.getService().
        getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(),
                PushConnectService.getService().getName()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand with a null intent, which the null checks above allow for.
        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        onEnd();
    }

    @Override
    public void onDestroy() {
        onEnd();
        super.onDestroy();
    }

    /**
     * Starts this service again with the end-start action; any exception, such as a refused
     * background start, is only logged.
     */
    private void onEnd() {
        Intent intentEndStart = getIntentEndStart(getApplicationContext());
        try {
            startService(intentEndStart);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    @SuppressLint("NewApi")
    private void addAliveAlarm() {
        MXLog.log("mxalive", "[MXPushKeeperService][addAliveAlarm]");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The job targets JobSchedulerService with id HASH_CODE, and scheduling the same id
            // again replaces the earlier job.
            JobInfo.Builder builder = new JobInfo.Builder(HASH_CODE, new ComponentName(getApplication(), JobSchedulerService.class));
            builder.setPeriodic(KEEP_ALIVE_INTERVAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On N and later, the three-minute period is replaced by the platform's minimum
                // period and flex.
                builder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
            }
            // A persisted job survives a reboot, and the platform requires the
            // RECEIVE_BOOT_COMPLETED permission for it.
            builder.setPersisted(true);
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        } else {
            // Same request code and intent with FLAG_UPDATE_CURRENT give back the same
            // PendingIntent, so the cancel below removes any alarm set earlier.
            pendingIntent = PendingIntent.getService(this, HASH_CODE, getIntentAlarm(this),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            alarmManager.cancel(pendingIntent);

            // First fires three minutes from now in wall-clock time, then repeats every three
            // minutes, waking the device.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                            + KEEP_ALIVE_INTERVAL,
                    KEEP_ALIVE_INTERVAL, pendingIntent);
        }
    }


    public static Intent getIntentStart(Context context) {
        return getActionIntent(context, ACTION_START);
    }

    public static Intent getIntentAlarm(Context context) {
        return getActionIntent(context, ACTION_ALARM);
    }

    public static Intent getIntentEndStart(Context context) {
        return getActionIntent(context, ACTION_END_START);
    }

    /**
     * Explicit intent addressed to this service carrying the given action; onStartCommand uses the
     * action only to pick out the alarm start on O and later.
     */
    private static Intent getActionIntent(Context context, String action) {
        Intent intent = new Intent(context, MXPushKeeperService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Undoes addAliveAlarm; before Lollipop it cancels only when pendingIntent was set earlier in
     * this process.
     */
    public static void cancelJobAlarmSub(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(HASH_CODE);
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (null != pendingIntent) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * Helper service that posts a foreground notification with the same id and content as the
     * keeper's pre-O notification, then asks to stop.
     */
    public static class WatchDogNotificationService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getString(R.string.mx_push_keep_notification_title, "\"" + getString(R.string.app_name) + "\""));
            builder.setContentText(getString(R.string.mx_push_keep_notification_msg));
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent()
                            .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", getPackageName(), null)),
                    PendingIntent.FLAG_UPDATE_CURRENT));

            boolean isBuild21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            int smallIconId = 0;
            smallIconId = this.getResources().getIdentifier("notification_small_icon", "drawable", this.getPackageName());
            // Same icon choice as the keeper: on API 21 or later, notification_small_icon is used
            // when found, otherwise the app's launcher icon.
            smallIconId = smallIconId > 0 && isBuild21 ? smallIconId : this.getApplicationInfo().icon;
            builder.setSmallIcon(smallIconId);
            int largeIconId = this.getResources().getIdentifier("ic_launcher", "drawable", this.getPackageName());
            largeIconId = largeIconId > 0 ? largeIconId : R.drawable.mx_ic_launcher;
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), largeIconId));
            startForeground(HASH_CODE, builder.build());
            // Asks to stop right after entering the foreground, so this service handles one start
            // and then ends.
            stopSelf();
            return START_STICKY;
        }


    }
}

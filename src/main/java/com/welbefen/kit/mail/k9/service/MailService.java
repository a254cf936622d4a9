/*
 * Schedules and runs the periodic mail checks. The static action methods send an intent to this
 * service, and onStartCommand dispatches on its action. An alarm wake-up starts a check and plans
 * the next one, cancel removes the alarm, and any other action re-plans it. There is one alarm at
 * a time: checkIntent always yields the same PendingIntent, so set() replaces the pending alarm
 * and cancel() removes it. Each command ends by stopping the service.
 */
package com.welbefen.kit.mail.k9.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.controller.MessagingListener;
import com.welbefen.kit.mail.k9.helper.power.TracingPowerManager;

/**
 * Checks the accounts' mail at the shortest interval any enabled account asks for, with an
 * alarm that starts this service. Reset re-plans the alarm after a settings change; cancel stops
 * the checks.
 */
public class MailService extends Service {
    private static final String ACTION_CHECK_MAIL = "com.welbefen.kit.mail.intent.action.MAIL_SERVICE_WAKEUP";
    private static final String ACTION_RESET = "com.welbefen.kit.mail.intent.action.MAIL_SERVICE_RESET";
    private static final String ACTION_RESTART_PUSHERS = "com.welbefen.kit.mail.intent.action.MAIL_SERVICE_RESTART_PUSHERS";
    private static final String ACTION_CANCEL = "com.welbefen.kit.mail.intent.action.MAIL_SERVICE_CANCEL";
    private static final String EXTRA_WAKE_LOCK_ID = "wakeLockId";

    /**
     * Ten minutes; the timed acquire lets the lock lapse by itself if checkMailFinished is never
     * called.
     */
    private static final long WAKE_LOCK_TIMEOUT = 10 * 60 * 1000L;

    public static void actionReset(Context context, Integer wakeLockId) {
        start(context, ACTION_RESET, wakeLockId);
    }

    /**
     * Called when an account's push settings changed; there are no push connections here, so the
     * checks are re-planned.
     */
    public static void actionRestartPushers(Context context, Integer wakeLockId) {
        start(context, ACTION_RESTART_PUSHERS, wakeLockId);
    }

    public static void actionCancel(Context context) {
        start(context, ACTION_CANCEL, null);
    }

    private static void start(Context context, String action, Integer wakeLockId) {
        Intent i = new Intent(context, MailService.class);
        i.setAction(action);
        if (wakeLockId != null) {
            i.putExtra(EXTRA_WAKE_LOCK_ID, wakeLockId);
        }
        context.startService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or unknown action falls to the last branch and re-plans the alarm.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CHECK_MAIL.equals(action)) {
            final TracingPowerManager.TracingWakeLock wakeLock = TracingPowerManager.getPowerManager(this)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MailService checkMail");
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            MessagingController.getInstance(getApplication()).checkMail(null, new MessagingListener() {
                @Override
                public void checkMailFinished(Account account) {
                    // The lock is released from the listener, so the device stays awake until the
                    // check reports it is finished, up to the timeout.
                    wakeLock.release();
                }
            });
            // Runs right after the check is started, not after it finishes, so the next alarm
            // counts from now.
            reschedule();
        } else if (ACTION_CANCEL.equals(action)) {
            cancel();
        } else {
            reschedule();
        }
        // stopSelf(startId) stops the service only if no later start request has arrived.
        // START_NOT_STICKY keeps the system from recreating it, since the alarm starts it again.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private PendingIntent checkIntent() {
        Intent i = new Intent(this, MailService.class);
        i.setAction(ACTION_CHECK_MAIL);
        // Request code 0 and the same action give the same PendingIntent each time, which is what
        // lets set() and cancel() match an earlier alarm.
        return PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void cancel() {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(checkIntent());
    }

    /**
     * Plans the next check at the shortest interval of the enabled accounts; none when no
     * account checks automatically or background work is off.
     */
    private void reschedule() {
        // -1 means no account qualifies. For example, enabled accounts at 15, 0 (off) and 30
        // minutes plus a disabled one at 5 give shortest = 15.
        int shortest = -1;
        for (Account account : Preferences.getPreferences(this).getAccounts()) {
            int minutes = account.getAutomaticCheckIntervalMinutes();
            if (account.isEnabled() && minutes > 0 && (shortest == -1 || minutes < shortest)) {
                shortest = minutes;
            }
        }
        // With no interval or background work set to NEVER, any pending alarm is removed so no
        // further checks happen.
        if (shortest == -1 || MXMail.getBackgroundOps() == MXMail.BACKGROUND_OPS.NEVER) {
            cancel();
            return;
        }
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + shortest * 60 * 1000L, checkIntent());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started with intents, never bound.
        return null;
    }
}

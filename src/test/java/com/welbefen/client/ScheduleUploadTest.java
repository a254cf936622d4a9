package com.welbefen.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welbefen.client.activity.PersonalInformationActivity;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.schedule.service.ScheduleUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import server.ReportArea;
import server.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SC1: with mx_auto_upload_interval_time set (values-mcc902: 30 minutes), the logs go to the report interface. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc902")
public class ScheduleUploadTest {

    /**
     * Broadcast action sent verbatim to run the app's wake-up check; two of the tests use it.
     */
    private static final String WAKE_UP = "com.welbefen.kit.weakup.alarm";

    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        // Login runs before each test body, so the services it started are already queued; the
        // wake-up test drains them before it looks.
        main = AppHost.login("zhangsan", "zs123456");
    }

    @After
    public void settle() throws Exception {
        CircleScreens.settle();
    }

    // The service the app started since the last look, by class, else null (the others are passed over).
    private static Intent started(Class<?> service) {
        Intent intent;
        // Consumes the shadow's started-service queue in order, so each intent up to and including
        // the match is used up and a later call sees only later starts; with no match the whole
        // queue is emptied.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents without an explicit component are passed over rather than dereferenced.
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    // The upload the service scheduled 30 minutes ahead, else null.
    private static RunnableScheduledFuture<?> scheduledUpload() {
        // The cast holds only while the global pool is a ScheduledThreadPoolExecutor; getQueue
        // exposes its pending futures without running them.
        ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) ThreadPoolManager.getGlobalScheduledThreadPool();
        for (Runnable task : pool.getQueue()) {
            RunnableScheduledFuture<?> future = (RunnableScheduledFuture<?>) task;
            // getDelay truncates, so a 30-minute task read a few milliseconds after scheduling
            // reports 29; the 29 floor keeps it while passing over shorter periodic tasks and
            // cancelled ones.
            if (future.isPeriodic() && !future.isCancelled() && future.getDelay(TimeUnit.MINUTES) >= 29) {
                return future;
            }
        }
        return null;
    }

    @Test
    public void loggedInDeviceReportsItsLogsWhenTheIntervalIsUp() throws Exception {
        // The upload is scheduled only once the services started by login have run.
        AppHost.runStartedServices();
        RunnableScheduledFuture<?> upload = scheduledUpload();
        assertNotNull("the login started the scheduled upload", upload);
        // Thirty minutes pass: the pool's turn of the task, run here.
        ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) ThreadPoolManager.getGlobalScheduledThreadPool();
        // Taking the future out of the queue first keeps the pool's thread from running it as
        // well; remove returns false if the task is no longer queued, which fails the test.
        assertTrue(pool.remove(upload));
        upload.run();
        ReportArea reports = server.area(ReportArea.class);
        // The report arrives asynchronously, so the test polls until the server holds at least one
        // for the account.
        AppHost.await(() -> !reports.reports(server.account("zhangsan")).isEmpty());
        String appInfo = null;
        // Only entries whose names end in appinfo.txt are read; if several match, the last one
        // read wins.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(reports.reports(server.account("zhangsan")).get(0)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith("appinfo.txt")) {
                    appInfo = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // String.valueOf puts the text read, or "null" when no entry matched, into the failure
        // message.
        assertTrue(String.valueOf(appInfo), appInfo != null && appInfo.contains("LOGIN NAME: zhangsan"));
        // cancel(false) stops any further periodic run, so the task cannot fire during a later
        // test.
        upload.cancel(false);
    }

    @Test
    public void wakeUpCheckStartsTheUploadWhileLoggedInAndStopsItAfterLogout() throws Exception {
        // No service has the class name Void, so this only empties the queue of starts left by
        // login; the lookup below then sees only what the broadcast starts.
        started(Void.class);
        main.sendBroadcast(new Intent(WAKE_UP));
        // The broadcast is delivered on the main looper, so the looper is idled before the started
        // services are read.
        ShadowLooper.idleMainLooper();
        assertNotNull(started(ScheduleUploadService.class));

        // The system says the service runs; the user logs out; the next check stops it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(main, ScheduleUploadService.class);
        List<ActivityManager.RunningServiceInfo> services = Collections.singletonList(running);
        // The shadow reports no running services unless told otherwise; listing the upload service
        // puts the next check in the running-but-logged-out case.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
        Activity info = AppHost.start(new Intent(main, PersonalInformationActivity.class));
        AppHost.click(info, R.id.title_right_button);
        // button1 is the dialog's positive button, which confirms the logout.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppHost.next(info);
        main.sendBroadcast(new Intent(WAKE_UP));
        ShadowLooper.idleMainLooper();
        Intent stopped;
        // Drains stopped-service intents until the upload service's turns up; it ends null when
        // none matches.
        do {
            stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        } while (stopped != null && !ScheduleUploadService.class.getName().equals(stopped.getComponent().getClassName()));
        assertNotNull("the check stopped the scheduled upload", stopped);
        // The same check must not start the service again.
        assertNull(started(ScheduleUploadService.class));
    }

    @Test
    @Config(qualifiers = "mcc310")
    public void withoutAnIntervalNothingIsScheduled() throws Exception {
        // Under mcc310 not even the login queued an upload start, because the queue is read here
        // without being drained first.
        assertNull(started(ScheduleUploadService.class));
        main.sendBroadcast(new Intent(WAKE_UP));
        ShadowLooper.idleMainLooper();
        assertNull(started(ScheduleUploadService.class));
    }
}

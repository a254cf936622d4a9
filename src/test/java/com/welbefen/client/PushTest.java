package com.welbefen.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.client.util.PreferenceUtils;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.core.push.MXMQTTClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ChatArea;
import server.PushArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: the app's MQTT client on the stand-in's broker, and what each pushed payload does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private StandInServer server;
    private PushArea push;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        push = server.area(PushArea.class);
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** The app's push connection ends with the test, so that its callbacks reach no later test's app. */
    @After
    public void tearDown() throws Exception {
        MXMQTTClient client = MXMQTTClient.getInstance();
        // The client is a shared instance, so it is forcibly disconnected and closed here rather
        // than left for the next test.
        client.disconnectForcibly(0, 100, null);
        client.close();
        // The 300 ms pause gives the client's threads time to finish, and idling the main looper
        // runs whatever callbacks they posted before the next test starts.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMessageLisiSendsArrivesInTheList() throws Exception {
        connected();
        // The conversation between users 101 and 102 is looked up on the server, and Li Si's token
        // comes from the server's own token answer.
        int conversation = server.area(ChatArea.class).conversationOf(101, 102).getIntValue("id");
        String lisi = server.tokenAnswer(server.account("lisi")).getString("access_token");
        // Li Si's message is sent through the HTTP API; the server's push then makes it appear in
        // this user's list.
        post(lisi, "/api/v1/conversations/" + conversation + "/messages", "message_type=text_message&body=Pushed+from+Li+Si");
        await(() -> AppHost.texts(main).contains("Pushed from Li Si"));
    }

    @Test
    public void lisisReplyToMyPostBadgesTheCircleTab() throws Exception {
        connected();
        String lisi = server.tokenAnswer(server.account("lisi")).getString("access_token");
        // Li Si replies to post 1; the push must make the badge visible on the tab bar's third
        // child.
        post(lisi, "/api/v1/messages", "body=Well+said&replied_to_id=1");
        android.view.View tab = ((android.view.ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(2);
        await(() -> tab.findViewById(R.id.tab_badge).getVisibility() == android.view.View.VISIBLE);
    }

    /** A request as another user's app makes it, with that user's token; the answer's body. */
    private static String post(String token, String path, String form) throws Exception {
        // The request goes to the configured HTTP host with the other user's bearer token and a
        // form-encoded body.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                AppHost.string(R.string.client_conf_http_host) + path).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "Bearer " + token);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request; any status but 200 fails the test before
        // the body is read.
        assertEquals(200, http.getResponseCode());
        // The body is read fully and decoded as UTF-8.
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void outsideUpgradePushMarksTheNewVersion() throws Exception {
        connected();
        assertFalse(PreferenceUtils.hasUpgradeMark(main));
        JSONObject event = new JSONObject();
        event.put("event", "upgrade");
        // The pushed version code is the server's own mobile release code.
        event.put("version_code", server.data().getJSONObject("mobile_release").getIntValue("version_code"));
        // The event JSON is Base64-encoded before it is published on the "push" topic.
        push.publish(server.account("zhangsan"), "push",
                Base64.getEncoder().encodeToString(event.toJSONString().getBytes(StandardCharsets.UTF_8)));
        await(() -> PreferenceUtils.hasUpgradeMark(main));
    }

    /** The outside push's mail event goes to the mail receiver, a call event (types 0 to 11) to the video SDK's. */
    @Test
    public void outsideMailAndCallPushesAreHandedOn() throws Exception {
        connected();
        outside("{\"type\":\"EMAIL_NOTIFICATION\",\"email\":\"zhangsan@welbefen.example\",\"count\":1}");
        outside("{\"pushType\":\"12\",\"room\":\"r12\"}");
        outside("{\"pushType\":\"3\",\"room\":\"r3\"}");
        // Pushes 12 and 3 are both published, but exactly one video broadcast must arrive, and the
        // next line shows it is the one for room r3.
        await(() -> handedOn("com.welbefen.client.push.video").size() == 1);
        assertTrue(handedOn("com.welbefen.client.push.video").get(0).getStringExtra("call_receive_data").contains("r3"));
        List<Intent> mail = handedOn("com.welbefen.client.push.mail");
        // The mail push yields exactly one mail broadcast, whose extra holds the pushed JSON with
        // its email.
        assertEquals(1, mail.size());
        assertEquals("zhangsan@welbefen.example",
                JSONObject.parseObject(mail.get(0).getStringExtra("mail_exchange_push_info")).getString("email"));
    }

    /** An outside app's notice pushed while the app is in the background is a system notification opening its page. */
    @Test
    public void outsideAppNoticeInTheBackgroundIsNotified() throws Exception {
        // the chat list is synced (its answer gives the server's time, by which the notice is dated)
        ChatScreens.awaitListShows(ChatScreens.chatTab(main), "Li Si");
        connected();
        // Sending the app home puts it in the background before the notice is pushed.
        AppHost.home();
        outside("{\"type\":\"MX_THIRDPART_APP_NOTIFICATION\",\"title\":\"Expense claim\",\"body\":\"Your claim was approved\","
                + "\"url\":\"http://127.0.0.1:8080/expenses/7\"}");
        android.app.NotificationManager manager = (android.app.NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !org.robolectric.Shadows.shadowOf(manager).getAllNotifications().isEmpty());
        android.app.Notification notice = org.robolectric.Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Expense claim", String.valueOf(notice.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        assertEquals("Your claim was approved", String.valueOf(notice.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        // The notification's content intent carries the pushed URL as its data.
        Intent tap = org.robolectric.Shadows.shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("http://127.0.0.1:8080/expenses/7", tap.getDataString());
    }

    /** The same notice pushed while the app is in the foreground floats over the screen; a tap on it opens its page. */
    @Test
    public void outsideAppNoticeInTheForegroundFloatsAndOpensItsPage() throws Exception {
        ChatScreens.awaitListShows(ChatScreens.chatTab(main), "Li Si");
        connected();
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true); // the host lets the app draw over others
        outside("{\"type\":\"MX_THIRDPART_APP_NOTIFICATION\",\"title\":\"Expense claim\",\"body\":\"Your claim was approved\","
                + "\"app_url\":\"launchApp://notice\"}");
        // The shadow window manager lists the views added as windows, where the floating notice
        // appears.
        org.robolectric.shadows.ShadowWindowManagerImpl windows = (org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.Shadows.shadowOf(
                (android.view.WindowManager) main.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // A one-element array lets the lambda store the view it finds.
        android.view.View[] notice = new android.view.View[1];
        await(() -> {
            for (android.view.View view : windows.getViews()) {
                if (CircleScreens.texts(view).contains("Expense claim")) {
                    notice[0] = view;
                }
            }
            return notice[0] != null;
        });
        assertTrue(CircleScreens.texts(notice[0]).contains("Your claim was approved"));
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up a few pixels and 50 ms apart make a tap; idling the looper then runs
        // its click.
        notice[0].dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        notice[0].dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 12, 11, 0));
        ShadowLooper.idleMainLooper();
        Intent web = AppCenterHost.started(main);
        assertEquals(com.welbefen.kit.plugin.web.MXWebActivity.class.getName(), web.getComponent().getClassName());
        // The notice's app_url opens the web screen on the host's notice page.
        assertEquals(AppHost.string(R.string.client_conf_http_host) + "/h5/notice/index.html", web.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        // After the tap the floating notice is no longer among the windows.
        assertTrue(windows.getViews().stream().noneMatch(view -> CircleScreens.texts(view).contains("Expense claim")));
        // Opening the notice makes the server record app 2 among its launches.
        await(() -> server.area(server.AppCenterArea.class).launches().contains(2));
    }

    /**
     * Base64-encodes the event's UTF-8 text and publishes it to this user on the "push" topic, as
     * an outside service's push.
     */
    private void outside(String event) {
        push.publish(server.account("zhangsan"), "push",
                Base64.getEncoder().encodeToString(event.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Collects, in the order sent, the broadcasts the application sent with the given action; the
     * list is empty if there are none.
     */
    private static List<Intent> handedOn(String action) {
        List<Intent> sent = new java.util.ArrayList<>();
        for (Intent intent : org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void masterClearWipesThisDevicesSession() throws Exception {
        connected();
        JSONObject wipe = new JSONObject();
        wipe.put("object", "device");
        // The wipe names this account's own device, so it must clear the token and delete every
        // database.
        wipe.put("object_id", server.account("zhangsan").getString("device"));
        push.publish(server.account("zhangsan"), "master_clear", wipe);
        await(() -> MXPreferenceEngine.getInstance(main).getUserToken() == null);
        assertEquals(0, main.databaseList().length);
    }

    @Test
    public void resetTokenEndsTheSessionAndAnotherDevicesWipeIsIgnored() throws Exception {
        connected();
        JSONObject wipe = new JSONObject();
        wipe.put("object", "device");
        // A wipe naming another device is published first; the session is still ended by the token
        // reset, and the databases must remain.
        wipe.put("object_id", "another-device");
        push.publish(server.account("zhangsan"), "master_clear", wipe);
        push.publish(server.account("zhangsan"), "reset_token", null);
        await(() -> MXPreferenceEngine.getInstance(main).getUserToken() == null);
        assertTrue("the wipe of another device deleted nothing", main.databaseList().length > 0);
    }

    @Test
    public void keeperJobAndAlarmConnectALostPushAgain() throws Exception {
        connected();
        JobScheduler scheduler = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The keeper job is scheduled asynchronously, so the test waits until a job is pending and
        // checks that it is periodic.
        await(() -> !scheduler.getAllPendingJobs().isEmpty());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic());
        // the connection is lost; the keeper's periodic job connects it again
        connectionLost();
        // The keeper service is built from the class named in the job and its onStartJob is called
        // directly, then connected() waits until the client subscribes again.
        JobService keeper = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        keeper.onStartJob(null);
        connected();
        // lost again; the keep-alive alarm's broadcast connects it again
        connectionLost();
        // The alarm's broadcast action is sent only to this app's package.
        main.sendBroadcast(new Intent("com.welbefen.kit.push.service.launch.alarm").setPackage(main.getPackageName()));
        connected();
    }

    @Test
    public void keeperStartedByTheJobShowsItsForegroundNotice() throws Exception {
        connected();
        JobScheduler scheduler = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        await(() -> !scheduler.getAllPendingJobs().isEmpty());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // from Android O on the job starts the keeper with startForegroundService, so the keeper must call startForeground
        Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get().onStartJob(null);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The expected title is the keep-alive notification string formatted with the app name in
        // quotes.
        String title = main.getString(R.string.mx_push_keep_notification_title, "\"" + main.getString(R.string.app_name) + "\"");
        await(() -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    /** The device's network drops the push connection: the broker no longer has the app's subscription. */
    private void connectionLost() throws Exception {
        // After the forced disconnect, the broker must report the subscription gone before the
        // test goes on.
        MXMQTTClient.getInstance().disconnectForcibly(0, 100, null);
        await(() -> !push.subscribed(server.account("zhangsan")));
    }

    /** Runs the main thread and the services the app starts until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Each poll first runs the services the app has started, so their work progresses between
        // checks.
        AppHost.await(() -> {
            try {
                AppHost.runStartedServices();
            } catch (Exception e) {
                // A checked exception from running the services fails the test as an
                // AssertionError.
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        });
    }

    /** Runs the services the app starts until its push client is subscribed on the broker and its push task has ended. */
    private void connected() {
        // Being subscribed is not enough: the push-start helper must also have finished starting,
        // so later pushes meet a settled client.
        await(() -> push.subscribed(server.account("zhangsan"))
                && !com.welbefen.kit.internal.core.MXMQTTStartHelper.getInstance().isPushTastIsStarting());
    }
}

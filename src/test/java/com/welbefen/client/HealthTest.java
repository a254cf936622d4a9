/*
 * Drives the health features end to end under Robolectric. Each test logs in, works the app
 * through its sensor service or its screens, and then checks two things: what the screens show,
 * and the records the test server's health area holds (steps, likes, settings, punches, uploads).
 * The step test feeds a shadow step-counter sensor and runs the sensor service by hand. The screen
 * tests open pages through MXHealth.startActivity with a health_open_path, then find rows by their
 * shown names using filled and rowOf. The attendance tests pin the device position through the
 * amap.location system property and clear it in a finally block.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.attendance.AttendManager;
import com.welbefen.kit.attendance.util.AttendUtils;
import com.welbefen.kit.health.MXHealth;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.health.RankingsActivity;
import com.welbefen.kit.health.MainPageActivity;
import com.welbefen.kit.internal.common.GalleryActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.welbefen.kit.health.service.SensorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.LocalDate;

import server.HealthArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The health app: the step counter and its upload, the rankings and likes. */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {

    /**
     * The test server. It is kept so the cover test can also reach its upload area, not only the
     * health area.
     */
    private StandInServer server;

    /**
     * The screen reached after login. It serves as the context for the sensor manager, for
     * starting pages and for the attendance calls.
     */
    private Activity main;

    /**
     * The server's health area, whose lists (likes, settings, punches) and step totals are what
     * the assertions read back.
     */
    private HealthArea health;

    /**
     * Every test starts logged in as the same account. The health area is taken from the same
     * server object that later assertions query.
     */
    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        health = server.area(HealthArea.class);
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Lets the app's requests in flight end before the next test resets the stand-in server. */
    @After
    public void settle() throws Exception {
        CircleScreens.settle();
    }

    /**
     * Builds a sensor event carrying the given readings for one sensor, stamped with the current
     * monotonic time.
     */
    private static SensorEvent event(Sensor sensor, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build();
    }

    /** The view of an id under root that holds children (the screen fills such a section in code), or null. */
    static View filled(View root, int id) {
        // A view with the id counts only when it already holds children. An empty view with that
        // id is passed over, and the search goes on into its children and later siblings, so the
        // first populated match in depth-first order wins.
        if (root.getId() == id && root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = filled(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row (a view holding a praise button) of the first name shown under root, or null. */
    static View rowOf(View root, String name) {
        // contentEquals compares the shown CharSequence by characters without needing a String.
        if (root instanceof TextView && name.contentEquals(((TextView) root).getText())) {
            View row = root;
            // findViewById also checks the view itself, so the climb stops at the first ancestor
            // (or the text view) that holds a praise layout. If no ancestor has one, the loop ends
            // with null.
            while (row != null && row.findViewById(R.id.mx_health_rankings_item_praise_layout) == null) {
                row = (View) row.getParent();
            }
            return row;
        }
        // The search is depth-first and the first match wins. If a name is shown in more than one
        // section, callers first narrow root with filled to pick the section they mean.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void stepsCountedBySensorAreUploaded() throws Exception {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // The counter is added to the shadow sensor manager before the service starts. The events
        // sent below go to whatever listeners are registered on this manager.
        shadowOf(sensors).addSensor(counter);

        // Under Robolectric this only records the startService request. The test takes the
        // recorded intent and builds the service itself, running onCreate and then onStartCommand
        // with start id 1.
        MXHealth.getInstance().startSensorService(main);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class, start).create().startCommand(0, 1);
        // The start uploads the day's total so far (none yet) on the timer's thread; awaited, so it can't land last.
        String today = LocalDate.now().toString();
        AppHost.await(() -> health.steps(101, today) == 0);
        // The counter reports a running total. The two readings 1000 and 1350 must yield the 350
        // awaited below (1350 − 1000), so the first reading acts as the baseline rather than as
        // steps taken.
        shadowOf(sensors).sendSensorEventToListeners(event(counter, 1000));
        shadowOf(sensors).sendSensorEventToListeners(event(counter, 1350));
        // The service is started again (as its receiver restarts it), which uploads the day's total at once.
        service.startCommand(0, 2);
        AppHost.await(() -> health.steps(101, today) == 350);
        // Destroys the service through its controller, running its onDestroy before the test ends.
        service.destroy();
    }

    @Test
    public void rankingShowsColleaguesAndALikeIsKept() throws Exception {
        // Asks the kit to open the rankings page. The kit only records the start, so AppHost.start
        // launches the recorded intent.
        MXHealth.getInstance().startActivity(main, null, "health_open_path=health_ranking");
        final Activity ranking = AppHost.start(shadowOf(main).getNextStartedActivity());
        assertTrue(ranking instanceof RankingsActivity);
        // The appearance of this figure marks that the ranking data has arrived. The name checks
        // and the row lookup only run after it.
        AppHost.await(() -> CommonScreensTest.shown(ranking).contains("12850"));
        assertTrue(CommonScreensTest.shown(ranking).contains("Li Si"));
        String today = LocalDate.now().toString();
        // The colleague's row is found by name and its praise layout is clicked. The count
        // becoming 1 shows the screen took the server's answer.
        View liSi = rowOf(ranking.getWindow().getDecorView(), "Li Si");
        liSi.findViewById(R.id.mx_health_rankings_item_praise_layout).performClick();
        final TextView count = liSi.findViewById(R.id.mx_health_rankings_item_praise_num);
        AppHost.await(() -> "1".contentEquals(count.getText()));
        // Exactly one like record from user 101 to user 102, dated today, must exist. One click
        // therefore stores one like, neither none nor a duplicate.
        assertEquals(1, health.list("likes").stream().filter(o -> ((com.alibaba.fastjson.JSONObject) o).getIntValue("from") == 101
                && ((com.alibaba.fastjson.JSONObject) o).getIntValue("to") == 102 && today.equals(((com.alibaba.fastjson.JSONObject) o).getString("date"))).count());
    }

    @Test
    public void attendanceGateRefusesTheAutomaticPunch() throws Exception {
        // The position is set before this second login so any location read during it sees the
        // fixed value.
        System.setProperty("amap.location", "39.9090,116.3970");
        try {
            Activity opened = AppHost.login("zhangsan", "zs123456");
            // Waits until the login's screen is up and not finishing before the gate is queried.
            AppHost.await(() -> !opened.isFinishing());
            // The feature engine reports attendance as disabled, so AttendManager.init stays
            // behind its gate.
            assertFalse(MXFeatureEngine.getInstance(opened).isAttendEnable());
            // The half-second sleep and the main-looper idle give any automatic punch time to
            // reach the server. Checking for an empty list at once could pass only because a
            // request had not been sent yet.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertTrue(health.list("punches").isEmpty());
        } finally {
            System.clearProperty("amap.location");
        }
    }

    @Test
    public void behindTheGateAPunchIsMadeAtTheOfficeWithTheDevicePosition() throws Exception {
        System.setProperty("amap.location", "39.9090,116.3970");
        try {
            // What AttendManager.init runs once the licence gate lets it through.
            Method behindGate = AttendManager.class.getDeclaredMethod("internalInit", Context.class);
            behindGate.setAccessible(true);
            // Runs the gated initialisation directly on the AttendManager singleton, with the
            // logged-in screen as context.
            behindGate.invoke(AttendManager.getInstance(), main);
            AppHost.await(() -> !health.list("punches").isEmpty());
            // The first punch stored must belong to user 101 and be marked automatic. Its
            // latitude, sent as a string, must match the position set above within 1e-6.
            JSONObject punch = health.list("punches").getJSONObject(0);
            assertEquals(101, punch.getIntValue("user_id"));
            assertTrue(punch.getBooleanValue("automatic"));
            assertEquals(39.909, Double.parseDouble(punch.getString("latitude")), 1e-6);
            // The app's local record must also come to say the user has attended.
            AppHost.await(() -> AttendUtils.isAttend(main));
        } finally {
            System.clearProperty("amap.location");
        }
    }

    @Test
    public void behindTheGateNoPunchIsMadeFarFromTheOffice() throws Exception {
        // A position far from the one the previous test punches at.
        System.setProperty("amap.location", "31.2304,121.4737");
        try {
            Method behindGate = AttendManager.class.getDeclaredMethod("internalInit", Context.class);
            behindGate.setAccessible(true);
            behindGate.invoke(AttendManager.getInstance(), main);
            // A non-null local record is taken as the sign that the initialisation has run. The
            // sleep and idle then give any punch time to arrive before checking that none did.
            AppHost.await(() -> AttendUtils.getFromLocal(main) != null);
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertTrue(health.list("punches").isEmpty());
            assertFalse(AttendUtils.isAttend(main));
        } finally {
            System.clearProperty("amap.location");
        }
    }

    @Test
    public void whoLikedMeIsListedFromMyOwnRow() throws Exception {
        MXHealth.getInstance().startActivity(main, null, "health_open_path=health_ranking");
        final Activity ranking = AppHost.start(shadowOf(main).getNextStartedActivity());
        AppHost.await(() -> CommonScreensTest.shown(ranking).contains("12850"));
        // filled narrows the search to the user's own section, so the user's own name is matched
        // there and not in the list below.
        View mine = rowOf(filled(ranking.getWindow().getDecorView(), R.id.mx_health_oneself_layout), "Zhang San");
        // On the user's own row the praise button opens a new screen, listing who liked the user.
        // One row is expected, showing the colleague.
        mine.findViewById(R.id.mx_health_rankings_item_praise_layout).performClick();
        final Activity praise = AppHost.next(ranking);
        AppHost.await(() -> CommonScreensTest.rows((android.widget.ListView) praise.findViewById(R.id.mx_health_praise_me_list)) == 1);
        assertTrue(CommonScreensTest.shown(praise).contains("Li Si"));
    }

    @Test
    public void leavingTheRankingIsSavedAndRefusedRankingHidesMe() throws Exception {
        // Opens the health settings page by path. The join-ranking box must first show the loaded,
        // ticked state.
        MXHealth.getInstance().startActivity(main, null, "health_open_path=health_setting");
        final Activity settings = AppHost.start(shadowOf(main).getNextStartedActivity());
        final android.widget.CheckBox join = settings.findViewById(R.id.mx_health_setting_join_ranking);
        AppHost.await(join::isChecked);
        // Clicks the row item around the checkbox, not the checkbox itself. The server's settings
        // record is checked first, then the box.
        AppHost.click(settings, R.id.mx_health_setting_join_ranking_item);
        AppHost.await(() -> !health.list("settings").getJSONObject(0).getBooleanValue("join_ranking"));
        AppHost.await(() -> !join.isChecked()); // unticked once the app has the answer

        MXHealth.getInstance().startActivity(main, null, "health_open_path=health_ranking");
        final Activity ranking = AppHost.start(shadowOf(main).getNextStartedActivity());
        AppHost.await(() -> CommonScreensTest.shown(ranking).contains("12850"));
        // Within the rankings section the colleague still appears and the user's own name no
        // longer does.
        View rankings = filled(ranking.getWindow().getDecorView(), R.id.mx_health_rankings_layout);
        assertTrue(rowOf(rankings, "Li Si") != null);
        assertEquals(null, rowOf(rankings, "Zhang San"));
    }

    @Test
    public void myStepPageShowsMyWeekAndTakesANewCoverFromTheAlbum() throws Exception {
        MXHealth.getInstance().startActivity(main, null, "health_open_path=health_ranking");
        final Activity ranking = AppHost.start(shadowOf(main).getNextStartedActivity());
        AppHost.await(() -> CommonScreensTest.shown(ranking).contains("12850"));
        // Tapping the user's own row opens the user's step page, a MainPageActivity.
        rowOf(filled(ranking.getWindow().getDecorView(), R.id.mx_health_oneself_layout), "Zhang San").performClick();
        final Activity page = AppHost.next(ranking);
        assertTrue(page instanceof MainPageActivity);
        final LineChart chart = page.findViewById(R.id.mx_health_main_page_chart);
        // getDeclaredField looks only at fields LineChart itself declares. The await polls until
        // the chart's data has been set, which happens only once the week has loaded.
        java.lang.reflect.Field data = LineChart.class.getDeclaredField("data");
        data.setAccessible(true);
        AppHost.await(() -> {
            try {
                return data.get(chart) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The week must have seven points, and the last (index 6) must carry the value 4200.
        java.util.List<com.github.mikephil.charting.data.Entry> week = ((com.github.mikephil.charting.data.LineData) data.get(chart)).getYVals();
        assertEquals(7, week.size());
        assertEquals(4200, (int) week.get(6).getVal());

        // Tapping the cover asks for a gallery pick for a result, which the test answers itself
        // below.
        page.findViewById(R.id.mx_health_main_page_cover).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), asked.intent.getComponent().getClassName());
        // A real 40×30 JPEG is written into the cache directory so the upload has a file with a
        // known, nonzero length. Its path goes back as the single_path extra.
        java.io.File photo = new java.io.File(page.getCacheDir(), "cover.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("single_path", photo.getPath()));
        AppHost.await(() -> !health.list("settings").getJSONObject(0).getString("image_url").isEmpty());
        String url = health.list("settings").getJSONObject(0).getString("image_url");
        int id = Integer.parseInt(url.split("/")[4]);
        // The uploaded file's recorded size must equal the JPEG's length on disk.
        assertEquals(photo.length(), server.area(server.UploadArea.class).uploadedFile(id).getLongValue("size"));
        final android.widget.ImageView cover = page.findViewById(R.id.mx_health_main_page_cover);
        AppHost.await(() -> cover.getDrawable() != null);
    }
}

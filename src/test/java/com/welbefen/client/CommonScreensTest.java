/*
 * Checks the screens opened from the main screen's Me tab and the kit's other shared screens
 * against the StandInServer. Each test logs in, opens a screen through openRow or nextFrom, drives
 * it, and checks both what the screen shows and what the server stored. openRow and nextFrom
 * accept a start made by the activity or by the application, and shown lays out the window before
 * its texts are read. rows, shown and openRow are package-visible so CircleTest can use them too.
 * settle runs after each test.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.internal.common.MXCollectionActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.ui.widget.FontSliderBar;
import com.welbefen.kit.ui.widget.FontStyle;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.internal.common.MXDeviceManagerActivity;
import com.welbefen.kit.internal.common.SystemMeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.CommonArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kit's common screens, reached from the main screen's Me tab. */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Lets the app's requests in flight end before the next test resets the stand-in server. */
    @After
    public void settle() throws Exception {
        CircleScreens.settle();
    }

    /** Opens the Me tab's row and the screen it starts (from the tab screen or, through the kit, the application). */
    static Activity openRow(Activity main, int row) throws Exception {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        AppHost.click(main, row);
        final Intent[] started = new Intent[1];
        AppHost.await(() -> {
            started[0] = shadowOf(main).getNextStartedActivity();
            if (started[0] == null) {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return started[0] != null;
        });
        return AppHost.start(started[0]);
    }

    /** The texts the screen shows after a layout pass (lists make their rows in layout). */
    static String shown(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measures the window at an exact 480 by 1600 and lays it out, so lists create their row
        // views before the texts are read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
        return AppHost.texts(activity);
    }

    static int rows(ListView list) {
        // 0 when the list has no adapter yet, so waits can poll before data arrives without a null
        // check.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void meRowOpensMyCardWithMyName() throws Exception {
        Activity me = openRow(main, R.id.setting_me);
        assertTrue(me instanceof SystemMeActivity);
        assertTrue(AppHost.texts(me).contains("Zhang San"));
    }

    @Test
    public void myUploadedFilesAreListedFromMyCard() throws Exception {
        Activity me = openRow(main, R.id.setting_me);
        AppHost.click(me, R.id.my_circle_file);
        final Activity files = AppHost.next(me);
        // files is final so the lambdas can read it.
        AppHost.await(() -> shown(files).contains("site-plan.pdf"));
        assertTrue(shown(files).contains("budget-2027.xlsx"));
        // notes.txt is not one of the user's uploads, so it must not be listed.
        assertFalse(shown(files).contains("notes.txt"));
    }

    @Test
    public void favouritesAreListedSearchedAndDeleted() throws Exception {
        final Activity fav = openRow(main, R.id.setting_favorite);
        assertTrue(fav instanceof MXCollectionActivity);
        final ListView list = (ListView) fav.findViewById(R.id.list);
        // The seed data holds four favourites.
        AppHost.await(() -> rows(list) == 4);
        assertTrue(shown(fav).contains("Travel policy"));

        AppHost.click(fav, R.id.search_btn);
        final Activity search = AppHost.next(fav);
        AppHost.type(search, R.id.search_input, "budget");
        final ListView found = (ListView) search.findViewById(R.id.list);
        // Only one seeded favourite matches "budget".
        AppHost.await(() -> rows(found) == 1);
        assertTrue(shown(search).contains("budget-2027.xlsx"));


        // Long-clicks row 0 of the main favourites list, not the search results, and confirms the
        // dialog; this deletes one favourite, so the list drops from 4 to 3.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        AppHost.await(() -> rows(list) == 3);
        // The server's favourites list also drops from four to three.
        assertEquals(3, server.area(CommonArea.class).list("favorites").size());
    }

    @Test
    public void aDeviceIsRenamedAndRemoved() throws Exception {
        final Activity devices = openRow(main, R.id.setting_devices);
        assertTrue(devices instanceof MXDeviceManagerActivity);
        final ListView list = (ListView) devices.findViewById(R.id.mx_device_manager_list_view);
        AppHost.await(() -> rows(list) == 2);
        assertTrue(shown(devices).contains("Office desktop"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The detail screen is started for result, so it is taken from the started-for-result
        // record.
        Activity detail = AppHost.start(shadowOf(devices).getNextStartedActivityForResult().intent);
        AppHost.click(detail, R.id.ll_device_name);
        android.app.Dialog rename = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) rename.findViewById(R.id.et_device_name)).setText("");
        // OK with an empty name shows the hint toast and sends no rename.
        rename.findViewById(R.id.dialog_ok).performClick();
        assertEquals(AppHost.string(R.string.mx_change_device_name_hint), AppHost.lastToast());
        ((android.widget.EditText) rename.findViewById(R.id.et_device_name)).setText("Old phone");
        rename.findViewById(R.id.dialog_ok).performClick();
        // Device 0 on the server, the one clicked, takes the new name.
        AppHost.await(() -> "Old phone".equals(server.area(CommonArea.class).list("devices").getJSONObject(0).getString("device_name")));
        AppHost.await(() -> AppHost.texts(detail).contains("Old phone"));

        // Long-clicks row 1 and confirms, removing the second device.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        AppHost.await(() -> {
            // Each poll advances the main looper 100 ms, so delayed list updates run while the
            // test waits.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return rows(list) == 1;
        });
        assertEquals(1, server.area(CommonArea.class).list("devices").size());
        // The device left after the delete is not the one named "Office desktop".
        assertFalse(shown(devices).contains("Office desktop"));
    }

    @Test
    public void fontSizeSlidAndSavedForTheAccount() throws Exception {
        Activity font = openRow(main, R.id.setting_font);
        // Lays out the screen first so the slider has a width and height to aim the touch at.
        shown(font);
        FontSliderBar slider = (FontSliderBar) font.findViewById(R.id.font_slider_bar);
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Presses and releases at the slider's right edge (width - 1, half height), which picks
        // the largest step.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() - 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, slider.getWidth() - 1, y, 0));
        AppHost.click(font, R.id.title_right_button);
        FontStyle[] styles = FontStyle.values();
        // The saved size is the last FontStyle, the largest; 1 is the key passed to getFontSize.
        assertEquals(styles[styles.length - 1], MXPreferenceEngine.getInstance(font).getFontSize(1));
    }

    @Test
    public void networksAreListedAndOneIsJoinedAndSwitchedTo() throws Exception {
        final Activity nets = openRow(main, R.id.setting_networks);
        final ListView list = (ListView) nets.findViewById(R.id.list);
        AppHost.await(() -> rows(list) == 2);
        assertTrue(shown(nets).contains("Welbefen Labs"));
        View labs = list.getChildAt(1);
        // Joins the second network in the list; the first is left as it is.
        labs.findViewById(R.id.join_or_quit).performClick();
        AppHost.await(() -> server.area(CommonArea.class).list("network_list").getJSONObject(1)
                .getJSONArray("members").contains("zhangsan"));
        // The row's button turns to the quit label once the join is done; shown is called first so
        // the row views are rebuilt.
        AppHost.await(() -> !shown(nets).isEmpty() && AppHost.string(R.string.mx_quit).contentEquals(
                ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.join_or_quit)).getText()));
        // switchNetwork returns true for network 4, the one just joined.
        assertTrue(com.welbefen.kit.api.MXAPI.getInstance(main).switchNetwork(main, 4));
    }

    @Test
    public void theNetworksSkinColoursAreTakenWhenTheMainScreenOpens() {
        // Opening the main screen stores the colours the server gives for each group key; the wait
        // allows for the request to finish.
        AppHost.await(() -> "1E6FD9".equals(MXThemeSkinPreferenceUtil.getThemeGroupColor(main, "group-4")));
        assertEquals("D6E8FF", MXThemeSkinPreferenceUtil.getThemeGroupColor(main, "group-5"));
        assertTrue(MXThemeSkinPreferenceUtil.getRemoteIsUseChangeSkin(main));
    }

    @Test
    public void debugScreenExportsTheDatabasesBehindItsPassword() throws Exception {
        // External storage is set as mounted so the export can write its files there.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity debug = openRow(main, R.id.setting_debug);
        android.view.View export = debug.findViewById(R.id.debug_export_db);
        assertFalse(export.isShown());
        // Five taps on the Android version row open the password dialog.
        for (int i = 0; i < 5; i++) {
            AppHost.click(debug, R.id.android_version_container);
        }
        android.app.Dialog door = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) door.findViewById(R.id.dimensiondoor_pwd)).setText("abc");
        door.findViewById(R.id.dialog_ok).performClick();
        // A wrong password gives this toast, and the export button stays hidden.
        assertEquals("\u5bc6\u7801\u9519\u8bef", AppHost.lastToast());
        assertFalse(export.isShown());
        ((android.widget.EditText) door.findViewById(R.id.dimensiondoor_pwd)).setText("sjk");
        door.findViewById(R.id.dialog_ok).performClick();
        // The right password makes the export button visible.
        assertTrue(export.isShown());
        export.performClick();
        java.io.File out = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "PREFERENCE_CIPHERED.db");
        java.io.File db = new java.io.File(com.welbefen.kit.MXKit.getInstance().getKitConfiguration().getAppRomCache()
                + "/databases/PREFERENCE_CIPHERED.db");
        assertTrue(out.exists());
        // The exported copy is the same length as the database in the kit's cache folder.
        assertEquals(db.length(), out.length());
        // The conversation database is exported next to it.
        assertTrue(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "CONVERSATION_CIPHERED.db").exists());
    }

    /** The next screen started from any of these (or, through the kit, the application). */
    static Activity nextFrom(Activity... from) throws Exception {
        // Polls each given activity in order, and the application after them, and starts the first
        // intent it finds; activities later in the list are not checked once one start is found.
        final Intent[] started = new Intent[1];
        AppHost.await(() -> {
            for (Activity a : from) {
                if (started[0] == null) {
                    started[0] = shadowOf(a).getNextStartedActivity();
                }
            }
            if (started[0] == null) {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return started[0] != null;
        });
        return AppHost.start(started[0]);
    }

    @Test
    public void groupsAreListedFromTheCircleMenuAndOneIsLeft() throws Exception {
        Activity circle = CircleScreens.openCircleTab(main);
        circle.findViewById(R.id.circle_header_title).performClick();
        com.welbefen.kit.api.bean.CirclePopCenter pop =
                com.welbefen.kit.MXUIEngine.getInstance().getCircleManager().getCirclePopCenter();
        // The circle menu is the kit's popup, taken from the circle manager, not from the
        // activity.
        pop.getContentView().findViewById(R.id.view_group_list).performClick();
        // The group list can be started by the circle screen, the main screen or the application.
        final Activity groups = nextFrom(circle, main);
        assertTrue(groups instanceof com.welbefen.kit.internal.common.GroupActivity);
        final ListView list = (ListView) groups.findViewById(R.id.list);
        // The user is in two groups.
        AppHost.await(() -> rows(list) == 2);
        shown(groups);
        View team = CircleScreens.find(list, "Project team");
        // Walks up from the name label until it reaches the row view that holds the join-or-quit
        // button.
        while (team.findViewById(R.id.join_or_quit) == null) {
            team = (View) team.getParent();
        }
        team.findViewById(R.id.join_or_quit).performClick();
        // Leaving takes the group out of the list, leaving one row.
        AppHost.await(() -> rows(list) == 1);
        assertFalse(shown(groups).contains("Project team"));
        // The user's id, 101, is removed from group 2's members on the server.
        assertFalse(server.area(server.CircleArea.class).group(2).getJSONArray("members").contains(101));
    }

    @Test
    public void myUploadedFilesBringTheirNextPageFromTheListsFooter() throws Exception {
        for (int i = 1; i <= 20; i++) { // a page is 20 files: my two seed files come on the second
            server.area(server.UploadArea.class).storeFile(server.account("zhangsan"), "note-" + i + ".txt", new byte[]{1});
        }
        Activity me = openRow(main, R.id.setting_me);
        AppHost.click(me, R.id.my_circle_file);
        final Activity files = AppHost.next(me);
        final ListView list = (ListView) files.findViewById(R.id.xlist);
        AppHost.await(() -> CircleScreens.rows(list).contains("note-1.txt"));
        assertFalse(CircleScreens.rows(list).contains("budget-2027.xlsx"));
        // The adapter's last row is the footer; a view is built for it and clicked, which asks for
        // the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // "more"
        AppHost.await(() -> CircleScreens.rows(list).contains("budget-2027.xlsx"));
        assertTrue(CircleScreens.rows(list).contains("site-plan.pdf"));
        // The second page keeps the earlier rows, so the newer seeded files stay listed beside the
        // user's two older ones.
        assertTrue(CircleScreens.rows(list).contains("note-20.txt"));
    }

    @Test
    public void systemDialogTurnedWhileOpenStillReportsItsOk() throws Exception {
        final boolean[] ok = new boolean[1];
        // Clears earlier starts so the next started activity is the dialog screen.
        shadowOf(main).clearNextStartedActivities();
        com.welbefen.kit.ui.TransParentDialogActivity.showSystemDialog(main, "Tip", "Go on?", false, () -> ok[0] = true);
        org.robolectric.android.controller.ActivityController<com.welbefen.kit.ui.TransParentDialogActivity> dialog =
                org.robolectric.Robolectric.buildActivity(com.welbefen.kit.ui.TransParentDialogActivity.class,
                        shadowOf(main).getNextStartedActivity()).setup();
        dialog.recreate(); // the phone is turned
        // After being recreated, the dialog still runs the callback given before, so ok is set.
        dialog.get().findViewById(R.id.positiveButton).performClick();
        assertTrue(ok[0]);
    }
}

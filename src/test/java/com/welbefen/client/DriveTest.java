package com.welbefen.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.internal.pan.activity.PanMainActivity;
import com.welbefen.kit.plugin.android.pan.Pan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.DriveArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud drive (P1-P9), opened as the app center opens its Pan app. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    private StandInServer server;
    private DriveArea drive;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        drive = server.area(DriveArea.class);
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** The app center's Pan app: the plug-in is initialised (its first sync), then started with no parameters. */
    private PanMainActivity openDrive() throws Exception {
        Pan pan = new Pan();
        pan.init(main);
        android.net.Uri store = com.welbefen.kit.internal.pan.db.PanStoreContract.PanEntry.getPanStoreUri(main);
        AppHost.await(() -> {
            try (android.database.Cursor c = main.getContentResolver().query(store, null, null, null, null)) {
                return c != null && c.getCount() > 0;
            }
        });
        MXAppInfo app = new MXAppInfo();
        app.setName("Cloud drive");
        pan.start(main, app, null, null);
        PanMainActivity screen = (PanMainActivity) AppHost.next(main);
        screen.onRefresh();
        AppHost.await(() -> AppHost.texts(screen).contains("Documents"));
        return screen;
    }

    /** Taps the list row showing a name. */
    static void tapRow(Activity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.pan_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (textsOf(row).contains(name)) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + AppHost.texts(screen));
    }


    /** The latest dialog, shown. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        assertTrue(d.isShowing());
        return d;
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the item of the latest (MXDialog item list) dialog that reads text. */
    static void choose(String text) {
        ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Types into the latest dialog's field and presses its positive button. */
    static void answer(String text) {
        Dialog d = dialog();
        android.widget.EditText field = find(d.getWindow().getDecorView(), android.widget.EditText.class);
        if (text != null) {
            field.setText(text);
        }
        d.getWindow().getDecorView().findViewById(R.id.dialog_ok).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Opens a row's operations (its "more" button). */
    static void rowMenu(Activity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.pan_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (textsOf(row).contains(name + "\n")) {
                row.findViewById(R.id.mx_pan_item_more).performClick();
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The names the list shows, top to bottom. */
    static java.util.List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.pan_list);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView name = list.getChildAt(i).findViewById(R.id.mx_pan_item_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private PanMainActivity openDocuments() throws Exception {
        PanMainActivity screen = openDrive();
        tapRow(screen, "Documents");
        AppHost.await(() -> rows(screen).contains("plan.txt"));
        return screen;
    }

    static String textsOf(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(textsOf(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void browseTheDriveAndOpenAFolder() throws Exception {
        PanMainActivity screen = openDrive();
        tapRow(screen, "Documents");
        AppHost.await(() -> AppHost.texts(screen).contains("plan.txt"));
        assertTrue(AppHost.texts(screen).contains("budget.csv"));
    }

    @Test
    public void sortByNameOrTimeAndSearchByName() throws Exception {
        PanMainActivity screen = openDocuments();
        assertEquals(java.util.Arrays.asList("budget.csv", "plan.txt"), rows(screen));
        AppHost.click(screen, R.id.sort_btn);
        choose(AppHost.string(R.string.mx_pan_sort_by_time_asc));
        AppHost.await(() -> rows(screen).indexOf("plan.txt") == 0);
        assertEquals(java.util.Arrays.asList("plan.txt", "budget.csv"), rows(screen));

        AppHost.click(screen, R.id.pan_title_left_button);
        AppHost.await(() -> rows(screen).contains("Documents"));
        AppHost.click(screen, R.id.search_btn);
        AppHost.type(screen, R.id.search_input, "budg");
        AppHost.await(() -> rows(screen).equals(java.util.Collections.singletonList("budget.csv")));
        AppHost.type(screen, R.id.search_input, "nothing-like-this");
        AppHost.await(() -> rows(screen).isEmpty());
    }

    @Test
    public void createAFolder() throws Exception {
        PanMainActivity screen = openDrive();
        AppHost.click(screen, R.id.add_btn);
        choose(AppHost.string(R.string.mx_pan_create_new_files));
        answer("Reports");
        AppHost.await(() -> rows(screen).contains("Reports"));
        com.alibaba.fastjson.JSONObject folder = drive.find("u101", 0, "Reports");
        assertEquals("dir", folder.getString("type"));
    }

    @Test
    public void aFolderNeedsANameNotYetTaken() throws Exception {
        PanMainActivity screen = openDrive();
        AppHost.click(screen, R.id.add_btn);
        choose(AppHost.string(R.string.mx_pan_create_new_files));
        answer("Documents");
        AppHost.await(() -> "A file or folder of that name is already there".equals(AppHost.lastToast()));
        AppHost.click(screen, R.id.add_btn);
        choose(AppHost.string(R.string.mx_pan_create_new_files));
        Dialog blank = dialog();
        find(blank.getWindow().getDecorView(), android.widget.EditText.class).setText("  ");
        assertTrue(!blank.getWindow().getDecorView().findViewById(R.id.dialog_ok).isEnabled());
        assertEquals(1, rows(screen).size());
    }

    @Test
    public void renameAndDeleteAFile() throws Exception {
        PanMainActivity screen = openDocuments();
        rowMenu(screen, "plan.txt");
        choose(AppHost.string(R.string.mx_pan_op_rename));
        answer("plan-2027.txt");
        AppHost.await(() -> rows(screen).contains("plan-2027.txt"));
        assertEquals("plan-2027.txt", drive.item(2).getString("name"));

        rowMenu(screen, "budget.csv");
        choose(AppHost.string(R.string.mx_pan_op_delete));
        answer(null);
        AppHost.await(() -> !rows(screen).contains("budget.csv"));
        assertEquals(null, drive.item(3));
        assertEquals(java.util.Collections.singletonList("plan-2027.txt"), rows(screen));
    }

    @Test
    public void moveAFileToTheTopFolder() throws Exception {
        PanMainActivity screen = openDocuments();
        rowMenu(screen, "plan.txt");
        choose(AppHost.string(R.string.mx_pan_op_move));
        PanMainActivity picker = (PanMainActivity) AppHost.next(screen);
        AppHost.await(() -> rows(picker).contains("budget.csv"));
        AppHost.click(picker, R.id.pan_title_left_button);
        AppHost.await(() -> rows(picker).contains("Documents"));
        AppHost.click(picker, R.id.tv_pan_main_option_move_save);
        AppHost.await(picker::isFinishing);
        assertEquals(0, drive.item(2).getLongValue("parent"));
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        AppHost.await(() -> !rows(screen).contains("plan.txt"));
    }

    @Test
    public void sharedGroupFoldersShowTheGroupsFiles() throws Exception {
        PanMainActivity screen = openDrive();
        AppHost.click(screen, R.id.file_sharing_layout);
        AppHost.await(() -> rows(screen).contains("Project team"));
        tapRow(screen, "Project team");
        AppHost.await(() -> rows(screen).contains("minutes.txt"));
    }
}

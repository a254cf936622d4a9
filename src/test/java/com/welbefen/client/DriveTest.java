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
}

package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.AppCenterCategoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.AppCenterArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app center tab: my apps, editing the grid, the catalogue, search, launching each type of app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class AppCenterTest {

    /**
     * Replaced in each setUp; tests ask its AppCenterArea which apps were launched or added.
     */
    private StandInServer server;

    /**
     * Tab screens live inside this main screen, so the intents they start are read from it with
     * started(main).
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Started and reset before the login, so the login and the tab's first loading run against
        // the server's starting state.
        server = AppHost.server();
        AppCenterHost.freeStorage();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @org.junit.After
    public void tearDown() throws Exception {
        // Waits up to 3 s for running "mx-pool" threads to finish, so that a request still in
        // flight cannot reach the next test's freshly reset server.
        AppCenterHost.quiet();
    }

    @Test
    public void myAppsShowWithoutTheUnlicensedToDoCalendarAndAWebAppOfAFolderOpens() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        assertEquals(View.GONE, apps.findViewById(R.id.mx_calendar_layout).getVisibility());
        AppCenterHost.tap(apps, "Office");
        // The folder is a cell of a tab screen, so its activity is started through main, not
        // through apps.
        Intent folder = AppCenterHost.started(main);
        assertEquals(AppCenterCategoryActivity.class.getName(), folder.getComponent().getClassName());
        Activity category = AppHost.start(folder);
        AppCenterHost.tap(category, "Notice Board");
        Intent web = AppCenterHost.started(category);
        assertEquals(MXWebActivity.class.getName(), web.getComponent().getClassName());
        // The launch URL is the configured server host with the notice page's path appended.
        assertEquals(AppHost.string(R.string.client_conf_http_host) + "/h5/notice/index.html",
                web.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        // The launch of app 2 is reported to the server asynchronously, so it is awaited, not
        // asserted.
        AppHost.await(() -> server.area(AppCenterArea.class).launches().contains(2));
        assertTrue(new WebPage(AppHost.start(web)).load().contains("Company notices"));
    }

    @Test
    public void aFolderOpenedAndClosedAgainLeavesNoGridOrListListeningForInstalls() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        AppCenterHost.tap(apps, "Office");
        Intent folder = AppCenterHost.started(main);
        // Both counts are taken before any folder page is started; each of the three opened and
        // closed pages must leave the counts unchanged.
        long before = installListeners(com.welbefen.kit.ui.appcenter.MXAppCenterView.class);
        long beforeList = installListeners(com.welbefen.kit.ui.appcenter.MXAppCenterListView.class);
        for (int i = 0; i < 3; i++) {
            Activity page = AppHost.start(folder);
            // Waiting for "Notice Board" makes sure the page has loaded its content before it is
            // closed.
            AppHost.await(() -> AppHost.texts(page).contains("Notice Board"));
            AppHost.close(page);
        }
        assertEquals(before, installListeners(com.welbefen.kit.ui.appcenter.MXAppCenterView.class));
        assertEquals(beforeList, installListeners(com.welbefen.kit.ui.appcenter.MXAppCenterListView.class));
    }

    /** How many views of that class the app center's controller tells of installed apps. */
    private static long installListeners(Class<?> view) {
        // The listeners are classes nested in the view classes, so each is counted under its
        // enclosing class.
        return com.welbefen.kit.ui.appcenter.internal.AppCenterController.getInstance().getInstallListenerList().stream()
                .filter(l -> l.getClass().getEnclosingClass() == view).count();
    }

    @Test
    public void anAppIsDeletedFromTheGridAfterConfirming() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        // The long press goes to the grid's item long-click listener; the cell's remove image is
        // then clicked and the dialog's OK tapped.
        AppCenterHost.longPress(apps, "Drive");
        View cell = AppCenterHost.item(apps.getWindow().getDecorView(), "Drive");
        cell.findViewById(R.id.app_remove_status_img).performClick();
        AppCenterHost.confirm();
        // The deletion reaches the server first: its added list for 101 must lose app 6.
        AppHost.await(() -> !server.area(AppCenterArea.class).added(101).contains(6));
        // Drive gone is awaited together with the grid shown: a grid not shown holds no cell either.
        AppHost.await(() -> AppCenterHost.item(apps.getWindow().getDecorView(), "Drive") == null
                && AppHost.texts(apps).contains("Expense"));
    }

    @Test
    public void anAppDraggedToTheFrontKeepsItsPlaceAfterEditing() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        // A width above zero means the cell is laid out, so the bounds used for touches later are
        // real.
        AppHost.await(() -> {
            View d = AppCenterHost.item(apps.getWindow().getDecorView(), "Drive");
            return d != null && d.getWidth() > 0;
        });
        // The tab's loading from the server ends before the user edits the grid.
        AppCenterHost.quiet();
        // quiet lets the loading requests end, and settle waits over a second more for the grid's
        // pending work.
        AppCenterHost.settle();
        // The grid is kept as a reference; its adapter and children are read again after each
        // step.
        android.widget.GridView grid = (android.widget.GridView) AppCenterHost.item(apps.getWindow().getDecorView(), "Drive").getParent();
        AppCenterHost.longPress(apps, "Drive");
        AppHost.await(() -> ((com.welbefen.kit.internal.third.grid.DynamicGridView) grid).isEditMode());
        // position gives the adapter index, and subtracting the first visible position gives the
        // child index: adapter index 5 with first visible 2 is child 3.
        View news = grid.getChildAt(position(grid, "Company News") - grid.getFirstVisiblePosition());
        // The finger, already on Drive, moves over Company News and lifts.
        touch(grid, android.view.MotionEvent.ACTION_MOVE, news);
        // The finger lifts over Company News, ending the drag there.
        touch(grid, android.view.MotionEvent.ACTION_UP, news);
        // Back ends the editing, which keeps the new order.
        apps.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // Runs the main thread's work so the back press's handling, which leaves editing, takes
        // place.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The new order must reach both the local database and the grid's adapter.
        AppHost.await(() -> savedOrder().indexOf("Drive") < savedOrder().indexOf("Company News"));
        AppHost.await(() -> position(grid, "Drive") < position(grid, "Company News"));
    }

    @Test
    public void inEditingAFingerPutOnAnAppDragsItToAnotherPlace() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        AppHost.await(() -> {
            View d = AppCenterHost.item(apps.getWindow().getDecorView(), "Expense");
            return d != null && d.getWidth() > 0;
        });
        AppCenterHost.quiet();
        AppCenterHost.settle();
        android.widget.GridView grid = (android.widget.GridView) AppCenterHost.item(apps.getWindow().getDecorView(), "Expense").getParent();
        AppCenterHost.longPress(apps, "Drive");
        AppHost.await(() -> ((com.welbefen.kit.internal.third.grid.DynamicGridView) grid).isEditMode());
        // The long press's finger lifts; the grid stays in editing.
        touch(grid, android.view.MotionEvent.ACTION_UP, grid.getChildAt(position(grid, "Drive") - grid.getFirstVisiblePosition()));
        // Both children are looked up after the lift, from the grid as it stands in editing.
        View expense = grid.getChildAt(position(grid, "Expense") - grid.getFirstVisiblePosition());
        View news = grid.getChildAt(position(grid, "Company News") - grid.getFirstVisiblePosition());
        // A finger put on Expense moves over Company News and lifts.
        touch(grid, android.view.MotionEvent.ACTION_DOWN, expense);
        touch(grid, android.view.MotionEvent.ACTION_MOVE, news);
        touch(grid, android.view.MotionEvent.ACTION_UP, news);
        apps.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Only the saved order is checked here; Expense must now come before Company News.
        AppHost.await(() -> savedOrder().indexOf("Expense") < savedOrder().indexOf("Company News"));
    }

    /** The names of the apps in the order the local database keeps for the user (the order is local only). */
    private static java.util.List<String> savedOrder() {
        // Reads the apps stored for the current user's current identity, in the database's order.
        java.util.List<String> order = new java.util.ArrayList<>();
        int identity = com.welbefen.kit.internal.common.cache.MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        for (com.welbefen.kit.internal.common.bean.appstore.AppInfo app
                : com.welbefen.kit.internal.common.db.cipher.DBStoreHelper.getInstance(RuntimeEnvironment.getApplication()).queryAppList(identity)) {
            order.add(app.getName());
        }
        return order;
    }

    /**
     * A linear search over the adapter's items by name; -1 when no item has that name.
     */
    private static int position(android.widget.GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((com.welbefen.kit.internal.common.bean.appstore.AppInfo) grid.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    private static void touch(View grid, int action, View at) {
        // The event lands at the child's centre in the grid's coordinates, since left and top are
        // relative to the grid: left 100 and width 80 give x 140.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, action,
                at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(e);
        // The event is recycled once dispatched, and the main looper then runs whatever the touch
        // posted.
        e.recycle();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void hostApiSubscribesAnAppAndHidesAndShowsAnother() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        AppHost.await(() -> AppCenterHost.item(apps.getWindow().getDecorView(), "Drive") != null);
        com.welbefen.kit.ui.appcenter.AppCenterManager manager = com.welbefen.kit.MXUIEngine.getInstance().getAppCenterManager();
        int identity = com.welbefen.kit.internal.common.cache.MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        // The subscription is confirmed twice: app 12 on the server's added list and "Training" in
        // the local order.
        manager.subscribedApp(main, identity, "training", new com.welbefen.kit.api.callback.MXCommonCallBack.SimpleCallback());
        AppHost.await(() -> server.area(AppCenterArea.class).added(101).contains(12));
        AppHost.await(() -> savedOrder().contains("Training"));
        manager.hideApps(main, new String[] {"pan"});
        AppHost.await(() -> AppCenterHost.item(apps.getWindow().getDecorView(), "Drive") == null);
        // displayApps alone is not awaited; the reload broadcast that follows is what shows Drive
        // again.
        manager.displayApps(main, new String[] {"pan"});
        // The shown list was filtered in place: the host asks for a reload to show it again.
        main.sendBroadcast(new Intent("com.welbefen.appstore.refresh").putExtra("com.welbefen.appstore.refresh.isNeedReoload", true),
                com.welbefen.kit.MXKit.getInstance().getAppSignaturePermission());
        AppHost.await(() -> AppCenterHost.item(apps.getWindow().getDecorView(), "Drive") != null);
    }

    @Test
    public void anAppIsAddedFromTheCatalogue() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        // The "more" entry opens the catalogue, whose intent is again started through main.
        AppCenterHost.tap(apps, AppHost.string(R.string.mx_work_circle_message_item_more));
        Activity catalogue = AppHost.start(AppCenterHost.started(main));
        // The title's right button is clicked once before adding and once after; only after the
        // second click is the server awaited.
        AppHost.click(catalogue, R.id.title_right_cancel_button);
        AppHost.await(() -> AppCenterHost.item(catalogue.getWindow().getDecorView(), "Training") != null);
        AppCenterHost.item(catalogue.getWindow().getDecorView(), "Training").findViewById(R.id.add_btn).performClick();
        // Runs the main thread's work that the add click posted.
        AppHost.lastToast();
        AppHost.click(catalogue, R.id.title_right_cancel_button);
        AppHost.await(() -> server.area(AppCenterArea.class).added(101).contains(12));
        // Adding Training keeps app 6 on the server's added list.
        assertTrue(server.area(AppCenterArea.class).added(101).contains(6));
        AppHost.await(() -> AppCenterHost.item(apps.getWindow().getDecorView(), "Training") != null);
    }

    @Test
    public void anAppFoundBySearchIsAdded() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        AppCenterHost.tap(apps, AppHost.string(R.string.mx_work_circle_message_item_more));
        Activity catalogue = AppHost.start(AppCenterHost.started(main));
        AppHost.click(catalogue, R.id.mx_search_btn);
        Activity search = AppHost.next(catalogue);
        // Results arrive asynchronously after the text is set, so the next line waits for them.
        AppHost.type(search, R.id.search_input, "train");
        AppHost.await(() -> AppCenterHost.item(search.getWindow().getDecorView(), "Training") != null);
        // Checked only once Training shows, so the list has been filtered for "train" and Drive is
        // left out.
        assertTrue(AppCenterHost.item(search.getWindow().getDecorView(), "Drive") == null);
        AppCenterHost.item(search.getWindow().getDecorView(), "Training").findViewById(R.id.mx_handle_app_btn).performClick();
        AppHost.await(() -> server.area(AppCenterArea.class).added(101).contains(12));
    }
}

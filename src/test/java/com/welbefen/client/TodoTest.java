/*
 * Tests the to-do screens and the to-do service against the server's to-do area, with the
 * logged-in user's seeded tasks. Most tests open the backlog calendar activity straight away, as
 * the app center's calendar would for a tapped day, and read the visible texts. They then act
 * through the create, detail, all, done and search screens and check the stored task records. Each
 * test logs in during setUp and settles pending requests afterwards, so results land while the
 * same user is still signed in. Two helpers find and tap list rows by title, and another flips the
 * emulated network.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.welbefen.kit.internal.common.view.calendar.bean.Calendar;
import com.welbefen.kit.internal.backlog.AllBackLogActivity;
import com.welbefen.kit.internal.backlog.BackLogActivity;
import com.welbefen.kit.internal.backlog.MXBackLogCalendarActivity;
import com.welbefen.kit.internal.core.MXFeatureEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alibaba.fastjson.JSONObject;

import server.StandInServer;
import server.TodoArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * To-dos (B1-B4). They are behind the licence gate (isGTasksEnable; the stand-in licenses no module), so the
 * tests begin behind it: the day screen started as the app center's calendar starts it for a tapped day.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoTest {

    /**
     * Shared server whose areas hold the data these screens load; the to-do area below is read to
     * check what a screen's action stored.
     */
    private StandInServer server;
    private TodoArea todos;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        todos = server.area(TodoArea.class);
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Lets the screens' requests finish and post their results while this test's user is in. */
    @org.junit.After
    public void settle() throws Exception {
        OfficeSettle.settle();
    }

    /** The app center's calendar, a day tapped (0: today, 1: tomorrow). */
    private MXBackLogCalendarActivity openDay(int offset) throws Exception {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, offset);
        Calendar day = new Calendar();
        day.setYear(c.get(java.util.Calendar.YEAR));
        // The bean gets a month one above the 0-based Calendar MONTH field, so March (2) is set as
        // 3.
        day.setMonth(c.get(java.util.Calendar.MONTH) + 1);
        day.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));
        // Only offset 0 marks the bean as the current day.
        day.setCurrentDay(offset == 0);
        MXBackLogCalendarActivity.start(main, day);
        return (MXBackLogCalendarActivity) AppHost.next(main);
    }

    @Test
    public void theLicenceGateRefusesTodos() {
        // The feature engine reports to-dos as disabled, which is why the other tests start the
        // screens directly.
        assertFalse(MXFeatureEngine.getInstance(main).isGTasksEnable());
    }

    @Test
    public void theAppsTabShowsNoMonthMarkersOrBadgeWithoutTheLicence() throws Exception {
        AppCenterHost.freeStorage(); // the device has room for the tab's plug-in install
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        // the tab's background install of the Forms plug-in ends (its grid reloads then)
        AppHost.await(() -> com.welbefen.kit.ui.appcenter.internal.AppcenterUtils.getAPPVsrsionCode(main, "forms") == 2);
        // Lets the tab's reload after the install finish before its views are inspected.
        AppCenterHost.settle();
        // the server holds undone to-dos on two days, but the gate keeps the calendar, its markers and the badge away
        assertFalse(todos.tasksTitled(101, "Review the budget").isEmpty());
        assertEquals(android.view.View.GONE, apps.findViewById(R.id.mx_calendar_layout).getVisibility());
        assertEquals(android.view.View.GONE, apps.findViewById(R.id.mx_backlog_layout).getVisibility());
        // The calendar delegate's static scheme-date collection stays empty when no month markers
        // were set.
        assertTrue(com.welbefen.kit.internal.common.view.calendar.bean.CalendarViewDelegate.mSchemeDate.isEmpty());
    }

    @Test
    public void aDayShowsItsUndoneTodos() throws Exception {
        Activity day = openDay(0);
        AppHost.await(() -> AppHost.texts(day).contains("Review the budget"));
        // The seeded task under this title is done (it shows in the done list below), so a day
        // list of undone tasks leaves it out.
        assertFalse(AppHost.texts(day).contains("Call the supplier"));
    }

    /** Taps the row of a list (in the screen) that shows a title. */
    private static void tapTask(Activity screen, String title) {
        ListView list = findList(screen.getWindow().getDecorView(), title);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (DriveTest.textsOf(list.getChildAt(i)).contains(title)) {
                // Child indexes count only rows on screen, so the adapter position adds the first
                // visible position: first visible 5 and child 2 give position 7.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Depth-first search of the view tree for a shown ListView whose texts include the title;
     * returns the first match in child order, or null.
     */
    private static ListView findList(android.view.View root, String title) {
        if (root instanceof ListView && root.isShown() && DriveTest.textsOf(root).contains(title)) {
            return (ListView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) root).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Calls onResume on the screen directly, as coming back to it from a finished screen would, so
     * whatever it reloads on resume runs.
     */
    private static void resume(Activity screen) {
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
    }

    @Test
    public void createATodoOnADay() throws Exception {
        Activity day = openDay(1);
        // Waits for the day's list to load before the title bar's right button is used to open the
        // create screen.
        AppHost.await(() -> AppHost.texts(day).contains("Book the dentist"));
        AppHost.click(day, R.id.title_right_save_button);
        Activity create = AppHost.next(day);
        AppHost.type(create, R.id.mx_backlog_title_edit_text, "Prepare the slides");
        AppHost.type(create, R.id.mx_backlog_remark_edit_text, "Ten slides at most");
        AppHost.click(create, R.id.mx_backlog_bottom_btn);
        AppHost.await(create::isFinishing);
        // The server record made under the new title carries the typed remark.
        assertEquals("Ten slides at most", todos.tasksTitled(101, "Prepare the slides").get(0).getString("remark"));
        // The day screen only shows the new task after its resume runs.
        resume(day);
        AppHost.await(() -> AppHost.texts(day).contains("Prepare the slides"));
    }

    @Test
    public void aTodoNeedsATitle() throws Exception {
        Activity day = openDay(0);
        AppHost.click(day, R.id.title_right_save_button);
        Activity create = AppHost.next(day);
        // A title of spaces only counts as empty: the toast shows the empty-title message and the
        // create screen stays open.
        AppHost.type(create, R.id.mx_backlog_title_edit_text, "   ");
        AppHost.click(create, R.id.mx_backlog_bottom_btn);
        assertEquals(AppHost.string(R.string.mx_new_backlog_title_is_empty_tip), AppHost.lastToast());
        assertFalse(create.isFinishing());
        // The totals under the three seeded titles stay at 3 after the refused save.
        assertEquals(3, todos.tasksTitled(101, "Review the budget").size() + todos.tasksTitled(101, "Call the supplier").size()
                + todos.tasksTitled(101, "Book the dentist").size());
    }

    @Test
    public void viewEditCompleteAndDeleteATodo() throws Exception {
        Activity day = openDay(0);
        AppHost.await(() -> AppHost.texts(day).contains("Review the budget"));
        tapTask(day, "Review the budget");
        Activity detail = AppHost.next(day);
        // The detail screen shows the task's body text once its detail request returns.
        AppHost.await(() -> AppHost.texts(detail).contains("Check the support line"));

        // On an undone task the bottom button marks it done; the server's task 1 then has
        // completed set and the button reads as undoing it.
        AppHost.click(detail, R.id.mx_backlog_bottom_btn);
        AppHost.await(() -> todos.task(1).getBooleanValue("completed"));
        AppHost.await(() -> AppHost.texts(detail).contains("Mark as not done"));

        // The more menu's edit entry turns the detail screen into an editor, and the same bottom
        // button then saves the new title.
        AppHost.click(detail, R.id.title_right_more);
        DriveTest.choose(AppHost.string(R.string.mx_backlog_edit));
        AppHost.type(detail, R.id.mx_backlog_title_edit_text, "Review the 2027 budget");
        AppHost.click(detail, R.id.mx_backlog_bottom_btn);
        AppHost.await(() -> "Review the 2027 budget".equals(todos.task(1).getString("title")));
        AppHost.await(() -> AppHost.texts(detail).contains("Review the 2027 budget"));

        AppHost.click(detail, R.id.title_right_more);
        DriveTest.choose(AppHost.string(R.string.mx_backlog_delete));
        // Replies to the dialog that the delete entry brings up, with null as the reply.
        DriveTest.answer(null);
        AppHost.await(detail::isFinishing);
        // Once the screen finishes, the server holds no task 1.
        assertEquals(null, todos.task(1));
    }

    @Test
    public void aDaysNextPageLoadsWhenAskedAgainAfterAFailedTry() throws Exception {
        // 20 more to-dos today at noon: the day's first page holds 20 and offers the next
        java.util.Calendar noon = java.util.Calendar.getInstance();
        noon.set(java.util.Calendar.HOUR_OF_DAY, 12);
        // A one-element array because the anonymous callback cannot assign a local variable; each
        // success raises the count.
        final int[] made = {0};
        for (int i = 1; i <= 20; i++) {
            // The due time is passed as a string of whole seconds since the epoch, milliseconds
            // divided by 1000.
            new com.welbefen.kit.internal.backlog.service.BackLogService().addBackLog("Errand " + i,
                    String.valueOf(noon.getTimeInMillis() / 1000), null, null, null, null, null,
                    new com.welbefen.kit.internal.core.service.WBViewCallBack(main) {
                        @Override
                        public void success(Object o) {
                            made[0]++;
                        }
                    });
        }
        AppHost.await(() -> made[0] == 20);
        Activity day = openDay(0);
        AppHost.await(() -> AppHost.texts(day).contains("Review the budget"));
        ListView list = findList(day.getWindow().getDecorView(), "Review the budget");
        // The list's adapter wraps the rows with a footer, so the wrapped adapter is unwrapped to
        // count data rows only.
        android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The outer adapter's last position is the footer, built here as a view so it can be
        // clicked directly.
        android.view.View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(20, rows.getCount());
        // the first ask for more fails (the phone is offline); asked again online, the last to-do comes
        network(false);
        more.performClick();
        // With no active network the load fails, and the next wait holds until the no-network
        // toast shows.
        AppHost.await(() -> AppHost.string(R.string.mx_error_no_network).equals(AppHost.lastToast()));
        network(true);
        more.performClick();
        AppHost.await(() -> rows.getCount() == 21);
    }

    /**
     * Sets the emulated active network to a Wi-Fi entry whose detailed state and state are both
     * connected or both disconnected.
     */
    private void network(boolean connected) {
        shadowOf(main.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(connected ? android.net.NetworkInfo.DetailedState.CONNECTED
                        : android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                        connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void allDoneAndSearchListsWithCategories() throws Exception {
        AllBackLogActivity.start(main);
        Activity all = AppHost.next(main);
        AppHost.await(() -> AppHost.texts(all).contains("Review the budget"));
        // The all list also shows the category names of its tasks.
        assertTrue(AppHost.texts(all).contains("Work"));
        assertTrue(AppHost.texts(all).contains("Personal"));
        assertFalse(AppHost.texts(all).contains("Call the supplier"));

        // The done list is started from the all screen; it shows the done task and not the undone
        // one.
        com.welbefen.kit.internal.backlog.BackLogDoneActivity.start(all);
        Activity done = AppHost.next(all);
        AppHost.await(() -> AppHost.texts(done).contains("Call the supplier"));
        assertFalse(AppHost.texts(done).contains("Review the budget"));

        AppHost.click(all, R.id.mx_search_btn);
        Activity search = AppHost.next(all);
        // Typing into the search field filters by text, so only the matching task appears.
        AppHost.type(search, R.id.search_input, "dentist");
        AppHost.await(() -> AppHost.texts(search).contains("Book the dentist"));
        assertFalse(AppHost.texts(search).contains("Review the budget"));
    }

    @Test
    public void anAssistantManagesTheLeadersList() throws Exception {
        // zhangsan assists lisi (todo.json): lisi's list, as the app center opens it for an assistant
        MXBackLogCalendarActivity.start(main, 102, 2);
        Activity leaders = AppHost.next(main);
        AppHost.await(() -> AppHost.texts(leaders).contains("Plan the offsite"));
        assertFalse(AppHost.texts(leaders).contains("Review the budget"));
        tapTask(leaders, "Plan the offsite");
        Activity detail = AppHost.next(leaders);
        AppHost.await(() -> AppHost.texts(detail).contains("Mark as done"));
        AppHost.click(detail, R.id.mx_backlog_bottom_btn);
        // Marking done from the leader's list is stored on the server's record under person 102.
        AppHost.await(() -> todos.tasksTitled(102, "Plan the offsite").get(0).getBooleanValue("completed"));
    }

    @Test
    public void anAssistantCreatesAPrivateTodoOnTheLeadersList() throws Exception {
        // zhangsan has met lisi in the directory (her card, which the contacts area serves, keeps her known)
        Activity card = AppHost.start(new Intent(main, com.welbefen.kit.internal.contact.ContactDetailActivity.class)
                .putExtra("person_id", 102));
        AppHost.await(() -> AppHost.texts(card).contains("lisi@welbefen.example"));
        // lisi's list as the app center opens it for her assistant zhangsan
        MXBackLogCalendarActivity.start(main, 102, 2);
        Activity leaders = AppHost.next(main);
        AppHost.await(() -> AppHost.texts(leaders).contains("Plan the offsite"));
        AppHost.click(leaders, R.id.title_right_save_button);
        Activity create = AppHost.next(leaders);
        // The create screen's heading is the leader-backlog title string formatted with the
        // leader's display name.
        assertTrue(AppHost.texts(create).contains(create.getString(R.string.mx_create_leader_backlog_title, "Li Si")));
        AppHost.type(create, R.id.mx_backlog_title_edit_text, "Book the venue");
        AppHost.click(create, R.id.chose_public_layout);
        // Choosing the not-public entry in the visibility picker makes the saved task private.
        DriveTest.choose(AppHost.string(R.string.mx_backlog_is_not_public));
        AppHost.click(create, R.id.mx_backlog_bottom_btn);
        AppHost.await(create::isFinishing);
        JSONObject made = todos.tasksTitled(102, "Book the venue").get(0);
        // The saved task sits on person 102's list and is not public, has the logged-in user 101
        // as its creator, and is not on 101's own list.
        assertFalse(made.getBooleanValue("public"));
        assertEquals(101, made.getIntValue("createUserId"));
        assertTrue(todos.tasksTitled(101, "Book the venue").isEmpty());
        resume(leaders);
        AppHost.await(() -> AppHost.texts(leaders).contains("Book the venue"));
    }

    @Test
    public void monthMarkersAndBadgeComeFromTheUndoneAndDoneDays() throws Exception {
        // as the app center's calendar and to-do panel ask (the panel is behind the same gate)
        final Object[] got = new Object[2];
        com.welbefen.kit.internal.backlog.service.BackLogService service = new com.welbefen.kit.internal.backlog.service.BackLogService();
        // The widest date range asks for every marked day; the reply is the list of yyyyMMdd
        // strings of days with tasks.
        service.queryCalendarStatus("19000101", "20991231", new com.welbefen.kit.internal.core.service.WBViewCallBack(main) {
            @Override
            public void success(Object o) {
                got[0] = o;
            }
        });
        service.queryBacklogBadge(new com.welbefen.kit.internal.core.service.WBViewCallBack(main) {
            @Override
            public void success(Object o) {
                got[1] = o;
            }
        });
        // Both callbacks run on their own, so the wait holds until each has stored its result.
        AppHost.await(() -> got[0] != null && got[1] != null);
        // Today and tomorrow are formatted the same way as the service's day strings, so the list
        // compares by plain string equality.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault());
        java.util.Calendar c = java.util.Calendar.getInstance();
        String today = f.format(c.getTime());
        c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        assertEquals(java.util.Arrays.asList(today, f.format(c.getTime())), got[0]);
        // The badge reply is a list whose first bean carries the count.
        assertEquals(2, ((com.welbefen.kit.internal.backlog.bean.BackLogBadgeBean) ((java.util.List<?>) got[1]).get(0)).getBadge());
    }
}

/*
 * Drives the work circle through its screens under Robolectric and checks both the requests that
 * reach the StandInServer and what the feed shows afterwards. Each test starts from setUp, which
 * logs in, opens the circle tab and waits until the feed has loaded. Tests then act through the
 * AppHost and CircleScreens helpers and read the server's CircleArea or CommonArea to check what
 * was stored. The private helpers search, pickDay and membersOf hold the screen steps that several
 * tests repeat. The assertions depend on the server's seed data: messages 1 to 6, two circles, and
 * user 101 as the account that is logged in.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.TopicsDetailActivity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.view.MessageReply;
import com.welbefen.kit.internal.contact.WorkCircleMyFavActivity;
import com.welbefen.kit.internal.contact.WorkCircleMyMessageActivity;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import server.CircleArea;
import server.CommonArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The work circle: the feed and the jobs started from it. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {

    /**
     * The same server instance for the whole test; its areas are read after each action to see
     * what the app sent.
     */
    private StandInServer server;

    /**
     * The main screen left by login; the compose, favourite and topic screens are started from it.
     */
    private Activity main;

    /**
     * The circle tab's screen; most follow-up screens are expected to be started from it.
     */
    private Activity circle;

    /**
     * The feed list inside the circle screen; rows are looked up in it by the text they show.
     */
    private ListView feed;

    @Before
    public void setUp() throws Exception {
        // The server is fetched before login so the tests can read the same instance that the app
        // talks to.
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
        circle = CircleScreens.openCircleTab(main);
        feed = (ListView) circle.findViewById(R.id.xlist);
        // Waiting for the welcome post to appear makes sure the first feed page has arrived before
        // any test reads rows or taps them.
        AppHost.await(() -> CircleScreens.rows(feed).contains("Welcome to the company circle"));
    }

    @After
    public void tearDown() throws Exception {
        // Lets requests that are still in flight finish, so they do not land after the server is
        // reset for the next test.
        CircleScreens.settle();
    }

    @Test
    public void circleTabShowsTheFeedOfMyCircles() throws Exception {
        // The rows come from posts in more than one circle: post 6 (the project plan), the poll,
        // the task and the event, plus a reply under the welcome post.
        String rows = CircleScreens.rows(feed);
        assertTrue(rows, rows.contains("The project plan"));
        assertTrue(rows, rows.contains("Outing place") && rows.contains("Prepare the release") && rows.contains("Team lunch"));
        assertTrue(rows, rows.contains("Thanks, glad to be here"));
    }

    @Test
    public void textPostGoesToTheChosenCircleAndTheFeed() throws Exception {
        // Compose tab 0 is the plain text post; the other tests use 1 for a poll, 2 for a task and
        // 3 for an event.
        Activity compose = CircleScreens.compose(main, circle, 0);
        AppHost.type(compose, R.id.text, "Release is out today");
        AppHost.click(compose, R.id.title_right_button);
        // Sending asks for a confirmation first, so nothing reaches the server until OK is tapped.
        CircleScreens.tapOnDialog("OK");
        CircleScreens.finishInto(circle, compose);
        JSONObject posted = server.area(CircleArea.class).newest();
        assertEquals("Release is out today", posted.getString("body"));
        // Circle 1 is the circle that compose was opened for, and 101 is the id of the account
        // that is logged in.
        assertEquals(1, posted.getIntValue("group_id"));
        assertEquals(101, posted.getIntValue("sender_id"));
        assertTrue(CircleScreens.rows(feed).contains("Release is out today"));
    }

    @Test
    public void likeAndUndoChangeThePostAndItsLikers() throws Exception {
        // Post 6 is "The project plan"; the reply test confirms this by asserting replied_to_id 6.
        CircleScreens.quickAction(feed, "The project plan", "Like");
        JSONObject post = server.area(CircleArea.class).message(6);
        // The liked_by array can be missing until the first like, so the null check comes before
        // contains.
        AppHost.await(() -> post.getJSONArray("liked_by") != null && post.getJSONArray("liked_by").contains(101));
        // The likers line shows the user's name followed by a newline, so the check matches that
        // full line and not another place where the name appears.
        AppHost.await(() -> CircleScreens.texts(CircleScreens.row(feed, "The project plan")).contains("Zhang San\n"));
        CircleScreens.quickAction(feed, "The project plan", "Unlike");
        // Unliking removes user 101 again, leaving liked_by empty rather than dropping the key;
        // the null check is no longer needed here.
        AppHost.await(() -> post.getJSONArray("liked_by").isEmpty());
    }

    @Test
    public void replyToAPostIsShownUnderIt() throws Exception {
        CircleScreens.quickAction(feed, "The project plan", "Reply");
        Activity reply = AppHost.next(circle);
        AppHost.type(reply, R.id.text, "Looks good to me");
        AppHost.click(reply, R.id.title_right_button);
        CircleScreens.finishInto(circle, reply);
        JSONObject sent = server.area(CircleArea.class).newest();
        assertEquals("Looks good to me", sent.getString("body"));
        // A reply to a post is both addressed to the post and placed in its thread, so both ids
        // are 6.
        assertEquals(6, sent.getIntValue("replied_to_id"));
        assertEquals(6, sent.getIntValue("thread_id"));
        AppHost.await(() -> CircleScreens.texts(CircleScreens.row(feed, "The project plan")).contains("Looks good to me"));
    }

    @Test
    public void replyToAReplyIsAddressedToItsSender() throws Exception {
        // Li Si's reply under my welcome post, tapped (its text view takes the tap itself, off its links)
        com.welbefen.kit.internal.common.view.SpannableTextView text = (com.welbefen.kit.internal.common.view.SpannableTextView)
                CircleScreens.row(feed, "Welcome to the company circle").findViewById(R.id.message_reply).findViewById(R.id.name);
        // The listener is called directly because this text view handles the tap itself rather
        // than through its links.
        text.getOnClickListener().onClick(text);
        Activity reply = AppHost.next(circle);
        AppHost.type(reply, R.id.text, "You are welcome");
        AppHost.click(reply, R.id.title_right_button);
        CircleScreens.finishInto(circle, reply);
        JSONObject sent = server.area(CircleArea.class).newest();
        // Message 2 is the existing reply under the welcome post (message 1), so the new reply is
        // addressed to the reply and not to the post.
        assertEquals(2, sent.getIntValue("replied_to_id"));
        JSONObject to = sent.getJSONArray("replied_to_objects").getJSONObject(0);
        // The reply is also addressed to the sender of message 2, who is user 102.
        assertEquals("user:102", to.getString("type") + ":" + to.getString("id"));
        AppHost.await(() -> CircleScreens.texts(CircleScreens.row(feed, "Welcome to the company circle")).contains("You are welcome"));
    }

    @Test
    public void aNullEntryInTheRepliesIsSkippedAndTheOthersShown() throws Exception {
        MessagePO post = null;
        // Scans every adapter row and keeps the item of the last row whose text contains the
        // welcome post; post stays null if no row matches.
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            if (CircleScreens.texts(feed.getAdapter().getView(i, null, feed)).contains("Welcome to the company circle")) {
                post = (MessagePO) feed.getAdapter().getItem(i);
            }
        }
        ArrayList<MessagePO> replies = new ArrayList<>();
        // A null placed first in front of the post's real replies; init must skip it.
        replies.add(null);
        replies.addAll(post.getReplyList());
        MessageReply view = new MessageReply(circle, null);
        view.init(post, false, replies, null);
        // One child per non-null reply: for a post with one reply the list holds two entries but
        // only one view is made.
        assertEquals(post.getReplyList().size(), view.getChildCount());
        assertTrue(CircleScreens.texts(view).contains("Thanks, glad to be here"));
    }

    @Test
    public void atInAPrivateCircleListsItsMembers() throws Exception {
        CircleScreens.quickAction(feed, "The project plan", "Reply");
        Activity reply = AppHost.next(circle);
        // In a private circle the @ picker lists that circle's members, so someone in the circle
        // must show up.
        AppHost.click(reply, R.id.add_at);
        Activity at = AppHost.next(reply);
        ListView people = (ListView) at.findViewById(R.id.contact_list);
        AppHost.await(() -> CircleScreens.rows(people).contains("Li Si"));
    }

    /** Searches the circle from the feed's search button; the search screen with its results. */
    private Activity search(String words) throws Exception {
        // Uses the search button of the feed screen held by the test, so it only works while the
        // circle screen is open.
        circle.findViewById(R.id.search_btn).performClick();
        Activity search = AppHost.next(circle);
        EditText input = (EditText) search.findViewById(R.id.search_input);
        input.setText(words);
        // Sends the keyboard's search action, as the Enter key would, instead of tapping a button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Runs main-looper work posted with a delay of up to 600 ms before the results list is
        // read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ListView results = (ListView) search.findViewById(R.id.search_result_list);
        // The helper waits for more than two rows, which the calling tests count on before they
        // click position 1.
        AppHost.await(() -> results.getAdapter().getCount() > 2);
        return search;
    }

    @Test
    public void searchFindsPostsAndOpensOneWithItsReplies() throws Exception {
        Activity search = search("welcome");
        ListView results = (ListView) search.findViewById(R.id.search_result_list);
        assertTrue(CircleScreens.rows(results).contains("Welcome to the company circle"));
        // Position 1 is clicked; the test expects that row to open the matching post.
        results.performItemClick(null, 1, 0);
        Activity detail = AppHost.next(search);
        AppHost.await(() -> AppHost.texts(detail).contains("Thanks, glad to be here"));
        assertTrue(AppHost.texts(detail).contains("Welcome to the company circle"));
    }

    @Test
    public void myPostIsDeletedFromItsDetail() throws Exception {
        Activity search = search("welcome");
        ((ListView) search.findViewById(R.id.search_result_list)).performItemClick(null, 1, 0);
        Activity detail = AppHost.next(search);
        AppHost.await(() -> AppHost.texts(detail).contains("Welcome to the company circle"));
        AppHost.click(detail, R.id.mx_id_circel_delete);
        CircleScreens.tapOnDialog("Delete");
        AppHost.await(detail::isFinishing);
        // Message 1 is the user's own welcome post, found by searching.
        assertNull(server.area(CircleArea.class).message(1));
        // Message 2, the reply under message 1, is removed on the server when its post is deleted.
        assertNull("its replies go with it", server.area(CircleArea.class).message(2));
    }

    @Test
    public void othersPostHasNoDeleteAndTheServerRefusesIt() throws Exception {
        Activity search = search("project plan");
        ((ListView) search.findViewById(R.id.search_result_list)).performItemClick(null, 1, 0);
        Activity detail = AppHost.next(search);
        AppHost.await(() -> AppHost.texts(detail).contains("The project plan"));
        // The detail screen hides the delete button for a post by someone else.
        assertFalse(detail.findViewById(R.id.mx_id_circel_delete).isShown());
        final MXError[] refused = new MXError[1];
        // Calls the delete request directly, going around the hidden button, to check that the
        // server refuses it; only the failure callback is overridden to catch the error.
        new WBMessageService().deleteMessage(6, new WBViewCallBack(detail) {
            @Override
            public void failure(MXError error) {
                refused[0] = error;
            }
        });
        AppHost.await(() -> refused[0] != null);
        // Post 6 is still stored after the refused delete.
        assertNotNull(server.area(CircleArea.class).message(6));
    }

    @Test
    public void voteInAPollIsCountedAndShown() throws Exception {
        View poll = CircleScreens.row(feed, "Outing place");
        ((View) CircleScreens.find(poll, "Lake").getParent()).performClick();
        poll.findViewById(R.id.vote_button).performClick();
        JSONObject story = server.area(CircleArea.class).message(3).getJSONObject("story");
        // Votes are keyed by the voter id as a string ("101"), and each maps to the list of chosen
        // option indexes.
        AppHost.await(() -> story.getJSONObject("votes") != null && story.getJSONObject("votes").containsKey("101"));
        // "[1]" means one option, index 1, was chosen; here that is Lake.
        assertEquals("[1]", story.getJSONObject("votes").getJSONArray("101").toJSONString());
        // With this one vote as the only vote, Lake's share is 1/1 and is shown as 100.0%.
        AppHost.await(() -> CircleScreens.texts(CircleScreens.row(feed, "Outing place")).contains("100.0%"));
    }

    @Test
    public void tickingATaskItemMarksItDone() throws Exception {
        View task = CircleScreens.row(feed, "Prepare the release");
        View cell = (View) CircleScreens.find(task, "Write notes").getParent();
        cell.findViewById(R.id.cell_check).performClick();
        CircleScreens.tapOnDialog("OK");
        // Message 4 is the task; item 0 is "Write notes".
        JSONObject item = server.area(CircleArea.class).message(4).getJSONObject("story").getJSONArray("check_items").getJSONObject(0);
        // checked is compared as a string, so both a boolean and a string stored for it pass.
        AppHost.await(() -> "true".equals(item.getString("checked")));
        assertEquals("101", item.getString("completer_id"));
        // The task has two items; once one is ticked the row shows 1/2.
        AppHost.await(() -> CircleScreens.texts(CircleScreens.row(feed, "Prepare the release")).contains("1/2"));
    }

    @Test
    public void answeringAnEventCountsMeIn() throws Exception {
        CircleScreens.row(feed, "Team lunch").findViewById(R.id.answer_button).performClick();
        CircleScreens.tapOnDialog("Going");
        JSONObject story = server.area(CircleArea.class).message(5).getJSONObject("story");
        // Responses map each voter id to an answer; "Going" is stored as "yes".
        AppHost.await(() -> story.getJSONObject("responses") != null && "yes".equals(story.getJSONObject("responses").getString("101")));
        // Only this one answer exists, so the Going count is 1.
        AppHost.await(() -> CircleScreens.texts(CircleScreens.row(feed, "Team lunch")).contains("Going 1"));
    }

    @Test
    public void favouritePostIsListedInMyFavourites() throws Exception {
        CircleScreens.moreOption(feed, "The project plan", "Favourite");
        com.alibaba.fastjson.JSONArray store = server.area(CommonArea.class).list("favorites");
        // The seed data holds four favourites, so a fifth means the new one was stored, at index
        // 4.
        AppHost.await(() -> store.size() == 5);
        assertEquals(6, store.getJSONObject(4).getIntValue("message_id"));
        // The link points at thread 6 in circle 2, which is where post 6 is stored.
        assertTrue(store.getJSONObject(4).getString("url").startsWith("#groups/2/threads/show?thread_id=6"));
        Activity mine = AppHost.start(new Intent(main, WorkCircleMyFavActivity.class));
        ListView list = CircleScreens.list(mine.getWindow().getDecorView());
        AppHost.await(() -> CircleScreens.rows(list).contains("The project plan"));
        // The circle favourites screen shows only favourite circle posts; the poll, which was not
        // made a favourite, is absent.
        assertFalse(CircleScreens.rows(list).contains("Outing place"));
        // Me -> My favourites lists it with the others
        Activity all = CommonScreensTest.openRow(main, R.id.setting_favorite);
        ListView favourites = (ListView) all.findViewById(R.id.list);
        AppHost.await(() -> CircleScreens.rows(favourites).contains("The project plan"));
    }

    @Test
    public void reportOfAPostGoesToTheServerWithItsReason() throws Exception {
        CircleScreens.moreOption(feed, "The project plan", "Report");
        Activity report = AppHost.next(circle);
        GridView reasons = (GridView) report.findViewById(R.id.mx_message_error_reason);
        // Waits for the reasons grid to get its adapter with at least three reasons before one is
        // clicked.
        AppHost.await(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() >= 3);
        // Grid position 1 is clicked; the report is expected to carry reason_type 2 for it.
        reasons.performItemClick(null, 1, 1);
        AppHost.click(report, R.id.post_error_btn);
        CircleArea area = server.area(CircleArea.class);
        AppHost.await(() -> !area.reports.isEmpty());
        assertEquals(6, area.reports.get(0).getIntValue("message_id"));
        assertEquals(2, area.reports.get(0).getIntValue("reason_type"));
    }

    @Test
    public void topicTaggedOnAPostIsShownAndListsThePost() throws Exception {
        CircleScreens.moreOption(feed, "The project plan", "Topic");
        Activity change = AppHost.next(circle);
        ListView list = (ListView) change.findViewById(R.id.list);
        AppHost.await(() -> CircleScreens.rows(list).contains("Weekly report"));
        CircleScreens.row(list, "Weekly report").performClick();
        AppHost.click(change, R.id.title_right_button);
        CircleScreens.finishInto(circle, change);
        // The topic list holds topic ids, and "Weekly report" has id 1.
        assertEquals("[1]", server.area(CircleArea.class).message(6).getJSONArray("topics").toJSONString());
        AppHost.await(() -> CircleScreens.texts(CircleScreens.row(feed, "The project plan")).contains("Weekly report"));
        // The topic screen is started straight from an intent that carries the topic's id and
        // name.
        Activity topic = AppHost.start(new Intent(main, TopicsDetailActivity.class).putExtra("topic_id", 1).putExtra("topic_name", "Weekly report"));
        AppHost.await(() -> AppHost.texts(topic).contains("The project plan"));
    }

    @Test
    public void circleIsCreatedWithPickedMembersFromTheSwitcher() throws Exception {
        AppHost.click(circle, R.id.circle_header_title);
        // The circle switcher is a popup window, not an activity, so it is taken from the
        // application's latest popup.
        android.widget.PopupWindow switcher = org.robolectric.Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        switcher.getContentView().findViewById(R.id.new_workcircle_btn).performClick();
        Activity create = AppHost.next(circle);
        AppHost.type(create, R.id.new_group_name, "Design crew");
        AppHost.click(create, R.id.btn_ok);
        // Confirming the name moves on to picking members; the member picker's result is handed
        // back below instead of being driven by hand.
        CircleScreens.tapOnDialog("OK");
        WBPersonPO lisi = new WBPersonPO();
        lisi.setId(102);
        lisi.setName("Li Si");
        ContactsResult picked = new ContactsResult();
        picked.setPersonResult(new java.util.ArrayList<>(java.util.Collections.singletonList(lisi)));
        // Hands a person list with user 102 to the create screen as the member picker's result.
        CircleScreens.handBack(create, Activity.RESULT_OK, new Intent().putExtra("result_for_choice", picked));
        CircleScreens.finishInto(circle, create);
        CircleArea area = server.area(CircleArea.class);
        // Two circles exist before, so the new one is at index 2. It holds the creator (101) and
        // the picked member (102), which makes two members.
        AppHost.await(() -> area.groups.size() == 3 && area.groups.get(2).getJSONArray("members").size() == 2);
        assertEquals("Design crew", area.groups.get(2).getString("name"));
        assertEquals("[101,102]", area.groups.get(2).getJSONArray("members").toJSONString());
    }

    @Test
    public void myCircleIsDeletedFromItsMembersScreen() throws Exception {
        Activity members = membersOf("Project team");
        AppHost.click(members, R.id.delete_btn);
        CircleScreens.tapOnDialog("OK");
        CircleArea area = server.area(CircleArea.class);
        // Circle 2 is "Project team".
        AppHost.await(() -> area.group(2) == null);
        // Post 6 is in circle 2, so it goes when the circle is deleted.
        assertNull("its posts go with it", area.message(6));
    }

    @Test
    public void pollIsCreatedWithItsOptionsAndEnd() throws Exception {
        Activity compose = CircleScreens.compose(main, circle, 1);
        AppHost.type(compose, R.id.poll_title, "Lunch place");
        ViewGroup options = (ViewGroup) compose.findViewById(R.id.poll_options);
        ((EditText) options.getChildAt(0)).setText("Noodles");
        ((EditText) options.getChildAt(1)).setText("Dumplings");
        AppHost.click(compose, R.id.poll_end_item);
        // Confirms the end-time wheel with whatever it shows by default; the refused-poll test
        // skips this step.
        CircleScreens.tapOnDialog(R.id.tv_ok);
        AppHost.click(compose, R.id.title_right_button);
        CircleScreens.tapOnDialog("OK");
        CircleScreens.finishInto(circle, compose);
        JSONObject poll = server.area(CircleArea.class).newest();
        assertEquals("poll", poll.getString("app_type"));
        // The options are stored in the order they were entered.
        assertEquals("[\"Noodles\",\"Dumplings\"]", poll.getJSONObject("story").getJSONArray("options").toJSONString());
        assertNotNull(poll.getJSONObject("story").getString("end_date"));
        AppHost.await(() -> CircleScreens.rows(feed).contains("Lunch place") && CircleScreens.rows(feed).contains("Dumplings"));
    }

    @Test
    public void pollWithoutAnEndIsRefusedOnTheScreen() throws Exception {
        Activity compose = CircleScreens.compose(main, circle, 1);
        AppHost.type(compose, R.id.poll_title, "Lunch place");
        ViewGroup options = (ViewGroup) compose.findViewById(R.id.poll_options);
        ((EditText) options.getChildAt(0)).setText("Noodles");
        ((EditText) options.getChildAt(1)).setText("Dumplings");
        // The message count is taken before sending so the test can check that nothing was posted.
        int before = server.area(CircleArea.class).messages.size();
        AppHost.click(compose, R.id.title_right_button);
        // The missing end time is caught on the screen: the toast is shown, the screen stays open
        // and the count is unchanged.
        assertEquals(AppHost.string(R.string.mx_toast_poll_end_needed), AppHost.lastToast());
        assertFalse(compose.isFinishing());
        assertEquals(before, server.area(CircleArea.class).messages.size());
    }

    /** Opens a date-and-hour wheel of the screen, turns the day wheel to days from today and picks it. */
    private static void pickDay(Activity screen, int item, int days) {
        // The item is the screen row that opens the wheel dialog.
        AppHost.click(screen, item);
        android.app.Dialog wheel = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.welbefen.kit.internal.common.view.wheel.WheelView) wheel.getWindow().getDecorView().findViewById(R.id.mx_wv_left)).setCurrentItem(days);
        // The OK button of the latest dialog confirms the wheel's choice.
        CircleScreens.tapOnDialog(R.id.tv_ok);
    }

    @Test
    public void eventIsCreatedWithItsPlaceAndTimes() throws Exception {
        Activity compose = CircleScreens.compose(main, circle, 3);
        AppHost.type(compose, R.id.action_theme, "Board games night");
        AppHost.type(compose, R.id.action_location, "Room 2");
        AppHost.type(compose, R.id.action_content, "Bring snacks");
        // The confirm-by, start and end days are one, two and three days ahead, so the three come
        // in that order.
        pickDay(compose, R.id.action_confirm_item, 1);
        pickDay(compose, R.id.action_start_item, 2);
        pickDay(compose, R.id.action_end_item, 3);
        AppHost.click(compose, R.id.title_right_button);
        CircleScreens.tapOnDialog("OK");
        CircleScreens.finishInto(circle, compose);
        JSONObject event = server.area(CircleArea.class).newest();
        assertEquals("event", event.getString("app_type"));
        assertEquals("Room 2", event.getJSONObject("story").getString("location"));
        AppHost.await(() -> CircleScreens.rows(feed).contains("Board games night") && CircleScreens.rows(feed).contains("Room 2"));
    }

    @Test
    public void taskIsCreatedWithItsItems() throws Exception {
        Activity compose = CircleScreens.compose(main, circle, 2);
        AppHost.type(compose, R.id.task_theme, "Move office");
        AppHost.click(compose, R.id.task_add_item);
        // Adding an item opens its own screen; the item only comes back to compose when that
        // screen is finished into it.
        Activity item = AppHost.next(compose);
        AppHost.type(item, R.id.single_task_content, "Pack the books");
        pickDay(item, R.id.single_task_completed_date, 3);
        AppHost.click(item, R.id.title_right_button);
        CircleScreens.finishInto(compose, item);
        // Items on the compose screen are numbered from 1.
        assertTrue(AppHost.texts(compose).contains("1. Pack the books"));
        AppHost.click(compose, R.id.title_right_button);
        CircleScreens.tapOnDialog("OK");
        CircleScreens.finishInto(circle, compose);
        JSONObject task = server.area(CircleArea.class).newest();
        assertEquals("mini_task", task.getString("app_type"));
        assertEquals("Move office", task.getJSONObject("story").getString("title"));
        assertEquals("Pack the books", task.getJSONObject("story").getJSONArray("check_items").getJSONObject(0).getString("content"));
        // the due date goes as the ISO-8601 time picked, and the row shows its day
        java.time.OffsetDateTime.parse(task.getJSONObject("story").getJSONArray("check_items").getJSONObject(0).getString("due_date"));
        // The same three-days-ahead day as picked above, formatted as month-day to match the row.
        String due = java.time.LocalDate.now().plusDays(3).format(java.time.format.DateTimeFormatter.ofPattern("MM-dd"));
        AppHost.await(() -> CircleScreens.rows(feed).contains("Move office") && CircleScreens.texts(CircleScreens.row(feed, "Move office")).contains(due));
    }

    @Test
    public void topicPostWrittenForAChatComesBackWithItsText() throws Exception {
        // Starts the topic post screen through the kit's circle manager, as a chat would; the post
        // comes back as the screen's result and not as a stored message.
        MXUIEngine.getInstance().getCircleManager().startATopic(main, "Topic");
        Activity topic = AppHost.next(circle);
        AppHost.type(topic, R.id.text, "Shall we meet at ten?");
        AppHost.click(topic, R.id.title_right_button);
        AppHost.await(topic::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(topic).getResultCode());
        // The text comes back in the "body" extra of the result intent.
        assertEquals("Shall we meet at ten?", org.robolectric.Shadows.shadowOf(topic).getResultIntent().getStringExtra("body"));
    }

    @Test
    public void emptyTopicPostIsRefusedOnTheScreen() throws Exception {
        MXUIEngine.getInstance().getCircleManager().startATopic(main, "Topic");
        Activity topic = AppHost.next(circle);
        AppHost.click(topic, R.id.title_right_button);
        // An empty topic post is stopped by a toast, and the screen stays open.
        assertEquals(AppHost.string(R.string.mx_toast_message_topic_content_needed), AppHost.lastToast());
        assertFalse(topic.isFinishing());
    }

    /** The members screen of a circle, opened from the circle switcher's member icon on its row. */
    private Activity membersOf(String circleName) throws Exception {
        AppHost.click(circle, R.id.circle_header_title);
        android.widget.PopupWindow switcher = org.robolectric.Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        // The circle's name label sits inside its row, so its parent is the row that holds the
        // member icon.
        View row = (View) CircleScreens.find(switcher.getContentView(), circleName).getParent();
        row.findViewById(R.id.member_icon).performClick();
        Activity members = AppHost.next(circle);
        // Waits until the member list shows user 102, a member of the circle.
        AppHost.await(() -> AppHost.texts(members).contains("Li Si"));
        return members;
    }

    @Test
    public void myCircleIsRenamedFromItsMembersScreen() throws Exception {
        Activity members = membersOf("Project team");
        AppHost.click(members, R.id.group_name_change_layout);
        Activity rename = AppHost.next(members);
        AppHost.type(rename, R.id.changed_name, "Release team");
        AppHost.click(rename, R.id.title_right_button);
        CircleScreens.finishInto(members, rename);
        // Circle 2's name on the server is checked before the members screen shows the new name.
        assertEquals("Release team", server.area(CircleArea.class).group(2).getString("name"));
        AppHost.await(() -> AppHost.texts(members).contains("Release team"));
    }

    @Test
    public void emptyPostIsRefusedOnTheScreen() throws Exception {
        Activity compose = CircleScreens.compose(main, circle, 0);
        int before = server.area(CircleArea.class).messages.size();
        AppHost.click(compose, R.id.title_right_button);
        // OK is tapped on the confirmation first; the empty-content check comes after it.
        CircleScreens.tapOnDialog("OK");
        assertEquals(AppHost.string(R.string.mx_toast_message_content_needed), AppHost.lastToast());
        assertFalse(compose.isFinishing());
        // The message count is unchanged, so nothing was sent.
        assertEquals(before, server.area(CircleArea.class).messages.size());
    }

    @Test
    public void myPostsListsOnlyMine() throws Exception {
        Activity mine = AppHost.start(new Intent(main, WorkCircleMyMessageActivity.class));
        ListView list = CircleScreens.list(mine.getWindow().getDecorView());
        AppHost.await(() -> CircleScreens.rows(list).contains("Welcome to the company circle"));
        // The welcome post and the event were posted by the user; post 6 was posted by someone
        // else and is left out.
        assertTrue(CircleScreens.rows(list).contains("Team lunch"));
        assertFalse(CircleScreens.rows(list).contains("The project plan"));
    }

    @Test
    public void cancellingATaskItemsTickLeavesItOpen() throws Exception {
        View task = CircleScreens.row(feed, "Prepare the release");
        android.widget.CompoundButton check = (android.widget.CompoundButton)
                ((View) CircleScreens.find(task, "Write notes").getParent()).findViewById(R.id.cell_check);
        check.performClick();
        // Cancel on the confirmation puts the check box back and sends nothing.
        CircleScreens.tapOnDialog("Cancel");
        assertFalse(check.isChecked());
        // Item 0 of message 4 stays "false" on the server.
        assertEquals("false", server.area(CircleArea.class).message(4).getJSONObject("story").getJSONArray("check_items")
                .getJSONObject(0).getString("checked"));
    }

    @Test
    public void smileyDeleteInAReplyRemovesTheCharacterBeforeTheCaret() throws Exception {
        CircleScreens.quickAction(feed, "The project plan", "Reply");
        Activity reply = AppHost.next(circle);
        EditText text = (EditText) reply.findViewById(R.id.text);
        text.setText("Hi");
        // The caret is placed after "Hi" (index 2) so the smiley is added at the end.
        text.setSelection(2);
        AppHost.click(reply, R.id.add_smiley);
        ViewGroup pager = (ViewGroup) reply.findViewById(R.id.smiley_panel_flipper);
        GridView smileys = null;
        // Takes the first page of the smiley pager that is a grid; a pager may hold other child
        // views.
        for (int i = 0; i < pager.getChildCount() && smileys == null; i++) {
            if (pager.getChildAt(i) instanceof GridView) {
                smileys = (GridView) pager.getChildAt(i);
            }
        }
        // Item 0 adds the text form of its smiley at the caret, so "Hi" plus "[Smile]" gives
        // "Hi[Smile]".
        smileys.performItemClick(null, 0, 0);
        assertEquals("Hi[Smile]", text.getText().toString());
        // the caret put back between the two letters, then the panel's delete key
        text.setSelection(1);
        // The last grid item is the delete key. With the caret at 1 it removes the character
        // before the caret, the "H", which leaves "i[Smile]".
        smileys.performItemClick(null, smileys.getAdapter().getCount() - 1, 0);
        assertEquals("i[Smile]", text.getText().toString());
    }
}

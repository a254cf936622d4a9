package com.welbefen.client;

import android.app.Activity;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.CircleArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs started from the feed: sharing a post (the share sheet), editing a task, posting images. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {

    /**
     * Replaced for each test in setUp; tests read its areas to see what the app actually sent.
     */
    private StandInServer server;

    private Activity main;

    private Activity circle;

    /**
     * The feed list (R.id.xlist); most tests locate posts in it by their visible text.
     */
    private ListView feed;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
        circle = CircleScreens.openCircleTab(main);
        feed = (ListView) circle.findViewById(R.id.xlist);
        AppHost.await(() -> CircleScreens.rows(feed).contains("Welcome to the company circle"));
    }

    @After
    public void tearDown() throws Exception {
        CircleScreens.settle();
    }

    @Test
    public void postSharedToTheCircleIsPostedWithItsCard() throws Exception {
        CircleScreens.quickAction(feed, "The project plan", "Share");
        CircleScreens.tapOnDialog("Share to circle");
        Activity compose = AppHost.next(circle);
        assertTrue(AppHost.texts(compose).contains("The project plan"));
        AppHost.type(compose, R.id.text, "Please read the plan");
        AppHost.click(compose, R.id.title_right_button);
        CircleScreens.tapOnDialog("OK");
        CircleScreens.finishInto(circle, compose);
        // The newest post in the circle area is the one this share just created.
        JSONObject posted = server.area(CircleArea.class).newest();
        assertEquals("Please read the plan", posted.getString("body"));
        JSONObject link = posted.getJSONObject("share_story").getJSONObject("share_link");
        assertEquals("The project plan", link.getString("title"));
        // The card's app URL ends in the shared post's id, 6, matching shared_message_id on the
        // next line.
        assertEquals("native://showThread?6", link.getString("app_url"));
        assertEquals("6", posted.getString("shared_message_id"));
        AppHost.await(() -> CircleScreens.rows(feed).contains("Please read the plan"));
    }

    @Test
    public void postSentToAChatOpensTheChatPickerWithItsCard() throws Exception {
        // the picker lists the chats the login's sync stored
        int me = com.welbefen.kit.internal.common.cache.MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        // Waits until the login's sync has stored "Project team" locally, since the picker lists
        // only stored chats.
        AppHost.await(() -> com.welbefen.kit.internal.common.db.cipher.DBStoreHelper.getInstance(circle)
                .queryRecentConversationList(me).stream().anyMatch(c -> "Project team".equals(c.getName())));
        CircleScreens.quickAction(feed, "Team lunch", "Share");
        CircleScreens.tapOnDialog("Send to chat");
        // The share only requested the picker activity; the recorded intent is read here and
        // started explicitly further down.
        android.content.Intent picker = org.robolectric.Shadows.shadowOf(circle).getNextStartedActivity();
        assertEquals(ConversationSelecterActivity.class.getName(), picker.getComponent().getClassName());
        ShareLink card = (ShareLink) picker.getSerializableExtra("MXKIT_WEB_SHARE_GRAPH");
        assertEquals("Team lunch", card.getDesc());
        assertEquals("native://showThread?5", card.getAppUrl());
        // the chat picker sends the card to the chat the user picks there
        Activity chats = AppHost.start(picker);
        ListView list = (ListView) chats.findViewById(R.id.list);
        AppHost.await(() -> ContactsHost.shows(list, "Project team"));
        ContactsHost.tap(list, "Project team");
        CircleScreens.tapOnDialog(AppHost.string(R.string.mx_sendmessage));
        server.ChatArea chat = server.area(server.ChatArea.class);
        // Polls the newest message of chat 2 until it carries the card's app URL.
        AppHost.await(() -> chat.messages(2).get(chat.messages(2).size() - 1).toJSONString().contains("native://showThread?5"));
    }

    @Test
    public void myTaskIsEditedFromItsRow() throws Exception {
        // The modify button exists on this row of the feed.
        CircleScreens.row(feed, "Prepare the release").findViewById(R.id.circle_btn_modify).performClick();
        Activity edit = AppHost.next(circle);
        assertTrue(AppHost.texts(edit).contains("Write notes"));
        AppHost.type(edit, R.id.task_theme, "Prepare the 2.0 release");
        AppHost.click(edit, R.id.title_right_button);
        CircleScreens.finishInto(circle, edit);
        // Post 4's story title is where the edited task theme lands on the server.
        assertEquals("Prepare the 2.0 release", server.area(CircleArea.class).message(4).getJSONObject("story").getString("title"));
        AppHost.await(() -> CircleScreens.rows(feed).contains("Prepare the 2.0 release"));
    }

    @Test
    public void myEventsEditRefusedByTheServerIsNotShownAsSaved() throws Exception {
        // the event's edit screen, handed the post as its "message"
        com.welbefen.kit.internal.common.bean.circle.MessagePO lunch = null;
        // Scans the adapter for the post with id 5; if several match, the last one wins, and lunch
        // stays null if none does.
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            Object item = feed.getAdapter().getItem(i);
            if (item instanceof com.welbefen.kit.internal.common.bean.circle.MessagePO
                    && ((com.welbefen.kit.internal.common.bean.circle.MessagePO) item).getMessageItemPO().getId() == 5) {
                lunch = (com.welbefen.kit.internal.common.bean.circle.MessagePO) item;
            }
        }
        Activity edit = AppHost.start(new android.content.Intent(circle, com.welbefen.kit.internal.circle.UpdateMessageActionActivity.class)
                .putExtra("message", lunch));
        // the post is deleted meanwhile, so the server refuses the change
        CircleArea area = server.area(CircleArea.class);
        // Removed before saving, so the save request reaches a server that no longer has the post.
        area.messages.remove(area.message(5));
        AppHost.type(edit, R.id.action_theme, "Team dinner");
        AppHost.click(edit, R.id.title_right_button);
        // Waits for either the refusal toast or the success toast, so the assertion below can tell
        // which of the two arrived.
        AppHost.await(() -> "The post has been deleted".equals(AppHost.lastToast())
                || AppHost.string(R.string.mx_toast_change_success).equals(AppHost.lastToast()));
        assertEquals("The post has been deleted", AppHost.lastToast());
        // The edit screen must stay open after a refused save.
        assertTrue(!edit.isFinishing());
    }

    @Test
    public void postWithAnImageFromTheAlbumUploadsIt() throws Exception {
        // Writes a 40×30 PNG into the external cache directory to serve as the album picture.
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "beach.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Storage permission is granted before the compose screen opens.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity compose = CircleScreens.compose(main, circle, 0);
        AppHost.type(compose, R.id.text, "Our beach day");
        AppHost.click(compose, R.id.add_camera);
        // The image source choices appear as a list in the latest dialog.
        ListView choices = CircleScreens.list(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ContactsHost.tap(choices, "Choose from album");
        // The album hands back the picture the user chose.
        CircleScreens.handBack(compose, Activity.RESULT_OK, new android.content.Intent()
                .putExtra("all_path", new String[]{picture.getAbsolutePath()}));
        AppHost.click(compose, R.id.title_right_button);
        CircleScreens.tapOnDialog("OK");
        CircleScreens.finishInto(circle, compose);
        JSONObject posted = server.area(CircleArea.class).newest();
        assertEquals("Our beach day", posted.getString("body"));
        // The first attached id on the post is looked up among the uploaded files to confirm that
        // a PNG was uploaded.
        int fileId = posted.getJSONArray("attached").getIntValue(0);
        assertTrue(server.area(server.UploadArea.class).uploadedFile(fileId).getString("name").endsWith(".png"));
        AppHost.await(() -> CircleScreens.rows(feed).contains("Our beach day"));
    }

    @Test
    public void aCirclesFilesAreBrowsedFromTheOnlineFiles() throws Exception {
        Activity online = AppHost.start(new android.content.Intent(main, com.welbefen.kit.internal.common.OnlineFileActivity.class));
        // The title opens a popup that lists circles; choosing one filters the files shown.
        online.findViewById(R.id.middle_title).performClick();
        android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        CircleScreens.find(popup.getContentView(), "Project team").performClick();
        ListView files = (ListView) online.findViewById(R.id.xlist);
        AppHost.await(() -> CircleScreens.rows(files).contains("plan.pdf"));
        assertTrue(AppHost.texts(online).contains("Project team"));
    }

    @Test
    public void myCirclesMembersAreAddedAndRemovedFromItsMembersScreen() throws Exception {
        Activity members = membersOf("Project team");
        android.widget.GridView grid = (android.widget.GridView) members.findViewById(R.id.people_gridview);
        // the cells: the members, then the admin's add and remove buttons
        cell(grid, grid.getCount() - 2).findViewById(R.id.person_avatar).performClick();
        // a person of the directory without a login account (Qian Qi)
        ChatScreens.pickPeople(server, members, members, 105);
        CircleArea area = server.area(CircleArea.class);
        // Checks both the server's group 2 and the screen, so the add is confirmed end to end.
        AppHost.await(() -> area.group(2).getJSONArray("members").contains(105) && AppHost.texts(members).contains("Qian Qi"));
        // After the add, the last cell is the remove button; tapping it exposes the person_del
        // control used on cell 1.
        cell(grid, grid.getCount() - 1).findViewById(R.id.person_avatar).performClick();
        cell(grid, 1).findViewById(R.id.person_del).performClick();
        AppHost.await(() -> !area.group(2).getJSONArray("members").contains(102) && !AppHost.texts(members).contains("Li Si"));
        // The exact JSON also pins the order and that nothing else changed.
        assertEquals("[101,105]", area.group(2).getJSONArray("members").toJSONString());
    }

    @Test
    public void oneCircleChosenInTheSwitcherShowsOnlyItsPosts() throws Exception {
        AppHost.click(circle, R.id.circle_header_title);
        android.widget.PopupWindow switcher = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        ((android.view.View) CircleScreens.find(switcher.getContentView(), "Project team").getParent()).performClick();
        AppHost.await(() -> !CircleScreens.rows(feed).contains("Welcome to the company circle")
                && CircleScreens.rows(feed).contains("The project plan"));
        assertTrue(AppHost.texts(circle).contains("Project team"));
    }

    @Test
    public void topicsAreBrowsedAndATopicListsItsPosts() throws Exception {
        // as the app center's topics entry opens the list
        com.welbefen.kit.api.MXAPI.getInstance(main).viewTopics();
        Activity topics = AppHost.next(main);
        ListView list = (ListView) topics.findViewById(R.id.list);
        // Both topics must load before one is opened.
        AppHost.await(() -> CircleScreens.rows(list).contains("Weekly report") && CircleScreens.rows(list).contains("Team outing"));
        CircleScreens.row(list, "Team outing").performClick();
        Activity topic = AppHost.next(topics);
        AppHost.await(() -> AppHost.texts(topic).contains("Outing place"));
        // The topic's screen must not show posts that lack the topic.
        assertTrue(!AppHost.texts(topic).contains("The project plan"));
    }

    @Test
    public void iLeaveACircleFromItsMembersScreen() throws Exception {
        Activity members = membersOf("Project team");
        AppHost.click(members, R.id.exit_btn);
        CircleScreens.finishInto(circle, members);
        CircleArea area = server.area(CircleArea.class);
        // After leaving, only 102 remains in group 2.
        assertEquals("[102]", area.group(2).getJSONArray("members").toJSONString());
        AppHost.click(circle, R.id.circle_header_title);
        android.widget.PopupWindow switcher = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        // Waits for the popup to list its first entry before the absence check, so that check is
        // not made against an unloaded popup.
        AppHost.await(() -> CircleScreens.find(switcher.getContentView(), "All members") != null);
        assertTrue(CircleScreens.find(switcher.getContentView(), "Project team") == null);
    }

    /** The members screen of a circle, opened from the circle switcher's member icon on its row. */
    private Activity membersOf(String circleName) throws Exception {
        // Opens the circle switcher, whose rows carry each circle's member icon.
        AppHost.click(circle, R.id.circle_header_title);
        android.widget.PopupWindow switcher = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        ((android.view.View) CircleScreens.find(switcher.getContentView(), circleName).getParent()).findViewById(R.id.member_icon).performClick();
        Activity members = AppHost.next(circle);
        // Waits for "Li Si" so callers get a members screen that has loaded.
        AppHost.await(() -> AppHost.texts(members).contains("Li Si"));
        return members;
    }

    @Test
    public void aTopicCreatedWhileTaggingAPostTagsIt() throws Exception {
        CircleScreens.moreOption(feed, "The project plan", "Topic");
        Activity change = AppHost.next(circle);
        AppHost.await(() -> CircleScreens.rows((ListView) change.findViewById(R.id.list)).contains("Weekly report"));
        AppHost.click(change, R.id.new_topic);
        Activity create = AppHost.next(change);
        AppHost.type(create, R.id.searchName, "Release notes");
        AppHost.click(create, R.id.title_right_button);
        CircleScreens.finishInto(change, create);
        CircleArea area = server.area(CircleArea.class);
        // A third topic on the server means the creation reached it; index 2 is the new one.
        AppHost.await(() -> area.topics.size() == 3);
        assertEquals("Release notes", area.topics.get(2).getString("name"));
        // the list reloaded with the new topic checked, as the user sees it before saving
        AppHost.await(() -> CircleScreens.rows((ListView) change.findViewById(R.id.list)).contains("Release notes"));
        // Saves the topic choice for the post, which the server stores on message 6.
        AppHost.click(change, R.id.title_right_button);
        CircleScreens.finishInto(circle, change);
        // The post must carry exactly one topic: the id of the topic just created.
        assertEquals("[" + area.topics.get(2).getIntValue("id") + "]", area.message(6).getJSONArray("topics").toJSONString());
        AppHost.await(() -> CircleScreens.texts(CircleScreens.row(feed, "The project plan")).contains("Release notes"));
    }

    /** The grid's cell at that position, laid out as the screen shows it. */
    private static android.view.View cell(android.widget.GridView grid, int position) {
        // The grid creates child views only during layout, so it is measured and laid out at a
        // fixed 480×2000 before a cell is fetched.
        grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        // Children are indexed from the first visible position; a position that was not laid out
        // yields null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }
}

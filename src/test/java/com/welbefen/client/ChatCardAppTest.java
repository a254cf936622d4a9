/*
 * Tests plug-in cards in chat that start another app, or the web view, with the card's data. Most
 * tests seed a plug-in message into the server's chat area and then log in, so the card is present
 * when the conversation first loads. Where the card belongs to an Android app, that app's package
 * is registered with the shadow package manager. The test then opens the conversation from the
 * chat tab, taps the card and checks the intent that was started. The last test reverses the
 * direction: a web page calls the chat bridge, the user picks a conversation in a chooser, and the
 * test checks the message the server stored and the card shown in the chat.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import server.AppCenterArea;
import server.ChatArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plug-in cards that belong to another app: a received health "walking" card and a received red packet open the
 * health app and the wallet (Android apps of the app center, installed on the device: the host's part) with the
 * card's data; a red packet a web app hands to the chat plug-in is sent to the conversation the user chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCardAppTest {

    private StandInServer server;
    private ChatArea chat;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        chat = server.area(ChatArea.class);
    }

    @After
    public void tearDown() {
        ChatScreens.settle();
    }

    @Test
    public void walkingRankingCardOpensTheHealthApp() throws Exception {
        // 101 is the logged-in account, as the sender check in the web-app test shows. 203 is the
        // service account that sends the ranking card.
        int health = chat.serviceAccountChat(101, 203).getIntValue("id");
        JSONObject ranking = new JSONObject();
        ranking.put("type", "ranking");
        ranking.put("conversation_id", health);
        ranking.put("ranking", "3");
        ranking.put("step", "8125");
        ranking.put("champion_avatar", "");
        ranking.put("date", "2026-12-12");
        JSONObject account = new JSONObject();
        account.put("user_id", 203);
        // The sender object carries only user_id. The body is built by plugin(), so the card's
        // data arrives as a nested JSON string.
        chat.addMessage(health, account, "plugin_message", plugin("walking", ranking), null);
        Activity main = AppHost.login("zhangsan", "zs123456");
        // The health package must be installed before the tap, because the card opens an activity
        // of that package.
        install(main, "com.welbefen.health");
        Activity conversation = open(main, "Health");

        // The card is tapped through its step count text, the exact text of one of its views.
        tapCard(conversation, "8125");
        Intent started = AppCenterHost.started(conversation);
        assertEquals("com.welbefen.health.RankingActivity", started.getComponent().getClassName());
        assertEquals("health_ranking", started.getStringExtra("health_open_path"));
        // ranking_param carries the card's data as a JSON string, so parsing it yields the step
        // "8125" that was seeded above.
        assertEquals("8125", JSON.parseObject(started.getStringExtra("ranking_param")).getString("step"));
        // The token the server issued for the "health" app must be passed on in the intent.
        assertEquals(server.area(AppCenterArea.class).ssoToken("health"), started.getStringExtra("mx_sso_token"));
    }

    @Test
    public void redPacketCardOpensTheWallet() throws Exception {
        // Conversation 1 is the one with that contact, the same conversation the chooser test
        // reads after picking "Li Si".
        chat.addMessage(1, server.account("lisi"), "plugin_message", plugin("red_packet", packet()), null);
        Activity main = AppHost.login("zhangsan", "zs123456");
        install(main, "com.welbefen.wallet");
        Activity conversation = open(main, "Li Si");

        tapCard(conversation, "Happy New Year");
        Intent started = AppCenterHost.started(conversation);
        assertEquals("com.welbefen.wallet.RedPacketActivity", started.getComponent().getClassName());
        assertEquals("packet_id=7", started.getStringExtra("mx_data"));
        assertEquals("1", started.getStringExtra("conversation_id"));
        assertEquals(server.area(AppCenterArea.class).ssoToken("wallet"), started.getStringExtra("mx_sso_token"));
    }

    @Test
    public void receivedDocumentShareOpensTheDocumentForTheAudience() throws Exception {
        JSONObject doc = new JSONObject();
        doc.put("creator_id", "102");
        // The share URL uses the configured host, so the web view loads it from the test server.
        String url = AppHost.string(R.string.client_conf_http_host) + "/docview/show?doc=31";
        doc.put("doc_URL", url);
        doc.put("message_string", "Li Si shares \"Plan.docx\" open");
        chat.addMessage(1, server.account("lisi"), "plugin_message", plugin("mx_doc_view", doc), null);
        Activity main = AppHost.login("zhangsan", "zs123456");
        Activity conversation = open(main, "Li Si");

        tapCard(conversation, "Li Si shares \"Plan.docx\" open");
        Intent started = AppCenterHost.started(conversation);
        assertEquals(MXWebActivity.class.getName(), started.getComponent().getClassName());
        // The URL already has a query (?doc=31), so the audience mark is appended with "&", giving
        // ".../docview/show?doc=31&type=audience".
        assertEquals(url + "&type=audience", started.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
    }

    @Test
    public void receivedDocumentShareEndingInAQuoteShowsItsCard() throws Exception {
        JSONObject doc = new JSONObject();
        doc.put("creator_id", "102");
        doc.put("doc_URL", AppHost.string(R.string.client_conf_http_host) + "/docview/show?doc=31");
        // Here the message text ends in a closing quote. The test passes once a row showing
        // exactly that text appears, so the card must still render.
        doc.put("message_string", "Li Si shares \"Plan.docx\"");
        chat.addMessage(1, server.account("lisi"), "plugin_message", plugin("mx_doc_view", doc), null);
        Activity main = AppHost.login("zhangsan", "zs123456");
        Activity conversation = open(main, "Li Si");

        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.row(messages, "Li Si shares \"Plan.docx\"") != null);
    }

    @Test
    public void redPacketFromAWebAppIsSentToTheChosenChat() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        // Waiting for the contact in the chat list before starting the web page means the
        // conversation the chooser offers has already been loaded.
        ChatScreens.awaitListShows(ChatScreens.chatTab(main), "Li Si");
        Intent intent = new Intent(main, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", AppHost.string(R.string.client_conf_http_host) + "/web/h5/notes/index.html");
        WebPage page = new WebPage(AppHost.start(intent));
        page.load();
        // The bridge argument is a one-element array of {key, data}. Here data is the packet
        // object itself, not the nested string that plugin() builds.
        page.exec("Chat", "sendPluginMessage", "[{\"key\":\"red_packet\",\"data\":" + packet().toJSONString() + "}]");
        // The page first starts a relay activity, and the relay then starts the conversation
        // chooser.
        Activity relay = AppHost.next(page.activity);
        Activity chooser = AppHost.next(relay);
        assertTrue(chooser instanceof ConversationSelecterActivity);
        assertTrue(AppHost.texts(chooser).contains(AppHost.string(R.string.mx_red_packet_choose_conversation)));
        ListView conversations = (ListView) chooser.findViewById(R.id.list);
        AppHost.await(() -> ChatScreens.row(conversations, "Li Si") != null);
        ChatScreens.tap(conversations, "Li Si");

        // Each check re-reads the server's list of messages and waits until the newest one is the
        // plug-in message that was just sent.
        AppHost.await(() -> "plugin_message".equals(last(chat.messages(1)).getString("message_type")));
        JSONObject sent = JSON.parseObject(last(chat.messages(1)).getString("body"));
        assertEquals("red_packet", sent.getString("key"));
        assertEquals("launchApp://wallet?packet_id=7", sent.getJSONObject("data").getString("launch_url"));
        // The stored sender is the logged-in account, not the web app.
        assertEquals(101, last(chat.messages(1)).getIntValue("sender_id"));
        // The chooser finishes itself after sending, which keeps it from staying on the back
        // stack.
        AppHost.await(chooser::isFinishing);
        Activity conversation = open(main, "Li Si");
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.row(messages, "Happy New Year") != null);
    }

    private static JSONObject packet() {
        JSONObject packet = new JSONObject();
        // The title is the text the card shows, so tests find and tap the card by "Happy New
        // Year".
        packet.put("red_packet_title", "Happy New Year");
        packet.put("red_packet_description", "Open your red packet");
        packet.put("red_packet_trademark", "Wallet");
        packet.put("launch_url", "launchApp://wallet?packet_id=7");
        return packet;
    }

    /** The other app, installed on the device (the host's part). */
    private static void install(Activity main, String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.versionCode = 1;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        // Only the package name and version code 1 are registered, enough for the app to see the
        // package as installed.
        shadowOf(main.getPackageManager()).installPackage(app);
    }

    /** Opens the conversation of that name from the chat tab. */
    private static Activity open(Activity main, String name) throws Exception {
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, name);
        ChatScreens.tap(ChatScreens.conversationList(tab), name);
        return AppHost.next(main);
    }

    /** Taps the card showing the text where it listens for taps. */
    private static void tapCard(Activity conversation, String text) {
        ListView messages = (ListView) conversation.findViewById(R.id.conversation_message_list);
        AppHost.await(() -> ChatScreens.row(messages, text) != null);
        // The row holds the whole message item, so the text view showing exactly this text is
        // searched for inside it.
        View card = shown(ChatScreens.row(messages, text), text);
        // The click listener may sit on a container above the text view, so the loop climbs
        // parents until one has a listener.
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        // Runs the tasks the click posted, so the started intent is recorded before the test reads
        // it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A depth-first search returning the first text view whose whole text equals the given text,
     * or null. A partial match, such as "Plan.docx" alone, does not count.
     */
    private static View shown(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = shown(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String plugin(String key, JSONObject data) {
        JSONObject body = new JSONObject();
        body.put("key", key);
        // The data is stored as a JSON string inside the body, e.g.
        // {"key":"walking","data":"{\"type\":\"ranking\",...}"}.
        body.put("data", data.toJSONString());
        return body.toJSONString();
    }

    private static JSONObject last(List<JSONObject> messages) {
        // An empty list makes get(-1) throw IndexOutOfBoundsException.
        return messages.get(messages.size() - 1);
    }
}

/*
 * Drives a web page inside MXWebActivity through the kit's plug-ins, calling each action as the
 * page's cordova.exec would, and checks both the page-side answer and what the server now holds.
 * Answers use Cordova's callback form: callbackFromNative(callbackId, success, status, args,
 * keepCallback), where status 1 is OK, 7 is an unknown action and 9 is an error. WebPage.call
 * returns an answer directly, while exec returns the callback id and result(id) reads the answer
 * that later arrives for that id. Tests that start activities or pop up windows have to idle the
 * main looper before they read what appeared.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import com.welbefen.kit.plugin.web.MXWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;
import server.WebArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An H5 app's page (the notes app on the server) calling the kit's plug-ins, as cordova.exec calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebPluginTest {

    /**
     * The shared test server; its areas keep notes, orders, visits and posts in memory so
     * assertions can read what a call changed.
     */
    private StandInServer server;
    /**
     * The page under test, wrapping the started MXWebActivity; setUp builds a fresh one for each
     * test.
     */
    private WebPage page;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        // Logging in first gives the page a session, so server calls are made as this user and
        // carry its cookies and token.
        Activity main = AppHost.login("zhangsan", "zs123456");
        Intent intent = new Intent(main, MXWebActivity.class);
        // The web activity opens the URL under this extra, built from the configured HTTP host, so
        // the page comes from the test server.
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", AppHost.string(R.string.client_conf_http_host) + "/web/h5/notes/index.html");
        page = new WebPage(AppHost.start(intent));
        // The page must finish loading before any test calls a plug-in, because calls go through
        // the page's bridge.
        page.load();
    }

    @org.junit.After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    @Test
    public void commonApiAddsANoteOnTheServer() throws Exception {
        // The argument is Cordova's argument array holding one request: a relative URL, the HTTP
        // method and a JSON body.
        String answer = page.call("MXCommon", "api",
                "[{\"url\":\"/web/h5/notes/api/notes\",\"type\":\"post\",\"data\":{\"text\":\"Book the meeting room\"}}]");
        // The exact-match checks across these tests expect a page's first call to a service to get
        // callback id ServiceName plus 1, such as MXCommon1.
        assertTrue(answer, answer.contains("\"MXCommon1\",true,1") && answer.contains("Book the meeting room"));
        // Index 1 is the new note, because the seed holds one note at index 0, as the refusals
        // test's count of 1 shows.
        assertEquals("Book the meeting room", server.area(WebArea.class).notes().getJSONObject(1).getString("text"));
        assertEquals(101, server.area(WebArea.class).notes().getJSONObject(1).getIntValue("user_id"));
    }

    @Test
    public void commonApiRefusals() throws Exception {
        // A text of one space counts as empty, so the server refuses it and the plug-in passes the
        // refusal back as status 9 with the server's message.
        String refused = page.call("MXCommon", "api", "[{\"url\":\"/web/h5/notes/api/notes\",\"type\":\"post\",\"data\":{\"text\":\" \"}}]");
        assertTrue(refused, refused.contains(",false,9,") && refused.contains("A note needs a text"));
        // A URL without a leading slash is refused with status 9, just as a server refusal is.
        String badUrl = page.call("MXCommon", "api", "[{\"url\":\"web/h5/notes/api/notes\",\"type\":\"get\"}]");
        assertTrue(badUrl, badUrl.contains(",false,9,"));
        // The store still holds only its seeded note, so neither refused call added anything.
        assertEquals(1, server.area(WebArea.class).notes().size());
    }

    @Test
    public void commonGetCurrentUserAnswersTheLogin() throws Exception {
        String answer = page.call("MXCommon", "getCurrentUser", "[]");
        assertTrue(answer, answer.contains(",true,1,") && answer.contains("zhangsan") && answer.contains("Zhang San"));
    }

    @Test
    public void checkLicenseAnswersFalseForAnUnlicensedModule() throws Exception {
        // The license result comes back as the string "false" inside the array, not as a JSON
        // boolean, and keepCallback is false.
        assertEquals("cordova.callbackFromNative(\"MXCommon1\",true,1,[\"false\"],false);", page.call("MXCommon", "checkLicense", "[\"mail\"]"));
    }

    @Test
    public void webUiSetsTheTitleAndTheHeaderMenu() throws Exception {
        page.call("WebUi", "setWebViewTitle", "[\"My notes\"]");
        // The header shows the title first, so the screen's texts begin with it followed by a
        // newline.
        assertTrue(AppHost.texts(page.activity), AppHost.texts(page.activity).startsWith("My notes\n"));
        // The argument is a JSON string that itself holds the menu array, which is why its quotes
        // are escaped twice. exec keeps the callback id, because the answer only comes when a menu
        // item is clicked.
        String menu = page.exec("WebUi", "setCustomHeaderMenu", "[\"[{\\\"key\\\":\\\"add\\\",\\\"title\\\":\\\"Add\\\",\\\"icon\\\":\\\"\\\"}]\"]");
        // The menu is built after the call returns, so the test waits until the item's title
        // appears on screen.
        AppHost.await(() -> AppHost.texts(page.activity).contains("Add\n"));
        LinearLayout menus = (LinearLayout) page.activity.findViewById(R.id.title_right_option_menus);
        menus.getChildAt(0).performClick();
        // Clicking the item answers the kept callback with the item's key and keepCallback true,
        // so later clicks can answer the same callback again.
        assertEquals("cordova.callbackFromNative(\"" + menu + "\",true,1,[\"add\"],true);", page.result(menu));
    }

    @Test
    public void shareSendsTheTextToTheChosenPlatform() throws Exception {
        // With a platform given, the plug-in shares at once and reports success with empty
        // arguments.
        String answer = page.call("Share", "share", "[{\"type\":1,\"platform\":1,\"text\":\"Notes app\"}]");
        assertEquals("cordova.callbackFromNative(\"Share1\",true,1,[],false);", answer);
        // The plug-in starts a chooser, and Intent.createChooser keeps the actual send intent
        // under EXTRA_INTENT, which is read on the next line.
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Notes app", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithoutAPlatformSendsTheTextFromTheBoard() throws Exception {
        // With no platform, the plug-in shows a board built from platform_json instead of sharing
        // directly.
        page.exec("Share", "share", "[{\"type\":1,\"text\":\"Notes app\",\"platform_json\":[{\"key\":\"wechat\",\"icon\":\"\",\"title\":\"WeChat\"}]}]");
        AppHost.await(() -> {
            // The popup is posted to the main looper, so each poll idles it before checking for a
            // window.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
        });
        android.widget.GridView board = grid(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Clicking the first cell picks the only platform listed, and idling afterwards lets the
        // chooser start.
        board.performItemClick(null, 0, 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent send = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Notes app", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Searches the view tree depth first and returns the first GridView found, or null when there
     * is none. This way the test does not depend on how the board's layout nests its grid.
     */
    private static android.widget.GridView grid(android.view.View v) {
        if (v instanceof android.widget.GridView) {
            return (android.widget.GridView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.GridView g = grid(((android.view.ViewGroup) v).getChildAt(i));
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }

    @Test
    public void settingKeepsWebContentsDebugging() throws Exception {
        // The setting is stored and read back as the string "true" or "false", and it is checked
        // both ways so a fixed value would fail.
        page.exec("MXSetting", "setWebContentsDebuggingEnabled", "[true]");
        assertTrue(page.call("MXSetting", "getWebContentsDebuggingEnabled", "[]").contains("[\"true\"]"));
        page.exec("MXSetting", "setWebContentsDebuggingEnabled", "[false]");
        assertTrue(page.call("MXSetting", "getWebContentsDebuggingEnabled", "[]").contains("[\"false\"]"));
    }

    @Test
    public void settingTheFingerprintFromTheBridgeThreadAsksForTheFinger() throws Exception {
        FeaturesMoreTest.reader(page.activity);
        // A WebView makes the page's exec calls on its own bridge thread, not on the main thread.
        Object bridge = page.shadow().getJavascriptInterface("_cordovaNative");
        // Calls the interface object the page's exec goes through, with the same four arguments:
        // service, action, callback id and argument JSON.
        java.lang.reflect.Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        // setAccessible lets reflection invoke the method even when the bridge's class is not
        // public.
        exec.setAccessible(true);
        Thread call = new Thread(() -> {
            try {
                exec.invoke(bridge, "MXSetting", "setFingerPrint", "MXSetting1", "[]");
            } catch (Exception e) {
                // A failure on the calling thread is rethrown there. join does not pass it back to
                // the test thread.
                throw new AssertionError(e);
            }
        });
        call.start();
        // join makes sure the call has returned before the test looks for the dialog.
        call.join();
        // Showing the dialog is posted to the main thread, so the looper must run before the
        // dialog can exist.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(ask), ask instanceof com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerIdentifyDialog && ask.isShowing());
    }

    @Test
    public void contactsSelectUsersOpensThePickerAndAnswersThePeoplePicked() throws Exception {
        String call = page.exec("Contacts", "selectUsers", "[{\"atMost\":3}]");
        // peek leaves the started intent in the queue, unlike getNextStartedActivity, which
        // removes it.
        Intent picker = shadowOf(page.activity).peekNextStartedActivity();
        assertEquals("com.welbefen.kit.ui.contacts.MXContactsActivity", picker.getComponent().getClassName());
        assertNotNull(picker.getSerializableExtra("mxkit_contact_params"));
        // The picker's answer, handed back as the picker returns it.
        ChatScreens.pickPeople(server, page.activity, page.activity, 102, 103);
        String answer = page.result(call);
        assertTrue(answer, answer.contains(",true,1,") && answer.contains("Li Si") && answer.contains("Wang Wu"));
    }

    @Test
    public void circleTextIsPostedToTheGroup() throws Exception {
        // The arguments are the group id as a number, then the text.
        String answer = page.call("Circle", "sendTextMessage", "[2, \"Lunch at noon\"]");
        assertTrue(answer, answer.contains(",true,1,") && answer.contains("Lunch at noon"));
        // The server's newest post must carry the text, the group and the logged-in sender (101 in
        // these tests).
        com.alibaba.fastjson.JSONObject posted = server.area(server.CircleArea.class).newest();
        assertEquals("Lunch at noon", posted.getString("body"));
        assertEquals(2, posted.getIntValue("group_id"));
        assertEquals(101, posted.getIntValue("sender_id"));
    }

    @Test
    public void chatWithSeveralPeopleMakesTheGroupAndOpensIt() throws Exception {
        // Naming two other people makes a group chat rather than a one-to-one chat.
        page.exec("Chat", "chat", "[\"lisi\", \"wangwu\"]");
        Activity conversation = AppHost.next(page.activity);
        assertTrue(conversation instanceof com.welbefen.kit.internal.im.ConversationActivity);
        com.alibaba.fastjson.JSONObject group = server.area(server.ChatArea.class).newestMadeBy(101);
        assertTrue(group.getBooleanValue("multi"));
        // Three members: the two named people plus the user who made the group.
        assertEquals(3, group.getJSONArray("members").size());
        // The conversation's title shows the member count in parentheses.
        assertTrue(AppHost.texts(conversation), AppHost.texts(conversation).contains("(3)"));
    }

    @Test
    public void circleTextToAnUnknownGroupIsRefused() throws Exception {
        // An unknown group id is refused by the server and reported as status 9.
        String answer = page.call("Circle", "sendTextMessage", "[987654, \"Lunch at noon\"]");
        assertTrue(answer, answer.contains(",false,9,"));
    }

    @Test
    public void badArgumentsAreReportedAsErrors() throws Exception {
        // A group id given as a string instead of a number is reported as an error rather than
        // thrown.
        String answer = page.call("Circle", "sendTextMessage", "[\"group\", \"Lunch at noon\"]");
        assertTrue(answer, answer.contains(",false,9,"));
        // Deleting a message id that does not exist is reported as an error as well.
        String chat = page.call("Chat", "deleteMsg", "[\"no-such-message\"]");
        assertTrue(chat, chat.contains(",false,9,"));
    }

    /**
     * The amount is in cents: 1200 shows as 12.00 on the channel screen and is stored as txnAmt
     * 1200.
     */
    private static final String ORDER = "[{\"totalAmount\":\"1200\",\"merOrderId\":\"ORD-20261213-1\","
            + "\"notifyUrl\":\"http://127.0.0.1:8080/web/pay/notify\",\"mid\":{\"unionpay\":\"898310000000001\"}}]";

    /** A wallet order for the netpay gateway, signed by the plug-in with the order source's key. */
    private static String walletOrder(String id, String key) {
        // The plug-in signs this order with md5SecretKey. A key the gateway does not accept gives
        // INVALID_SIGN, as payRefusals shows.
        return "[{\"totalAmount\":\"1200\",\"merOrderId\":\"" + id + "\",\"msgSrc\":\"notes-shop\",\"md5SecretKey\":\"" + key + "\","
                + "\"url\":\"" + AppHost.string(R.string.client_conf_http_host) + "/netpay-route-server/api/\","
                + "\"notifyUrl\":\"http://127.0.0.1:8080/web/pay/notify\",\"mid\":{\"alipay\":\"898310000000002\"},\"tid\":{\"alipay\":\"00000001\"}}]";
    }

    /** The page's pay call opens the channel screen; the channel the user picks goes back to the plug-in. */
    private String payWith(int channel) throws Exception {
        // Uses the fixed order, which carries a merchant id only for the quick-pass channel.
        return payWith(ORDER, channel);
    }

    private String payWith(String order, int channel) throws Exception {
        // The wallet channels' pre-order task runs at once, not queued behind earlier tests' tasks.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        String call = page.exec("MXPay", "pay", order);
        // The pay call starts the channel screen for a result, and its intent is taken here to
        // start that screen for real.
        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        Activity channels = AppHost.start(started);
        assertEquals("12.00", ((android.widget.TextView) channels.findViewById(R.id.pay_count)).getText().toString());
        // Channel 0 stands for leaving through the back button without choosing. Any other value
        // is a radio button id to check before paying.
        if (channel == 0) {
            AppHost.click(channels, R.id.pay_channel_iv_back);
        } else {
            ((android.widget.RadioButton) channels.findViewById(channel)).setChecked(true);
            AppHost.click(channels, R.id.pay_btn_pay);
        }
        assertTrue(channels.isFinishing());
        // Hands the channel screen's result back to the page's activity, as the system would on
        // return, so the plug-in can answer the kept callback.
        shadowOf(page.activity).receiveResult(started, shadowOf(channels).getResultCode(), shadowOf(channels).getResultIntent());
        return call;
    }

    @Test
    public void payByCloudQuickPassPlacesTheOrderWhichStaysUnpaid() throws Exception {
        // The order stays open, so the answer is status 9 with code 1009, meaning unpaid.
        String answer = page.result(payWith(R.id.pay_radio_quick));
        // The order placed (kept open), then the pay control's answer: unpaid, with the order's number.
        assertTrue(answer, answer.contains(",false,9,") && answer.contains("\"payWay\":\"unionpay\"")
                && answer.contains("\"code\":\"1009\""));
        com.alibaba.fastjson.JSONObject order = server.area(WebArea.class).orders().get(0);
        assertEquals("ORD-20261213-1", order.getString("orderId"));
        assertEquals(1200, order.getIntValue("txnAmt"));
        assertEquals("898310000000001", order.getString("merId"));
        assertEquals("unpaid", order.getString("state"));
        // The answer carries the transaction number the server gave the order.
        assertTrue(answer, answer.contains(order.getString("tn")));
    }

    @Test
    public void payByAlipayWalletPlacesTheSignedOrderWhichStaysUnpaid() throws Exception {
        String answer = page.result(payWith(walletOrder("ORD-20261213-7", "k9Xw2mTq7vRb4nLs"), R.id.pay_radio_alipay));
        // The gateway's pre-order (kept open), then the wallet's answer through the plug-in's listener: unpaid.
        assertTrue(answer, answer.contains(",false,9,") && answer.contains("\"payWay\":\"alipay\"")
                && answer.contains("\"code\":\"1009\""));
        com.alibaba.fastjson.JSONObject order = server.area(WebArea.class).orders().get(0);
        assertEquals("ORD-20261213-7", order.getString("orderId"));
        // The gateway records the wallet order as a pre-create request.
        assertEquals("trade.precreate", order.getString("msgType"));
        assertEquals("898310000000002", order.getString("merId"));
        assertEquals("unpaid", order.getString("state"));
        assertTrue(answer, answer.contains(order.getString("tn")));
    }

    @Test
    public void payRefusals() throws Exception {
        // The wrong key makes the gateway reject the signature, answered with code 1005.
        String badSign = page.result(payWith(walletOrder("ORD-3", "not-the-key"), R.id.pay_radio_alipay));
        assertTrue(badSign, badSign.contains(",false,9,") && badSign.contains("\"1005\"") && badSign.contains("INVALID_SIGN"));
        // With no amount the plug-in refuses at once with code 1007 and opens no channel screen,
        // so call is enough here.
        String noAmount = page.call("MXPay", "pay", "[{\"merOrderId\":\"ORD-2\"}]");
        assertTrue(noAmount, noAmount.contains(",false,9,") && noAmount.contains("\"1007\""));
        // Backing out of the channel screen answers code 1008.
        String cancelled = page.result(payWith(0));
        assertTrue(cancelled, cancelled.contains(",false,9,") && cancelled.contains("\"1008\""));
        // None of the three refusals left an order on the server.
        assertTrue(server.area(WebArea.class).orders().isEmpty());
    }

    @Test
    public void everyConfiguredServiceReachesItsPlugin() throws Exception {
        // res/xml/config.xml names each plug-in by the service name pages call: each answers an unknown action itself.
        for (String service : new String[] {"MXCommon", "MXOAuth", "WebUi", "Share", "MXSetting", "Chat", "Contacts", "Circle", "MXPay"}) {
            // In Cordova, an unknown service gives a different status, so status 7 (invalid
            // action) shows that the plug-in was found and answered itself.
            String answer = page.call(service, "noSuchAction", "[]");
            assertTrue(answer, answer.contains(",false,7,"));
        }
    }

    @Test
    public void commonDownloadFetchesTheFileWithThePagesCookies() throws Exception {
        // The device's storage is mounted; the download task runs at once, not queued behind earlier tests' tasks.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The storage is where the kit found it when its configuration class loaded (<storage>/welbefen/download/).
        java.io.File downloads = new java.io.File(com.welbefen.kit.MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());
        // The download root is the storage root plus two folders, so going two parents up points
        // Environment at the same storage the kit computed.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().getParentFile().toPath());
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        String url = AppHost.string(R.string.client_conf_http_host) + "/web/files/leave-form.txt";
        String id = page.exec("MXCommon", "download", "[\"" + url + "\", 44]");
        // Waits until the server has logged more than one visit. The newest visit is then the file
        // fetch, which is checked below.
        AppHost.await(() -> server.area(WebArea.class).visits().size() > 1);
        assertEquals("cordova.callbackFromNative(\"MXCommon1\",true,1,[],false);", page.result(id));
        com.alibaba.fastjson.JSONObject visit = server.area(WebArea.class).visits().get(server.area(WebArea.class).visits().size() - 1);
        assertEquals("/web/files/leave-form.txt", visit.getString("path"));
        // The fetch must carry the page's portal token cookie, which shows the download reuses the
        // page's cookies.
        assertTrue(visit.getString("cookie"), visit.getString("cookie").contains("portal_token=pt-zhangsan-7f3a"));
    }

    @Test
    public void commonServerUrlAndOpenUrlPage() throws Exception {
        String host = AppHost.string(R.string.client_conf_http_host);
        // The answer escapes forward slashes as \/ in its JSON, so the expected host has every
        // slash replaced.
        assertEquals("cordova.callbackFromNative(\"MXCommon1\",true,1,[\"" + host.replace("/", "\\/") + "\"],false);",
                page.call("MXCommon", "getServerUrl", "[]"));
        page.exec("MXCommon", "openUrlPage", "[\"" + host + "/web/pages/notice.html\"]");
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(MXWebActivity.class.getName(), opened.getComponent().getClassName());
        // The opened URL loads in a new web activity, and loading it shows that the notice page
        // arrived.
        WebPage next = new WebPage(AppHost.start(opened));
        assertTrue(next.load().contains("Office notice"));
    }

    @Test
    public void shareToChatHandsTheLinkToTheChatPicker() throws Exception {
        page.exec("Share", "shareToChat", "[{\"title\":\"Notes\",\"url\":\"http://127.0.0.1:8080/web/h5/notes/index.html\","
                + "\"description\":\"My notes\",\"app_url\":\"launchApp://notes\"}]");
        Intent share = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("com.welbefen.kit.api.internal.App2AppBlankActivity", share.getComponent().getClassName());
        // app2appType 101 is the type this share is expected to start the blank activity with.
        assertEquals(101, share.getIntExtra("app2appType", 0));
        com.welbefen.kit.api.bean.ShareLink link =
                (com.welbefen.kit.api.bean.ShareLink) share.getSerializableExtra("SHARE_LINK");
        assertEquals("Notes", link.getTitle());
        assertEquals("launchApp://notes", link.getAppUrl());
    }

    /**
     * Returns the HTTP status of an authenticated request made with the given bearer token. It
     * gives 200 while the session lives and 401 after logout.
     */
    private int statusWith(String token) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                AppHost.string(R.string.client_conf_http_host) + "/api/v1/users/current/networks").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        return c.getResponseCode();
    }

    @Test
    public void commonLogOutEndsTheSessionOnTheServerAndClosesThePage() throws Exception {
        // The token is read before logout, so the same token can be tried again afterwards.
        String token = com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine.getInstance(page.activity)
                .getUserToken().getAccess_token();
        assertEquals(200, statusWith(token));
        String call = page.exec("MXCommon", "logOut", "[]");
        // Logging out closes the page, so the test waits for the activity to finish before reading
        // the answer.
        AppHost.await(page.activity::isFinishing);
        assertEquals("cordova.callbackFromNative(\"" + call + "\",true,1,[],false);", page.result(call));
        assertEquals(401, statusWith(token));
    }
}

package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.AppInfoCallback;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.plugin.weex.WeexActivity;
import com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import server.AppCenterArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launching the app center's apps of each type from the Apps tab: plug-ins (installed in the background), native plug-ins, Android apps, deep links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class AppLaunchTest {

    /**
     * Comes from AppHost.server, which starts the server on the port of the app's host setting and
     * resets it. Tests read its AppCenterArea to compare tokens and the recorded downloads,
     * launches and additions.
     */
    private StandInServer server;

    /**
     * The ClientTabActivity that AppHost.login starts once the kit login succeeds; most tests take
     * started intents from it.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // The server is reset before the login, so the login and every later request run against
        // its starting state.
        server = AppHost.server();
        AppCenterHost.freeStorage();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @org.junit.After
    public void tearDown() throws Exception {
        // Runs after each test, failed ones included, because JUnit always runs @After methods.
        AppCenterHost.quiet();
    }

    @Test
    public void nativePluginsStartTheirScreens() throws Exception {
        // openTab returns the screen whose items are tapped below; started intents are still read
        // from main.
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        // the grid reloads when the background install of the Forms plug-in ends; taps wait for that
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "forms") == 2);
        AppCenterHost.settle();
        AppCenterHost.tap(apps, "Company News");
        Intent news = AppCenterHost.started(main);
        assertEquals("com.welbefen.kit.ui.news.activity.MXTabNewsActivity", news.getComponent().getClassName());
        // The news screen receives the tapped item's label as its title_name extra.
        assertEquals("Company News", news.getStringExtra("title_name"));
        AppCenterHost.settle();
        AppCenterHost.tap(apps, "Drive");
        Intent drive = AppCenterHost.started(main);
        assertEquals("com.welbefen.kit.internal.pan.activity.PanMainActivity", drive.getComponent().getClassName());
    }

    @Test
    public void androidAppStartsWithItsSsoToken() throws Exception {
        // Registers the expense package with version code 2 in Robolectric's package manager
        // before the Apps tab is opened.
        installExpense();
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        AppCenterHost.tap(apps, "Expense");
        Intent started = AppCenterHost.started(main);
        assertEquals("com.welbefen.expense.MainActivity", started.getComponent().getClassName());
        // Both extras are compared with server data: the token with the one the server holds for
        // "expense", the login name with the account used in setUp.
        assertEquals(server.area(AppCenterArea.class).ssoToken("expense"), started.getStringExtra("mx_sso_token"));
        assertEquals("zhangsan", started.getStringExtra("mx_login_name"));
        // The launch record fills in after the intent is sent, so the test polls for up to 20 s
        // instead of asserting once.
        AppHost.await(() -> server.area(AppCenterArea.class).launches().contains(10));
    }

    @Test
    public void webPluginIsInstalledInTheBackgroundAndOpens() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        // The background install finishing is seen as version code 2 for forms; the server must
        // also have served the "forms/2" download.
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "forms") == 2);
        assertTrue(server.area(AppCenterArea.class).downloads().contains("forms/2"));
        AppCenterHost.tap(apps, "Office");
        // Office is itself a screen of items, so its intent is started here to get an activity
        // whose items can be tapped.
        Activity office = AppHost.start(AppCenterHost.started(main));
        AppCenterHost.tap(office, "Forms");
        Intent web = AppCenterHost.started(office);
        assertEquals(MXWebActivity.class.getName(), web.getComponent().getClassName());
        AppPluginConfig config = (AppPluginConfig) web.getSerializableExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG");
        assertEquals("forms", config.getAppID());
        // The base path is passed as the failure message, so a mismatch shows the actual path.
        assertTrue(config.getAppBasePath(), config.getAppBasePath().endsWith("/forms/www/"));
        assertEquals("index.html", config.getLaunchUrl());
        AppHost.await(() -> server.area(AppCenterArea.class).launches().contains(3));
    }

    @Test
    public void weexAppFoundInTheCatalogueIsAddedInstalledAndOpensItsBundle() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        // The catalogue is reached through the item labelled with the app's "more" string.
        AppCenterHost.tap(apps, AppHost.string(R.string.mx_work_circle_message_item_more));
        Activity catalogue = AppHost.start(AppCenterHost.started(main));
        AppHost.click(catalogue, R.id.mx_search_btn);
        Activity search = AppHost.next(catalogue);
        // A partial name is typed, so the search must match on a prefix of "Survey".
        AppHost.type(search, R.id.search_input, "surv");
        AppHost.await(() -> AppCenterHost.item(search.getWindow().getDecorView(), "Survey") != null);
        // Taps the row's handle button, not the row itself; that adds the app.
        AppCenterHost.item(search.getWindow().getDecorView(), "Survey").findViewById(R.id.mx_handle_app_btn).performClick();
        // The server's added list for 101 must contain 11 before the test goes on.
        AppHost.await(() -> server.area(AppCenterArea.class).added(101).contains(11));
        // A tap on the found app installs it once the user agrees to the download (off Wi-Fi), the next opens it.
        AppCenterHost.tap(search, "Survey");
        AppCenterHost.confirm();
        // the install ends half a second after the package is unpacked
        AppHost.await(() -> {
            // Each poll advances the main looper by 600 ms, more than the half-second delay in the
            // comment above, so the delayed end of the install runs on the next poll.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The version code alone is not enough, because the installing set can still hold
            // "survey" after the package is unpacked; both must hold.
            return AppcenterUtils.getAPPVsrsionCode(main, "survey") == 1
                    && !AppcenterLaunchHelper.getInstance().getInstallingApps().contains("survey");
        });
        AppCenterHost.settle();
        AppCenterHost.tap(search, "Survey");
        Intent weex = AppCenterHost.started(search);
        assertEquals(WeexActivity.class.getName(), weex.getComponent().getClassName());
        assertTrue(server.area(AppCenterArea.class).downloads().contains("survey/1"));
        AppPluginConfig config = (AppPluginConfig) weex.getSerializableExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG");
        assertEquals("survey", config.getAppID());
        java.io.File bundle = new java.io.File(config.getAppBasePath().replace("file://", ""), config.getLaunchUrl());
        assertEquals("// survey", new String(java.nio.file.Files.readAllBytes(bundle.toPath()), "UTF-8"));
        // Starting the Weex screen runs its setup against the unpacked bundle; any exception there
        // fails the test.
        AppHost.start(weex);
    }

    @Test
    public void serviceAccountAndTopicAppsFromTheCatalogueOpenTheirChatAndTopic() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        AppCenterHost.tap(apps, AppHost.string(R.string.mx_work_circle_message_item_more));
        Activity catalogue = AppHost.start(AppCenterHost.started(main));
        AppCenterHost.tap(catalogue, "Newsroom");
        Intent chat = AppCenterHost.started(catalogue);
        // A service-account entry opens a conversation screen, and its launch is recorded as 14.
        assertEquals("com.welbefen.kit.internal.im.ConversationActivity", chat.getComponent().getClassName());
        AppHost.await(() -> server.area(AppCenterArea.class).launches().contains(14));
        AppCenterHost.settle();
        AppCenterHost.tap(catalogue, "Weekly reports");
        Intent topic = AppCenterHost.started(catalogue);
        assertEquals("com.welbefen.kit.internal.circle.TopicsDetailActivity", topic.getComponent().getClassName());
        // The default 0 makes a missing topic_id extra fail the check.
        assertEquals(1, topic.getIntExtra("topic_id", 0));
        AppHost.start(topic);
    }

    @Test
    public void pageLoadsAnInstalledAppsFilesThroughMxResourceLinks() throws Exception {
        AppCenterHost.openTab(main, "appcenter");
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "forms") == 2);
        Intent intent = new Intent(main, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", AppHost.string(R.string.client_conf_http_host) + "/web/pages/notice.html");
        WebPage page = new WebPage(AppHost.start(intent));
        page.load();
        // The mxResource link must resolve to the installed forms plug-in's index.html and return
        // its exact contents.
        assertEquals("<html><body>Forms</body></html>", page.resource("mxResource://forms/index.html"));
    }

    @Test
    public void deepLinkAppOpensThePluginItNames() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "forms") == 2);
        AppCenterHost.settle();
        AppCenterHost.tap(apps, "Reports");
        Intent web = AppCenterHost.started(main);
        assertEquals(MXWebActivity.class.getName(), web.getComponent().getClassName());
        AppPluginConfig config = (AppPluginConfig) web.getSerializableExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG");
        assertEquals("forms", config.getAppID());
        // The deep link opens the forms plug-in's web screen with "/report.html" as its home path
        // instead of a screen of its own.
        assertEquals("/report.html", web.getStringExtra("MXKIT_WEB_APP_LAUNCH_HOME_PATH"));
    }

    @Test
    public void hostListsMyAppsAndLaunchesOneThroughTheApi() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        // Waits until Drive shows, so the app list has loaded before the API is queried.
        AppHost.await(() -> AppCenterHost.item(apps.getWindow().getDecorView(), "Drive") != null);
        List<MXAppInfo> listed = new ArrayList<>();
        // Only onResult collects data. The list is read right after this call with no wait, so the
        // assertions rely on onResult having run by then.
        MXAPI.getInstance(main).getAppCenterInfos(new AppInfoCallback() {
            @Override
            public void onResult(List<MXAppInfo> result) {
                listed.addAll(result);
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(MXError error) {
            }
        });
        MXAppInfo notice = null;
        List<String> names = new ArrayList<>();
        for (MXAppInfo app : listed) {
            names.add(app.getName());
            // Keeps the last app whose id is "notice"; notice stays null if no app has that id.
            notice = "notice".equals(app.getAppID()) ? app : notice;
        }
        // Expense must be listed and Training must not; the failure message lists every name.
        assertTrue(names.toString(), names.contains("Expense") && !names.contains("Training"));
        MXAPI.getInstance(main).launchAppInfo(notice, "from=host", null);
        Intent web = AppCenterHost.started(main);
        assertEquals(MXWebActivity.class.getName(), web.getComponent().getClassName());
        // startsWith leaves room for anything appended after the index.html path, such as the
        // "from=host" parameter.
        assertTrue(web.getStringExtra("MXKIT_WEB_LAUNCH_URL"),
                web.getStringExtra("MXKIT_WEB_LAUNCH_URL").startsWith(AppHost.string(R.string.client_conf_http_host) + "/h5/notice/index.html"));
        AppHost.await(() -> server.area(AppCenterArea.class).launches().contains(2));
    }

    @Test
    public void scanLinkOpensTheScanner() throws Exception {
        MXKit.getInstance().startScan(main);
        assertEquals("com.welbefen.kit.internal.qr.CaptureActivity", AppCenterHost.started(main).getComponent().getClassName());
    }

    @Test
    public void anotherAppGetsAnSsoTokenAndAnUnknownAppIsRefused() throws Exception {
        installExpense();
        MXAPI.getInstance(main).startSSOLogin(main, "expense", "com.welbefen.expense");
        Activity sso = AppHost.next(main);
        AppHost.click(sso, R.id.mx_sso_login_btn);
        // ssoAnswer(0) is the first SSO broadcast; its msg field carries the token.
        JSONObject answer = ssoAnswer(0);
        assertEquals("success", answer.getString("state"));
        assertEquals(server.area(AppCenterArea.class).ssoToken("expense"), answer.getString("msg"));
        // After answering, the SSO screen finishes itself.
        assertTrue(sso.isFinishing());

        // An unknown app id with the same package gives a "No such app" toast and a second
        // broadcast, at index 1, with state "fail".
        MXAPI.getInstance(main).startSSOLogin(main, "nosuchapp", "com.welbefen.expense");
        Activity refused = AppHost.next(main);
        AppHost.click(refused, R.id.mx_sso_login_btn);
        AppHost.await(() -> "No such app".equals(AppHost.lastToast()));
        assertEquals("fail", ssoAnswer(1).getString("state"));
        assertTrue(refused.isFinishing());
    }

    @Test
    public void anSsoLoginNamingNoAppSendsTheTokenToNoOne() throws Exception {
        // With no package named, the test checks that no SSO broadcast was sent at all once the
        // screen finishes.
        MXAPI.getInstance(main).startSSOLogin(main, "expense", null);
        Activity sso = AppHost.next(main);
        AppHost.click(sso, R.id.mx_sso_login_btn);
        AppHost.await(sso::isFinishing);
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertTrue(i.toString(), !"com.welbefen.kit.appcenter.sso".equals(i.getAction()));
        }
    }

    /**
     * getBroadcastIntents returns every broadcast sent so far, so each poll rebuilds the filtered
     * list and waits until it holds more than index entries. For example, index 1 needs two SSO
     * broadcasts.
     */
    private JSONObject ssoAnswer(int index) {
        List<Intent> sent = new ArrayList<>();
        AppHost.await(() -> {
            sent.clear();
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("com.welbefen.kit.appcenter.sso".equals(i.getAction())) {
                    sent.add(i);
                }
            }
            return sent.size() > index;
        });
        // Each answer must be addressed to the expense package; its "data" extra is parsed as a
        // JSON object.
        assertEquals("com.welbefen.expense", sent.get(index).getPackage());
        return JSON.parseObject(sent.get(index).getStringExtra("data"));
    }

    private void installExpense() {
        PackageInfo expense = new PackageInfo();
        expense.packageName = "com.welbefen.expense";
        expense.versionCode = 2;
        expense.applicationInfo = new ApplicationInfo();
        // The ApplicationInfo gets the same package name as the PackageInfo it belongs to.
        expense.applicationInfo.packageName = expense.packageName;
        shadowOf(main.getPackageManager()).installPackage(expense);
    }
}

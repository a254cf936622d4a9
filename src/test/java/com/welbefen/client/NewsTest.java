package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;

import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.home.MXHotArticleActivity;
import com.welbefen.kit.ui.home.TopicActivityDetailActivity;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.welbefen.kit.ui.news.activity.NewsSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.AppCenterArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News and discovery: the News and Discover tabs, the news plug-in, search, hot articles, a channel's articles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class NewsTest {

    private StandInServer server;

    /**
     * The activity returned by the login; each test opens tabs from it and reads the intents it
     * starts.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        // Storage is freed before the login, so the session this test uses is made after it.
        AppCenterHost.freeStorage();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @Test
    public void newsTabShowsArticlesByCategoryAndOpensOne() throws Exception {
        Activity news = AppCenterHost.openTab(main, "news");
        // The list loads asynchronously, so the test waits for an article before checking the
        // category name beside it.
        AppHost.await(() -> AppHost.texts(news).contains("New office opens in Hangzhou"));
        assertTrue(AppHost.texts(news).contains("Industry"));
        AppCenterHost.tap(news, "New office opens in Hangzhou");
        // The tap on the article makes main start an activity; this reads back the intent it
        // started.
        Intent web = AppCenterHost.started(main);
        assertEquals(MXWebActivity.class.getName(), web.getComponent().getClassName());
        // The launch URL is the configured HTTP host plus the article's page path, passed in the
        // web screen's launch extra.
        assertEquals(AppHost.string(R.string.client_conf_http_host) + "/news/1.html", web.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        // Starts the web activity from the intent and loads its page, checking the article body
        // rather than just the URL.
        assertTrue(new WebPage(AppHost.start(web)).load().contains("The new office opens"));
    }

    @Test
    public void anArticleLinkingAnAppNotAddedFetchesAndOpensItAndAnUnknownAppIsRefused() throws Exception {
        Activity news = AppCenterHost.openTab(main, "news");
        AppCenterHost.tap(news, "Training week starts");
        Intent web = AppCenterHost.started(main);
        assertEquals(MXWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(AppHost.string(R.string.client_conf_http_host) + "/h5/training.html", web.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        assertTrue(new WebPage(AppHost.start(web)).load().contains("Sign up for a course"));
        // Opening the page of an app that has not been added makes the server record app 12 among
        // its launches; the test waits until that happens.
        AppHost.await(() -> server.area(AppCenterArea.class).launches().contains(12));

        AppCenterHost.settle();
        AppCenterHost.tap(news, "The old leave tool retires");
        // An article linking an app the server does not know is refused with the install-alert
        // text as a toast.
        AppHost.await(() -> AppHost.string(R.string.mx_app_store_app_install_alert).equals(AppHost.lastToast()));
    }

    @After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    @Test
    public void searchFromTheNewsTabShowsTheMatchingArticlesRefusesAnEmptyWordAndASecondWordReplacesThem() throws Exception {
        Activity news = AppCenterHost.openTab(main, "news");
        AppHost.await(() -> news.findViewById(R.id.news_header_search) != null);
        // The click on the search header makes main start the search screen, which is then started
        // from that intent.
        news.findViewById(R.id.news_header_search).performClick();
        Intent intent = AppCenterHost.started(main);
        assertEquals(NewsSearchActivity.class.getName(), intent.getComponent().getClassName());
        Activity search = AppHost.start(intent);
        EditText input = (EditText) search.findViewById(R.id.news_search_inputEt);
        input.requestFocus();
        // Focus is given to the field and also reported as the activity's current focus before the
        // search action is sent.
        shadowOf(search).setCurrentFocus(input);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Running the main looper shows the toast posted by the empty search before the latest
        // toast is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(AppHost.string(R.string.mx_news_search_keyword_empty),
                ((android.widget.TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()).getText().toString());

        input.setText("meeting");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "meeting" matches the agenda article only; the Hangzhou article must not be listed.
        AppHost.await(() -> AppHost.texts(search).contains("Annual meeting agenda"));
        assertTrue(!AppHost.texts(search).contains("New office opens in Hangzhou"));

        input.setText("hangzhou");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A second word replaces the list: the Hangzhou article appears and the agenda article is
        // gone.
        AppHost.await(() -> AppHost.texts(search).contains("New office opens in Hangzhou"));
        assertTrue(!AppHost.texts(search).contains("Annual meeting agenda"));
    }

    @Test
    public void newsOpenedAgainShowsTheArticlesKeptFromBeforeUntilItsOwnRequestIsAnswered() throws Exception {
        Activity news = AppCenterHost.openTab(main, "news");
        AppHost.await(() -> AppHost.texts(news).contains("New office opens in Hangzhou"));
        AppCenterHost.quiet();
        Activity again;
        // The server answers nothing until the second news screen is up.
        synchronized (server) {
            again = AppHost.start(new Intent(main, com.welbefen.kit.ui.news.activity.MXNewsActivity.class));
        }
        // The main thread's work runs one task at a time until the tabs' lists are made; their articles'
        // requests are not answered yet.
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        // The loop gives up, failing the assertion, if the list has not appeared within 20000 ms.
        long end = System.currentTimeMillis() + 20000;
        while (again.findViewById(R.id.home_list) == null) {
            assertTrue(System.currentTimeMillis() < end);
            // When the looper is idle it sleeps 20 ms so background threads can post work;
            // otherwise it runs a single task and checks again, so it stops as soon as the list
            // exists.
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        // Measuring and laying out the window at its current size makes the list build its rows,
        // so their texts can be read without running further looper tasks.
        android.view.View screen = again.getWindow().getDecorView();
        screen.measure(android.view.View.MeasureSpec.makeMeasureSpec(screen.getWidth(), android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(screen.getHeight(), android.view.View.MeasureSpec.EXACTLY));
        screen.layout(screen.getLeft(), screen.getTop(), screen.getRight(), screen.getBottom());
        // The article shown here must come from the first screen's kept data, since the second
        // screen's own request has not been answered yet.
        assertTrue(AppHost.texts(again).contains("New office opens in Hangzhou"));
    }

    @Test
    public void discoverTabShowsItsArticles() throws Exception {
        Activity discover = AppCenterHost.openTab(main, "discovery");
        AppHost.await(() -> AppHost.texts(discover).contains("Healthy lunch ideas"));
        // The Market report article belongs to another group, so it must not show among the
        // Discover tab's articles.
        assertTrue(!AppHost.texts(discover).contains("Market report for December"));
    }

    @Test
    public void discoverTabSaysNoDataWhenItsCategoriesCannotBeHad() throws Exception {
        // The server has no discover group: the categories' request fails.
        ((com.alibaba.fastjson.JSONObject) org.robolectric.util.ReflectionHelpers.getField(server.area(AppCenterArea.class), "seed"))
                .getJSONObject("news").remove("Discover");
        Activity discover = AppCenterHost.openTab(main, "discovery");
        AppHost.await(() -> AppHost.string(R.string.mx_no_data).equals(
                ((android.widget.TextView) discover.findViewById(R.id.news_waiting_tips)).getText().toString()));
        assertTrue(discover.findViewById(R.id.news_waiting_tips).isShown());
    }

    @Test
    public void discoverTabKeepsItsArticlesWhenAReloadForADomainSwitchFails() throws Exception {
        Activity discover = AppCenterHost.openTab(main, "discovery");
        AppHost.await(() -> AppHost.texts(discover).contains("Healthy lunch ideas"));
        AppCenterHost.quiet();
        // The server loses its discover group: the reload's request fails.
        ((com.alibaba.fastjson.JSONObject) org.robolectric.util.ReflectionHelpers.getField(server.area(AppCenterArea.class), "seed"))
                .getJSONObject("news").remove("Discover");
        // Starting the domain choice makes main start a chooser screen; AppHost.next gives that
        // screen, and tapping "Hangzhou Office" switches domain and triggers the reload.
        com.welbefen.kit.api.MXAPI.getInstance(main).startDomain(main);
        AppCenterHost.tap(AppHost.next(main), "Hangzhou Office");
        // The failed reload is reported by a toast carrying the server's message.
        AppHost.await(() -> "No such news group".equals(AppHost.lastToast()));
        // The articles loaded before the failed reload are still shown.
        assertTrue(AppHost.texts(discover).contains("Healthy lunch ideas"));
    }

    @Test
    public void aClosedDiscoverScreenNoLongerReloadsWhenTheDomainIsSwitched() throws Exception {
        Activity closed = AppHost.start(new Intent(main, com.welbefen.kit.ui.news.activity.MXDiscoveryActivity.class));
        AppHost.await(() -> AppHost.texts(closed).contains("Healthy lunch ideas"));
        AppCenterHost.quiet();
        AppHost.close(closed);
        // The adapter of the closed screen is kept so it can later be compared by identity.
        Object shown = ((android.support.v4.view.ViewPager) closed.findViewById(R.id.child_vp)).getAdapter();

        Activity discover = AppCenterHost.openTab(main, "discovery");
        AppHost.await(() -> AppHost.texts(discover).contains("Healthy lunch ideas"));
        Object tabShown = ((android.support.v4.view.ViewPager) discover.findViewById(R.id.child_vp)).getAdapter();
        com.welbefen.kit.api.MXAPI.getInstance(main).startDomain(main);
        AppCenterHost.tap(AppHost.next(main), "Hangzhou Office");
        // The open discover tab reloads for the domain; the closed screen does not.
        AppHost.await(() -> ((android.support.v4.view.ViewPager) discover.findViewById(R.id.child_vp)).getAdapter() != tabShown);
        AppCenterHost.quiet();
        // The closed screen's pager still holding the same adapter object shows it did not reload.
        assertTrue(((android.support.v4.view.ViewPager) closed.findViewById(R.id.child_vp)).getAdapter() == shown);
    }

    @Test
    public void newsPluginFromTheAppsTabShowsArticles() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        AppCenterHost.tap(apps, "Company News");
        // The tap on the app's tile makes main start the plug-in, which is then started from that
        // intent.
        Activity news = AppHost.start(AppCenterHost.started(main));
        AppHost.await(() -> AppHost.texts(news).contains("Annual meeting agenda"));
        // Besides the articles, the plug-in shows the app's own name.
        assertTrue(AppHost.texts(news).contains("Company News"));
    }

    @Test
    public void aClosedNewsPluginNoLongerReloadsWhenTheDomainIsSwitched() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        AppCenterHost.tap(apps, "Company News");
        Intent plugin = AppCenterHost.started(main);
        Activity closed = AppHost.start(plugin);
        AppHost.await(() -> AppHost.texts(closed).contains("Annual meeting agenda"));
        AppCenterHost.quiet();
        AppHost.close(closed);
        // As for the closed Discover screen, the adapter is kept for an identity check after the
        // domain switch.
        Object shown = ((android.support.v4.view.ViewPager) closed.findViewById(R.id.child_vp)).getAdapter();

        Activity news = AppCenterHost.openTab(main, "news");
        AppHost.await(() -> AppHost.texts(news).contains("New office opens in Hangzhou"));
        Object tabShown = ((android.support.v4.view.ViewPager) news.findViewById(R.id.child_vp)).getAdapter();
        com.welbefen.kit.api.MXAPI.getInstance(main).startDomain(main);
        AppCenterHost.tap(AppHost.next(main), "Hangzhou Office");
        // The open news tab reloads for the domain; the closed plug-in does not.
        AppHost.await(() -> ((android.support.v4.view.ViewPager) news.findViewById(R.id.child_vp)).getAdapter() != tabShown);
        AppCenterHost.quiet();
        assertTrue(((android.support.v4.view.ViewPager) closed.findViewById(R.id.child_vp)).getAdapter() == shown);
    }

    @Test
    public void hotArticlesComeMostReadFirstAndAChannelShowsItsOwn() throws Exception {
        Activity hot = AppHost.start(new Intent(main, MXHotArticleActivity.class));
        AppHost.await(() -> AppHost.texts(hot).contains("Healthy lunch ideas"));
        String shown = AppHost.texts(hot);
        // The most-read article comes first: "Market report for December" must stand earlier in
        // the shown text than the Hangzhou article.
        assertTrue(shown.indexOf("Market report for December") < shown.indexOf("New office opens in Hangzhou"));

        Intent channel = new Intent(main, TopicActivityDetailActivity.class);
        // The channel screen takes its category id and title from these extras; category 7 lists
        // the agenda article but not the lunch article.
        channel.putExtra("topoc_activity_categoryid", 7);
        channel.putExtra("topoc_activity_title", "Company life");
        Activity topic = AppHost.start(channel);
        AppHost.await(() -> AppHost.texts(topic).contains("Annual meeting agenda"));
        assertTrue(!AppHost.texts(topic).contains("Healthy lunch ideas"));
    }
}

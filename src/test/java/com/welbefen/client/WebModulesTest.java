package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;
import com.uzmap.pkg.uzmodules.uzMdReader.UzMDReader;
import com.uzmap.pkg.uzmodules.uzMdReader.utils.MarkdownView;
import com.welbefen.kit.internal.common.bean.appstore.AppPluginConfig;
import com.welbefen.kit.plugin.weex.WeexActivity;
import com.welbefen.kit.plugin.weex.module.WXDemoModule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import server.StandInServer;
import server.WebArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Weex module's actions, called as the Weex runtime calls them, and the APICloud markdown reader's methods. */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {

    private StandInServer server;
    private Activity main;

    /**
     * Login runs before every test, so each test starts from the main activity of a signed-in
     * user.
     */
    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    /**
     * Every page, script and document path in these tests is appended to this configured HTTP host
     * string resource.
     */
    private String host() {
        return AppHost.string(R.string.client_conf_http_host);
    }

    @org.junit.After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    @Test
    public void weexModuleToastsPicksContactsAndClosesItsPage() throws Exception {
        // The Weex screen takes its launch URL from an AppPluginConfig extra, not from the plain
        // launch-URL extra the web container reads.
        AppPluginConfig config = new AppPluginConfig();
        config.setLaunchUrl(host() + "/web/weex/index.js");
        Intent intent = new Intent(main, WeexActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_PLUGIN_CONFIG", config);
        Activity weex = AppHost.start(intent);
        // The module is built by hand, so it is bound to a WXSDKInstance on the started Weex
        // screen, as the runtime would bind it; close_window later has to finish that screen.
        WXDemoModule module = new WXDemoModule();
        module.mWXSDKInstance = new WXSDKInstance(weex);

        module.toast("Note saved");
        assertEquals("Note saved", AppHost.lastToast());

        // The callback fires only when the picker's result reaches the relay, so its value is kept
        // in a one-slot array the lambda can write to.
        final Object[] answer = new Object[1];
        module.select_contact(result -> answer[0] = result);
        // The kit's contact selection starts through its app-to-app screen, which opens the picker.
        Activity relay = AppHost.next(weex);
        assertEquals("com.welbefen.kit.api.internal.App2AppBlankActivity", relay.getClass().getName());
        Activity picker = AppHost.next(relay);
        final android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) picker.findViewById(R.id.mx_contact_list);
        // The contact list fills asynchronously, so the test waits for the row to appear before
        // tapping it.
        AppHost.await(() -> ContactsHost.shows(list, "Wang Wu"));
        ContactsHost.tap(list, "Wang Wu");
        // Robolectric does not hand back activity results by itself. The picker's result code and
        // intent are passed to the relay against the request the relay started, and that delivery
        // is what calls the module's callback.
        shadowOf(relay).receiveResult(shadowOf(relay).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The callback's value is a map whose "data" entry holds the chosen contact as JSON text
        // with name and login_name.
        JSONObject picked = new JSONObject(((java.util.Map<?, ?>) answer[0]).get("data").toString());
        assertEquals("Wang Wu", picked.getString("name"));
        assertEquals("wangwu", picked.getString("login_name"));

        module.close_window();
        assertTrue(weex.isFinishing());
    }

    @Test
    public void markdownReaderShowsTheServersDocumentThenHidesAndCloses() throws Exception {
        // A plain Activity hosts a UZWebView that stands in for the APICloud window; the reader
        // attaches its views to this window.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView window = new UZWebView(page, new UZWidgetInfo(page.getFilesDir() + "/widget"));
        page.setContentView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        UzMDReader reader = new UzMDReader(window);
        // The rect places the reader at x=10, y=80 with a size of 320 by 400, and styles.bg gives
        // it a background colour.
        JSONObject params = new JSONObject("{\"path\":\"" + host() + "/web/docs/guide.md\",\"rect\":{\"x\":10,\"y\":80,\"w\":320,\"h\":400},"
                + "\"styles\":{\"bg\":\"#f5f5f5\"}}");
        reader.jsmethod_open(new UZModuleContext(params));
        // open adds the reader's layout as the window's last child, with the MarkdownView as that
        // layout's first child.
        final View layout = window.getChildAt(window.getChildCount() - 1);
        final MarkdownView view = (MarkdownView) ((android.view.ViewGroup) layout).getChildAt(0);
        final ShadowWebView shadow = shadowOf(view);
        // The document is fetched and rendered later than the open call, so the test waits until
        // loadDataWithBaseURL has been called.
        AppHost.await(() -> shadow.getLastLoadDataWithBaseURL() != null);
        assertEquals(10, layout.getLeft()); // drawn where the rect puts it
        assertEquals(80, layout.getTop());
        String html = shadow.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Expense guide</h1>") && html.contains("<strong>within 30 days</strong>"));
        // The base URL is the document's own directory, so relative links and images in the
        // markdown resolve under /web/docs/.
        assertEquals(host() + "/web/docs/", shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("/web/docs/guide.md", server.area(WebArea.class).visits().get(0).getString("path"));

        // hide and show only switch the same layout between GONE and VISIBLE; close detaches the
        // layout from the window.
        reader.jsmethod_hide(new UZModuleContext(new JSONObject()));
        assertEquals(View.GONE, layout.getVisibility());
        reader.jsmethod_show(new UZModuleContext(new JSONObject()));
        assertEquals(View.VISIBLE, layout.getVisibility());
        reader.jsmethod_close(new UZModuleContext(new JSONObject()));
        assertNull(layout.getParent());
    }
}

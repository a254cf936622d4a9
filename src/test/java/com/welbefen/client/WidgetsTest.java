/*
 * The class-wide qualifiers pick the resource set that turns the mini-app header on for web apps;
 * the last test switches to another mcc to check the plain title bar. openForms reaches the Forms
 * app through the Apps tab and the Office folder, after waiting for its installed version code to
 * reach 2. The tap, label and variable helpers each search the view tree depth-first and return
 * the first match in child order. The font test reads the favourites text size, picks the largest
 * size on the settings slider, and reads the size again.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.PopupWindow;

import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.widget.FontSliderBar;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;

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

/** W2: the widgets as the screens that use them show them (the mini-app header: mx_app_show_small_header, values-mcc903). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc903-w400dp-h2400dp")
public class WidgetsTest {

    private StandInServer server;

    private Activity main;

    /**
     * App-center storage is freed before login, ahead of the app installation that openForms waits
     * for.
     */
    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        AppCenterHost.freeStorage();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    // Apps tab, Office, Forms: the web app as the user opens it (its page is the installed app's local file).
    private WebPage openForms() throws Exception {
        Activity apps = AppCenterHost.openTab(main, "appcenter");
        // The Forms app installs in the background; version code 2 shows it is ready before its
        // folder is opened.
        AppHost.await(() -> AppcenterUtils.getAPPVsrsionCode(main, "forms") == 2);
        AppCenterHost.tap(apps, "Office");
        // AppCenterHost.started returns the intent the tapped screen asked to start, and
        // AppHost.start runs it, because Robolectric does not start it on its own.
        Activity office = AppHost.start(AppCenterHost.started(main));
        AppCenterHost.tap(office, "Forms");
        Activity web = AppHost.start(AppCenterHost.started(office));
        assertTrue(web instanceof MXWebActivity);
        return new WebPage(web);
    }

    // Taps the row under root that shows that text (the nearest parent of the text that listens for clicks).
    private static void tap(View root, String text) {
        // The label must exist, or the test fails with the missing text named in the message.
        View label = label(root, text);
        assertTrue("no " + text, label != null);
        View row = label;
        // The click listener sits on the row, not on the text, so the search climbs from the label
        // through its parents until a view with a listener is found.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static View label(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = label(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void miniAppHeaderMoreCopiesTheLinkAndCloseEndsTheApp() throws Exception {
        WebPage page = openForms();
        Activity web = page.activity;
        assertTrue(web.findViewById(R.id.mx_small_program_header).isShown());
        assertEquals(View.GONE, web.findViewById(R.id.title_left_web_button).getVisibility());
        // The header's more and close take the title bar's back and more; its exit is for a page without a menu.
        assertTrue(web.findViewById(R.id.small_left_more).isShown());
        assertTrue(web.findViewById(R.id.small_right_close).isShown());
        assertEquals(View.GONE, web.findViewById(R.id.small_exit_icon).getVisibility());

        AppHost.click(web, R.id.small_left_more);
        // The more button shows a PopupWindow; the application shadow gives back the latest one,
        // and its content view is searched for the copy-link row.
        PopupWindow menu = shadowOf(web.getApplication()).getLatestPopupWindow();
        AppHost.await(menu::isShowing);
        tap(menu.getContentView(), AppHost.string(R.string.mx_readerapp_alert_copy_link));
        assertEquals(AppHost.string(R.string.mx_toast_have_copy_link_to_clipboard), AppHost.lastToast());
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the web view's current URL on the clipboard, along with a confirming
        // toast.
        assertEquals(page.view.getUrl(), String.valueOf(clipboard.getText()));
        assertTrue(server.area(AppCenterArea.class).launches().contains(3));

        AppHost.click(web, R.id.small_right_close);
        assertTrue(web.isFinishing());
    }

    // The text size of the first font-following text (MXVariableTextView) of the favourites list's rows.
    private float favouritesTextSize() throws Exception {
        // Opens the favourites screen fresh on each call, so the size reflects the current font
        // setting; the list must first reach 4 rows.
        Activity fav = CommonScreensTest.openRow(main, R.id.setting_favorite);
        ListView list = (ListView) fav.findViewById(R.id.list);
        AppHost.await(() -> CommonScreensTest.rows(list) == 4);
        CommonScreensTest.shown(fav);
        // Takes the first MXVariableTextView in depth-first order; only these views follow the
        // chosen font size.
        View text = variable(list);
        assertTrue("no font-following text in the rows", text != null);
        return ((TextView) text).getTextSize();
    }

    private static View variable(View view) {
        if (view instanceof MXVariableTextView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = variable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void fontSizeChosenInTheSettingsEnlargesTheFavouritesText() throws Exception {
        float base = favouritesTextSize();
        Activity font = CommonScreensTest.openRow(main, R.id.setting_font);
        CommonScreensTest.shown(font);
        FontSliderBar slider = (FontSliderBar) font.findViewById(R.id.font_slider_bar);
        // Down and up both land on the slider's last pixel at half its height, with the same
        // timestamp, so the tap selects the slider's far-end step.
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() - 1, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, slider.getWidth() - 1, slider.getHeight() / 2f, 0));
        // The title bar's right button saves the chosen size; only then does the favourites screen
        // open again with the new size.
        AppHost.click(font, R.id.title_right_button);
        // The slider's far end is the largest style (BigX).
        assertEquals(base * Constant.FontSize.textSizeBigX / Constant.FontSize.textSizeBase, favouritesTextSize(), 0.5f);
    }

    @Test
    @Config(qualifiers = "mcc310-w400dp-h2400dp")
    public void withoutTheSettingWebAppsKeepTheTitleBar() throws Exception {
        // Under mcc310 the mini-app header stays GONE and the title bar's web back button shows
        // instead.
        Activity web = openForms().activity;
        assertEquals(View.GONE, web.findViewById(R.id.mx_small_program_header).getVisibility());
        assertTrue(web.findViewById(R.id.title_left_web_button).isShown());
    }
}

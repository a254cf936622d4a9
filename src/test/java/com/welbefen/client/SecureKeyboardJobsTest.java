package com.welbefen.client;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.welbefen.kit.internal.common.SystemChangePasswordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The password screens with the host's secure keyboard turned on (client_enable_safe_keyboard, values-mcc901). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc901")
public class SecureKeyboardJobsTest {

    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @After
    public void settle() throws Exception {
        CircleScreens.settle();
    }

    // Me tab, my info, change password: the screen the user reaches.
    private Activity changePassword() throws Exception {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
        // The tab bar's last child is taken as the Me tab, so a tab added after it would change
        // which screen opens.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        AppHost.click(main, R.id.setting_my_info);
        Activity info = AppHost.next(main);
        AppHost.click(info, R.id.change_password);
        Activity change = AppHost.next(info);
        // Reaching the screen through the user's path is part of the check, so the wrong screen
        // fails here rather than later.
        assertTrue(change instanceof SystemChangePasswordActivity);
        return change;
    }

    // Taps the field, presses the in-app keyboard's keys with these labels, closes it with its done key.
    private static void type(Activity screen, int field, String secret) {
        View view = screen.findViewById(field);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (1,1) with one timestamp reach any touch listener on the field,
        // which performClick would bypass.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The keyboard popup exists only after the looper runs the work posted by the tap.
        ShadowLooper.idleMainLooper();
        // Takes the application's most recent popup, so the keyboard must be the last popup
        // opened.
        PopupWindow keyboard = shadowOf(screen.getApplication()).getLatestPopupWindow();
        assertTrue(keyboard.isShowing());
        // The check mark appended to the secret is the label of the done key, pressed last;
        // "zs123456" gives nine clicks: z, s, 1 to 6, then the check mark. A character with no key
        // of exactly that label fails the assert.
        for (char c : (secret + "\u2713").toCharArray()) {
            Button key = key(keyboard.getContentView(), String.valueOf(c));
            assertNotNull("key " + c, key);
            key.performClick();
        }
    }

    private static Button key(View view, String label) {
        // Depth-first search that returns the first Button whose text equals the label exactly,
        // visiting children in index order; it returns null when nothing matches.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = key(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void passwordTypedOnTheSecureKeyboardIsChanged() throws Exception {
        Activity change = changePassword();
        // With the secure keyboard on, the plain oldPwd field is hidden, and input goes through
        // the fields ending in _safe_keyboard.
        assertEquals(View.GONE, change.findViewById(R.id.oldPwd).getVisibility());
        type(change, R.id.oldPwd_safe_keyboard, "zs123456");
        type(change, R.id.newPwd_safe_keyboard, "zs654321");
        type(change, R.id.newPwdConfirm_safe_keyboard, "zs654321");
        // Eight bullets, one for each character of an eight-character password, show that the
        // field displays the text masked.
        assertTrue(AppHost.texts(change).contains("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"));
        assertTrue(!AppHost.texts(change).contains("zs654321"));
        AppHost.click(change, R.id.title_right_save_button);
        AppHost.await(change::isFinishing);
        assertEquals(AppHost.string(R.string.mx_toast_please_pwd_change_success), AppHost.lastToast());
        assertEquals("zs654321", server.account("zhangsan").getString("password"));
    }

    @Test
    public void keyboardPasswordsThatLookAlikeButDifferAreRefused() throws Exception {
        Activity change = changePassword();
        type(change, R.id.oldPwd_safe_keyboard, "zs123456");
        type(change, R.id.newPwd_safe_keyboard, "zs654321");
        // The confirmation differs from the new password only in its last digit, 2 against 1.
        type(change, R.id.newPwdConfirm_safe_keyboard, "zs654322");
        AppHost.click(change, R.id.title_right_save_button);
        assertEquals(AppHost.string(R.string.mx_toast_please_input_pwd_not_same), AppHost.lastToast());
        // After the refusal the server still stores the old password.
        assertEquals("zs123456", server.account("zhangsan").getString("password"));
    }
}

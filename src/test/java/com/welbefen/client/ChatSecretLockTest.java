/*
 * The first test sets a gesture pattern, turns on protection in the secret list's settings, and
 * checks that the preference is stored for "zhangsan". It then opens the secret entry again: a
 * wrong pattern gives the error toast, keeps the gesture screen open and starts no secret list.
 * The right pattern closes the gesture screen and opens the list. The second test has no pattern
 * set, so the switch will not stay on, and the tip's link leads to the gesture settings screen.
 */
package com.welbefen.client;

import android.app.Activity;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Switch;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.im.ConversationSecretSettingActivity;
import com.welbefen.kit.internal.screenlock.GesturePasswordActivity;
import com.welbefen.kit.internal.screenlock.SystemSettingGesturePasswordActivity;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.MXSecretChatActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 34: the secret chats' password protection, turned on in their settings screen and asked for before the list opens. */
public class ChatSecretLockTest extends ChatPushHost {

    @Test
    public void protectionTurnedOnAsksForThePatternBeforeTheSecretList() throws Exception {
        Activity tab = ChatScreens.chatTab(main);
        ChatScreens.awaitListShows(tab, "Li Si");
        // A pattern must exist before protection can be turned on; without one the switch falls
        // back to off, as the second test shows.
        LockTest.setPattern(main, "12369");
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
        // Selects the first tab again after setting the pattern, so the secret entry is used from
        // the chat tab.
        tabs.getChildAt(0).performClick();
        ChatManager chats = MXUIEngine.getInstance().getChatManager();

        // the secret list's settings: protection on
        chats.getOnSecretClickListener().onChatHeaderSecretClick();
        Activity secretList = AppHost.next(main);
        assertTrue(secretList instanceof MXSecretChatActivity);
        AppHost.click(secretList, R.id.title_right_setting);
        Activity settings = AppHost.next(secretList);
        assertTrue(settings instanceof ConversationSecretSettingActivity);
        ((Switch) settings.findViewById(R.id.switch_conversation_secret_setting)).setChecked(true);
        assertTrue(AppHost.texts(settings).contains(AppHost.string(R.string.mx_conversation_secret_setting_open_tips)));
        assertTrue(MXSharePreferenceEngine.isOpenSecretPasswordProtection(settings, "zhangsan"));
        settings.finish();
        secretList.finish();

        // the secret entry now asks for the pattern; a wrong one opens nothing, the right one the list
        chats.getOnSecretClickListener().onChatHeaderSecretClick();
        // The gesture screen may be started by either the main screen or the tab, so both are
        // looked at.
        Activity gesture = CommonScreensTest.nextFrom(main, tab);
        assertTrue(gesture instanceof GesturePasswordActivity);
        LockTest.draw(gesture, "14789");
        assertEquals(AppHost.string(R.string.gesture_password_check_error), AppHost.lastToast());
        // A wrong pattern leaves the gesture screen open for another try.
        assertFalse(gesture.isFinishing());
        // Drains the started screens of both possible starters; none may be the secret list.
        for (Activity from : new Activity[] {main, tab}) {
            android.content.Intent opened;
            while ((opened = shadowOf(from).getNextStartedActivity()) != null) {
                assertFalse(opened.getComponent().getClassName().endsWith("MXSecretChatActivity"));
            }
        }
        LockTest.draw(gesture, "12369");
        AppHost.await(gesture::isFinishing);
        // Only after the right pattern does the secret list follow the gesture screen.
        assertTrue(CommonScreensTest.nextFrom(main, tab) instanceof MXSecretChatActivity);
    }

    @Test
    public void withoutAPasswordProtectionStaysOffAndTheTipLeadsToTheGestureSettings() throws Exception {
        // No pattern is set here, unlike in the first test.
        MXUIEngine.getInstance().getChatManager().getOnSecretClickListener().onChatHeaderSecretClick();
        Activity secretList = AppHost.next(main);
        AppHost.click(secretList, R.id.title_right_setting);
        Activity settings = AppHost.next(secretList);
        Switch protection = (Switch) settings.findViewById(R.id.switch_conversation_secret_setting);
        protection.setChecked(true);
        // Without a password the switch is set back, so checking it leaves it off and stores
        // nothing.
        assertFalse(protection.isChecked());
        assertFalse(MXSharePreferenceEngine.isOpenSecretPasswordProtection(settings, "zhangsan"));
        TextView tip = (TextView) settings.findViewById(R.id.mx_open_password_protection_tip);
        assertEquals(AppHost.string(R.string.mx_conversation_secret_setting_close_tips), tip.getText().toString());
        // The first clickable span of the tip's text is the link that is followed.
        ClickableSpan link = ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class)[0];
        link.onClick(tip);
        assertTrue(AppHost.next(settings) instanceof SystemSettingGesturePasswordActivity);
    }
}

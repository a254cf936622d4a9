/*
 * Robolectric tests for the secure keyboard of SipEditText. Each field is added to a plain
 * activity's layout and initialised, then type opens its keyboard popup, clicks keys found by
 * label or id and closes it. The tests check that the field shows only masks while
 * inputEqualsWith, comparing what was typed into two fields, tells equal and different input
 * apart, and that encrypted data is produced.
 */
package com.lorvatix.mobile.sipkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lorvatix.mobile.sipedit.SipEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Typing a password on the secure keyboard into a SipEditText: masks in the field, characters in the cryptor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecureKeyboardTest {

    /**
     * Fields are added to root inside this activity so that their popup has a window to show in.
     */
    private Activity activity;
    private LinearLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
    }

    private SipEditText field() {
        SipEditText field = new SipEditText(activity);
        root.addView(field);
        // The looper is idled so the newly added field is laid out before its keyboard is set up;
        // every field gets the same server random, so fields differ only in what is typed.
        ShadowLooper.idleMainLooper();
        field.setServerRandom("server-random-1");
        field.initSecurityKeyBoard();
        return field;
    }

    // Opens the field's keyboard, presses the keys with these labels (101 is delete), closes it.
    private void type(SipEditText field, Object... keys) {
        field.showSecurityKeyBoard();
        // The most recently shown popup is taken as this field's keyboard.
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        for (Object key : keys) {
            // Integer keys are found by view id and strings by label; a missing key fails with its
            // name.
            View view = key instanceof Integer ? popup.getContentView().findViewById((Integer) key) : findKey(popup.getContentView(), (String) key);
            assertNotNull("key " + key, view);
            view.performClick();
        }
        // Each sequence ends with the keyboard closed.
        field.hideSecurityKeyBoard();
    }

    /**
     * Depth-first search returning the first key whose text equals the label, or null, so keys are
     * found wherever the layout places them.
     */
    private static KeyLabelView findKey(View view, String label) {
        if (view instanceof KeyLabelView && label.equals(((KeyLabelView) view).getText())) {
            return (KeyLabelView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                KeyLabelView found = findKey(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void typedPasswordReachesTheCryptorNotTheField() throws Exception {
        SipEditText password = field();
        // Four keys give four masks in the field.
        type(password, "p", "a", "s", "5");
        assertEquals("\u2022\u2022\u2022\u2022", password.getText().toString());

        SipEditText same = field();
        type(same, "p", "a", "s", "5");
        SipEditText other = field();
        type(other, "p", "a", "s", "6");
        // Same keys compare equal; a different last key does not.
        assertTrue(password.inputEqualsWith(same));
        assertFalse(password.inputEqualsWith(other));
        assertNotNull(password.getEncryptData().encryptedValue);
    }

    @Test
    public void deleteKeyRemovesTheLastCharacterFromFieldAndCryptor() throws Exception {
        SipEditText password = field();
        // Three letters then delete leave two masks, and input equal to a field that typed only
        // the first two.
        type(password, "a", "b", "c", 101);
        assertEquals("\u2022\u2022", password.getText().toString());
        SipEditText expected = field();
        type(expected, "a", "b");
        assertTrue(password.inputEqualsWith(expected));
    }
}

package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welbefen.kit.internal.common.SafetyDepositBoxNewActivity;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.screenlock.GesturePasswordActivity;
import com.welbefen.kit.internal.screenlock.SystemSettingGesturePasswordActivity;
import com.welbefen.kit.ui.widget.NinePointLineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gesture lock: set from the Me tab, asked for before the safe box opens. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    /** Lets the app's requests in flight end before the next test resets the stand-in server. */
    @After
    public void settle() throws Exception {
        CircleScreens.settle();
    }

    /** Draws a pattern (the points 1 to 9, row by row) on the gesture screen's pad with the finger. */
    static void draw(Activity gesture, String pattern) {
        CommonScreensTest.shown(gesture);
        NinePointLineView pad = (NinePointLineView) ((ViewGroup) gesture.findViewById(R.id.nine_icon)).getChildAt(0);
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < pattern.length(); i++) {
            int p = pattern.charAt(i) - '1';
            float x = (pad.getWidth() - cell * 3) / 2 + cell * (p % 3 + 0.5f);
            float y = (pad.getHeight() - cell * 3) / 2 + cell * (p / 3 + 0.5f);
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == pattern.length() - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        AppHost.lastToast();
    }

    /** Sets the pattern from the Me tab's gesture row; the settings screen. */
    static Activity setPattern(Activity main, String pattern) throws Exception {
        Activity settings = CommonScreensTest.openRow(main, R.id.setting_gesture);
        assertTrue(settings instanceof SystemSettingGesturePasswordActivity);
        AppHost.click(settings, R.id.gesture_password_item);
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity gesture = AppHost.start(asked);
        draw(gesture, pattern);
        draw(gesture, pattern);
        assertTrue(gesture.isFinishing());
        shadowOf(settings).receiveResult(asked, shadowOf(gesture).getResultCode(), shadowOf(gesture).getResultIntent());
        return settings;
    }

    @Test
    public void patternIsSetTwiceAndTurnsTheLockOn() throws Exception {
        Activity settings = setPattern(main, "12369");
        assertTrue(((android.widget.CheckBox) settings.findViewById(R.id.gesture_password_switch)).isChecked());
        assertTrue(MXSharePreferenceEngine.checkGesturePwd(settings, "zhangsan", "12369"));
        assertFalse(MXSharePreferenceEngine.checkGesturePwd(settings, "zhangsan", "1236"));
    }

    @Test
    public void aSecondPatternThatDiffersIsRefused() throws Exception {
        Activity settings = CommonScreensTest.openRow(main, R.id.setting_gesture);
        AppHost.click(settings, R.id.gesture_password_item);
        Activity gesture = AppHost.start(shadowOf(settings).getNextStartedActivityForResult().intent);
        draw(gesture, "12369");
        draw(gesture, "14789");
        assertFalse(gesture.isFinishing());
        assertTrue(AppHost.texts(gesture).contains(AppHost.string(R.string.gesture_password_setting_secondwrong)));
        draw(gesture, "12");
        assertEquals(AppHost.string(R.string.gesture_password_setting_error), AppHost.lastToast());
    }

    @Test
    public void safeBoxOpensAfterTheRightPattern() throws Exception {
        setPattern(main, "12369");
        Activity gesture = CommonScreensTest.openRow(main, R.id.setting_safe_box);
        assertTrue(gesture instanceof GesturePasswordActivity);
        draw(gesture, "14789");
        assertEquals(AppHost.string(R.string.gesture_password_check_error), AppHost.lastToast());
        assertFalse(gesture.isFinishing());
        draw(gesture, "12369");
        AppHost.await(gesture::isFinishing);
        Activity box = AppHost.next(gesture);
        assertTrue(box instanceof SafetyDepositBoxNewActivity);
        final ListView notes = (ListView) box.findViewById(R.id.list);
        AppHost.await(() -> CommonScreensTest.rows(notes) == 1);
        assertTrue(CommonScreensTest.shown(box).contains("Lab door code 4711"));
    }

    @Test
    public void wrongPatternsCountAcrossTheLockScreensUntilTheLimitStopsTheRightOne() throws Exception {
        setPattern(main, "12369");
        Activity gesture = CommonScreensTest.openRow(main, R.id.setting_safe_box);
        draw(gesture, "14789");
        draw(gesture, "14789");
        AppHost.click(gesture, R.id.left_control);
        assertTrue(gesture.isFinishing());
        Activity again = CommonScreensTest.openRow(main, R.id.setting_safe_box);
        draw(again, "14789");
        draw(again, "14789");
        draw(again, "12369");
        assertFalse(again.isFinishing());
        assertTrue(AppHost.texts(again).contains(String.format(AppHost.string(R.string.mx_guesture_pwd_alert_message), "5", "180")));
    }

    @Test
    public void fingerprintTurnedOnInSettingsThenUnlocksTheSafeBox() throws Exception {
        // The device: a fingerprint reader with one finger enrolled; each touch is the host's to accept.
        android.hardware.fingerprint.FingerprintManager reader =
                main.getSystemService(android.hardware.fingerprint.FingerprintManager.class);
        org.robolectric.shadows.ShadowFingerprintManager finger = org.robolectric.shadow.api.Shadow.extract(reader);
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);

        Activity settings = CommonScreensTest.openRow(main, R.id.setting_gesture);
        AppHost.click(settings, R.id.fingerprint_item);
        finger.authenticationSucceeds();
        AppHost.await(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertTrue(MXSharePreferenceEngine.isInitFingerPrintIdentify(settings, "zhangsan"));

        // The safe box row asks for the finger on the Me tab itself.
        AppHost.click(main, R.id.setting_safe_box);
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerIdentifyDialog && ask.isShowing());
        finger.authenticationFails();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(ask.isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        finger.authenticationSucceeds();
        Activity box = CommonScreensTest.nextFrom(main);
        assertFalse(ask.isShowing());
        assertTrue(box instanceof SafetyDepositBoxNewActivity);
        final ListView notes = (ListView) box.findViewById(R.id.list);
        AppHost.await(() -> CommonScreensTest.rows(notes) == 1);
        assertTrue(CommonScreensTest.shown(box).contains("Lab door code 4711"));
    }
}

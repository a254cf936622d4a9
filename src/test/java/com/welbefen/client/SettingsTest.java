package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welbefen.client.activity.OpenHorizontalScreenActivity;
import com.welbefen.client.activity.PersonalInformationActivity;
import com.welbefen.client.activity.SystemAboutActivity;
import com.welbefen.client.activity.SystemAppSettingActivity;
import com.welbefen.client.activity.SystemChangeSkinActivity;
import com.welbefen.client.login.ChangePhoneNumberActivity;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.SystemChangePasswordActivity;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The logged-in user's screens: my info, phone and password changes, logout, about and the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StandInServer server;

    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    @Test
    public void myInfoFromTheMeTabShowsNamePhoneAndIdNumber() throws Exception {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
        // The last child of the tab bar is taken as the Me tab, as in the other tests that open
        // it.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        AppHost.click(main, R.id.setting_my_info);
        final Activity info = AppHost.next(main);
        // Waiting for the phone number lets the profile load before the name and ID number are
        // checked without a wait.
        AppHost.await(() -> AppHost.texts(info).contains("13800000001"));
        assertTrue(AppHost.texts(info).contains("Zhang San"));
        assertTrue(AppHost.texts(info).contains("110101199003070011"));
    }

    @Test
    public void boundPhoneIsChanged() throws Exception {
        final Activity change = AppHost.start(new Intent(main, ChangePhoneNumberActivity.class));
        AppHost.type(change, R.id.et_phone, "13700000007");
        AppHost.click(change, R.id.btn_verification_sms_code_send);
        AppHost.await(() -> server.smsCode("13700000007") != null);
        AppHost.type(change, R.id.et_verification_sms_code_input, server.smsCode("13700000007"));
        AppHost.click(change, R.id.btn_login);
        AppHost.await(change::isFinishing);
        // The screen finishes with RESULT_OK, and the server account then holds the new number.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("13700000007", server.account("zhangsan").getString("phone"));
    }

    @Test
    public void passwordIsChanged() throws Exception {
        final Activity change = AppHost.start(new Intent(main, SystemChangePasswordActivity.class));
        AppHost.type(change, R.id.oldPwd, "zs123456");
        AppHost.type(change, R.id.newPwd, "zs654321");
        AppHost.type(change, R.id.newPwdConfirm, "zs654321");
        AppHost.click(change, R.id.title_right_save_button);
        // The stored password is read only after the screen has finished.
        AppHost.await(change::isFinishing);
        assertEquals("zs654321", server.account("zhangsan").getString("password"));
    }

    @Test
    public void logoutGoesBackToLoginAndForgetsTheToken() throws Exception {
        Activity info = AppHost.start(new Intent(main, PersonalInformationActivity.class));
        AppHost.click(info, R.id.title_right_button);
        // button1 is the confirm dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Logout hands over to the tab screen, which in turn moves on to login.
        Activity tabs = AppHost.next(info);
        assertTrue(AppHost.next(tabs) instanceof LoginActivity);
        // A fresh launch also lands on login, which shows that no saved token is left to skip it.
        assertTrue(AppHost.next(AppHost.launch()) instanceof LoginActivity);
    }

    @Test
    public void aboutShowsTheVersionAndOffersTheNewOne() throws Exception {
        final Activity about = AppHost.start(new Intent(main, SystemAboutActivity.class));
        assertTrue(AppHost.texts(about).contains("1.0"));
        // The new-version flag shows only after an asynchronous check, so the test polls for it
        // before clicking.
        AppHost.await(() -> about.findViewById(R.id.newflag).getVisibility() == View.VISIBLE);
        AppHost.click(about, R.id.check_new_version);
        assertTrue(AppHost.texts(about).contains("Fixes and improvements"));
    }

    @Test
    public void appCenterLayoutIsSaved() throws Exception {
        Activity setting = AppHost.start(new Intent(main, SystemAppSettingActivity.class));
        AppHost.click(setting, R.id.app_center_list_layout);
        // The preference key is the mode key with the login name appended, so each account keeps
        // its own layout.
        assertEquals("list", MXAPI.getInstance(setting).getValue(setting, "app_center_modezhangsan"));
        assertTrue(setting.findViewById(R.id.app_center_list_tv).isSelected());
    }

    @Test
    public void skinColourIsSavedAndTheAppRestarts() throws Exception {
        Activity skin = AppHost.start(new Intent(main, SystemChangeSkinActivity.class));
        AppHost.click(skin, R.id.title_bar_style);
        ListView styles = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Position and id 1 select the second entry of the style dialog's list.
        styles.performItemClick(null, 1, 1);
        AppHost.type(skin, R.id.colorEt, "E91E63");
        AppHost.click(skin, R.id.title_right_button);
        // The stored colour may carry a leading # and either case, so it is normalised before it
        // is compared with E91E63.
        assertEquals("E91E63", MXThemeSkinPreferenceUtil.getCurrentThemeColor(skin).replace("#", "").toUpperCase());
        // Saving a skin restarts the app through LoadingActivity.
        assertTrue(AppHost.next(skin) instanceof LoadingActivity);
    }

    @Test
    public void screenRotationFollowsTheSensorOnceAllowed() throws Exception {
        // The system auto-rotate setting is turned on before the screen opens, so the switch below
        // can give sensor orientation.
        Settings.System.putInt(main.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Activity rotation = AppHost.start(new Intent(main, OpenHorizontalScreenActivity.class));
        rotation.findViewById(R.id.mx_system_setting_open_horizontal_screen_on).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, rotation.getRequestedOrientation());
        Activity next = AppHost.start(new Intent(main, SystemAboutActivity.class));
        // A different activity started afterwards also asks for sensor orientation, so the choice
        // carries beyond the screen that made it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, next.getRequestedOrientation());
    }

    @Test
    public void skinColourWithALetterThatIsNotHexIsRefused() throws Exception {
        Activity skin = AppHost.start(new Intent(main, SystemChangeSkinActivity.class));
        String before = MXThemeSkinPreferenceUtil.getCurrentThemeColor(skin);
        // G is not a hex digit, so E91G63 is not a valid colour even though it has six characters.
        AppHost.type(skin, R.id.colorEt, "E91G63");
        AppHost.click(skin, R.id.title_right_button);
        assertEquals(AppHost.string(R.string.skin_input_color_hint_text), AppHost.lastToast());
        // The refused value leaves the stored colour unchanged and the screen open.
        assertEquals(before, MXThemeSkinPreferenceUtil.getCurrentThemeColor(skin));
        assertTrue(!skin.isFinishing());
    }
}

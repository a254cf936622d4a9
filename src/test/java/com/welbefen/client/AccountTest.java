/*
 * End-to-end tests of registration, password reset and real-name binding, driven through the
 * client's screens with AppHost helpers against the server it returns. Each test moves from screen
 * to screen with AppHost.next or start, types into fields by id and clicks buttons, then checks
 * the next screen, the last toast or the screen's texts, and the account record the server holds.
 */
package com.welbefen.client;

import android.app.Activity;

import com.welbefen.client.login.ForgetPasswordActivity;
import com.welbefen.client.login.RealNameAuthenticationActivity;
import com.welbefen.client.login.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registering, a forgotten password and the real-name binding, through the client's screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Account records and SMS codes are read back from this server.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
    }

    @Test
    public void registerWithPhoneCodeAndPasswordTwice() throws Exception {
        // Matching passwords lead to the real-name screen and the stored password.
        Activity register = registerForm("13900000009", "pw123456", "pw123456");
        assertTrue(AppHost.next(register) instanceof RealNameAuthenticationActivity);
        assertEquals("pw123456", server.account("13900000009").getString("password"));
    }

    @Test
    public void registerRefusesTwoDifferentPasswords() throws Exception {
        // With mismatched passwords the mismatch toast shows and the server has no account for the
        // number.
        registerForm("13900000008", "pw123456", "pw654321");
        assertEquals(AppHost.string(R.string.two_input_password_does_not_match), AppHost.lastToast());
        assertNull(server.account("13900000008"));
    }

    @Test
    public void forgottenPasswordIsReplacedByTheNewOne() throws Exception {
        // Launch followed by next gives the landing screen, from which the reset screen is started
        // directly.
        Activity landing = AppHost.next(AppHost.launch());
        Activity forget = AppHost.start(new android.content.Intent(landing, ForgetPasswordActivity.class));
        fill(forget, "13800000001", "new123456", "new123456");
        // The toast and record are read only after the screen finishes.
        AppHost.await(forget::isFinishing);
        assertEquals("Changed successfully", AppHost.lastToast());
        // The record is found under a user name, not the phone number used on the form.
        assertEquals("new123456", server.account("zhangsan").getString("password"));
    }

    @Test
    public void unboundAccountBindsItsRealNameAndLogsIn() throws Exception {
        Activity landing = AppHost.next(AppHost.launch());
        // An account not yet bound goes from login straight to the real-name screen.
        AppHost.click(landing, R.id.btn_login_normal);
        Activity login = AppHost.next(landing);
        AppHost.type(login, R.id.et_username, "lisi");
        AppHost.type(login, R.id.et_password, "ls123456");
        AppHost.click(login, R.id.btn_login);
        Activity realName = AppHost.next(login);
        AppHost.type(realName, R.id.et_real_name, "Li Si");
        AppHost.type(realName, R.id.et_id_number, "110101198505120029");
        AppHost.click(realName, R.id.btn_next);
        // A successful binding leads to the tab screen and sets the server's bind flag.
        assertTrue(AppHost.next(realName) instanceof ClientTabActivity);
        assertTrue(server.account("lisi").getBooleanValue("bind_id_number"));
    }

    @Test
    public void realNameRefusesAnIdNumberWithAWrongCheckCode() throws Exception {
        // The real-name screen is opened directly, with the account and password passed as extras.
        Activity realName = AppHost.start(new android.content.Intent(AppHost.next(AppHost.launch()),
                RealNameAuthenticationActivity.class).putExtra("phone_number", "lisi").putExtra("reset_password", "ls123456"));
        AppHost.type(realName, R.id.et_real_name, "Li Si");
        // This number differs from the accepted one only in its last character; the error hint
        // shows and the flag stays false.
        AppHost.type(realName, R.id.et_id_number, "110101198505120028");
        AppHost.click(realName, R.id.btn_next);
        assertTrue(AppHost.texts(realName).contains(AppHost.string(R.string.login_id_number_error_hint)));
        assertEquals(false, server.account("lisi").getBooleanValue("bind_id_number"));
    }

    /**
     * Opens the register screen from landing, checks its type, then fills and submits it.
     */
    private Activity registerForm(String phone, String password, String again) throws Exception {
        Activity landing = AppHost.next(AppHost.launch());
        AppHost.click(landing, R.id.btn_register);
        Activity register = AppHost.next(landing);
        assertTrue(register instanceof RegisterActivity);
        fill(register, phone, password, again);
        return register;
    }

    /**
     * Shared by registration and reset: both screens use the same field and button ids.
     */
    private void fill(Activity screen, final String phone, String password, String again) {
        AppHost.type(screen, R.id.et_phone, phone);
        AppHost.click(screen, R.id.btn_verification_sms_code_send);
        // Waiting for both the code on the server and a toast ensures the code typed is the one
        // issued for this phone.
        AppHost.await(() -> server.smsCode(phone) != null && AppHost.lastToast() != null);
        AppHost.type(screen, R.id.et_verification_sms_code_input, server.smsCode(phone));
        AppHost.type(screen, R.id.et_password_new, password);
        AppHost.type(screen, R.id.et_password_repeat, again);
        AppHost.click(screen, R.id.btn_login);
    }
}

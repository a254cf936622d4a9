/*
 * Exercises the kit's login paths other than the plain password login, against the server's
 * kit-login area. These are visitor login, SMS-code login through MXKit, the registration and
 * forgotten-password wizard screens, and AuthCodeApi's first-login and device checks. Callback
 * results are caught in one-element arrays or a list so anonymous classes and lambdas can write
 * them, and AppHost.await polls until they arrive. Codes are read straight from the server, so
 * tests type what a user would have received, and wrong codes are chosen to differ from the real
 * one. Account records on the server are checked afterwards to show each flow changed the stored
 * state.
 */
package com.welbefen.client;

import android.app.Activity;

import com.welbefen.client.login.AuthCodeApi;
import com.welbefen.client.regist.AttrsSettingActivity;
import com.welbefen.client.regist.PasswordActivity;
import com.welbefen.client.regist.PhoneActivity;
import com.welbefen.client.regist.SMSCodeActivity;
import com.welbefen.client.regist.util.IntentUtil;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.api.callback.MXRequestCallBack;

import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.KitLoginArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The kit's other ways in: visitor login, the kit's SMS-code login, the step-by-step wizard and the account checks. */
@RunWith(RobolectricTestRunner.class)
public class KitLoginTest {

    private StandInServer server;
    /**
     * The kit-login area holds the latest picture code and each account's trusted devices.
     */
    private KitLoginArea area;
    private Activity landing;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        area = server.area(KitLoginArea.class);
        // The screen that launching the app leads to. It is the context and starting point for
        // every flow here.
        landing = AppHost.next(AppHost.launch());
    }

    @Test
    public void visitorLogsInAndReachesTheMainScreen() throws Exception {
        final Object[] outcome = new Object[1];
        // The listener turns the result into TRUE or the refusal's message, so the await below
        // ends either way.
        MXKit.getInstance().loginMXKit(landing, true, null, null, listener(outcome));
        AppHost.await(() -> outcome[0] != null);
        assertEquals(Boolean.TRUE, outcome[0]);
        assertEquals("Visitor", MXAPI.getInstance(landing).currentUser().getName());
        // After the visitor login the main tab screen can be started.
        assertTrue(AppHost.start(new android.content.Intent(landing, ClientTabActivity.class)) instanceof ClientTabActivity);
        // The server has recorded a device for the visitor account.
        AppHost.await(() -> server.account("visitor").getString("device") != null);
    }

    @Test
    public void kitSmsCodeLogsInTheRegisteredPhone() throws Exception {
        // A code is requested first so the server holds one for this phone to read back.
        requestKitCode("13800000001");
        final Object[] outcome = new Object[1];
        MXKit.getInstance().loginMXKitWithSMSCode(landing, "13800000001", server.smsCode("13800000001"), listener(outcome));
        AppHost.await(() -> outcome[0] != null);
        assertEquals(Boolean.TRUE, outcome[0]);
        assertEquals("Zhang San", MXAPI.getInstance(landing).currentUser().getName());
        // After the login the server no longer has a code for the phone.
        assertNull("the code is used up", server.smsCode("13800000001"));
    }

    @Test
    public void kitSmsCodeLoginRefusesAWrongCodeAndAnUnknownPhone() throws Exception {
        requestKitCode("13800000001");
        // Picks a six-digit code guaranteed to differ from the real one: "111111" when the real
        // code happens to be "000000", otherwise "000000".
        String wrong = "000000".equals(server.smsCode("13800000001")) ? "111111" : "000000";
        final Object[] outcome = new Object[1];
        MXKit.getInstance().loginMXKitWithSMSCode(landing, "13800000001", wrong, listener(outcome));
        AppHost.await(() -> outcome[0] != null);
        assertEquals("The verification code is wrong", outcome[0]);

        final MXError[] refused = new MXError[1];
        // Asking for a code for a phone with no account fails, and the error's message is checked.
        MXAPI.getInstance(landing).requestSMSVerifyCode("13911112222", apiCallback(new boolean[1], refused));
        AppHost.await(() -> refused[0] != null);
        assertEquals("The phone number is not registered", refused[0].getMessage());
    }

    @Test
    public void wizardRegistersWithPictureCodeSmsCodePasswordAndAttributes() throws Exception {
        Activity password = wizardToPassword(true, "13900000021");
        AppHost.type(password, R.id.set_password, "abc12345");
        AppHost.type(password, R.id.set_password_again, "abc12345");
        AppHost.click(password, R.id.next_btn);
        Activity attrs = AppHost.next(password);
        assertTrue(attrs instanceof AttrsSettingActivity);
        ViewGroup fields = attrs.findViewById(R.id.params_container);
        // The attribute screen builds two fields, which are filled in order as name and e-mail.
        assertEquals(2, fields.getChildCount());
        ((EditText) fields.getChildAt(0)).setText("Zhao Liu");
        ((EditText) fields.getChildAt(1)).setText("zhaoliu@welbefen.example");
        AppHost.click(attrs, R.id.next_btn);
        assertTrue(AppHost.next(attrs) instanceof ClientTabActivity);
        // The account created under the new phone stores the password and both attributes.
        assertEquals("abc12345", server.account("13900000021").getString("password"));
        assertEquals("Zhao Liu", server.account("13900000021").getString("name"));
        assertEquals("zhaoliu@welbefen.example", server.account("13900000021").getString("email"));
    }

    @Test
    public void wizardResetsTheForgottenPasswordAndLogsIn() throws Exception {
        // The reset runs for a registered phone. The new password is then found on the account
        // looked up by its login name.
        Activity password = wizardToPassword(false, "13800000001");
        AppHost.type(password, R.id.set_password, "new12345");
        AppHost.type(password, R.id.set_password_again, "new12345");
        AppHost.click(password, R.id.next_btn);
        assertTrue(AppHost.next(password) instanceof ClientTabActivity);
        assertEquals("new12345", server.account("zhangsan").getString("password"));
    }

    @Test
    public void wizardRefusesARegisteredPhoneAndAWrongPictureCode() throws Exception {
        // With a registered phone the phone screen refuses to go on and shows a toast instead.
        IntentUtil.startPhoneActivity(landing, true, false, true, false);
        final Activity phone = AppHost.next(landing);
        AppHost.type(phone, R.id.input_phone_number, "13800000001");
        AppHost.click(phone, R.id.next_btn);
        AppHost.await(() -> AppHost.string(R.string.phone_number_has_been_registed).equals(AppHost.lastToast()));

        // The SMS screen is started directly with the phone and register extras, skipping the
        // phone screen.
        final Activity sms = AppHost.start(new android.content.Intent(landing, SMSCodeActivity.class)
                .putExtra("phone_number", "13900000022").putExtra("is_register", true));
        AppHost.await(() -> area.latestCaptchaCode() != null);
        String code = area.latestCaptchaCode();
        // The same pick-a-different-code rule as above, with four digits.
        AppHost.type(sms, R.id.input_graphic_code, code.equals("0000") ? "1111" : "0000");
        AppHost.click(sms, R.id.sms_btn);
        AppHost.await(() -> "The picture code is wrong".equals(AppHost.lastToast()));
        // The wrong picture code means no SMS code was issued for the phone.
        assertNull(server.smsCode("13900000022"));
    }

    @Test
    public void wizardRefusesAPasswordTheServerFindsWeak() throws Exception {
        Activity password = wizardToPassword(true, "13900000023");
        AppHost.type(password, R.id.set_password, "abcdefgh");
        AppHost.type(password, R.id.set_password_again, "abcdefgh");
        AppHost.click(password, R.id.next_btn);
        // A letters-only password passes the screen but is refused by the server, and no account
        // is created.
        AppHost.await(() -> "The password is too weak: use 6 to 18 letters and digits".equals(AppHost.lastToast()));
        assertNull(server.account("13900000023"));
    }

    @Test
    public void firstLoginVerifiesThePhoneThenSetsThePassword() throws Exception {
        AuthCodeApi api = new AuthCodeApi();
        // The new account reports a first login. It then goes through code send, a refused bad
        // code, a fresh send and validation with the real code.
        String account = call(cb -> api.checkCurrentAccount(landing, "sunba", cb));
        assertTrue(account.contains("\"first_login\":true"));
        assertEquals("The verification code has been sent", call(cb -> api.sendFirstLogin(landing, "13800000007", "sunba", "dev-1", cb)));
        assertEquals("The verification code is wrong", call(cb -> api.validateFirstLogin(landing, "sunba", "13800000007", "bad", cb)));
        assertEquals("The verification code has been sent", call(cb -> api.sendFirstLogin(landing, "13800000007", "sunba", "dev-1", cb)));
        call(cb -> api.validateFirstLogin(landing, "sunba", "13800000007", server.smsCode("13800000007"), cb));
        // A letters-only password is refused ("false") and one with letters and digits is accepted
        // ("true").
        assertEquals("false", call(cb -> api.firstLoginValidateSetPassword(landing, "abcdefgh", "sunba", cb)));
        assertEquals("true", call(cb -> api.firstLoginValidateSetPassword(landing, "sb654321", "sunba", cb)));
        // A fresh time-based key is fetched for each password call (again at 526) rather than
        // reused.
        String nonce = MXAPI.getInstance(landing).getRawKeyByTime();
        call(cb -> api.firstLoginResetPassword(landing, "sb654321", nonce, "13800000007", "sunba", cb));
        // After the reset, the account stores the new password and is no longer marked as a first
        // login.
        assertEquals("sb654321", server.account("sunba").getString("password"));
        assertFalse(server.account("sunba").getBooleanValue("first_login"));
        String again = MXAPI.getInstance(landing).getRawKeyByTime();
        assertEquals("true", call(cb -> api.checkPassword(landing, "sb654321", again, "sunba", false, cb)));
        // The real-name check answers "true" for the account's name and "false" for any other.
        assertEquals("true", call(cb -> api.firstLoginValidateRealName(landing, "Sun Ba", "sunba", "13800000007", cb)));
        assertEquals("false", call(cb -> api.firstLoginValidateRealName(landing, "Someone", "sunba", "13800000007", cb)));
    }

    @Test
    public void firstDeviceIsTrustedAfterItsCode() throws Exception {
        AuthCodeApi api = new AuthCodeApi();
        // The device is untrusted until the code sent for it has been validated. After that it is
        // listed as trusted and the device-register check reports it registered.
        assertTrue(call(cb -> api.checkDevice(landing, "zhangsan", "dev-2", cb)).contains("\"trusted\":false"));
        call(cb -> api.sendFirstDevice(landing, "zhangsan", "dev-2", cb));
        call(cb -> api.validateFirstDevice(landing, "zhangsan", "13800000001", server.smsCode("13800000001"), cb));
        assertTrue(area.trustedDevices("zhangsan").contains("dev-2"));
        assertTrue(call(cb -> api.checkDevice(landing, "zhangsan", "dev-2", cb)).contains("\"trusted\":true"));
        assertTrue(call(cb -> api.checkMDMDeviceRegister(landing, null, "13800000001", "dev-2", cb)).contains("\"registered\":true"));
        // An unknown account is refused with this message.
        assertEquals("The account does not exist", call(cb -> api.checkCurrentAccount(landing, "nobody", cb)));
    }

    @Test
    public void loginAndForgottenPasswordCodesAreValidatedOnce() throws Exception {
        AuthCodeApi api = new AuthCodeApi();
        call(cb -> api.sendLoginAuthCode(landing, "13800000002", cb));
        String code = server.smsCode("13800000002");
        // The login consumes the code, so validating the same code for a forgotten password is
        // then refused.
        assertTrue(call(cb -> api.firstLoginWithPhoneVerifyCode(landing, "13800000002", code, cb)).contains("\"status\":200"));
        assertEquals("The verification code is wrong", call(cb -> api.validateForgetPassword(landing, "13800000002", code, cb)));
    }

    /** Walks the wizard from IntentUtil.startPhoneActivity to the password screen, as a user fills it in. */
    private Activity wizardToPassword(boolean register, String phoneNumber) throws Exception {
        // The register flag decides the first and third arguments, and its negation the fourth.
        // The second is always false.
        IntentUtil.startPhoneActivity(landing, register, false, register, !register);
        Activity phone = AppHost.next(landing);
        assertTrue(phone instanceof PhoneActivity);
        AppHost.type(phone, R.id.input_phone_number, phoneNumber);
        AppHost.click(phone, R.id.next_btn);
        Activity sms = AppHost.next(phone);
        // The picture code exists only once the SMS screen has asked for it, so the test waits
        // before typing it.
        AppHost.await(() -> area.latestCaptchaCode() != null);
        AppHost.type(sms, R.id.input_graphic_code, area.latestCaptchaCode());
        AppHost.click(sms, R.id.sms_btn);
        // The server issues the SMS code only after the picture code is accepted.
        AppHost.await(() -> server.smsCode(phoneNumber) != null);
        AppHost.type(sms, R.id.input_sms_code, server.smsCode(phoneNumber));
        AppHost.click(sms, R.id.next_btn);
        Activity password = AppHost.next(sms);
        assertTrue(password instanceof PasswordActivity);
        return password;
    }

    private void requestKitCode(String phone) {
        final boolean[] sent = new boolean[1];
        MXAPI.getInstance(landing).requestSMSVerifyCode(phone, apiCallback(sent, new MXError[1]));
        AppHost.await(() -> sent[0]);
    }

    private static MXApiCallback apiCallback(final boolean[] sent, final MXError[] refused) {
        // onSuccess sets the flag and onFail stores the error. The loading notice is ignored.
        return new MXApiCallback() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onSuccess() {
                sent[0] = true;
            }

            @Override
            public void onFail(MXError error) {
                refused[0] = error;
            }
        };
    }

    /** The login's outcome: TRUE on success, else the refusal's message. */
    private static MXKit.MXKitLoginListener listener(final Object[] outcome) {
        // onSMSVerify is ignored. A null error is stored as an empty string so the await still
        // ends.
        return new MXKit.MXKitLoginListener() {
            @Override
            public void onSuccess() {
                outcome[0] = Boolean.TRUE;
            }

            @Override
            public void onSMSVerify() {
            }

            @Override
            public void onFail(MXError error) {
                outcome[0] = error == null ? "" : String.valueOf(error.getMessage());
            }
        };
    }

    /**
     * Lets each AuthCodeApi method be passed as a lambda that takes the callback.
     */
    private interface Call {
        void run(MXRequestCallBack callback);
    }

    /** Makes an AuthCodeApi call as a screen would; its answer, or the refusal's message. */
    private String call(Call call) {
        // A list so the anonymous callback can add to it. Only the first answer is returned.
        final List<String> answer = new ArrayList<>();
        call.run(new MXRequestCallBack(landing) {
            @Override
            public void onSuccess(String result) {
                answer.add(result);
            }

            @Override
            public void onFailure(MXError error) {
                answer.add(error.getMessage());
            }
        });
        AppHost.await(() -> !answer.isEmpty());
        return answer.get(0);
    }
}

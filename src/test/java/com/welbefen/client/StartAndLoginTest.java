package com.welbefen.client;

import android.app.Activity;

import com.welbefen.client.login.LoginNormalActivity;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.bean.appstore.OcuImageInfo;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.ConversationService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppCenterArea;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start and the two ways of logging in, through the launcher and the login screens. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // No login happens here, so each test chooses whether a token exists.
        server = AppHost.server();
    }

    @Test
    public void launcherShowsLoginWithoutSavedToken() throws Exception {
        assertTrue(AppHost.next(AppHost.launch()) instanceof LoginActivity);
    }

    @Test
    public void launcherOpensMainTabsWithSavedToken() throws Exception {
        AppHost.login("zhangsan", "zs123456");
        assertTrue(AppHost.next(AppHost.launch()) instanceof ClientTabActivity);
    }

    @Test
    public void theLoginSyncStoresMyAppsServiceAccountsVipsAndSliderAccounts() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        // The sync fills these stores asynchronously, so the test waits for both the image list
        // and a non-empty VIP list before asserting.
        AppHost.await(() -> MXAPI.readObj("mx_ocu_image_list") != null
                && !new ContactService().loadVipList(main, 101).isEmpty());
        assertEquals(104, new ContactService().loadVipList(main, 101).get(0).getPerson_id());
        assertEquals(201, new ConversationService().loadOCUOwnerlList(main, 101).get(0).getPublic_person_id());
        assertEquals("company_news", ((List<OcuImageInfo>) MXAPI.readObj("mx_ocu_image_list")).get(0).getOcu_id());
        // App ids are compared as sets, so order and duplicates in the local list do not matter.
        Set<Integer> apps = new HashSet<>();
        new AppCenterService().loadAppList(main, 101).forEach(app -> apps.add(app.getOid()));
        assertEquals(server.area(AppCenterArea.class).added(101), apps);
    }

    @Test
    public void accountAndPasswordLogIn() throws Exception {
        Activity login = loginForm();
        AppHost.type(login, R.id.et_username, "zhangsan");
        AppHost.type(login, R.id.et_password, "zs123456");
        AppHost.click(login, R.id.btn_login);
        assertTrue(AppHost.next(login) instanceof ClientTabActivity);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        final Activity login = loginForm();
        AppHost.type(login, R.id.et_username, "zhangsan");
        AppHost.type(login, R.id.et_password, "wrong-password");
        AppHost.click(login, R.id.btn_login);
        AppHost.await(() -> AppHost.lastToast() != null);
        // The toast carries the server's message text unchanged.
        assertEquals("Incorrect login name or password", AppHost.lastToast());
    }

    @Test
    public void phoneAndSmsCodeLogIn() throws Exception {
        Activity login = loginForm();
        // tv_login_type switches the form from account entry to phone and code.
        AppHost.click(login, R.id.tv_login_type);
        AppHost.type(login, R.id.et_phone, "13800000001");
        AppHost.click(login, R.id.btn_verification_sms_code_send);
        AppHost.await(() -> server.smsCode("13800000001") != null);
        AppHost.type(login, R.id.et_verification_sms_code_input, server.smsCode("13800000001"));
        AppHost.click(login, R.id.btn_login);
        assertTrue(AppHost.next(login) instanceof ClientTabActivity);
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        final Activity login = loginForm();
        AppHost.click(login, R.id.tv_login_type);
        AppHost.type(login, R.id.et_phone, "13800000001");
        AppHost.click(login, R.id.btn_verification_sms_code_send);
        AppHost.await(() -> server.smsCode("13800000001") != null);
        // Picks a code that cannot be the real one: 000000, or 111111 when the server happened to
        // issue 000000.
        AppHost.type(login, R.id.et_verification_sms_code_input, "000000".equals(server.smsCode("13800000001")) ? "111111" : "000000");
        AppHost.click(login, R.id.btn_login);
        AppHost.await(() -> "The verification code is wrong".equals(AppHost.lastToast()));
    }

    private static Activity loginForm() throws Exception {
        // The first screen after launch without a token is the landing screen that holds the
        // normal-login button.
        Activity landing = AppHost.next(AppHost.launch());
        AppHost.click(landing, R.id.btn_login_normal);
        Activity login = AppHost.next(landing);
        assertTrue(login instanceof LoginNormalActivity);
        return login;
    }
}

package com.welbefen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.MessageList;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupBasics;
import com.welbefen.kit.plugin.android.mail.Mail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MailArea;
import server.StandInServer;

/**
 * The mail app as a user meets it: opened from the app center's Mail plug-in (behind its licence
 * check), set up against the mail server on 127.0.0.1, read, written and searched.
 */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    private StandInServer server;
    private MailHost mail;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        mail = MailHost.start(server);
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    static MXAppInfo mailApp() {
        MXAppInfo app = new MXAppInfo();
        app.setAppID("mail");
        app.setName("Mail");
        return app;
    }

    @Test
    public void mailPluginIsRefusedWithoutTheMailLicence() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");

        new Mail().start(main, mailApp(), "mail", null);

        assertEquals(AppHost.string(R.string.mx_feature_not_licensed), AppHost.lastToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void firstOpenSetsUpTheAccountAutomaticallyAndShowsTheInbox() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        // what the Mail plug-in does once its licence check passes
        MXMail.getInstance().loadApp(main, mailApp(), null);
        Activity loading = MailHost.next(main);
        assertTrue(loading instanceof AppLoadingActivity);
        Activity setup = MailHost.next(loading);
        assertTrue(setup instanceof AccountSetupBasics);

        AppHost.type(setup, R.id.account_email, "zhangsan@welbefen.example");
        AppHost.type(setup, R.id.account_password, "zsmail123");
        AppHost.click(setup, R.id.init_btn);
        Activity inbox = MailHost.nextUntil(setup, MessageList.class);

        MailHost.await(() -> AppHost.texts(inbox).contains("Contract draft"));
        String shown = AppHost.texts(inbox);
        assertTrue(shown, shown.contains("Weekly report") && shown.contains("Lunch on Monday"));
        Account[] accounts = Preferences.getPreferences(setup).getAccounts();
        assertEquals(1, accounts.length);
        assertEquals("zhangsan@welbefen.example", accounts[0].getEmail());
        assertNotNull(server.area(MailArea.class).registration("zhangsan@welbefen.example"));
    }
}

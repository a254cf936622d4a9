package com.welbefen.kit.mail.k9.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.AuthenticationFailedException;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.mail.ServerSettings;
import com.welbefen.kit.mail.k9.mail.Store;
import com.welbefen.kit.mail.k9.mail.Transport;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Incoming and outgoing mail against a mail server on this machine (127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingControllerTest {
    private GreenMail mServer;
    private Application mApp;
    private Account mAccount;

    @Before
    public void setUp() {
        mServer = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mServer.start();
        mServer.setUser("ann@example.com", "ann", "secret");
        mApp = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(mApp);
        mAccount = prefs.newAccount();
        mAccount.setEmail("ann@example.com");
        mAccount.setSentFolderName("Sent");
        mAccount.setStoreUri(Store.createStoreUri(server("IMAP", mServer.getImap().getPort(), "secret")));
        mAccount.setTransportUri(Transport.createTransportUri(server("SMTP", mServer.getSmtp().getPort(), "secret")));
        mAccount.save(prefs);
    }

    private static ServerSettings server(String type, int port, String password) {
        return new ServerSettings(type, "127.0.0.1", port, ConnectionSecurity.NONE, AuthType.PLAIN, "ann", password, null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void setupCheckFetchesTheInbox() throws Exception {
        GreenMailUtil.sendTextEmail("ann@example.com", "bob@example.com", "Budget", "Numbers inside",
                mServer.getSmtp().getServerSetup());
        MessagingController controller = MessagingController.getInstance(mApp);

        mAccount.getRemoteStore().checkSettings();
        controller.listFoldersSynchronous(mAccount, true, null);
        controller.synchronizeMailbox(mAccount, mAccount.getInboxFolderName(), null, null);

        List<LocalStore.LocalMessage> messages = mAccount.getLocalStore().getFolder("INBOX").getMessages();
        assertEquals(1, messages.size());
        assertEquals("Budget", messages.get(0).getSubject());
        assertEquals("bob@example.com", messages.get(0).getFrom()[0].getAddress());
        assertTrue(messages.get(0).getTextContent().contains("Numbers inside"));
    }

    @Test(expected = AuthenticationFailedException.class)
    public void wrongPasswordIsRefused() throws Exception {
        mAccount.setStoreUri(Store.createStoreUri(server("IMAP", mServer.getImap().getPort(), "wrong")));
        mAccount.getRemoteStore().checkSettings();
    }

    @Test
    public void sentMessageReachesTheServerAndTheSentFolder() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("ann@example.com");
        message.setRecipients(javax.mail.Message.RecipientType.TO, "carl@example.com");
        message.setSubject("Hello");
        message.setText("Hi Carl");
        final CountDownLatch done = new CountDownLatch(1);

        MessagingController.getInstance(mApp).sendMessage(mAccount, message, new MessagingListener() {
            @Override
            public void messageSent(Account account) {
                done.countDown();
            }
        });

        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(1, mServer.getReceivedMessages().length);
        assertEquals("Hello", mServer.getReceivedMessages()[0].getSubject());
        LocalStore.LocalFolder sent = mAccount.getLocalStore().getFolder("Sent");
        assertNotNull(sent.getMessages().get(0));
        assertEquals("Hello", sent.getMessages().get(0).getSubject());
    }
}

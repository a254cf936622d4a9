package com.welbefen.kit.mail.k9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.mail.ServerSettings;
import com.welbefen.kit.mail.k9.mail.Store;
import com.welbefen.kit.mail.k9.mail.Transport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailAccountsTest {

    @Test
    public void savedAccountIsReadBackAndUnsavedOneIsDropped() {
        Preferences prefs = Preferences.getPreferences(RuntimeEnvironment.getApplication());
        Account account = prefs.newAccount();
        account.setEmail("ann@example.com");
        account.setStoreUri("imap+ssl+://ann:secret@mail.example.com:993");
        account.save(prefs);
        Account unsaved = prefs.newAccount();

        prefs.resetAccountData();

        Account[] accounts = prefs.getAccounts();
        assertEquals(1, accounts.length);
        assertEquals("ann@example.com", accounts[0].getEmail());
        assertEquals("imap+ssl+://ann:secret@mail.example.com:993", accounts[0].getStoreUri());
        assertEquals(account.getUuid(), prefs.getDefaultAccount().getUuid());
        assertNull(prefs.getAccount(unsaved.getUuid()));
    }

    @Test
    public void serverUriKeepsCredentialsWithReservedCharacters() {
        ServerSettings store = Store.decodeStoreUri(Store.createStoreUri(new ServerSettings("POP3", "pop.example.com", -1,
                ConnectionSecurity.STARTTLS_REQUIRED, AuthType.PLAIN, "ann@example.com", "p:w@%+ x", null)));
        assertEquals("POP3", store.type);
        assertEquals(-1, store.port);
        assertEquals(110, Store.getPort(store));
        assertEquals(ConnectionSecurity.STARTTLS_REQUIRED, store.connectionSecurity);
        assertEquals("ann@example.com", store.username);
        assertEquals("p:w@%+ x", store.password);

        ServerSettings smtp = Transport.decodeTransportUri("smtp+ssl://bob%40example.com:pw@smtp.example.com:465");
        assertEquals(ConnectionSecurity.SSL_TLS_REQUIRED, smtp.connectionSecurity);
        assertEquals("bob@example.com", smtp.username);
        assertEquals(465, smtp.port);
    }
}

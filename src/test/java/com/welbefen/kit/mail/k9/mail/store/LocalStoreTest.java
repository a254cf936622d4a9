package com.welbefen.kit.mail.k9.mail.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.mail.Part;
import com.welbefen.kit.mail.k9.provider.AttachmentProvider;
import com.welbefen.kit.mail.k9.search.LocalSearch;
import com.welbefen.kit.mail.k9.search.SearchSpecification.Attribute;
import com.welbefen.kit.mail.k9.search.SearchSpecification.SearchCondition;
import com.welbefen.kit.mail.k9.search.SearchSpecification.Searchfield;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private static MimeMessage message(String subject, String text) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom("Ann <ann@example.com>");
        m.setRecipients(javax.mail.Message.RecipientType.TO, "bob@example.com");
        m.setSubject(subject);
        m.setText(text);
        return m;
    }

    private static Account account(Application app) {
        Preferences prefs = Preferences.getPreferences(app);
        Account account = prefs.newAccount();
        account.setEmail("bob@example.com");
        account.save(prefs);
        return account;
    }

    @Test
    public void storedMessageIsFoundByTheMailSearchConditions() throws Exception {
        Account account = account(RuntimeEnvironment.getApplication());
        LocalStore.LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
        inbox.storeMessage("1", message("Lunch", "The quarterly report is attached."));
        inbox.storeMessage("2", message("Holiday", "See you in June."));

        LocalSearch search = new LocalSearch("search");
        search.or(new SearchCondition(Searchfield.SENDER, Attribute.CONTAINS, "report"));
        search.or(new SearchCondition(Searchfield.SUBJECT, Attribute.CONTAINS, "report"));
        search.or(new SearchCondition(Searchfield.MESSAGE_CONTENTS, Attribute.CONTAINS, "report"));
        search.addAccountUuid(account.getUuid());
        List<LocalStore.LocalMessage> found = account.getLocalStore().searchForMessages(search);

        assertEquals(1, found.size());
        assertEquals("Lunch", found.get(0).getSubject());
        assertEquals("INBOX", found.get(0).getFolder().getName());
        assertEquals(2, inbox.getUnreadMessageCount());
    }

    @Test
    public void attachmentIsServedByTheProvider() throws Exception {
        Robolectric.setupContentProvider(AttachmentProvider.class, AttachmentProvider.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        Account account = account(app);
        MimeMessage m = message("Files", "");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("see file");
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {1, 2, 3}, "application/pdf")));
        file.setFileName("plan.pdf");
        multipart.addBodyPart(text);
        multipart.addBodyPart(file);
        m.setContent(multipart);
        m.saveChanges();

        LocalStore.LocalFolder inbox = account.getLocalStore().getFolder("INBOX");
        inbox.storeMessage("7", m);
        Part part = inbox.getMessage("7").getAttachments().get(0);
        long id = ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId();

        Uri uri = AttachmentProvider.getAttachmentUri(account, id);
        InputStream in = app.getContentResolver().openInputStream(uri);
        assertArrayEquals(new byte[] {1, 2, 3}, IOUtils.toByteArray(in));
        in.close();
        assertEquals("application/pdf", app.getContentResolver().getType(uri));
        assertEquals("3", com.welbefen.kit.mail.k9.mail.internet.MimeUtility.getHeaderParameter(part.getDisposition(), "size"));
    }
}

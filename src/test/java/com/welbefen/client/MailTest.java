package com.welbefen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;

import com.icegreen.greenmail.store.StoredMessage;
import com.welbefen.kit.mail.k9.activity.MessageCompose;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.account.AccountSetupActivity;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.mail.ServerSettings;
import com.welbefen.kit.mail.k9.mail.Store;
import com.welbefen.kit.mail.k9.mail.Transport;
import com.welbefen.kit.mail.k9.service.MailService;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.MessageList;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupBasics;
import com.welbefen.kit.plugin.android.mail.Mail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
    public void tearDown() throws Exception {
        OfficeSettle.endPushWait();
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

    /** The setup screen as the Mail app opens it with no account yet. */
    static AccountSetupBasics openSetup(Activity main) throws Exception {
        // what the Mail plug-in does once its licence check passes
        MXMail.getInstance().loadApp(main, mailApp(), null);
        Activity loading = MailHost.next(main);
        assertTrue(loading instanceof AppLoadingActivity);
        return MailHost.nextUntil(loading, AccountSetupBasics.class);
    }

    /** The address and mail password typed into the setup screen and Next tapped. */
    static void signIn(Activity setup, String password) {
        AppHost.type(setup, R.id.account_email, "zhangsan@welbefen.example");
        AppHost.type(setup, R.id.account_password, password);
        AppHost.click(setup, R.id.init_btn);
    }

    @Test
    public void firstOpenSetsUpTheAccountAutomaticallyAndShowsTheInbox() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        AccountSetupBasics setup = openSetup(main);

        signIn(setup, "zsmail123");
        MessageList inbox = MailHost.nextUntil(setup, MessageList.class);

        MailHost.await(() -> AppHost.texts(inbox).contains("Contract draft"));
        String shown = AppHost.texts(inbox);
        assertTrue(shown, shown.contains("Weekly report") && shown.contains("Lunch on Monday"));
        Account[] accounts = Preferences.getPreferences(setup).getAccounts();
        assertEquals(1, accounts.length);
        assertEquals("zhangsan@welbefen.example", accounts[0].getEmail());
        assertNotNull(server.area(MailArea.class).registration("zhangsan@welbefen.example"));
        MailHost.await(() -> chatListHas(main, "mxmail://zhangsan@welbefen.example"));
    }

    /** Whether the chat list holds the conversation of that custom key. */
    static boolean chatListHas(Activity main, String key) {
        int user = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        for (Conversation c : DBStoreHelper.getInstance(main).queryConversationList(user)) {
            if (key.equals(c.getCustom_key())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void untrustedServerCertificatesAreShownAndAcceptedForBothServers() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        AccountSetupBasics setup = openSetup(main);
        AppHost.type(setup, R.id.account_email, "zhangsan@secure.example");
        AppHost.type(setup, R.id.account_password, "secmail1");
        AppHost.click(setup, R.id.init_btn);

        String title = AppHost.string(R.string.mx_mail_account_setup_failed_dlg_invalid_certificate_title);
        for (int server = 0; server < 2; server++) { // the IMAP server's certificate, then the SMTP server's
            MailHost.await(() -> AppHost.texts(setup).contains(title));
            assertTrue(AppHost.texts(setup).contains("Fingerprint (SHA-1)"));
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        }
        MessageList inbox = MailHost.nextUntil(setup, MessageList.class);

        MailHost.await(() -> AppHost.texts(inbox).contains("Secure hello"));
        assertEquals("zhangsan@secure.example", Preferences.getPreferences(inbox).getAccounts()[0].getEmail());
    }

    @Test
    public void wrongMailPasswordIsRefusedAndNoAccountKept() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        AccountSetupBasics setup = openSetup(main);

        signIn(setup, "wrong");

        MailHost.await(() -> AppHost.texts(setup).contains(AppHost.string(R.string.mx_mail_account_setup_failed_dlg_title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        MailHost.await(() -> Preferences.getPreferences(setup).getAccounts().length == 0);
        assertNull(server.area(MailArea.class).registration("zhangsan@welbefen.example"));
    }

    @Test
    public void unknownDomainGoesToManualSettingsAndPop3AccountIsCheckedAndSaved() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        AccountSetupBasics setup = openSetup(main);
        AppHost.type(setup, R.id.account_email, "zhang.san@home.example");
        AppHost.type(setup, R.id.account_password, "homemail1");
        AppHost.click(setup, R.id.init_btn);
        Activity manual = MailHost.next(setup);
        assertTrue(manual instanceof AccountSetupActivity);

        AppHost.click(manual, R.id.mail_protocol_pop3);
        AppHost.type(manual, R.id.account_server, "127.0.0.1");
        ((Spinner) manual.findViewById(R.id.account_security_type)).setSelection(ConnectionSecurity.NONE.ordinal());
        ((Spinner) manual.findViewById(R.id.smtp_account_security_type)).setSelection(ConnectionSecurity.NONE.ordinal());
        MailHost.await(() -> true);
        AppHost.type(manual, R.id.account_port, String.valueOf(mail.mailServer.getIntValue("pop3_port")));
        AppHost.type(manual, R.id.smtp_account_server, "127.0.0.1");
        AppHost.type(manual, R.id.smtp_account_port, String.valueOf(mail.mailServer.getIntValue("smtp_port")));
        AppHost.click(manual, R.id.smtp_next_btn);
        MessageList inbox = MailHost.nextUntil(manual, MessageList.class);

        MailHost.await(() -> AppHost.texts(inbox).contains("Saturday match"));
        Account account = Preferences.getPreferences(inbox).getAccounts()[0];
        assertEquals("zhang.san@home.example", account.getEmail());
        assertTrue(account.getStoreUri(), account.getStoreUri().startsWith("pop3://zhang.san:homemail1@127.0.0.1:"));
        assertTrue(account.getTransportUri(), account.getTransportUri().startsWith("smtp://zhang.san:homemail1@127.0.0.1:"));
    }

    @Test
    public void changedMailPasswordIsEditedInTheServerSettingsAndSaved() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        MessageList inbox = MailHost.openInbox(main);
        Activity info = accountSettings(inbox);
        // the password was changed on the mail server
        mail.greenMail.getUserManager().getUserByEmail("zhangsan@welbefen.example").setPassword("zsmail456");

        AppHost.click(info, R.id.mx_mail_account_settings_incoming);
        Activity edit = MailHost.next(info);
        AppHost.type(edit, R.id.account_password, "zsmail456");
        AppHost.type(edit, R.id.smtp_account_password, "zsmail456");
        AppHost.click(edit, R.id.next_btn);

        MailHost.await(edit::isFinishing);
        Preferences.getPreferences(main).resetAccountData();
        Account saved = Preferences.getPreferences(main).getAccounts()[0];
        assertEquals("zsmail456", Store.decodeStoreUri(saved.getStoreUri()).password);
        assertEquals("zsmail456", Transport.decodeTransportUri(saved.getTransportUri()).password);
    }

    @Test
    public void pop3AccountsServerSettingsAreCheckedAndSavedWithTheSecurityItHad() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        Account account = mail.account(main);
        // the account as a manual POP3 setup saves it
        ServerSettings imap = Store.decodeStoreUri(account.getStoreUri());
        account.setStoreUri(Store.createStoreUri(new ServerSettings("POP3", imap.host, mail.mailServer.getIntValue("pop3_port"),
                ConnectionSecurity.NONE, AuthType.PLAIN, imap.username, imap.password, null)));
        account.save(Preferences.getPreferences(main));
        MessageList inbox = MailHost.openInbox(main);
        Activity info = accountSettings(inbox);

        AppHost.click(info, R.id.mx_mail_account_settings_incoming);
        Activity edit = MailHost.next(info);
        AppHost.click(edit, R.id.smtp_next_btn);

        MailHost.await(edit::isFinishing);
        Preferences.getPreferences(main).resetAccountData();
        Account saved = Preferences.getPreferences(main).getAccounts()[0];
        assertEquals(ConnectionSecurity.NONE, Store.decodeStoreUri(saved.getStoreUri()).connectionSecurity);
        assertEquals(ConnectionSecurity.NONE, Transport.decodeTransportUri(saved.getTransportUri()).connectionSecurity);
    }

    @Test
    public void removingTheAccountLogsItOutOfExchangeAndReturnsToSetup() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        AccountSetupBasics setup = openSetup(main);
        signIn(setup, "zsmail123");
        MessageList inbox = MailHost.nextUntil(setup, MessageList.class);
        Activity info = accountSettings(inbox);

        AppHost.click(info, R.id.mail_setting_account_remove);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();

        assertTrue(MailHost.next(info) instanceof AccountSetupBasics);
        assertEquals(0, Preferences.getPreferences(info).getAccounts().length);
        MailHost.await(() -> server.area(MailArea.class).registration("zhangsan@welbefen.example") == null);
        assertTrue(!chatListHas(main, "mxmail://zhangsan@welbefen.example"));
    }

    @Test
    public void downloadedAttachmentIsOpenedWithTheViewer() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the device's card
        // the card where the kit's configuration (resolved once per process) keeps its folders
        ShadowEnvironment.setExternalStorageDirectory(new java.io.File(
                MXKit.getInstance().getKitConfiguration().getSdCardFolder()).getParentFile().toPath());
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        MessageList inbox = MailHost.openInbox(main);
        ListView list = inbox.findViewById(android.R.id.list);
        int position = positionOf(list, "Contract draft");
        list.performItemClick(list.getChildAt(position), position, position);
        Activity message = MailHost.next(inbox);

        ListView attachments = message.findViewById(android.R.id.list);
        attachments.getAdapter().getView(0, null, attachments).findViewById(R.id.rl_mx_mail_compose_file_bg).performClick();

        Intent view = MailHost.nextIntent(message);
        // no preview is offered: the server preview is behind the unlicensed file-preview module
        assertTrue(!AppHost.texts(message).contains(AppHost.string(R.string.mx_mail_attachment_preview)));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (java.io.InputStream in = message.getContentResolver().openInputStream(view.getData())) {
            assertEquals("Contract between Welbefen and Partner.", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void openedMessageShowsItsTextAndIsMarkedReadOnTheServer() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        MessageList inbox = MailHost.openInbox(main);

        ListView list = inbox.findViewById(android.R.id.list);
        int position = positionOf(list, "Contract draft");
        assertFalse(seen(mail, "Contract draft"));
        list.performItemClick(list.getChildAt(position), position, position);
        Activity message = MailHost.next(inbox);

        String shown = AppHost.texts(message);
        assertTrue(shown, shown.contains("Please see the draft attached.") && shown.contains("contract.txt"));
        MailHost.await(() -> seen(mail, "Contract draft"));
    }

    @Test
    public void exchangePushFetchesTheNewMailIntoTheInbox() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        MessageList inbox = MailHost.openInbox(main);
        mail.deliver("zhangsan@welbefen.example", "lisi@welbefen.example", "Meeting moved", "To 3 pm.");

        Intent push = new Intent("com.welbefen.client.push.mail");
        push.putExtra("mail_exchange_push_info", "{\"email\":\"zhangsan@welbefen.example\",\"count\":1}");
        main.sendBroadcast(push);

        MailHost.await(() -> AppHost.texts(inbox).contains("Meeting moved"));
        String alert = main.getString(R.string.mx_mail_notification_new_messages, 1);
        MailHost.await(() -> newMailAlerts(main).contains(alert));

        // the alert tapped opens the account's inbox
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Activity opened = AppHost.start(shadowOf(shown.contentIntent).getSavedIntent());
        MessageList tapped = MailHost.nextUntil(opened, MessageList.class);
        MailHost.await(() -> AppHost.texts(tapped).contains("Meeting moved"));
    }

    /** The texts of the notifications shown. */
    static List<String> newMailAlerts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** The settings screen of the (first) account, from the inbox's menu. */
    static Activity accountSettings(Activity inbox) throws Exception {
        shadowOf(inbox).clickMenuItem(4); // settings
        Activity settings = MailHost.next(inbox);
        ((ViewGroup) settings.findViewById(R.id.accounts_container)).getChildAt(0).performClick();
        return MailHost.next(settings);
    }

    @Test
    public void mutedAccountGetsNewMailWithoutAnAlert() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        MessageList inbox = MailHost.openInbox(main);
        Activity info = accountSettings(inbox);

        AppHost.click(info, R.id.mail_setting_mute);
        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // alerts seen
        mail.deliver("zhangsan@welbefen.example", "lisi@welbefen.example", "Meeting moved", "To 3 pm.");
        MXMail.onMailNotify(main, "zhangsan@welbefen.example", 1);

        MailHost.await(() -> AppHost.texts(inbox).contains("Meeting moved"));
        assertTrue(!Preferences.getPreferences(main).getAccounts()[0].isNotifyNewMail());
        assertEquals(new ArrayList<String>(), newMailAlerts(main));
    }

    @Test
    public void checkFrequencyPlansTheAlarmWhoseCheckFetchesNewMail() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        MessageList inbox = MailHost.openInbox(main);
        Activity info = accountSettings(inbox);

        AppHost.click(info, R.id.mx_mail_account_setting_mail_check_frequency);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // every 5 minutes
        assertEquals(5, Preferences.getPreferences(main).getAccounts()[0].getAutomaticCheckIntervalMinutes());
        MailHost.runStartedServices(main);
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(5 * 60_000L, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);

        // the alarm goes off: the system starts the check it holds
        mail.deliver("zhangsan@welbefen.example", "lisi@welbefen.example", "Meeting moved", "To 3 pm.");
        Robolectric.buildService(MailService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);

        MailHost.await(() -> AppHost.texts(inbox).contains("Meeting moved"));
    }

    @Test
    public void composedMessageIsSentToTheMailServer() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        MessageList inbox = MailHost.openInbox(main);
        shadowOf(inbox).clickMenuItem(1); // compose
        Activity compose = MailHost.next(inbox);

        AppHost.type(compose, R.id.to_address, "lisi@welbefen.example,");
        AppHost.type(compose, R.id.subject, "Budget 2027");
        AppHost.type(compose, R.id.message_content, "The numbers are in.");
        shadowOf(compose).clickMenuItem(2); // send

        MailHost.await(compose::isFinishing);
        assertEquals(AppHost.string(R.string.mx_mail_message_sent), AppHost.lastToast());
        javax.mail.internet.MimeMessage sent = mail.received("Budget 2027");
        assertEquals("lisi@welbefen.example", sent.getAllRecipients()[0].toString());
        assertEquals("zhangsan@welbefen.example", ((javax.mail.internet.InternetAddress) sent.getFrom()[0]).getAddress());
    }

    @Test
    public void recentRecipientIsSuggestedAndChosen() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        Activity first = AppHost.start(new Intent(main, MessageCompose.class));
        AppHost.type(first, R.id.to_address, "lisi@welbefen.example,");
        AppHost.type(first, R.id.subject, "First");
        shadowOf(first).clickMenuItem(2); // send
        MailHost.await(first::isFinishing);

        Activity compose = AppHost.start(new Intent(main, MessageCompose.class));
        AutoCompleteTextView to = compose.findViewById(R.id.to_address);
        AppHost.type(compose, R.id.to_address, "lisi");
        MailHost.await(() -> to.getAdapter().getCount() > 0
                && MailHost.textOf(to.getAdapter().getView(0, null, (ViewGroup) to.getParent())).contains("lisi@welbefen.example"));
        tapSuggestion(to, 0);
        AppHost.type(compose, R.id.subject, "Second");
        shadowOf(compose).clickMenuItem(2); // send

        MailHost.await(compose::isFinishing);
        assertEquals("lisi@welbefen.example", mail.received("Second").getAllRecipients()[0].toString());
    }

    /** Taps a row of the recipient field's drop-down, as a finger would. */
    private static void tapSuggestion(AutoCompleteTextView to, int row) {
        ListPopupWindow popup = ReflectionHelpers.getField(to, "mPopup");
        to.showDropDown();
        ListView suggestions = popup.getListView();
        suggestions.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        suggestions.layout(0, 0, 480, suggestions.getMeasuredHeight());
        popup.performItemClick(row);
    }

    @Test
    public void directoryPersonIsSuggestedByTheContactsSearchAndChosen() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        Activity compose = AppHost.start(new Intent(main, MessageCompose.class));
        AutoCompleteTextView to = compose.findViewById(R.id.to_address);
        AppHost.type(compose, R.id.to_address, "wangwu");
        // no recent mail contact yet: the row comes from the directory search of the contacts area
        MailHost.await(() -> to.getAdapter().getCount() == 1
                && MailHost.textOf(to.getAdapter().getView(0, null, (ViewGroup) to.getParent())).contains("wangwu@welbefen.example"));
        assertTrue(MailHost.textOf(to.getAdapter().getView(0, null, (ViewGroup) to.getParent())).contains("Wang Wu"));
        tapSuggestion(to, 0);
        AppHost.type(compose, R.id.subject, "Quarterly sales");
        shadowOf(compose).clickMenuItem(2); // send

        MailHost.await(compose::isFinishing);
        assertEquals("wangwu@welbefen.example", mail.received("Quarterly sales").getAllRecipients()[0].toString());
    }

    @Test
    public void fileSharedToMailIsSentAsAttachment() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        java.io.File file = new java.io.File(main.getCacheDir(), "minutes.txt");
        java.nio.file.Files.write(file.toPath(), "Minutes of Monday".getBytes("UTF-8"));

        MXAPI.getInstance(main).shareToMail(main, Uri.fromFile(file));
        Activity compose = MailHost.next(main);
        AppHost.type(compose, R.id.to_address, "lisi@welbefen.example,");
        AppHost.type(compose, R.id.subject, "Minutes");
        shadowOf(compose).clickMenuItem(2); // send

        MailHost.await(compose::isFinishing);
        javax.mail.Multipart parts = (javax.mail.Multipart) mail.received("Minutes").getContent();
        assertEquals("minutes.txt", parts.getBodyPart(1).getFileName());
        assertEquals("Minutes of Monday", parts.getBodyPart(1).getContent().toString());
    }

    @Test
    public void contactCardMailGoesToTheComposerBehindTheMailLicence() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        MXMail.getInstance().loadApp(main, mailApp(), null); // the mail app was opened before
        shadowOf(main).getNextStartedActivity();
        // the device has a mail app of its own
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:lisi@welbefen.example"));
        ResolveInfo deviceMail = new ResolveInfo();
        deviceMail.activityInfo = new android.content.pm.ActivityInfo();
        deviceMail.activityInfo.packageName = "org.example.mail";
        deviceMail.activityInfo.name = "org.example.mail.Compose";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(mailto, deviceMail);

        MXUIEngine.getInstance().getContactManager().sendEmail(main, "lisi@welbefen.example");

        // the licence refuses the built-in composer: the address goes to the device's mail app
        Intent sent = MailHost.nextIntent(main);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertNull(sent.getComponent());
        // the composer as the contact card starts it once the licence allows
        Activity compose = AppHost.start(new Intent(sent).setClass(main, MessageCompose.class));
        AppHost.type(compose, R.id.subject, "From the card");
        shadowOf(compose).clickMenuItem(2); // send
        MailHost.await(compose::isFinishing);
        assertEquals("lisi@welbefen.example", mail.received("From the card").getAllRecipients()[0].toString());
    }

    @Test
    public void messageWithoutRecipientsIsNotSent() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        Activity compose = AppHost.start(new Intent(main, MessageCompose.class));
        int received = mail.greenMail.getReceivedMessages().length;

        AppHost.type(compose, R.id.subject, "Nobody");
        shadowOf(compose).clickMenuItem(2); // send

        assertEquals(AppHost.string(R.string.mx_mail_message_compose_error_no_recipients), AppHost.lastToast());
        assertEquals(received, mail.greenMail.getReceivedMessages().length);
    }

    @Test
    public void videoPickedFromDownloadsIsAttached() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        // newer downloads providers give document ids that are not plain numbers
        Uri video = SharedFiles.add("com.android.providers.downloads.documents",
                "document/msf%3A24", "clip.mp4", "video/mp4");
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new android.content.pm.ProviderInfo();
        downloads.providerInfo.authority = video.getAuthority();
        downloads.providerInfo.packageName = "com.android.providers.downloads";
        downloads.providerInfo.name = "DownloadStorageProvider";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.DocumentsContract.PROVIDER_INTERFACE), downloads);
        Activity compose = AppHost.start(new Intent(main, MessageCompose.class));

        attach(compose, video);

        ListView strip = compose.findViewById(R.id.attachments);
        assertEquals(2, strip.getChildCount()); // the video and the add tile
        assertNotNull(((ImageView) strip.getChildAt(0).findViewById(R.id.attachment_thumbnail)).getDrawable());
    }

    @Test
    public void videoSharedFromAnotherAppsProviderIsAttached() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        Uri video = SharedFiles.add("org.example.files", "clip.mp4", "clip.mp4", "video/mp4");

        MXAPI.getInstance(main).shareToMail(main, video);
        Activity compose = MailHost.next(main);

        ListView strip = compose.findViewById(R.id.attachments);
        assertEquals(2, strip.getChildCount()); // the video and the add tile
        assertNotNull(((ImageView) strip.getChildAt(0).findViewById(R.id.attachment_thumbnail)).getDrawable());
    }

    @Test
    public void sharedVideosContentIsClosedOnceItsThumbnailIsMade() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        Uri video = SharedFiles.add("org.example.files", "clip.mp4", "clip.mp4", "video/mp4");
        boolean[] closed = {false};
        shadowOf(main.getContentResolver()).registerInputStream(video, new java.io.ByteArrayInputStream(new byte[2048]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });

        MXAPI.getInstance(main).shareToMail(main, video);
        MailHost.next(main);

        assertTrue(closed[0]);
    }

    @Test
    public void photoKeepsItsThumbnailWhenTheVoiceMemoBeforeItIsRemoved() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        // a voice recorder's .3gp file: audio, so it shows a file icon instead of a thumbnail
        Uri memo = SharedFiles.add("org.example.files", "memo.3gp", "memo.3gp", "audio/3gpp");
        Uri photo = SharedFiles.add("org.example.files", "photo.jpg", "photo.jpg", "image/jpeg");
        Activity compose = AppHost.start(new Intent(main, MessageCompose.class));
        attach(compose, memo);
        attach(compose, photo);
        ListView strip = compose.findViewById(R.id.attachments);

        strip.getChildAt(0).findViewById(R.id.attachment_delete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));

        assertEquals(2, strip.getChildCount()); // the photo and the add tile
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.attachment_thumbnail).getVisibility());
        assertEquals(View.GONE, strip.getChildAt(0).findViewById(R.id.attachment_thumbnail_normal).getVisibility());
    }

    /** A file picked through the composer's attach menu. */
    private static void attach(Activity compose, Uri file) {
        shadowOf(compose).clickMenuItem(1); // attach
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void searchFindsStoredMailByWord() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        MessageList inbox = MailHost.openInbox(main);
        shadowOf(inbox).clickMenuItem(3); // search
        Activity search = MailHost.next(inbox);

        AppHost.type(search, R.id.search_input, "contract");

        MailHost.await(() -> AppHost.texts(search).contains("Contract draft"));
        String shown = AppHost.texts(search);
        assertTrue(shown, !shown.contains("Weekly report") && !shown.contains("Lunch on Monday"));
    }

    @Test
    public void searchTabsLimitTheHitsToSenderOrSubject() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        MessageList inbox = MailHost.openInbox(main);
        shadowOf(inbox).clickMenuItem(3); // search
        Activity search = MailHost.next(inbox);
        AppHost.type(search, R.id.search_input, "welbefen"); // every message is to a welbefen address
        MailHost.await(() -> AppHost.texts(search).contains("Contract draft"));

        AppHost.click(search, R.id.rl_mx_activity_mail_search_tab_folder_from);
        MailHost.await(() -> !AppHost.texts(search).contains("Contract draft")); // from a partner address
        assertTrue(AppHost.texts(search).contains("Lunch on Monday"));

        AppHost.click(search, R.id.rl_mx_activity_mail_search_tab_folder_subject);
        MailHost.await(() -> !AppHost.texts(search).contains("Weekly report"));
        assertTrue(!AppHost.texts(search).contains("Lunch on Monday"));
    }

    static int positionOf(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (MailHost.textOf(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    static boolean seen(MailHost mail, String subject) {
        try {
            for (StoredMessage m : mail.inbox("zhangsan@welbefen.example")) {
                if (subject.equals(m.getMimeMessage().getSubject())) {
                    return m.isSet(javax.mail.Flags.Flag.SEEN);
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeScreenShortcutOpensTheAccountsFoldersAndAFoldersMessages() throws Exception {
        Activity main = AppHost.login("zhangsan", "zs123456");
        mail.account(main);
        // the launcher asks the app's shortcut screen for a shortcut
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(main.getPackageName());
        ResolveInfo picker = main.getPackageManager().queryIntentActivities(create, 0).get(0);
        create.setClassName(picker.activityInfo.packageName, picker.activityInfo.name);
        Activity shortcuts = AppHost.start(create);

        ListView list = shortcuts.findViewById(android.R.id.list);
        int position = positionOf(list, "zhangsan@welbefen.example");
        list.performItemClick(list.getChildAt(position), position, position);

        Intent result = shadowOf(shortcuts).getResultIntent();
        assertEquals("zhangsan@welbefen.example", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Activity folders = AppHost.start(result.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        MailHost.await(() -> AppHost.texts(folders).contains("INBOX"));

        ListView folderList = folders.findViewById(android.R.id.list);
        int inbox = positionOf(folderList, "INBOX");
        folderList.performItemClick(folderList.getChildAt(inbox), inbox, inbox);
        Activity messages = MailHost.next(folders);
        MailHost.await(() -> AppHost.texts(messages).contains("Weekly report"));
    }

    /** Another app's files as its provider hands them out: a name, a size and a type, but no path. */
    public static class SharedFiles extends android.content.ContentProvider {
        static final java.util.Map<Uri, String[]> FILES = new java.util.HashMap<>();

        static Uri add(String authority, String path, String name, String type) {
            Robolectric.setupContentProvider(SharedFiles.class, authority);
            Uri uri = Uri.parse("content://" + authority + "/" + path);
            FILES.put(uri, new String[] {name, type});
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return FILES.get(uri)[1];
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (String column : projection) {
                if (android.provider.OpenableColumns.DISPLAY_NAME.equals(column)) {
                    columns.add(column);
                    values.add(FILES.get(uri)[0]);
                } else if (android.provider.OpenableColumns.SIZE.equals(column)) {
                    columns.add(column);
                    values.add(2048L);
                }
            }
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns.toArray(new String[0]));
            cursor.addRow(values.toArray());
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

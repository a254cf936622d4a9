package com.welbefen.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import android.content.Context;

import com.icegreen.greenmail.store.StoredMessage;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.MessageList;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.mail.ServerSettings;
import com.welbefen.kit.mail.k9.mail.Store;
import com.welbefen.kit.mail.k9.mail.Transport;

import java.time.Duration;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import server.MailArea;
import server.StandInServer;

/**
 * The mail tests' mail server: GreenMail on 127.0.0.1 at the IMAP, POP3 and SMTP ports the stand-in
 * server's mail.json names for the mail domain, holding the seeded mailboxes and their messages.
 */
public class MailHost {
    final GreenMail greenMail;
    final JSONObject mailServer;
    private final List<TlsFront> tlsFronts = new java.util.ArrayList<>();

    private MailHost(StandInServer server) throws Exception {
        JSONObject seed = server.area(MailArea.class).seed();
        mailServer = seed.getJSONArray("servers").getJSONObject(0);
        List<ServerSetup> setups = new java.util.ArrayList<>();
        // The SSL fronts forward to the first server's plain ports, so the first entry in servers
        // must have mailbox_ssl 0.
        JSONObject plain = seed.getJSONArray("servers").getJSONObject(0);
        for (Object o : seed.getJSONArray("servers")) {
            JSONObject domain = (JSONObject) o;
            if (domain.getIntValue("mailbox_ssl") == 0) {
                setups.add(new ServerSetup(domain.getIntValue("mailbox_port"), "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
                setups.add(new ServerSetup(domain.getIntValue("pop3_port"), "127.0.0.1", ServerSetup.PROTOCOL_POP3));
                setups.add(new ServerSetup(domain.getIntValue("smtp_port"), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            } else {
                // SSL servers: TLS (the test key pair, which no one has signed) in front of the plain ones
                tlsFronts.add(new TlsFront(domain.getIntValue("mailbox_port"), plain.getIntValue("mailbox_port")));
                tlsFronts.add(new TlsFront(domain.getIntValue("smtp_port"), plain.getIntValue("smtp_port")));
            }
        }
        greenMail = new GreenMail(setups.toArray(new ServerSetup[0]));
        // The servers must be running before users are created and mail is delivered.
        greenMail.start();
        for (Object o : seed.getJSONArray("mailboxes")) {
            JSONObject box = (JSONObject) o;
            GreenMailUser user = greenMail.setUser(box.getString("email"), box.getString("login"), box.getString("password"));
            // Messages are dated from an hour ago, one minute apart. The increment runs before
            // first use, so the first is 59 minutes old and the second 58. Sixty messages would
            // reach the present.
            long time = System.currentTimeMillis() - 3600_000L;
            for (Object m : box.getJSONArray("messages")) {
                JSONObject message = (JSONObject) m;
                user.deliver(message(message.getString("from"), box.getString("email"), message.getString("subject"),
                        message.getString("text"), message.getJSONObject("attachment"), new java.util.Date(time += 60_000L)));
            }
        }
    }

    /** Starts the mail server with the seeded mailboxes. */
    public static MailHost start(StandInServer server) throws Exception {
        return new MailHost(server);
    }

    public void stop() throws Exception {
        for (TlsFront front : tlsFronts) {
            front.close();
        }
        greenMail.stop();
    }

    /** Delivers a new message to a mailbox, as another sender would. */
    public void deliver(String to, String from, String subject, String text) throws Exception {
        // The recipient must be a seeded mailbox; an unknown address has no user to deliver to.
        greenMail.getUserManager().getUserByEmail(to).deliver(message(from, to, subject, text, null, new java.util.Date()));
    }

    static MimeMessage message(String from, String to, String subject, String text, JSONObject attachment,
                               java.util.Date date) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(from);
        message.setRecipients(javax.mail.Message.RecipientType.TO, to);
        message.setSubject(subject);
        message.setSentDate(date);
        if (attachment == null) {
            message.setText(text);
        } else {
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setText(text);
            multipart.addBodyPart(body);
            MimeBodyPart file = new MimeBodyPart();
            file.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getString("text"), attachment.getString("type"))));
            file.setFileName(attachment.getString("name"));
            file.setDisposition(MimeBodyPart.ATTACHMENT);
            multipart.addBodyPart(file);
            message.setContent(multipart);
        }
        // Fills in the generated headers before the message is handed to the server.
        message.saveChanges();
        return message;
    }

    /** Runs the main thread's work, its clock moving on, until the activity starts another; starts it. */
    public static Activity next(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        AppHost.await(() -> {
            // Each poll moves the main thread's clock on 100 ms, so work posted with a delay also
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            started[0] = shadowOf(from).getNextStartedActivity();
            return started[0] != null;
        });
        return AppHost.start(started[0]);
    }

    /**
     * The account as the setup screen leaves it (the servers mail.json names for the address, the
     * folders listed and the inbox fetched), for jobs that start with mail set up.
     */
    public Account account(Context context) throws Exception {
        JSONObject box = StandInServer.get().area(MailArea.class).seed().getJSONArray("mailboxes").getJSONObject(0);
        Preferences prefs = Preferences.getPreferences(context);
        Account account = prefs.newAccount();
        account.setEmail(box.getString("email"));
        account.setDescription(box.getString("email"));
        account.setName("Zhang San");
        account.setSentFolderName(context.getString(R.string.mx_mail_special_mailbox_name_sent));
        account.setTrashFolderName(context.getString(R.string.mx_mail_special_mailbox_name_trash));
        account.setDraftsFolderName(context.getString(R.string.mx_mail_special_mailbox_name_drafts));
        // Plain connections to the first server in the list, matching the ports GreenMail serves
        // directly.
        account.setStoreUri(Store.createStoreUri(new ServerSettings("IMAP", mailServer.getString("mailbox"),
                mailServer.getIntValue("mailbox_port"), ConnectionSecurity.NONE, AuthType.PLAIN,
                box.getString("login"), box.getString("password"), null)));
        account.setTransportUri(Transport.createTransportUri(new ServerSettings("SMTP", mailServer.getString("smtp"),
                mailServer.getIntValue("smtp_port"), ConnectionSecurity.NONE, AuthType.PLAIN,
                box.getString("login"), box.getString("password"), null)));
        account.save(prefs);
        MessagingController controller = MessagingController.getInstance(context);
        // The folder list has to exist before the inbox, named by the account, can be
        // synchronised.
        controller.listFoldersSynchronous(account, true, null);
        controller.synchronizeMailbox(account, account.getInboxFolderName(), null, null);
        return account;
    }

    /** The app center's Mail app opened once its licence check passed: the screens up to the inbox. */
    public static MessageList openInbox(Activity main) throws Exception {
        MXMail.getInstance().loadApp(main, MailTest.mailApp(), null);
        // Gives up after five screens, and the cast then throws if the inbox was not reached.
        MessageList inbox = nextUntil(main, MessageList.class);
        await(() -> ((android.widget.ListView) inbox.findViewById(android.R.id.list)).getCount() > 0);
        return inbox;
    }

    /** The stored messages of a mailbox's inbox on the mail server. */
    public List<StoredMessage> inbox(String email) throws Exception {
        GreenMailUser user = greenMail.getUserManager().getUserByEmail(email);
        return greenMail.getManagers().getImapHostManager().getInbox(user).getMessages();
    }

    /** The message the mail server received with that subject. */
    public MimeMessage received(String subject) throws Exception {
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            if (subject.equals(m.getSubject())) {
                return m;
            }
        }
        // Only the first message with that subject is returned; no match fails the test.
        throw new AssertionError("the mail server received no message \"" + subject + "\"");
    }

    /** The texts a view (e.g. a list row) holds. */
    public static String textOf(android.view.View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            // Depth first, one line per TextView, so the output keeps the on-screen order of the
            // view tree.
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(textOf(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Runs the main thread's work, its clock moving on, until the activity starts another; its intent. */
    public static Intent nextIntent(Activity from) {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the services the app started, as the system would. */
    public static void runStartedServices(Activity from) {
        Intent service;
        // Runs until the queue is empty, so services started by a service that just ran are run
        // too.
        while ((service = shadowOf(from.getApplication()).getNextStartedService()) != null) {
            Class<? extends android.app.Service> type;
            try {
                // The intent must name its component. An implicit service intent fails here.
                type = Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Create, then one start with flags 0 and start id 1.
            org.robolectric.Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
    }

    /** Follows the screens the activity starts, one after the other, to the first of that class. */
    public static <T extends Activity> T nextUntil(Activity from, Class<T> screen) throws Exception {
        Activity at = from;
        for (int i = 0; i < 5 && !screen.isInstance(at); i++) {
            at = next(at);
        }
        return screen.cast(at);
    }

    /** Runs the main thread's work, its clock moving on, until the condition holds. */
    public static void await(java.util.function.BooleanSupplier condition) {
        AppHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** A TLS server on a port handing each connection on to a plain server's port. */
    static final class TlsFront extends Thread {
        private final javax.net.ssl.SSLServerSocket socket;
        private final int target;

        TlsFront(int port, int target) throws Exception {
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream("src/test/resources/tls/localhost.p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            javax.net.ssl.KeyManagerFactory factory = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "changeit".toCharArray());
            javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
            // No trust managers: the front presents the test key and does not ask clients for
            // certificates.
            context.init(factory.getKeyManagers(), null, null);
            socket = (javax.net.ssl.SSLServerSocket) context.getServerSocketFactory()
                    .createServerSocket(port, 5, java.net.InetAddress.getByName("127.0.0.1"));
            this.target = target;
            // Daemon, so a front left open does not keep the JVM running.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // accept throws once close() shuts the socket, which ends this loop.
                    java.net.Socket client = socket.accept();
                    java.net.Socket server = new java.net.Socket("127.0.0.1", target);
                    // One thread per direction, so the accept loop is free for the next connection
                    // at once.
                    pump(client, server);
                    pump(server, client);
                }
            } catch (java.io.IOException closed) {
                // the front was closed
            }
        }

        private static void pump(java.net.Socket from, java.net.Socket to) {
            Thread t = new Thread(() -> {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (java.io.IOException e) {
                    // one side went away
                } finally {
                    try {
                        // Closing both sockets when one direction ends also ends the other
                        // direction's pump.
                        from.close();
                        to.close();
                    } catch (java.io.IOException e) {
                        // already closed
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        void close() throws java.io.IOException {
            socket.close();
        }
    }
}

package com.welbefen.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.time.Duration;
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

    private MailHost(StandInServer server) throws Exception {
        JSONObject seed = server.area(MailArea.class).seed();
        mailServer = seed.getJSONArray("servers").getJSONObject(0);
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(mailServer.getIntValue("mailbox_port"), "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(mailServer.getIntValue("pop3_port"), "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(mailServer.getIntValue("smtp_port"), "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        greenMail.start();
        for (Object o : seed.getJSONArray("mailboxes")) {
            JSONObject box = (JSONObject) o;
            GreenMailUser user = greenMail.setUser(box.getString("email"), box.getString("login"), box.getString("password"));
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

    public void stop() {
        greenMail.stop();
    }

    /** Delivers a new message to a mailbox, as another sender would. */
    public void deliver(String to, String from, String subject, String text) throws Exception {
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
        message.saveChanges();
        return message;
    }

    /** Runs the main thread's work, its clock moving on, until the activity starts another; starts it. */
    public static Activity next(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        AppHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            started[0] = shadowOf(from).getNextStartedActivity();
            return started[0] != null;
        });
        return AppHost.start(started[0]);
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
}

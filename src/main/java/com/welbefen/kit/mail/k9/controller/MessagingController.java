/*
 * Keeps one process-wide controller, tied to the application context, that links an account's
 * remote store, local store and SMTP transport. Folder listing and mailbox sync run on the
 * caller's thread, which lets the setup check and checkMail share them. checkMail, attachment
 * loading, sending and server flag changes go to a single-thread executor, so they run one at a
 * time in the order submitted. Certificate failures in background work post a notification, which
 * AccountSetupCheckSettings clears when it checks that direction again.
 */
package com.welbefen.kit.mail.k9.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.welbefen.kit.R;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupCheckSettings.CheckDirection;
import com.welbefen.kit.mail.k9.mail.CertificateValidationException;
import com.welbefen.kit.mail.k9.mail.Folder;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.Part;
import com.welbefen.kit.mail.k9.mail.Transport;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.mail.store.RemoteStore;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

/**
 * Moves mail between the servers and the local store: lists folders, brings a folder's newest
 * messages down, fetches attachments and sends messages. The synchronous methods work on the
 * caller's thread; the others queue the work on one background thread. Results go to the
 * listener passed in and to every listener added with {@link #addListener}.
 */
public class MessagingController {
    /** UIDs of messages made on this device (sent copies) start with this. */
    public static final String LOCAL_UID_PREFIX = "local:";

    /** How many of a folder's newest messages are kept on the device. */
    private static final int SYNC_WINDOW = 25;

    /**
     * Channel id for the certificate notification. On Android O and later the channel is created
     * before each post.
     */
    private static final String NOTIFICATION_CHANNEL = "mx_mail";

    /**
     * Shared instance, replaced by getInstance when the caller's application context differs from
     * the stored one.
     */
    private static MessagingController sInstance;

    private final Context mContext;
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while a queued task
     * iterates over them.
     */
    private final Set<MessagingListener> mListeners = new CopyOnWriteArraySet<MessagingListener>();
    /**
     * A single worker thread, so queued tasks never overlap; for example, a send and a later flag
     * change run strictly one after the other.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private MessagingController(Context context) {
        // The application context is kept when there is one, so the static instance does not keep
        // an activity alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized MessagingController getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new MessagingController(context);
        }
        return sInstance;
    }

    public void addListener(MessagingListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(MessagingListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Takes a snapshot of the registered listeners plus this call's listener. Because it is a
     * HashSet, a listener that is both registered and passed in is called only once.
     */
    private Set<MessagingListener> listeners(MessagingListener listener) {
        Set<MessagingListener> all = new HashSet<MessagingListener>(mListeners);
        if (listener != null) {
            all.add(listener);
        }
        return all;
    }

    /**
     * Tells the listeners that the account changed.
     */
    public void notifyAccountChanged(Context context, Account account) {
        // Only registered listeners hear about this; no per-call listener is involved.
        for (MessagingListener l : mListeners) {
            l.accountChanged(context, account);
        }
    }

    /**
     * Brings the local folders in line with the server's: missing ones are made, ones gone from the
     * server are removed (the account's drafts, sent and trash folders stay).
     */
    public void listFoldersSynchronous(Account account, boolean refreshRemote, MessagingListener listener) {
        // A MessagingException here is only logged, and listFoldersFinished is still sent
        // afterwards.
        try {
            LocalStore localStore = account.getLocalStore();
            if (refreshRemote) {
                Set<String> remoteNames = new HashSet<String>();
                // Each server folder name is recorded, and the local folder of the same name is
                // opened read-write; that open is the step the method relies on to create a
                // missing local folder.
                for (Folder folder : account.getRemoteStore().getPersonalNamespaces(false)) {
                    remoteNames.add(folder.getName());
                    localStore.getFolder(folder.getName()).open(Folder.OPEN_MODE_RW);
                }
                for (LocalStore.LocalFolder folder : localStore.getPersonalNamespaces(false)) {
                    String name = folder.getName();
                    // A local folder is deleted only when the server lacks it and it is not the
                    // drafts, sent, trash or outbox folder. For example, with server folders INBOX
                    // and Archive, a local Old is deleted while Sent stays.
                    if (!remoteNames.contains(name) && !name.equals(account.getDraftsFolderName())
                            && !name.equals(account.getSentFolderName()) && !name.equals(account.getTrashFolderName())
                            && !name.equals(Account.OUTBOX)) {
                        folder.delete();
                    }
                }
            }
            // The inbox is opened even without a refresh, so it exists locally for a sync that
            // follows.
            localStore.getFolder(account.getInboxFolderName()).open(Folder.OPEN_MODE_RW);
        } catch (MessagingException e) {
            MXLog.e("MXMail", "Unable to list folders", e);
        }
        for (MessagingListener l : listeners(listener)) {
            l.listFoldersFinished(account);
        }
    }

    /**
     * Brings the folder's newest messages down from the server, updates the flags of those already
     * here and removes local messages the server no longer has. Failures go to the listeners'
     * synchronizeMailboxFailed.
     *
     * @param providedRemoteFolder an open server folder to use, or null to open one
     */
    public void synchronizeMailbox(Account account, String folder, MessagingListener listener, Folder providedRemoteFolder) {
        // Declared outside the try so that finally can close a folder this method opened.
        RemoteStore.RemoteFolder remote = null;
        try {
            LocalStore.LocalFolder local = account.getLocalStore().getFolder(folder);
            local.open(Folder.OPEN_MODE_RW);
            // A provided folder is cast to RemoteStore.RemoteFolder; its caller keeps ownership,
            // and finally leaves it open.
            remote = providedRemoteFolder != null ? (RemoteStore.RemoteFolder) providedRemoteFolder
                    : ((RemoteStore) account.getRemoteStore()).getFolder(folder);
            remote.open(Folder.OPEN_MODE_RO);
            // Every server message is read, and remoteUids keeps the same order, so index i in
            // both lists refers to the same message.
            javax.mail.Message[] messages = remote.getMessages();
            List<String> remoteUids = new ArrayList<String>();
            for (javax.mail.Message m : messages) {
                remoteUids.add(remote.getUid(m));
            }
            Set<String> localUids = local.getUids();
            for (String uid : localUids) {
                // Local messages the server lacks are destroyed, except those whose UID has
                // LOCAL_UID_PREFIX; this keeps the sent copies stored by sendMessage.
                if (!remoteUids.contains(uid) && !uid.startsWith(LOCAL_UID_PREFIX)) {
                    local.destroyMessage(uid);
                }
            }
            // Flags of messages already stored are copied only from folders that implement
            // UIDFolder; other folders keep their local flags.
            boolean serverFlags = remote.getMailFolder() instanceof javax.mail.UIDFolder;
            int newMessages = 0;
            // Only the last SYNC_WINDOW messages are stored or updated. With 40 messages the loop
            // covers indexes 15 to 39, and with 10 it covers all of them. Older messages already
            // stored stay, because their UIDs are still in remoteUids.
            for (int i = Math.max(0, messages.length - SYNC_WINDOW); i < messages.length; i++) {
                javax.mail.Message m = messages[i];
                String uid = remoteUids.get(i);
                Flags flags = m.getFlags();
                // Only newly stored messages without SEEN are counted as new; for example, 3
                // stored with 1 of them read gives 2.
                if (!localUids.contains(uid)) {
                    local.storeMessage(uid, m);
                    if (!flags.contains(Flags.Flag.SEEN)) {
                        newMessages++;
                    }
                } else if (serverFlags) {
                    local.setFlags(uid, flags.contains(Flags.Flag.SEEN), flags.contains(Flags.Flag.FLAGGED),
                            flags.contains(Flags.Flag.ANSWERED));
                }
            }
            // Reached only when no exception was thrown above, so a failed sync leaves the
            // last-checked time unchanged.
            local.setLastChecked(System.currentTimeMillis());
            for (MessagingListener l : listeners(listener)) {
                // The total passed is the number of messages on the server, not the number stored.
                l.synchronizeMailboxFinished(account, folder, messages.length, newMessages);
            }
        } catch (CertificateValidationException e) {
            // A certificate failure also posts the incoming-direction notification and is then
            // reported like the other failures.
            notifyCertificateError(account, CheckDirection.INCOMING);
            failed(account, folder, listener, e);
        } catch (MessagingException | javax.mail.MessagingException e) {
            failed(account, folder, listener, e);
        } finally {
            if (remote != null && providedRemoteFolder == null) {
                remote.close();
            }
        }
    }

    /**
     * Logs the error and passes its message text, which may be null, to each listener.
     */
    private void failed(Account account, String folder, MessagingListener listener, Exception e) {
        MXLog.e("MXMail", "Unable to synchronize folder " + folder, e);
        for (MessagingListener l : listeners(listener)) {
            l.synchronizeMailboxFailed(account, folder, e.getMessage());
        }
    }

    /**
     * In the background: synchronizes the inbox of the account, or of every enabled account when
     * it is null.
     */
    public void checkMail(final Account account, final MessagingListener listener) {
        // Queued on the single worker, so repeated calls wait their turn instead of running at
        // once.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<Account> accounts = new ArrayList<Account>();
                // A null account means every account from Preferences. Each account is synced only
                // when it is enabled and available, and a messaging failure in one account does
                // not stop the rest.
                if (account != null) {
                    accounts.add(account);
                } else {
                    for (Account a : Preferences.getPreferences(mContext).getAccounts()) {
                        accounts.add(a);
                    }
                }
                for (Account a : accounts) {
                    if (a.isEnabled() && a.isAvailable(mContext)) {
                        synchronizeMailbox(a, a.getInboxFolderName(), listener, null);
                    }
                }
                // checkMailFinished receives the argument as given, so it is null after a check of
                // all accounts.
                for (MessagingListener l : listeners(listener)) {
                    l.checkMailFinished(account);
                }
            }
        });
    }

    /**
     * In the background: makes sure the attachment's content is on the device, fetching the
     * message from the server again when its file is missing.
     */
    public void loadAttachment(final Account account, final Message message, final Part part, final Object tag,
            final MessagingListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RemoteStore.RemoteFolder remote = null;
                try {
                    LocalStore localStore = account.getLocalStore();
                    // The part must be a LocalStore.LocalAttachmentBodyPart. Any other type throws
                    // ClassCastException, which the RuntimeException catch reports through
                    // loadAttachmentFailed.
                    long id = ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId();
                    // The server is contacted only when the attachment's file is absent. The
                    // message is then looked up by UID in the server folder of the same name, and
                    // its attachments are refilled from it.
                    if (!localStore.getAttachmentFile(id).exists()) {
                        remote = ((RemoteStore) account.getRemoteStore()).getFolder(message.getFolder().getName());
                        remote.open(Folder.OPEN_MODE_RO);
                        javax.mail.Message source = remote.getMailMessage(message.getUid());
                        // A message the server no longer has is turned into a MessagingException
                        // and reported like any other failure.
                        if (source == null) {
                            throw new MessagingException("The message is no longer on the server");
                        }
                        ((LocalStore.LocalFolder) message.getFolder()).refillAttachments(message.getUid(), source);
                    }
                    for (MessagingListener l : listeners(listener)) {
                        l.loadAttachmentFinished(account, message, part, tag);
                    }
                } catch (MessagingException | RuntimeException e) {
                    MXLog.e("MXMail", "Unable to load attachment", e);
                    for (MessagingListener l : listeners(listener)) {
                        l.loadAttachmentFailed(account, message, part, tag, e.getMessage());
                    }
                } finally {
                    if (remote != null) {
                        remote.close();
                    }
                }
            }
        });
    }

    /**
     * In the background: sends the message through the account's SMTP server and keeps a copy in
     * the account's sent folder.
     */
    public void sendMessage(final Account account, final MimeMessage message, final MessagingListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null if getInstance throws, so finally closes only a transport that was
                // created.
                Transport transport = null;
                try {
                    transport = Transport.getInstance(account, mContext);
                    transport.sendMessage(message);
                    // A sent copy is stored only when the account has a sent folder. It is marked
                    // SEEN and given a fresh local UID, so synchronizeMailbox keeps it and
                    // changeOnServer skips it.
                    if (account.getSentFolderName() != null) {
                        message.setFlag(Flags.Flag.SEEN, true);
                        account.getLocalStore().getFolder(account.getSentFolderName())
                                .storeMessage(LOCAL_UID_PREFIX + UUID.randomUUID(), message);
                    }
                    for (MessagingListener l : listeners(listener)) {
                        l.messageSent(account);
                    }
                } catch (MessagingException | javax.mail.MessagingException e) {
                    MXLog.e("MXMail", "Unable to send message", e);
                    // Posts the outgoing-direction notification, which AccountSetupCheckSettings
                    // clears when it checks outgoing settings again.
                    if (e instanceof CertificateValidationException) {
                        notifyCertificateError(account, CheckDirection.OUTGOING);
                    }
                    for (MessagingListener l : listeners(listener)) {
                        l.sendMessageFailed(account, e);
                    }
                } finally {
                    if (transport != null) {
                        transport.close();
                    }
                }
            }
        });
    }

    /**
     * Marks the message read (or unread) here at once and on an IMAP server in the background.
     */
    public void setMessageRead(Account account, LocalStore.LocalMessage message, boolean read) throws MessagingException {
        // The local change happens on the caller's thread and can throw to the caller; the server
        // change is queued, and its errors are only logged.
        message.setRead(read);
        changeOnServer(account, message, Flags.Flag.SEEN, read);
    }

    /**
     * Removes the message here at once and from the server in the background.
     */
    public void deleteMessage(Account account, LocalStore.LocalMessage message) throws MessagingException {
        ((LocalStore.LocalFolder) message.getFolder()).destroyMessage(message.getUid());
        // The local copy is destroyed first; the queued task later needs only the message's UID
        // and folder name.
        changeOnServer(account, message, Flags.Flag.DELETED, true);
    }

    private void changeOnServer(final Account account, final Message message, final Flags.Flag flag, final boolean set) {
        // A message with a local UID exists only on the device, so the server is not contacted.
        if (message.getUid().startsWith(LOCAL_UID_PREFIX)) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RemoteStore.RemoteFolder remote = null;
                try {
                    remote = ((RemoteStore) account.getRemoteStore()).getFolder(message.getFolder().getName());
                    remote.open(Folder.OPEN_MODE_RW);
                    // Read-state changes are skipped on folders without UIDFolder, which matches
                    // synchronizeMailbox copying flags only from such folders. Deletes go ahead on
                    // any folder.
                    if (flag != Flags.Flag.DELETED && !(remote.getMailFolder() instanceof javax.mail.UIDFolder)) {
                        return;
                    }
                    javax.mail.Message m = remote.getMailMessage(message.getUid());
                    if (m != null) {
                        m.setFlag(flag, set);
                        if (flag == Flags.Flag.DELETED) {
                            // Closing with expunge set to true makes the server remove the message
                            // marked DELETED; remote.close in finally still runs.
                            remote.getMailFolder().close(true);
                        }
                    }
                } catch (MessagingException | javax.mail.MessagingException e) {
                    MXLog.e("MXMail", "Unable to change message on the server", e);
                } finally {
                    if (remote != null) {
                        remote.close();
                    }
                }
            }
        });
    }

    private int certificateNotificationId(Account account, CheckDirection direction) {
        // Hashes the account UUID, the word certificate and the direction name. Each account
        // therefore has one notification slot per direction, so a new post replaces the old one,
        // and clearing can rebuild the same id.
        return (account.getUuid() + "certificate" + direction).hashCode();
    }

    /**
     * Shows that the server's certificate was refused while the app worked in the background.
     */
    private void notifyCertificateError(Account account, CheckDirection direction) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from Android O on. Creating a channel with an existing id
        // does not add a second one, so it is done before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    mContext.getString(R.string.mx_mail_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(R.drawable.mx_mail_k9_icon)
                .setContentTitle(mContext.getString(R.string.mx_mail_notification_certificate_error_title))
                .setContentText(account.getDescription() != null ? account.getDescription() : account.getEmail())
                .setAutoCancel(true);
        nm.notify(certificateNotificationId(account, direction), builder.build());
    }

    /**
     * Removes the notification of a refused server certificate for this account and direction.
     */
    public void clearCertificateErrorNotifications(Context context, Account account, CheckDirection direction) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(certificateNotificationId(account, direction));
    }

    /**
     * Removes every notification of this account (it is being removed).
     */
    public void notifyAccountCancel(Context context, Account account) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(newMailNotificationId(account));
        // Cancels the new-mail slot and both certificate slots, using the same ids that
        // newMailNotificationId and certificateNotificationId produce.
        for (CheckDirection direction : CheckDirection.values()) {
            nm.cancel(certificateNotificationId(account, direction));
        }
    }

    /**
     * The id of the account's new-mail notification.
     */
    public static int newMailNotificationId(Account account) {
        // Uses the same string-hash scheme as certificateNotificationId, with a different suffix,
        // so the two kinds of notification use separate ids.
        return (account.getUuid() + "newMail").hashCode();
    }
}

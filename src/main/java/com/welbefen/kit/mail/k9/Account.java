/*
 * Holds one mail account's settings in memory and persists them in the shared preferences that
 * Preferences owns. The first constructor creates a new account with a random UUID and the default
 * storage provider. The second loads every field from stored keys, falling back to the same
 * defaults. save writes all fields back, passes the editor to Preferences, then commits once.
 * Accepted server certificates and compression flags are stored under the same UUID prefix, so
 * delete removes them along with the settings. The mutable getters, the setters and save are all
 * synchronized on the account.
 */
package com.welbefen.kit.mail.k9;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.welbefen.kit.mail.k9.activity.setup.AccountSetupCheckSettings.CheckDirection;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.ServerSettings;
import com.welbefen.kit.mail.k9.mail.Store;
import com.welbefen.kit.mail.k9.mail.Transport;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.mail.store.StorageManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

/**
 * One mail account: who the user is, where the incoming and outgoing servers are (as store and
 * transport URIs carrying the credentials), the names of the special folders and the checking and
 * notification settings. Kept by {@link Preferences} under keys "UUID.setting".
 */
public class Account implements BaseAccount {
    /**
     * Delete policies are stored as plain ints; only these two values are named here.
     */
    public static final int DELETE_POLICY_NEVER = 0;
    public static final int DELETE_POLICY_ON_DELETE = 2;

    public static final String INBOX = "INBOX";
    /** The local folder holding messages waiting to be sent. */
    public static final String OUTBOX = "K9MAIL_INTERNAL_OUTBOX";

    public enum FolderMode {
        NONE, ALL
    }

    private final Preferences mPreferences;
    private final String mUuid;
    private String mName;
    private String mEmail;
    private String mDescription;
    private String mStoreUri;
    private String mTransportUri;
    private String mInboxFolderName = INBOX;
    private String mAutoExpandFolderName = INBOX;
    private String mDraftsFolderName;
    private String mSentFolderName;
    private String mTrashFolderName;
    private String mDeleteFolderName;
    private String mArchiveFolderName;
    private String mSpamFolderName;
    /**
     * These field defaults match the fallbacks the loading constructor uses. A missing key
     * therefore reads as a new account's value: INBOX for both folders, never delete, enabled,
     * notify, 15 minutes and no push.
     */
    private int mDeletePolicy = DELETE_POLICY_NEVER;
    private boolean mEnabled = true;
    private boolean mNotifyNewMail = true;
    private int mAutomaticCheckIntervalMinutes = 15;
    private FolderMode mFolderPushMode = FolderMode.NONE;
    private String mLocalStorageProviderId;
    private boolean mBelongToCertificateAccount;

    Account(Preferences preferences) {
        mPreferences = preferences;
        // A fresh random UUID gives the new account its own key prefix.
        mUuid = UUID.randomUUID().toString();
        // A new account starts on the storage provider that StorageManager reports as the default.
        mLocalStorageProviderId = StorageManager.getInstance(preferences.getContext()).getDefaultProviderId();
    }

    Account(Preferences preferences, String uuid) {
        mPreferences = preferences;
        mUuid = uuid;
        SharedPreferences storage = preferences.getPreferences();
        // Every key is the UUID plus "." plus the setting name. For example, for the UUID "abc"
        // the name is read from "abc.name".
        String p = uuid + ".";
        mName = storage.getString(p + "name", null);
        mEmail = storage.getString(p + "email", null);
        mDescription = storage.getString(p + "description", null);
        mStoreUri = storage.getString(p + "storeUri", null);
        mTransportUri = storage.getString(p + "transportUri", null);
        mInboxFolderName = storage.getString(p + "inboxFolderName", INBOX);
        mAutoExpandFolderName = storage.getString(p + "autoExpandFolderName", INBOX);
        mDraftsFolderName = storage.getString(p + "draftsFolderName", null);
        mSentFolderName = storage.getString(p + "sentFolderName", null);
        mTrashFolderName = storage.getString(p + "trashFolderName", null);
        mDeleteFolderName = storage.getString(p + "deleteFolderName", null);
        mArchiveFolderName = storage.getString(p + "archiveFolderName", null);
        mSpamFolderName = storage.getString(p + "spamFolderName", null);
        mDeletePolicy = storage.getInt(p + "deletePolicy", DELETE_POLICY_NEVER);
        mEnabled = storage.getBoolean(p + "enabled", true);
        mNotifyNewMail = storage.getBoolean(p + "notifyNewMail", true);
        mAutomaticCheckIntervalMinutes = storage.getInt(p + "automaticCheckIntervalMinutes", 15);
        // valueOf throws IllegalArgumentException for a string that is not a FolderMode name, so
        // only "NONE" or "ALL", as save writes them, load.
        mFolderPushMode = FolderMode.valueOf(storage.getString(p + "folderPushMode", FolderMode.NONE.name()));
        mLocalStorageProviderId = storage.getString(p + "localStorageProvider",
                StorageManager.getInstance(preferences.getContext()).getDefaultProviderId());
        mBelongToCertificateAccount = storage.getBoolean(p + "belongToCertificateAccount", false);
    }

    /**
     * Stores every setting and adds the account to the saved accounts.
     */
    public synchronized void save(Preferences preferences) {
        // This uses the Preferences passed in, not the one captured at construction.
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        String p = mUuid + ".";
        editor.putString(p + "name", mName);
        editor.putString(p + "email", mEmail);
        editor.putString(p + "description", mDescription);
        editor.putString(p + "storeUri", mStoreUri);
        editor.putString(p + "transportUri", mTransportUri);
        editor.putString(p + "inboxFolderName", mInboxFolderName);
        editor.putString(p + "autoExpandFolderName", mAutoExpandFolderName);
        editor.putString(p + "draftsFolderName", mDraftsFolderName);
        editor.putString(p + "sentFolderName", mSentFolderName);
        editor.putString(p + "trashFolderName", mTrashFolderName);
        editor.putString(p + "deleteFolderName", mDeleteFolderName);
        editor.putString(p + "archiveFolderName", mArchiveFolderName);
        editor.putString(p + "spamFolderName", mSpamFolderName);
        editor.putInt(p + "deletePolicy", mDeletePolicy);
        editor.putBoolean(p + "enabled", mEnabled);
        editor.putBoolean(p + "notifyNewMail", mNotifyNewMail);
        editor.putInt(p + "automaticCheckIntervalMinutes", mAutomaticCheckIntervalMinutes);
        editor.putString(p + "folderPushMode", mFolderPushMode.name());
        editor.putString(p + "localStorageProvider", mLocalStorageProviderId);
        editor.putBoolean(p + "belongToCertificateAccount", mBelongToCertificateAccount);
        // accountSaved gets the same editor before the single commit, so its entries are written
        // together with the settings.
        preferences.accountSaved(this, editor);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Removes every stored key of this account (settings and accepted certificates).
     */
    void delete(SharedPreferences storage, SharedPreferences.Editor editor) {
        // Every stored key is scanned. The trailing "." keeps this account's prefix from matching
        // a longer UUID that merely starts with the same text. Certificate and compression keys
        // share the prefix and are removed too. Only the editor is filled here; the caller
        // commits.
        for (String key : storage.getAll().keySet()) {
            if (key.startsWith(mUuid + ".")) {
                editor.remove(key);
            }
        }
    }

    /**
     * This getter is not synchronized because mUuid is final and set in the constructor.
     */
    public String getUuid() {
        return mUuid;
    }

    public synchronized String getName() {
        return mName;
    }

    public synchronized void setName(String name) {
        mName = name;
    }

    public synchronized String getEmail() {
        return mEmail;
    }

    public synchronized void setEmail(String email) {
        mEmail = email;
    }

    public synchronized String getDescription() {
        return mDescription;
    }

    public synchronized void setDescription(String description) {
        mDescription = description;
    }

    public synchronized String getStoreUri() {
        return mStoreUri;
    }

    public synchronized void setStoreUri(String storeUri) {
        mStoreUri = storeUri;
    }

    public synchronized String getTransportUri() {
        return mTransportUri;
    }

    public synchronized void setTransportUri(String transportUri) {
        mTransportUri = transportUri;
    }

    public synchronized String getInboxFolderName() {
        return mInboxFolderName;
    }

    /**
     * The folder opened first; "-NONE-" opens the folder list instead.
     */
    public synchronized String getAutoExpandFolderName() {
        return mAutoExpandFolderName;
    }

    public synchronized String getDraftsFolderName() {
        return mDraftsFolderName;
    }

    public synchronized void setDraftsFolderName(String name) {
        mDraftsFolderName = name;
    }

    public synchronized String getSentFolderName() {
        return mSentFolderName;
    }

    public synchronized void setSentFolderName(String name) {
        mSentFolderName = name;
    }

    public synchronized String getTrashFolderName() {
        return mTrashFolderName;
    }

    public synchronized void setTrashFolderName(String name) {
        mTrashFolderName = name;
    }

    public synchronized void setDeleteFolderName(String name) {
        mDeleteFolderName = name;
    }

    public synchronized void setArchiveFolderName(String name) {
        mArchiveFolderName = name;
    }

    public synchronized void setSpamFolderName(String name) {
        mSpamFolderName = name;
    }

    public synchronized int getDeletePolicy() {
        return mDeletePolicy;
    }

    public synchronized void setDeletePolicy(int deletePolicy) {
        mDeletePolicy = deletePolicy;
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    public synchronized boolean isNotifyNewMail() {
        return mNotifyNewMail;
    }

    public synchronized void setNotifyNewMail(boolean notifyNewMail) {
        mNotifyNewMail = notifyNewMail;
    }

    /**
     * Minutes between automatic checks; -1 means never.
     */
    public synchronized int getAutomaticCheckIntervalMinutes() {
        return mAutomaticCheckIntervalMinutes;
    }

    public synchronized void setAutomaticCheckIntervalMinutes(int minutes) {
        mAutomaticCheckIntervalMinutes = minutes;
    }

    public synchronized FolderMode getFolderPushMode() {
        return mFolderPushMode;
    }

    public synchronized String getLocalStorageProviderId() {
        return mLocalStorageProviderId;
    }

    public synchronized boolean isBelongToCertificateAccount() {
        return mBelongToCertificateAccount;
    }

    public synchronized void setBelongToCertificateAccount(boolean belongToCertificateAccount) {
        mBelongToCertificateAccount = belongToCertificateAccount;
    }

    /**
     * Whether the server may compress traffic on this network type ("MOBILE", "WIFI" or
     * "OTHER"); stored at once.
     */
    public void setCompression(String networkType, boolean useCompression) {
        // The key adds the network type, for example "abc.useCompression.WIFI". It is committed at
        // once, outside save.
        mPreferences.getPreferences().edit().putBoolean(mUuid + ".useCompression." + networkType, useCompression).commit();
    }

    public LocalStore getLocalStore() throws MessagingException {
        return LocalStore.getInstance(this, mPreferences.getContext());
    }

    public Store getRemoteStore() throws MessagingException {
        return Store.getRemoteInstance(this);
    }

    /**
     * True when the storage holding this account's messages can be used now.
     */
    public boolean isAvailable(Context context) {
        return StorageManager.getInstance(context).isReady(mLocalStorageProviderId);
    }

    /**
     * Trusts this certificate from now on for the incoming or outgoing server (by host and port),
     * even though it could not be verified.
     */
    public void addCertificate(CheckDirection direction, X509Certificate certificate) throws CertificateException {
        ServerSettings server = serverSettings(direction);
        // serverSettings gives null when the direction's URI cannot be decoded, and that case is
        // reported as a CertificateException.
        if (server == null) {
            throw new CertificateException("No server to trust the certificate for");
        }
        // The certificate is stored as the Base64 of its DER encoding with no line breaks, which
        // getCertificate decodes with the same flag.
        String encoded = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        mPreferences.getPreferences().edit()
                .putString(certificateKey(server.host, Store.getPort(server)), encoded).commit();
    }

    /**
     * Two entries are removed: the certificate for the host and port passed in, and the one for
     * the server currently in the URI. Removing a missing key changes nothing, and an undecodable
     * URI skips the second removal.
     */
    public void deleteCertificate(String newHost, int newPort, CheckDirection direction) {
        ServerSettings server = serverSettings(direction);
        SharedPreferences.Editor editor = mPreferences.getPreferences().edit();
        editor.remove(certificateKey(newHost, newPort));
        if (server != null) {
            editor.remove(certificateKey(server.host, Store.getPort(server)));
        }
        editor.commit();
    }

    /**
     * The certificate the user accepted for this server, or null.
     */
    public X509Certificate getCertificate(String host, int port) {
        String encoded = mPreferences.getPreferences().getString(certificateKey(host, port), null);
        if (encoded == null) {
            // No entry means the user never accepted a certificate for this host and port.
            return null;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
        } catch (CertificateException e) {
            // A stored entry that no longer parses as X.509 is treated the same as no certificate.
            return null;
        }
    }

    private String certificateKey(String host, int port) {
        // For example, the UUID "abc" with host "h" and port 993 gives "abc.certificate.h:993".
        return mUuid + ".certificate." + host + ":" + port;
    }

    private ServerSettings serverSettings(CheckDirection direction) {
        try {
            // INCOMING decodes the store URI; any other direction decodes the transport URI.
            return direction == CheckDirection.INCOMING ? Store.decodeStoreUri(mStoreUri)
                    : Transport.decodeTransportUri(mTransportUri);
        } catch (IllegalArgumentException e) {
            // A URI that cannot be decoded gives null. addCertificate turns that into a
            // CertificateException, and deleteCertificate skips it.
            return null;
        }
    }

    /**
     * Brings the account's entry in the chat list up to date (name, unread count, latest mail).
     */
    public void refreshMXConversation(Context context) {
        MessagingController.getInstance(context).notifyAccountChanged(context, this);
    }

    @Override
    public String toString() {
        // This returns the description when one is set and otherwise the email, which may itself
        // be null.
        return mDescription != null ? mDescription : mEmail;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash use only the UUID, so two instances loaded for the same account
        // act as one key in sets and maps.
        return o instanceof Account && ((Account) o).mUuid.equals(mUuid);
    }

    @Override
    public int hashCode() {
        return mUuid.hashCode();
    }
}

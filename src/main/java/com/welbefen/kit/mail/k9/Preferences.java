package com.welbefen.kit.mail.k9;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mail accounts, kept in one private SharedPreferences file: the saved accounts' UUIDs in
 * order under "accountUuids", the default one under "defaultAccountUuid" and each account's
 * settings under keys starting with its UUID. Accounts are read once and held in memory; an
 * account made by {@link #newAccount()} is known by UUID at once but counts among
 * {@link #getAccounts()} only after it is saved.
 */
public class Preferences {
    private static final String STORAGE_NAME = "mx_mail_preferences";
    static final String ACCOUNT_UUIDS = "accountUuids";
    private static final String DEFAULT_ACCOUNT_UUID = "defaultAccountUuid";

    private static Preferences sPreferences;

    private final Context mContext;
    private final SharedPreferences mStorage;
    private Map<String, Account> mAccounts;

    private Preferences(Context context) {
        // Holds the application context, so the singleton keeps no activity alive. The given
        // context is used only when there is none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mStorage = mContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getPreferences(Context context) {
        // A different application context rebuilds the instance, which drops accounts held in
        // memory, including unsaved ones.
        if (sPreferences == null || sPreferences.mContext != context.getApplicationContext()) {
            sPreferences = new Preferences(context);
        }
        return sPreferences;
    }

    public SharedPreferences getPreferences() {
        return mStorage;
    }

    Context getContext() {
        return mContext;
    }

    private void loadAccounts() {
        if (mAccounts == null) {
            mAccounts = new LinkedHashMap<String, Account>();
            for (String uuid : savedUuids()) {
                mAccounts.put(uuid, new Account(this, uuid));
            }
        }
    }

    List<String> savedUuids() {
        List<String> uuids = new ArrayList<String>();
        // UUIDs are joined with commas. An empty string or empty pieces give no UUIDs, so "" means
        // no accounts.
        String stored = mStorage.getString(ACCOUNT_UUIDS, "");
        for (String uuid : stored.split(",")) {
            if (!TextUtils.isEmpty(uuid)) {
                uuids.add(uuid);
            }
        }
        return uuids;
    }

    /**
     * The saved accounts in the order they were first saved; never null.
     */
    public synchronized Account[] getAccounts() {
        loadAccounts();
        List<Account> saved = new ArrayList<Account>();
        // Walking the stored list keeps the saved order. It also leaves out new accounts held in
        // memory that were never saved.
        for (String uuid : savedUuids()) {
            Account account = mAccounts.get(uuid);
            if (account != null) {
                saved.add(account);
            }
        }
        return saved.toArray(new Account[saved.size()]);
    }

    /**
     * The account with this UUID, saved or still being set up; null when there is none.
     */
    public synchronized Account getAccount(String uuid) {
        if (uuid == null) {
            return null;
        }
        loadAccounts();
        return mAccounts.get(uuid);
    }

    /**
     * The account marked default, else the first saved one; null without saved accounts.
     */
    public synchronized Account getDefaultAccount() {
        Account[] accounts = getAccounts();
        String defaultUuid = mStorage.getString(DEFAULT_ACCOUNT_UUID, null);
        for (Account account : accounts) {
            // With no default stored, defaultUuid is null and equals never matches, so the first
            // account is used.
            if (account.getUuid().equals(defaultUuid)) {
                return account;
            }
        }
        return accounts.length > 0 ? accounts[0] : null;
    }

    public synchronized void setDefaultAccount(Account account) {
        mStorage.edit().putString(DEFAULT_ACCOUNT_UUID, account.getUuid()).commit();
    }

    /**
     * A new account with a fresh UUID and default settings; it is stored by {@link Account#save}.
     */
    public synchronized Account newAccount() {
        loadAccounts();
        Account account = new Account(this);
        // Held in memory so getAccount finds it before it is saved; getAccounts skips it until
        // then.
        mAccounts.put(account.getUuid(), account);
        return account;
    }

    /**
     * Forgets the account and removes its stored settings. A null account is ignored.
     */
    public synchronized void deleteAccount(Account account) {
        if (account == null) {
            return;
        }
        loadAccounts();
        mAccounts.remove(account.getUuid());
        SharedPreferences.Editor editor = mStorage.edit();
        // One editor and one commit, so the settings, the UUID list and the default entry change
        // together.
        account.delete(mStorage, editor);
        List<String> uuids = savedUuids();
        uuids.remove(account.getUuid());
        editor.putString(ACCOUNT_UUIDS, TextUtils.join(",", uuids));
        // Without a stored default, getDefaultAccount falls back to the first remaining account.
        if (account.getUuid().equals(mStorage.getString(DEFAULT_ACCOUNT_UUID, null))) {
            editor.remove(DEFAULT_ACCOUNT_UUID);
        }
        editor.commit();
    }

    /**
     * Drops the accounts held in memory, so the next call reads the stored ones again; accounts
     * that were never saved are gone afterwards.
     */
    public synchronized void resetAccountData() {
        mAccounts = null;
    }

    synchronized void accountSaved(Account account, SharedPreferences.Editor editor) {
        List<String> uuids = savedUuids();
        // Saving again does not repeat the UUID. A new UUID goes last, which gives the first-saved
        // order.
        if (!uuids.contains(account.getUuid())) {
            uuids.add(account.getUuid());
            editor.putString(ACCOUNT_UUIDS, TextUtils.join(",", uuids));
        }
        // The first account saved becomes the default when none is stored.
        if (mStorage.getString(DEFAULT_ACCOUNT_UUID, null) == null) {
            editor.putString(DEFAULT_ACCOUNT_UUID, account.getUuid());
        }
        loadAccounts();
        // Keeps this instance in memory, replacing any copy loaded from storage.
        mAccounts.put(account.getUuid(), account);
    }
}

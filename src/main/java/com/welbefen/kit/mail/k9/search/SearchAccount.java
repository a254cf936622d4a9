/*
 * Builds the two fixed pseudo-accounts that stand beside real accounts. Each wraps a LocalSearch
 * over every account, and the unified inbox adds a condition on the inbox folder. createById turns
 * a stored id back into a new instance. getUuid returns that same id, so code that keys accounts
 * by uuid sees ALL_MESSAGES or UNIFIED_INBOX.
 */
package com.welbefen.kit.mail.k9.search;

import android.content.Context;

import com.welbefen.kit.R;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.BaseAccount;

/**
 * A saved search shown in account lists beside the real accounts: all messages, or the inboxes of
 * all accounts together.
 */
public class SearchAccount implements BaseAccount {
    /**
     * These ids double as the pseudo-accounts' uuids; createById accepts only these two.
     */
    public static final String ALL_MESSAGES = "all_messages";
    public static final String UNIFIED_INBOX = "unified_inbox";

    private final String mId;
    private final LocalSearch mSearch;
    private String mEmail;
    private String mDescription;

    private SearchAccount(String id, LocalSearch search, String description, String email) {
        mId = id;
        mSearch = search;
        mDescription = description;
        mEmail = email;
    }

    /**
     * The title string serves as both the search name and the description, and the detail string
     * fills the email field.
     */
    public static SearchAccount createAllMessagesAccount(Context context) {
        String name = context.getString(R.string.mx_mail_search_all_messages_title);
        LocalSearch search = new LocalSearch(name);
        // ALL_ACCOUNTS makes searchAllAccounts() true for this search.
        search.addAccountUuid(SearchSpecification.ALL_ACCOUNTS);
        return new SearchAccount(ALL_MESSAGES, search, name,
                context.getString(R.string.mx_mail_search_all_messages_detail));
    }

    public static SearchAccount createUnifiedInboxAccount(Context context) {
        String name = context.getString(R.string.mx_mail_integrated_inbox_title);
        LocalSearch search = new LocalSearch(name);
        search.addAccountUuid(SearchSpecification.ALL_ACCOUNTS);
        // This ANDs a FOLDER EQUALS condition, so getRelatedSearch().getFolderName() returns
        // Account.INBOX.
        search.addAllowedFolder(Account.INBOX);
        return new SearchAccount(UNIFIED_INBOX, search, name,
                context.getString(R.string.mx_mail_integrated_inbox_detail));
    }

    /**
     * The special account with this id ({@link #ALL_MESSAGES} or {@link #UNIFIED_INBOX}), or null.
     */
    public static SearchAccount createById(Context context, String id) {
        // Each call builds a new instance and a new search, so setEmail or setDescription on one
        // instance does not affect later ones.
        if (ALL_MESSAGES.equals(id)) {
            return createAllMessagesAccount(context);
        } else if (UNIFIED_INBOX.equals(id)) {
            return createUnifiedInboxAccount(context);
        }
        return null;
    }

    public String getId() {
        return mId;
    }

    public LocalSearch getRelatedSearch() {
        return mSearch;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public void setEmail(String email) {
        mEmail = email;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public String getUuid() {
        return mId;
    }
}

/*
 * Fills a two-line list with accounts each time the screen resumes and passes the tapped entry to
 * the subclass. The same list backs the adapter and the click handler, so a row's position is also
 * its index in that list. Subclasses decide whether the two search entries lead the list and what
 * choosing an entry does.
 */
package com.welbefen.kit.mail.k9.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.BaseAccount;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.search.SearchAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the mail accounts (and, when {@link #displaySpecialAccounts()} says so, the unified inbox
 * and all-messages searches first) for the user to choose one.
 */
public abstract class AccountList extends K9ListActivity {
    /**
     * Backs the adapter directly; it is changed only in onResume, which follows the change with
     * notifyDataSetChanged.
     */
    private final List<BaseAccount> mAccounts = new ArrayList<BaseAccount>();
    private ArrayAdapter<BaseAccount> mAdapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAdapter = new ArrayAdapter<BaseAccount>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mAccounts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                BaseAccount account = getItem(position);
                // The first line shows the description, falling back to the address when the
                // description is null or empty; the second line always shows the address.
                String description = account.getDescription();
                ((TextView) view.findViewById(android.R.id.text1)).setText(
                        description == null || description.isEmpty() ? account.getEmail() : description);
                ((TextView) view.findViewById(android.R.id.text2)).setText(account.getEmail());
                return view;
            }
        };
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt from scratch on every resume so accounts added or deleted on other
        // screens appear; with the special searches on, saved accounts start at position 2.
        mAccounts.clear();
        if (displaySpecialAccounts()) {
            mAccounts.add(SearchAccount.createUnifiedInboxAccount(this));
            mAccounts.add(SearchAccount.createAllMessagesAccount(this));
        }
        Account[] accounts = Preferences.getPreferences(this).getAccounts();
        Collections.addAll(mAccounts, accounts);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        onAccountSelected(mAccounts.get(position));
    }

    /**
     * Whether the special searches are listed too.
     */
    protected abstract boolean displaySpecialAccounts();

    protected abstract void onAccountSelected(BaseAccount account);
}

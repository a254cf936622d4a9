/*
 * Shows one account's folders, found by the UUID in the launching intent, and opens a message list
 * limited to the tapped folder. onCreate closes the screen when the UUID matches no account.
 * Otherwise it starts a background load that first asks the controller for the server's folder
 * list and then reads the local folders with their unread counts. The results are swapped into two
 * parallel lists on the UI thread: labels for display and bare names for the click handler.
 */
package com.welbefen.kit.mail.k9.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.controller.MessagingListener;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.search.LocalSearch;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders of one account with their unread counts; the list is fetched from the server
 * again when the screen opens. Choosing a folder shows its messages.
 */
public class FolderList extends K9ListActivity {
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_FROM_SHORTCUT = "fromShortcut";

    private Account mAccount;
    /**
     * Parallel to mLabels: entry i is the bare name of the folder shown as label i, used to build
     * the search when row i is tapped.
     */
    private final List<String> mFolderNames = new ArrayList<String>();
    private final List<String> mLabels = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    public static void actionHandleAccount(Context context, Account account) {
        context.startActivity(actionHandleAccountIntent(context, account, false));
    }

    /**
     * The intent showing the account's folders; for a launcher shortcut it carries ACTION_MAIN.
     */
    public static Intent actionHandleAccountIntent(Context context, Account account, boolean fromShortcut) {
        Intent intent = new Intent(context, FolderList.class);
        intent.putExtra(EXTRA_ACCOUNT, account.getUuid());
        if (fromShortcut) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra(EXTRA_FROM_SHORTCUT, true);
            // With CLEAR_TOP, if this screen is already in the task, the screens above it are
            // closed instead of another copy being stacked on them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives a null UUID, which getAccount answers with null, so that case also
        // ends here.
        mAccount = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        if (mAccount == null) {
            finish();
            return;
        }
        setTitle(mAccount.getDescription() != null ? mAccount.getDescription() : mAccount.getEmail());
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mLabels);
        setListAdapter(mAdapter);
        loadFolders(true);
    }

    /**
     * Reads the stored folders; with {@code refresh} the server's list is fetched first.
     */
    private void loadFolders(final boolean refresh) {
        // Both the server call and the local store reads happen off the UI thread; only the
        // finished lists are handed back.
        new Thread() {
            @Override
            public void run() {
                if (refresh) {
                    MessagingController.getInstance(getApplication()).listFoldersSynchronous(mAccount, true,
                            new MessagingListener());
                }
                final List<String> names = new ArrayList<String>();
                final List<String> labels = new ArrayList<String>();
                try {
                    for (LocalStore.LocalFolder folder : mAccount.getLocalStore().getPersonalNamespaces(false)) {
                        int unread = folder.getUnreadMessageCount();
                        names.add(folder.getName());
                        // A folder with unread mail gets its count appended, so INBOX with 3
                        // unread shows as "INBOX (3)"; with none it shows the bare name.
                        labels.add(unread > 0 ? folder.getName() + " (" + unread + ")" : folder.getName());
                    }
                } catch (MessagingException e) {
                    // On failure the folders read so far are still shown, possibly none.
                    MXLog.e("MXMail", "Unable to list folders", e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lists behind the adapter are replaced only here on the UI thread,
                        // which keeps names and labels the same length whenever a row can be
                        // tapped.
                        mFolderNames.clear();
                        mFolderNames.addAll(names);
                        mLabels.clear();
                        mLabels.addAll(labels);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String folder = mFolderNames.get(position);
        // The search is restricted to this one folder and this account, so the message list shows
        // only that folder's messages.
        LocalSearch search = new LocalSearch(folder);
        search.addAllowedFolder(folder);
        search.addAccountUuid(mAccount.getUuid());
        MessageList.actionDisplaySearch(this, search, false, false);
    }
}

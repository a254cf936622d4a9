/*
 * Lists official-account owners matching a search condition from the launching intent. In
 * subscribed mode they come from the local database and are sorted; otherwise they come from a
 * server search. searchResult is handed to the adapter and refilled in place before each
 * notifyDataSetChanged. Item clicks index the same list by position. Tapping a subscribed owner
 * opens its conversation, which is loaded locally or requested from the server when absent.
 * Tapping an unsubscribed owner opens its public detail page. search runs at the end of onCreate
 * and again in every onResume, so a first launch searches twice.
 */
package com.welbefen.kit.internal.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.adapter.OcuSearchListAdapter;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.SearchCallBack;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OcuSearchListActivity extends BaseActivity {

    /**
     * Intent extra keys read by handleIntent; a missing subscribed flag defaults to true.
     */
    public static final String OCU_SEARCH_CONDITION_KEY = "ocu_search_condition";
    public static final String OCU_SEARCH_SUBSCRIBES = "ocu_search_subscribed";
    private ImageButton leftBtn = null;
    private TextView title = null;
    private ListView list;
    private OcuSearchListAdapter adapter;
    private List<ConversationOCUOwner> searchResult = new ArrayList<ConversationOCUOwner>();
    private String condition;
    private boolean searchSubscribed = true;
    private ProgressBar firstloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mx_ocu_search_list_layout);
        this.title = (TextView) this.findViewById(R.id.title_name);
        this.leftBtn = (ImageButton) this.findViewById(R.id.title_left_button);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        list = (ListView) findViewById(R.id.list);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        // Must run before the title and adapter are set up, since both read searchSubscribed and
        // condition.
        handleIntent();
        if (searchSubscribed) {
            title.setText(this.getResources().getString(R.string.mx_common_search_subscribed_ocu_tip));
        } else {
            title.setText(this.getResources().getString(R.string.mx_common_search_unsubscribed_ocu_tip));
        }
        adapter = new OcuSearchListAdapter(this, searchResult, condition);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final ConversationOCUOwner owner = searchResult.get(position);
                if (owner == null) {
                    return;
                }
                // Both lookups below need the current identity id, so a click is ignored without a
                // logged-in user and identity.
                UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                if (account == null) {
                    return;
                }
                if (account.getCurrentIdentity() == null) {
                    return;
                }
                if (searchSubscribed) {
                    // Finds an existing local conversation with this owner's public person id
                    // under the current identity.
                    Conversation conversation = DBStoreHelper.getInstance(OcuSearchListActivity.this).queryConversationByInterlocutor(owner
                            .getPublic_person_id(), account.getCurrentIdentity().getId(), null, false);
                    Intent intent = new Intent(OcuSearchListActivity.this, ConversationActivity.class);
                    if (conversation != null) {
                        intent.putExtra("conversation_object", conversation);
                        // Unread state is handled on the intent before it is started.
                        WBSysUtils.handleUnreadMessage(OcuSearchListActivity.this, conversation, intent);
                        startActivity(intent);
                    } else {
                        ConversationService service = new ConversationService();
                        // No local conversation exists yet, so one is requested from the server
                        // for this owner; the same intent is reused once the callback delivers it.
                        service.requestConversationByOcu(owner.getPublic_person_id(), new WBViewCallBack(OcuSearchListActivity.this, true, getResources()
                                .getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                            @Override
                            public void success(Object result) {

                                Conversation conversation = (Conversation) result;
                                // A null result opens nothing; failure only runs the base
                                // callback's handling.
                                if (conversation == null) {
                                    return;
                                }
                                conversation.setDraft("true");
                                intent.putExtra("conversation_object", conversation);
                                OcuSearchListActivity.this.startActivity(intent);
                            }

                            @Override
                            public void failure(MXError error) {

                                super.failure(error);
                            }
                        });
                    }
                } else {
                    // Unsubscribed owners have no conversation to open, so only their public
                    // detail page is shown, keyed by public person id.
                    Intent intent = new Intent(OcuSearchListActivity.this, ContactDetailPublicActivity.class);
                    intent.putExtra("person_id", owner.getPublic_person_id());
                    startActivity(intent);
                }
            }

        });
        search();
    }

    void handleIntent() {

        condition = getIntent().getStringExtra(OCU_SEARCH_CONDITION_KEY);
        searchSubscribed = getIntent().getBooleanExtra(OCU_SEARCH_SUBSCRIBES, true);
    }

    /**
     * Returns silently without a current user or identity. Subscribed mode queries the database
     * synchronously with Integer.MAX_VALUE as the limit and sorts the rows. The other mode shows
     * the progress bar and fills the list only when the server callback arrives.
     */
    private void search() {

        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        if (account == null) {
            return;
        }
        if (account.getCurrentIdentity() == null) {
            return;
        }
        if (searchSubscribed) {
            List<ConversationOCUOwner> results = DBStoreHelper.getInstance(this).searchConversationOCUOwnerByCondition(account.getCurrentIdentity().getId(),
                    condition, Integer.MAX_VALUE);
            sort(results);
            searchResult.clear();
            searchResult.addAll(results);
            adapter.notifyDataSetChanged();
        } else {
            firstloading.setVisibility(View.VISIBLE);
            ConversationService service = new ConversationService();
            service.searchUnsubscribedOcus(account.getCurrentIdentity().getId(), condition, -1, new SearchCallBack(this, condition) {

                @Override
                public void success(Object result) {

                    super.success(result);
                    firstloading.setVisibility(View.GONE);
                    // The progress bar is hidden either way, but a null result keeps the previous
                    // list on screen.
                    if (result == null) {
                        return;
                    }
                    List<ConversationOCUOwner> results = (List<ConversationOCUOwner>) result;
                    searchResult.clear();
                    searchResult.addAll(results);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void failure(MXError error) {

                    super.failure(error);
                    firstloading.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onResume() {

        // Re-running the search on every return to the foreground rebuilds the list from the
        // current database or server data.
        super.onResume();
        search();
    }

    // Names starting with the search condition come first, each group sorted by name.
    private void sort(List<ConversationOCUOwner> results) {

        // startsWith and compareTo are case-sensitive, and compareTo orders by UTF-16 code units.
        // Example: condition "ab" with names "xab", "abc", "abb" gives fronts [abc, abb] and ends
        // [xab]. Sorting yields [abb, abc] and [xab], so the result is abb, abc, xab.
        List<ConversationOCUOwner> fronts = new ArrayList<ConversationOCUOwner>();
        List<ConversationOCUOwner> ends = new ArrayList<ConversationOCUOwner>();
        for (ConversationOCUOwner owner : results) {
            if (owner.getPerson_name().startsWith(condition)) {
                fronts.add(owner);
            } else {
                ends.add(owner);
            }
        }
        Collections.sort(fronts, new Comparator<ConversationOCUOwner>() {
            @Override
            public int compare(ConversationOCUOwner lhs, ConversationOCUOwner rhs) {

                return lhs.getPerson_name().compareTo(rhs.getPerson_name());
            }
        });
        Collections.sort(ends, new Comparator<ConversationOCUOwner>() {
            @Override
            public int compare(ConversationOCUOwner lhs, ConversationOCUOwner rhs) {

                return lhs.getPerson_name().compareTo(rhs.getPerson_name());
            }
        });
        // The list passed in is reordered in place, so search() can add it to searchResult
        // directly.
        results.clear();
        results.addAll(fronts);
        results.addAll(ends);
    }
}

/*
 * Searches the current identity's subscribed public accounts as the user types, and opens a
 * conversation with the account that is tapped. Every non-blank change to the search box sets the
 * adapter's condition and starts a ChatService search. The search callback replaces resultList on
 * the main looper and switches between the result list and the no-data view, while a blank box
 * shows the default tips instead. Tapping a row reuses a locally stored conversation with that
 * account when one exists; otherwise it asks ConversationService for one, then starts
 * ConversationActivity.
 */
package com.welbefen.kit.internal.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.adapter.OcuSearchAdapter;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.ui.chat.ChatService;

import java.util.ArrayList;
import java.util.List;

public class MXOcuSearchActivity extends BaseActivity {

    private ImageButton leftBtn = null;

    private EditText search_input = null;

    private ListView searchResultListView;

    private OcuSearchAdapter adapter;

    /**
     * Rows backing the adapter. Only the main thread touches them, and each search response
     * replaces them wholesale.
     */
    private List<ConversationOCUOwner> resultList = new ArrayList<ConversationOCUOwner>();

    /**
     * Id of the current identity; both the search and the local conversation lookup are scoped to
     * it.
     */
    private int currentUseId;

    private ProgressBar loadingView;

    private LinearLayout nodata;

    private LinearLayout default_tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_ocu_search_layout);
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        // Without a current identity, the layout is shown but none of the views below are wired
        // up.
        if (user == null || user.getCurrentIdentity() == null) {
            return;
        }
        currentUseId = user.getCurrentIdentity().getId();
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MXOcuSearchActivity.this.finish();
            }
        });
        loadingView = (ProgressBar) findViewById(R.id.mx_loading);
        search_input = (EditText) findViewById(R.id.search_input);
        searchResultListView = (ListView) findViewById(R.id.mx_ocu_search_result_view);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        default_tips = (LinearLayout) findViewById(R.id.default_tips);
        search_input.setHint(R.string.mx_ocu_search);
        adapter = new OcuSearchAdapter(MXOcuSearchActivity.this, resultList);
        searchResultListView.setAdapter(adapter);
        search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // There is no debounce: each non-blank edit issues its own search, so responses
                // can overlap.
                String condition = s.toString().trim();
                // Blank input hides both the results and the no-data view and shows the default
                // tips.
                if (TextUtils.isEmpty(condition)) {
                    searchResultListView.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                    default_tips.setVisibility(View.VISIBLE);
                } else {
                    adapter.setCondition(condition);
                    search(condition);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Placeholder rows are not accounts and do nothing when tapped.
                ConversationOCUOwner owner = resultList.get(position);
                if (owner.isPlaceHolder()) {
                    return;
                }
                // Looks for a stored conversation with the account's public person id under the
                // current identity; the two trailing arguments are passed as null and false.
                Conversation conversation = DBStoreHelper
                        .getInstance(MXOcuSearchActivity.this).queryConversationByInterlocutor(
                        owner.getPublic_person_id(), currentUseId,
                        null, false);
                Intent intent = new Intent(MXOcuSearchActivity.this,
                        ConversationActivity.class);
                // An existing conversation opens at once, after WBSysUtils.handleUnreadMessage has
                // been given the conversation and the intent.
                if (conversation != null) {
                    intent.putExtra("conversation_object", conversation);
                    WBSysUtils.handleUnreadMessage(MXOcuSearchActivity.this,
                            conversation, intent);
                    startActivity(intent);
                } else {
                    // With no local conversation, the server is asked for one by the account's
                    // public person id. The callback is built with the warning title and
                    // in-progress strings, and the same intent is reused when it succeeds.
                    new ConversationService().requestConversationByOcu(owner
                            .getPublic_person_id(),
                            new WBViewCallBack(MXOcuSearchActivity.this, true,
                                    getResources().getString(
                                            R.string.mx_warning_dialog_title),
                                    getResources().getString(
                                            R.string.mx_warning_dialog_in_progress)) {
                                @Override
                                public void success(Object data) {
                                    Conversation conversation = (Conversation) data;
                                    if (conversation != null) {
                                        // A conversation obtained this way gets its draft field
                                        // set to the string true before it is opened.
                                        conversation.setDraft("true");
                                        intent.putExtra("conversation_object",
                                                conversation);
                                        mContext.startActivity(intent);
                                    }
                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                }
                            });
                }
            }
        });
    }

    /**
     * Hides the tips and runs the subscribed-account search for the current identity with the
     * given text, passing Integer.MAX_VALUE as the third argument.
     */
    private void search(String condition) {
        default_tips.setVisibility(View.GONE);
        ChatService.getInstance().searchSubscribedOcu(currentUseId, condition,
                Integer.MAX_VALUE, new WBViewCallBack(MXOcuSearchActivity.this) {
                    @Override
                    public void success(Object data) {
                        // The superclass success handler runs before the results are applied.
                        super.success(data);
                        final List<ConversationOCUOwner> owners = (List<ConversationOCUOwner>) data;
                        // resultList is filled on the main looper. Responses from overlapping
                        // searches replace it in whatever order they arrive.
                        Handler mainHandler = new Handler(MXOcuSearchActivity.this.getMainLooper());
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                resultList.clear();
                                resultList.addAll(owners);
                                // An empty result shows the no-data view. A non-empty one shows
                                // the list and refreshes the adapter.
                                if (resultList.isEmpty()) {
                                    searchResultListView.setVisibility(View.GONE);
                                    nodata.setVisibility(View.VISIBLE);
                                } else {
                                    searchResultListView.setVisibility(View.VISIBLE);
                                    nodata.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });

    }
}

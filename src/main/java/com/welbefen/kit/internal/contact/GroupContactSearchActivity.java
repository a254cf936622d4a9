/*
 * Lets the user search a list of group conversations passed in through the intent and act on the
 * matches. Typing in the search box is debounced and filters the full list (orgData) into the
 * shown list (conversationList) by a substring match on each name. refreshData then hands that
 * list to the adapter. Tapping a match opens its conversation. A long press asks to delete it; on
 * confirmation the removal is synced to the server, the conversation is deleted from the local
 * store, it is dropped from both lists and the current filter runs again.
 */
package com.welbefen.kit.internal.contact;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.adapter.GroupContactAdapter;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.widget.MXDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GroupContactSearchActivity extends BaseActivity {

    private ListView list = null;
    private LinearLayout nodata = null;
    /**
     * Full, unfiltered list of conversations; initData replaces it with the intent extra, and
     * afterwards it only shrinks, by deletions.
     */
    private List<Conversation> orgData = new ArrayList<Conversation>();
    /**
     * Matches currently shown. queryData swaps in a new list object each time, so code must read
     * this field when it needs the list, as the click handlers do, rather than keep a reference to
     * it.
     */
    private List<Conversation> conversationList = new ArrayList<Conversation>();
    private GroupContactAdapter adapter;
    private EditText search_input = null;
    private ImageView remove_icon = null;
    private ProgressBar firstloading = null;
    private ImageButton leftbutton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_contact_search);
        // The window starts with the keyboard hidden and does not resize for it; initView later
        // asks for the keyboard explicitly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        initView();
        initData();
    }

    private void initView() {
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupContactSearchActivity.this.finish();
            }
        });

        remove_icon = (ImageView) findViewById(R.id.mx_search_input_delete);
        remove_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the box also fires the text watcher, which repeats the empty-query path
                // after the debounce; clearing the list here empties the results at once instead.
                search_input.setText("");
                conversationList.clear();
                refreshData();
            }
        });
        nodata = (LinearLayout) findViewById(R.id.nodata);
        list = (ListView) findViewById(R.id.list);
        search_input = (EditText) findViewById(R.id.search_input);
        search_input.setHint(R.string.mx_common_search);

        // RxBinding emits the box's current text on subscribe and then on each change; debounce
        // passes a value only after 500 ms without further typing and delivers it off the main
        // thread, so observeOn brings it back before any view is touched.
        RxTextView.textChanges(search_input)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence charSequence) {

                // Leading and trailing spaces are dropped, so a query of only spaces counts as
                // empty.
                final String text = charSequence != null ? charSequence.toString().trim() : "";

                remove_icon.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                // The empty-state view is hidden here whenever there is a query; refreshData only
                // ever shows it, so a query with no matches makes it visible again there.
                nodata.setVisibility(text.isEmpty() ? View.VISIBLE : View.GONE);

                if (text.isEmpty()) {
                    conversationList.clear();
                    refreshData();
                } else {
                    queryData(text);
                }

            }

        });

        // The adapter starts on this same list object; after the first queryData it is pointed at
        // each new list through setConversationList.
        adapter = new GroupContactAdapter(GroupContactSearchActivity.this, conversationList);
        list.setAdapter(adapter);
        // Runs 200 ms after setup; because the window was told to keep the keyboard hidden, this
        // forced request is what brings it up on the search box.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }


    @SuppressWarnings("unchecked")
    private void initData() {
        // Unchecked cast: the extra is expected to be a serializable list of Conversation.
        orgData = (List<Conversation>) getIntent().getSerializableExtra("group_contact_list");
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the list the adapter was last given, which is the current
                // conversationList field.
                Conversation conversation = conversationList.get(position);
                Intent intent = new Intent(GroupContactSearchActivity.this, ConversationActivity.class);
                WBSysUtils.handleUnreadMessage(GroupContactSearchActivity.this, conversation, intent);
                intent.putExtra("conversation_object", conversation);
                GroupContactSearchActivity.this.startActivity(intent);
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final MXDialog.Builder builder = new MXDialog.Builder(GroupContactSearchActivity.this);
                final Conversation c = conversationList.get(position);
                builder.setMessage(R.string.mx_ask_delete_multi_conversation);
                builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        new ConversationService().syncMultiConversationToServer(
                                false, c.getConversation_id(), new WBViewCallBack(GroupContactSearchActivity.this, true,
                                        getResources().getString(R.string.mx_warning_dialog_title), getResources()
                                        .getString(R.string.mx_warning_dialog_in_progress)) {
                                    @Override
                                    public void success(Object result) {
                                        // Runs only after the server sync succeeds. Removing the
                                        // conversation from orgData as well keeps later searches
                                        // from bringing it back.
                                        DBStoreHelper.getInstance(mContext).deleteConversationInContact(c);
                                        conversationList.remove(c);
                                        orgData.remove(c);
                                        // Re-filters using the trimmed box text, the same as the
                                        // text-change path.
                                        queryData(search_input.getText().toString().trim());
                                        // refresh chat list view
                                        ChatController.getInstance().refreshChatList(mContext);
                                        dialog.dismiss();
                                    }
                                });
                    }

                });
                builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;
            }
        });
    }


    /**
     * Rebuilds conversationList from orgData with a case-sensitive substring test on each
     * conversation's display name, then refreshes. The name is conversation_name, or the
     * interlocutor's user name when that is null or empty; a conversation with neither never
     * matches. For example, the query "team" keeps "Design team" but not "Team A". An empty query
     * would match every named conversation, since contains("") is true.
     */
    private void queryData(String input_str) {
        conversationList = new ArrayList<Conversation>();
        Iterator iterator = orgData.iterator();
        while ((iterator.hasNext())) {
            Conversation conversation = (Conversation) iterator.next();
            String name = null;
            if (!TextUtils.isEmpty(conversation.getConversation_name())) {
                name = conversation.getConversation_name();
            } else {
                name = conversation.getInterlocutor_user_name();
            }

            boolean isValidInput = name != null && name.contains(input_str);

            if (isValidInput)
                conversationList.add(conversation);
        }

        refreshData();
    }


    /**
     * Shows the empty-state view when there are no matches but never hides it; hiding is left to
     * the text handler. The adapter is re-pointed at the current list before notifying, because
     * queryData replaces the list object.
     */
    private void refreshData() {
        if (conversationList != null) {
            if (conversationList.size() == 0)
                nodata.setVisibility(View.VISIBLE);
        }
        adapter.setConversationList(conversationList);
        adapter.notifyDataSetChanged();
    }

}

/*
 * Lists the group conversations of a graph whose id arrives in the Intent. Each onResume clears
 * the list and asks ConversationService to sync that graph's conversations from the server. Either
 * callback then calls onLoad, which appends the current identity's contact conversations from the
 * local database and updates the empty-state text, the footer and its count. Tapping a row updates
 * the conversation in the database, saves a refresh mark and opens ConversationActivity with it.
 */
package com.welbefen.kit.internal.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.adapter.GroupGraphConversationAdapter;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;

import java.util.ArrayList;
import java.util.List;

public class GraphGroupConversationActivity  extends BaseActivity{
    public static final String INTENT_GRAPH_ID = "intent_graph_id";
    private int graphID;
    private List<Conversation> conversationList = new ArrayList<Conversation>();
    private ListView list = null;
    private TextView nodata = null;
    private ImageButton leftButton = null;
    private GroupGraphConversationAdapter adapter;
    private View listFooter = null;
    private TextView contact_count = null;
    /**
     * -999 marks that no identity id has been resolved yet; queryConversationList retries the
     * lookup while the field still holds this value.
     */
    private int currentUserID = -999;
    private ProgressBar firstloading = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mx_activity_graph_group_conversation);
        // -1 when the extra is missing, which makes requestMultiConversationData return without
        // loading anything.
        graphID = getIntent().getIntExtra(INTENT_GRAPH_ID, -1);
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if(userAccount!=null && userAccount.getCurrentIdentity()!=null){
            currentUserID = userAccount.getCurrentIdentity().getId();
        }
        list =  (ListView) this.findViewById(R.id.list);
        listFooter = LayoutInflater.from(this).inflate(R.layout.mx_group_contact_footer, null);
        contact_count = (TextView) listFooter.findViewById(R.id.contact_count);
        firstloading = (ProgressBar) this.findViewById(R.id.firstloading);
        nodata = (TextView) this.findViewById(R.id.nodata);
        adapter = new GroupGraphConversationAdapter(this, conversationList);
        // add footer view before setAdapter! It is very important!
        list.addFooterView(listFooter);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer is a row too, so its position equals conversationList.size() and is
                // ignored; with 3 conversations, position 3 is the footer.
                if (position >= conversationList.size()) {
                    return;
                }
                Conversation conversation = conversationList.get(position);
                DBStoreHelper.getInstance(GraphGroupConversationActivity.this).updateConversation(conversation, false);
                MXContext.getInstance().saveConversationRefreshMark();
                Intent intent = new Intent(GraphGroupConversationActivity.this, ConversationActivity.class);
                WBSysUtils.handleUnreadMessage(GraphGroupConversationActivity.this, conversation, intent);
                intent.putExtra("conversation_object", conversation);
                // CLEAR_TOP reuses an existing ConversationActivity in the task by clearing the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        leftButton = (ImageButton) findViewById(R.id.title_left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleBackKey();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from a conversation.
        this.loadConversationList();
    }

    private void loadConversationList() {
        // Clearing and notifying first empties the visible list before the asynchronous request
        // refills it.
        conversationList.clear();
        adapter.notifyDataSetChanged();
        requestMultiConversationData();
    }

    /**
     * The count reflects the combined list: 2 server conversations plus 3 local ones shows 5. The
     * second branch sets the count again, so the footer matches even when the local query returns
     * nothing.
     */
    private void onLoad() {
        List<Conversation> conversations = this.queryConversationList();
        if (conversations!=null && !conversations.isEmpty()) {
            conversationList.addAll(conversations);
            contact_count.setText(getString(R.string.mx_group_contact_count, conversationList.size()));
        }

        if (conversationList != null && conversationList.size() > 0) {
            nodata.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            listFooter.setVisibility(View.VISIBLE);
            contact_count.setText(getString(R.string.mx_group_contact_count, conversationList.size()));
        } else {
            nodata.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            listFooter.setVisibility(View.GONE);
        }
    }

    private void requestMultiConversationData(){
        // With no graph id, neither the request nor onLoad runs, so nodata and the footer are not
        // updated.
        if(graphID == -1){
            return;
        }
        firstloading.setVisibility(View.VISIBLE);
        ConversationService cs = new ConversationService();
        cs.syncGraphConversationFromServer(new WBViewCallBack(this){
            @Override
            public void success(Object data) {
                firstloading.setVisibility(View.GONE);
                List<Conversation> conversations = (List<Conversation>)data;
                // Server results go in first, and onLoad then appends the local ones after them.
                conversationList.addAll(conversations);//此请求返回回来需要 append
                onLoad();
            }

            @Override
            public void failure(MXError error) {
                firstloading.setVisibility(View.GONE);
                super.failure(error);
                firstloading.setVisibility(View.GONE);
                // onLoad still runs on failure, so local conversations are shown without server
                // data.
                onLoad();
            }
        },graphID);
    }
    //查询联系人的会话列表数据
    private List<Conversation> queryConversationList() {
        // If onCreate found no identity, the lookup is tried again here; if there is still none,
        // -999 is passed to the query.
        if (currentUserID == -999) {
            UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
            if(userAccount!=null && userAccount.getCurrentIdentity()!=null){
                currentUserID = userAccount.getCurrentIdentity().getId();
            }
        }
        return DBStoreHelper.getInstance(this).queryContactConversationList(currentUserID);
    }

    /**
     * Always returns true, signalling the back action was handled.
     */
    private boolean handleBackKey() {
        finish();
        return true;
    }
}

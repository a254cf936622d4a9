/*
 * Entry screen for searching one conversation's chat records, offering search by date, by member
 * and by text. It forwards the conversation id to whichever screen is chosen. onCreate reads the
 * id, resolves the current identity and hides the by-member entry unless the conversation exists
 * and is multi-user. onClick dispatches every tap, including the back button, by view id.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.plugin.web.model.MXConversation;

import java.util.Calendar;

public class ConversationSearchChatRecordActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleName;
    private ImageButton backButton;
    private LinearLayout mx_conversation_search_by_member;
    private LinearLayout mx_conversation_search_by_date;
    private LinearLayout search_btn;
    private Calendar calendar;
    private int conversationID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_conversation_search_chat_record_layout);
        titleName = (TextView) findViewById(R.id.title_name);
        mx_conversation_search_by_member = (LinearLayout) findViewById(R.id.mx_conversation_search_by_member);
        mx_conversation_search_by_date = (LinearLayout) findViewById(R.id.mx_conversation_search_by_date);
        search_btn = (LinearLayout) findViewById(R.id.search_btn);

        titleName.setText(R.string.mx_conversation_search_chat_record_title);
        mx_conversation_search_by_date.setOnClickListener(this);
        mx_conversation_search_by_member.setOnClickListener(this);
        // Must precede the lookups below, because they read conversationID.
        handleIntent();
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        // Stays 0 when there is no current user or identity, and both lookups below then use 0.
        int identity_id = 0;
        if (account != null && account.getCurrentIdentity() != null) {
            identity_id = account.getCurrentIdentity().getId();
        }
        // Looks up the creation time of this conversation's first message for the resolved
        // identity.
        calendar =
                DBStoreHelper.getInstance(this).getFirstMsgCreatAtTimeById(conversationID, identity_id);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        backButton.setOnClickListener(this);
        search_btn.setOnClickListener(this);

        // Reuses the identity resolved by the guarded lookup above.
        int current_identity_id = identity_id;
        MXConversation mxConversation = MXUIEngine.getInstance().getChatManager().getMXConversation(this, current_identity_id, conversationID);
        // A conversation that cannot be found also hides the entry, so member search is offered
        // only for a known multi-user conversation.
        if (null == mxConversation || !mxConversation.isMultiUser()) {
            mx_conversation_search_by_member.setVisibility(View.GONE);
        }
    }

    private void handleIntent() {
        // Falls back to -999 when the extra is absent, and that value is forwarded unchanged to
        // every target screen.
        conversationID = getIntent().getIntExtra("Conversation_id", -999);
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.mx_conversation_search_by_date) {
            Intent intent = new Intent(this, ConversationSearchByDate.class);
            intent.putExtra("conversation_id", conversationID);
            startActivity(intent);
        } else if (v.getId() == R.id.mx_conversation_search_by_member) {
            Intent intent = new Intent(this, ConversationSearchByMember.class);
            // ConversationSearchByMember reads the capitalized Conversation_id key, while the
            // other two screens are sent conversation_id. The key therefore differs by target.
            intent.putExtra("Conversation_id", conversationID);
            startActivity(intent);
        } else if (v.getId() == R.id.title_left_button) {
            finish();
        } else if (v.getId() == R.id.search_btn) {
            Intent intent = new Intent(this, ConversationChatRecordSearchActivity.class);
            intent.putExtra("conversation_id", conversationID);
            startActivity(intent);

        }
    }

}

/*
 * Shows a group conversation's announcement read-only and lets only the user whose current
 * identity id equals the passed creator id edit it. The right title button works as a toggle: the
 * first tap enables the text field and turns the button into a save button, and later taps send
 * the trimmed text through ConversationService. On success the activity finishes with RESULT_OK,
 * the text and an update time. Leaving through back or the left button finishes without result
 * data.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

/**
 * A group chat's announcement. Everyone reads it; the group's creator edits it and saves it to
 * the server, and the screen then returns the new text ("Conversation_announce") and its time
 * ("Conversation_update_time", ISO 8601) to the settings screen.
 */
public class ConversationAnnounceActivity extends BaseActivity {

    private EditText content;

    private Button editButton;

    private boolean editing = false;

    private int conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_conversation_announce);
        Intent intent = getIntent();
        // Missing extras read as -999, and the creator check compares the current identity id
        // against that value.
        conversationId = intent.getIntExtra("Conversation_id", -999);
        int creatorId = intent.getIntExtra("Conversation_creator_id", -999);
        // The announcement text arrives under the "Conversation_name" key.
        CharSequence announce = intent.getCharSequenceExtra("Conversation_name");
        String updatedAt = intent.getStringExtra("Conversation_updated_at");

        ((TextView) findViewById(R.id.title_name)).setText(R.string.mx_conversation_announce_title);
        ((ImageButton) findViewById(R.id.title_left_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView time = (TextView) findViewById(R.id.announce_updated_at);
        // The time is hidden when either the time or the text is empty, so an empty announcement
        // shows no date.
        time.setVisibility(TextUtils.isEmpty(updatedAt) || TextUtils.isEmpty(announce) ? View.GONE : View.VISIBLE);
        time.setText(updatedAt);
        content = (EditText) findViewById(R.id.announce_content);
        content.setText(announce);
        // Disabled until the creator taps edit, so other readers cannot change the text.
        content.setEnabled(false);

        editButton = (Button) findViewById(R.id.title_right_button);
        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
        boolean isCreator = account != null && account.getCurrentIdentity() != null
                && account.getCurrentIdentity().getId() == creatorId;
        editButton.setVisibility(isCreator ? View.VISIBLE : View.GONE);
        editButton.setText(R.string.mx_conversation_announce_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editing never goes back to false, so once in edit mode every tap sends a save.
                if (editing) {
                    save();
                } else {
                    editing = true;
                    content.setEnabled(true);
                    content.requestFocus();
                    // Puts the cursor after the last character so typing continues the existing
                    // text.
                    content.setSelection(content.length());
                    editButton.setText(R.string.mx_save);
                }
            }
        });
    }

    private void save() {
        // Trimmed and final so that the callback returns exactly the text that was sent; an empty
        // result is sent as it is.
        final String text = content.getText().toString().trim();
        new ConversationService().setConversationAnnounce(conversationId, text, new WBViewCallBack(this, true,
                getString(R.string.mx_warning_dialog_title), getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object result) {
                // The server's updated_at is used when the result is a JSON object carrying it.
                // Otherwise the current time is formatted as ISO 8601, so the caller always
                // receives a time.
                String updatedAt = result instanceof JSONObject ? ((JSONObject) result).getString("updated_at") : null;
                if (TextUtils.isEmpty(updatedAt)) {
                    updatedAt = SystemDateUtils.dateLongToiso8601(System.currentTimeMillis());
                }
                Intent data = new Intent();
                data.putExtra("Conversation_announce", text);
                data.putExtra("Conversation_update_time", updatedAt);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}

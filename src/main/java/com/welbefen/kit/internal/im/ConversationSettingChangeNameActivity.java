/*
 * Lets the user rename a conversation and hands the new name back to the screen that started it.
 * On creation it builds a ConversationService and fills the layout, prefilling the name field from
 * the "Conversation_name" extra and reading the target id from "Conversation_id". Tapping save
 * rejects blank input with a toast; otherwise it sends the name through the service and, on
 * success, returns it under the same "Conversation_name" key with RESULT_OK. The title-bar back
 * button and the hardware back key both close the screen without setting a result.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

public class ConversationSettingChangeNameActivity extends BaseActivity {

    private EditText changed_name = null;

    private ImageButton leftbutton = null;

    private MXThemeTitleBarButton saveButton = null;

    private TextView system_titleName = null;

    private ConversationService service = null;

    /**
     * -999 is the default taken when the "Conversation_id" extra is missing; it is passed to the
     * service as is, since nothing here checks it.
     */
    private int conversationID = -999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = new ConversationService();
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        setContentView(R.layout.mx_conversation_message_setting_change_name);
        system_titleName = ((TextView) findViewById(R.id.title_name));
        system_titleName.setText(R.string.mx_message_setting_change_title);

        Intent intent = getIntent();
        String name = intent.getStringExtra("Conversation_name");

        changed_name = ((EditText) findViewById(R.id.changed_name));
        // Only a non-null, non-empty name is prefilled, and the cursor is put after its last
        // character so typing appends to it.
        if (name != null && !"".equals(name)) {
            changed_name.setText(name);
            changed_name.setSelection(name.length());
        }

        conversationID = getIntent().getIntExtra("Conversation_id", -999);

        saveButton = (MXThemeTitleBarButton) findViewById(R.id.title_right_button);
        saveButton.setText(R.string.mx_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final String input = changed_name.getText().toString();
                // Trimming is used only for this emptiness check: "   " is rejected, but "  Team "
                // passes and is sent with its spaces as typed.
                if ("".equals(input.trim())) {
                    WBSysUtils.toast(ConversationSettingChangeNameActivity.this,
                            getString(R.string.mx_toast_input_group_chat_name),
                            Toast.LENGTH_SHORT);
                }else {
                    // The callback gets the flag true plus a dialog title and an in-progress
                    // message from resources, and its two overrides decide what follows the
                    // service call.
                    service.changeConversationName(conversationID, input,
                            new WBViewCallBack(ConversationSettingChangeNameActivity.this, true, getResources().
                                    getString(R.string.mx_warning_dialog_title),
                                    getResources()
                                            .getString(R.string.mx_warning_dialog_in_progress)
                            ) {

                                @Override
                                public void success(Object resultObj) {
                                    // The caller reads the new name from the same
                                    // "Conversation_name" key it used to pass in the old one.
                                    Intent data = new Intent();
                                    data.putExtra("Conversation_name", input);
                                    setResult(RESULT_OK, data);
                                    finish();
                                }

                                @Override
                                public void failure(MXError error) {
                                    // Failure is left wholly to WBViewCallBack, and the screen
                                    // stays open so the user can edit and save again.
                                    super.failure(error);
                                }
                            });
                }


            }
        });
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        // Finishing without setResult gives the caller RESULT_CANCELED and no data.
        leftbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConversationSettingChangeNameActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key returns true after finishing, so the default back handling never runs;
            // other keys go to the superclass.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

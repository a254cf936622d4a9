/*
 * Renames a group through WBGroupService. initView prefills the field from the "group_name" extra
 * and reads "group_id", defaulting to -999. Save rejects blank input with a toast; otherwise it
 * calls changeGroupName and, on success, returns the new name under "group_name" with RESULT_OK.
 * The left button and the back key finish without setting a result.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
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
import com.welbefen.kit.internal.core.service.WBGroupService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

public class WorkcircleSettingChangeNameActivity extends BaseActivity {

    private EditText changed_name = null;

    private ImageButton leftbutton = null;

    private MXThemeTitleBarButton saveButton = null;

    private TextView system_titleName = null;

    private WBGroupService service = null;

    /**
     * -999 marks a missing group_id extra; the value is sent to the service unchanged.
     */
    private int groupID = -999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = new WBGroupService();
        initView();
    }

    private void initView() {
        // The layout is set inside initView, so it is in place before any findViewById call below.
        setContentView(R.layout.mx_conversation_message_setting_change_name);
        system_titleName = (TextView) this.findViewById(R.id.title_name);
        system_titleName.setText(R.string.mx_work_circle_setting_change_title);
        String name = getIntent().getStringExtra("group_name");
        changed_name = (EditText) this.findViewById(R.id.changed_name);
        // Only a non-empty name is prefilled, with the cursor placed after its last character.
        if (name != null && !"".equals(name)) {
            changed_name.setText(name);
            changed_name.setSelection(name.length());
        }
        groupID = getIntent().getIntExtra("group_id", -999);
        saveButton = (MXThemeTitleBarButton) this.findViewById(R.id.title_right_button);
        saveButton.setText(R.string.mx_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String input = changed_name.getText().toString();
                // Blankness is tested on the trimmed text, but the untrimmed input is sent and
                // returned, so "  Team " keeps its spaces.
                if ("".equals(input.trim())) {
                    WBSysUtils.toast(WorkcircleSettingChangeNameActivity.this, R.string.mx_create_group_name_hint,
                            Toast.LENGTH_SHORT);
                } else {
                    service.changeGroupName(groupID, input, new WBViewCallBack(
                            WorkcircleSettingChangeNameActivity.this, true, getResources().getString(
                                    R.string.mx_warning_dialog_title), getResources().getString(
                                    R.string.mx_warning_dialog_in_progress)) {

                        @Override
                        public void success(Object data) {
                            Intent intent = new Intent();
                            // The name handed back is the local input, not data from the server
                            // response.
                            intent.putExtra("group_name", input);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void failure(MXError error) {
                            // Failures are left to the base callback, and the screen stays open
                            // for another try.
                            super.failure(error);
                        }

                    });
                }
            }
        });
        leftbutton = (ImageButton) this.findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the left button, and other keys go to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

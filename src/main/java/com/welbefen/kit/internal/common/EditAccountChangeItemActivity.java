/*
 * Lets the user change one profile field. onCreate reads the column, label and current value from
 * the intent and puts the cursor at the end of the value; save sends the trimmed value through
 * WBUserService.editAccount. Only the success callback sets a result and closes the screen.
 */
package com.welbefen.kit.internal.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.core.service.WBUserService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

/**
 * Edits one field of the user's own profile ("edit_item" is the column, "item_name" its label,
 * "item_value" the value). Saving sends it to the server; once accepted, the screen returns the
 * column and new value as "change_column" and "change_value".
 */
public class EditAccountChangeItemActivity extends BaseActivity {

    /**
     * Column name from edit_item; it is sent with the value and echoed back as change_column, and
     * it is null when the extra is absent.
     */
    private String column;

    private EditText valueEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_edit_account_change_item);
        column = getIntent().getStringExtra("edit_item");
        ((TextView) findViewById(R.id.title_name)).setText(getIntent().getStringExtra("item_name"));
        findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        valueEdit = (EditText) findViewById(R.id.mx_edit_account_item_value);
        String value = getIntent().getStringExtra("item_value");
        if (value != null) {
            valueEdit.setText(value);
            valueEdit.setSelection(value.length());
        }
        findViewById(R.id.mx_edit_account_item_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // The value is trimmed before sending, and the same trimmed value is returned, so the
        // caller and the server see identical text.
        final String value = valueEdit.getText().toString().trim();
        new WBUserService().editAccount(value, column, new WBViewCallBack(this, true,
                getString(R.string.mx_warning_dialog_title), getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object result) {
                Intent data = new Intent();
                data.putExtra("change_column", column);
                data.putExtra("change_value", value);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}

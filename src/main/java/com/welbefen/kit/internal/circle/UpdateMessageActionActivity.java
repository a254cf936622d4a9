/*
 * Edits an existing activity (event) message by reusing NewMessageActionActivity's form. onCreate
 * reads the serialized message under "message", fills the form from its activity attachment and
 * points the right button at commitReady. When uploadAttachSuccess is called with attachment ids,
 * it sends modifyActivityMessage with the form text and the raw ISO 8601 dates. On success the
 * returned attachment replaces the message's one, and the message is returned with RESULT_OK.
 */
package com.welbefen.kit.internal.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;

public class UpdateMessageActionActivity extends NewMessageActionActivity {

    /**
     * Message being edited, read from the intent; when it is null the form stays as the parent set
     * it up.
     */
    MessagePO message;
    /**
     * Supplies the initial form values and the api_url the modify request is sent to.
     */
    ActivityAttachmentPO actionAttach;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = (MessagePO) getIntent().getSerializableExtra("message");
        if (message != null) {
            actionAttach = message.getMessageItemPO().getActivityVO();
            titeName.setText(R.string.mx_edit_message_action);
            rightButton.setText(R.string.mx_modify);
            // 处理action关联部分start
            iso8601_action_start_date = actionAttach.getStart(this);
            iso8601_action_end_date = actionAttach.getEnd(this);
            iso8601_action_confirm_date = actionAttach.getConfirm_end_time(this);
            // Each date is reformatted with the mx_date_format_y_m_d_h_m pattern before it is
            // shortened for the views.
            action_start_date = SystemDateUtils.iso8601ToCustomerDate(actionAttach.getStart(this),
                    getString(R.string.mx_date_format_y_m_d_h_m));
            action_end_date = SystemDateUtils.iso8601ToCustomerDate(actionAttach.getEnd(this),
                    getString(R.string.mx_date_format_y_m_d_h_m));
            action_confirm_date = SystemDateUtils.iso8601ToCustomerDate(actionAttach.getConfirm_end_time(this),
                    getString(R.string.mx_date_format_y_m_d_h_m));
            action_theme.setText(actionAttach.getTitle());
            // substring(5) drops the first five characters of the formatted date for display.
            action_start.setText(action_start_date.substring(5));
            action_end.setText(action_end_date.substring(5));
            action_confirm.setText(action_confirm_date.substring(5));
            action_location.setText(actionAttach.getLocation(this));
            action_content.setText(actionAttach.getDescription(this));
        }
        // 处理action关联部分end
        new_message_bottombar.setVisibility(View.GONE);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving goes through the parent's commitReady instead of whatever listener the
                // parent set on this button.
                commitReady();
            }
        });

    }

    @Override
    public void uploadAttachSuccess(ArrayList<String> ids) {
        // The parent processes the uploaded ids first, before the modify request is built.
        super.formatUploadAttach(ids);
        String api_url = actionAttach.getApi_url();
        String action_content_info = action_content.getText().toString();
        String action_theme_info = action_theme.getText().toString();
        String action_location_info = action_location.getText().toString();
        // The date arguments are the ISO 8601 fields, not the shortened text shown in the date
        // views; the callback is built with the warning title and in-progress strings.
        service.modifyActivityMessage(api_url, action_theme_info, action_location_info, action_content_info,
                iso8601_action_start_date, iso8601_action_end_date, iso8601_action_confirm_date, new WBViewCallBack(
                        this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources()
                                .getString(R.string.mx_warning_dialog_in_progress)) {

                    @Override
                    public void success(Object data) {
                        WBSysUtils.toast(UpdateMessageActionActivity.this, getResources().getString(
                                R.string.mx_toast_change_success), Toast.LENGTH_SHORT);
                        // The callback's data is cast to ActivityAttachmentPO and stored in the
                        // message, so the caller receives the updated message under "message".
                        ActivityAttachmentPO activity = (ActivityAttachmentPO) data;
                        UpdateMessageActionActivity.this.message.getMessageItemPO().setActivityVO(activity);
                        Intent intent = new Intent();
                        intent.putExtra("message", UpdateMessageActionActivity.this.message);
                        UpdateMessageActionActivity.this.setResult(RESULT_OK, intent);
                        // Upload bookkeeping is completed before the activity closes.
                        updateFileComplete();
                        finish();
                    }

                    @Override
                    public void failure(MXError error) {
                        // Failures are left entirely to the base callback's handling.
                        super.failure(error);
                    }

                });
    }
}

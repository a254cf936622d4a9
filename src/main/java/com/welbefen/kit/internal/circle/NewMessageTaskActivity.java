/*
 * Builds the task form inside the base new-message screen. taskItemPOs is the one list of
 * subtasks: NewMessageTaskItemActivity results are merged into it, and rows are redrawn from it
 * after every change. commit validates it through commitReady and chooses the circle. The task is
 * created in uploadAttachSuccess once the attachments are uploaded, and the new message is
 * returned under "messagePO".
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.circle.WBNewTaskItemPO;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.skin.MXThemeSwitch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A new task post: its subject and its subtasks, each with its content, assignee and due date
 * (edited in NewMessageTaskItemActivity; tap a subtask to change it, its cross to drop it).
 */
public class NewMessageTaskActivity extends NewMessageActivity {

    /**
     * The request code both for adding a subtask and for editing one; onActivityResult tells the
     * two apart by "taskItemIndex".
     */
    private static final int REQUEST_TASK_ITEM = 101;

    protected EditText task_theme;

    /**
     * Protected, so subclasses read and fill the same subtask list that commitReady checks and
     * that is sent.
     */
    protected ArrayList<WBNewTaskItemPO> taskItemPOs = new ArrayList<WBNewTaskItemPO>();

    private LinearLayout taskItemsLayout;

    /**
     * Set in commitReady just before the upload.
     */
    private int groupID = -1;

    /**
     * Stays true when the layout has no share switch.
     */
    private boolean forwardable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titeName.setText(title);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_send);
        RelativeLayout plugin = (RelativeLayout) baseView.findViewById(R.id.plugin);
        View taskView = LayoutInflater.from(this).inflate(R.layout.mx_new_message_sub_task, null);
        plugin.addView(taskView);
        task_theme = (EditText) taskView.findViewById(R.id.task_theme);
        taskItemsLayout = (LinearLayout) taskView.findViewById(R.id.task_items);
        taskView.findViewById(R.id.task_add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(NewMessageTaskActivity.this, NewMessageTaskItemActivity.class),
                        REQUEST_TASK_ITEM);
            }
        });
        MXThemeSwitch allowShare = (MXThemeSwitch) findViewById(R.id.switch_mx_allow_share);
        if (allowShare != null) {
            allowShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    forwardable = isChecked;
                }
            });
        }
        new_message_bottombar.hideAtButton();
    }

    /**
     * Shows the subtasks as rows in their order.
     */
    protected void refreshOptionsLayout(final List<WBNewTaskItemPO> items) {
        // Every row is rebuilt on each call. The index captured by each row's listeners therefore
        // always matches the current list.
        taskItemsLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            final WBNewTaskItemPO item = items.get(i);
            View row = LayoutInflater.from(this).inflate(R.layout.mx_new_message_task_row, null);
            ((TextView) row.findViewById(R.id.task_row_content)).setText((i + 1) + ". " + item.getTaskItemContent());
            StringBuilder detail = new StringBuilder();
            if (item.getPerson() != null && !TextUtils.isEmpty(item.getPerson().getName())) {
                detail.append(item.getPerson().getName());
            }
            // The assignee and the due date are joined by two spaces. The detail line is hidden
            // when both are missing.
            if (!TextUtils.isEmpty(item.getCompleteDate())) {
                if (detail.length() > 0) {
                    detail.append("  ");
                }
                detail.append(SystemDateUtils.iso8601ToCustomerDate(item.getCompleteDate(),
                        getString(R.string.mx_date_format_y_m_d_h_m)));
            }
            TextView detailView = (TextView) row.findViewById(R.id.task_row_detail);
            detailView.setVisibility(detail.length() == 0 ? View.GONE : View.VISIBLE);
            detailView.setText(detail);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewMessageTaskActivity.this, NewMessageTaskItemActivity.class);
                    // The subtask and its index go to the edit screen, which must return the index
                    // so the result replaces this row.
                    intent.putExtra("taskItemPO", item);
                    intent.putExtra("taskItemIndex", index);
                    startActivityForResult(intent, REQUEST_TASK_ITEM);
                }
            });
            row.findViewById(R.id.task_row_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes from the list the rows were drawn from, which is taskItemPOs when
                    // the call comes from onActivityResult.
                    items.remove(index);
                    refreshOptionsLayout(items);
                }
            });
            taskItemsLayout.addView(row);
        }
    }

    /**
     * A subtask screen gives one subtask per assignee: they replace the edited one, or are added.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TASK_ITEM || resultCode != RESULT_OK || data == null) {
            return;
        }
        // An edit can return several subtasks. With [A, B, C], editing index 1 and getting back
        // [B1, B2] gives [A, B1, B2, C].
        List<WBNewTaskItemPO> items = (List<WBNewTaskItemPO>) data.getSerializableExtra("taskItemPOList");
        if (items == null) {
            return;
        }
        if (data.hasExtra("taskItemIndex")) {
            int index = data.getIntExtra("taskItemIndex", 0);
            // An index outside the list appends the results instead of replacing anything.
            if (index >= 0 && index < taskItemPOs.size()) {
                taskItemPOs.remove(index);
                taskItemPOs.addAll(index, items);
            } else {
                taskItemPOs.addAll(items);
            }
        } else {
            taskItemPOs.addAll(items);
        }
        refreshOptionsLayout(taskItemPOs);
    }

    @Override
    public void commit() {
        commitReady(false);
    }

    /**
     * A task needs its subject and one subtask at least; the circle is fixed now (an update keeps
     * the message's own) and the sending goes on once attachments are uploaded.
     */
    protected void commitReady(boolean isUpdate) {
        if (task_theme.getText().toString().trim().length() == 0) {
            WBSysUtils.toast(this, R.string.mx_toast_task_title_needed, Toast.LENGTH_SHORT);
            return;
        }
        if (taskItemPOs.isEmpty()) {
            WBSysUtils.toast(this, R.string.mx_toast_task_task_item_needed, Toast.LENGTH_SHORT);
            return;
        }
        // An update always uses the default circle, even when one was selected.
        if (!isUpdate && isNeedGroupSelected && selectedGroup != null) {
            groupID = selectedGroup.getId();
        } else {
            groupID = defaultGroupID;
        }
        uploadAttach(false);
    }

    /**
     * Adds the ids of the attached files that were already on the server.
     */
    public void formatUploadAttach(ArrayList<String> attaches) {
        // Calls the base class's handler directly rather than this class's override, so the task
        // is not created a second time.
        super.uploadAttachSuccess(attaches);
    }

    @Override
    public void uploadAttachSuccess(ArrayList<String> attaches) {
        formatUploadAttach(attaches);
        // The subject is trimmed the same way checkElementsOrTime-style validation in commitReady
        // trimmed it.
        service.createTaskMessage(groupID, task_theme.getText().toString().trim(), taskItemPOs, attaches, selectedTopics,
                forwardable, new WBViewCallBack(this, true, getString(R.string.mx_warning_dialog_title),
                        getString(R.string.mx_warning_dialog_in_progress)) {
                    @Override
                    public void success(Object result) {
                        WBSysUtils.toast(NewMessageTaskActivity.this, R.string.mx_message_create_complete_toast_task,
                                Toast.LENGTH_SHORT);
                        storeSelectedGroup();
                        Intent returnData = new Intent();
                        // The new message is handed back only when the result is a non-empty list.
                        if (result instanceof List && !((List<?>) result).isEmpty()) {
                            returnData.putExtra("messagePO", (Serializable) ((List<?>) result).get(0));
                        }
                        setResult(Activity.RESULT_OK, returnData);
                        finish();
                        updateFileComplete();
                    }
                });
    }
}

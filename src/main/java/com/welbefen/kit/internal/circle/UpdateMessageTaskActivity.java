/*
 * Edits an existing task message by reusing NewMessageTaskActivity's form. onCreate reads the
 * message under MESSAGE_KEY and fixes the group to the message's own group. It then turns each
 * check item into a WBNewTaskItemPO in taskItemPOs, looking up the assignee in the person cache.
 * uploadAttachSuccess sends the task id, the current item list and the title to modifyTaskMessage.
 * On success it stores the first returned attachment in the message and returns it with operator
 * UPDATE.
 */
package com.welbefen.kit.internal.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNewTaskItemPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskItemPO;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;

public class UpdateMessageTaskActivity extends NewMessageTaskActivity {
    private MessagePO message;
    private WBTaskAttachmentPO taskAttach;

    /**
     * Input key only; the result is returned under "message" instead.
     */
    public static final String MESSAGE_KEY = "message_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = (MessagePO) getIntent().getSerializableExtra(MESSAGE_KEY);
        if (message != null) {
            // The group cannot be changed while editing; defaultGroupID is set to the message's
            // group.
            isNeedGroupSelected = false;
            defaultGroupID = message.getGroupPO().getId();
            taskAttach = message.getMessageItemPO().getTaskVO();
            titeName.setText(R.string.mx_edit_message_task);
            rightButton.setText(R.string.mx_modify);
            task_theme.setText(taskAttach.getTitle());
            // Each check item is copied with its checked state, content, id and due date; the
            // assignee is attached only when the person cache has that id, otherwise the item has
            // no person.
            for (WBTaskItemPO item : taskAttach.getCheck_items()) {
                WBNewTaskItemPO pojo = new WBNewTaskItemPO();
                pojo.setChecked(item.isChecked());
                pojo.setTaskItemContent(item.getContent());
                String personID = item.getAssignee_id();
                CachePerson cp = MXPersonCacheHolder.getInstance().getCachePersonByID(this, personID);
                if (cp != null) {

                    WBPersonPO person = new WBPersonPO();
                    person.setId(cp.getPersonID());
                    person.setName(cp.getName());
                    person.setAvatar_url(cp.getAvatarUrlForDB());
                    pojo.setPerson(person);
                }

                pojo.setID(item.getId());
                pojo.setCompleteDate(item.getDue_date());
                taskItemPOs.add(pojo);
            }
            // The options layout is refreshed once, after all items are added.
            refreshOptionsLayout(taskItemPOs);

        }
        // The contact picker and bottom bar are hidden even when no message was passed.
        send_contact.setVisibility(View.GONE);
        new_message_bottombar.setVisibility(View.GONE);

    }

    @Override
    public void commit() {
        commitReady(true);

    }

    @Override
    public void uploadAttachSuccess(ArrayList<String> ids) {
        super.formatUploadAttach(ids);
        int task_id = taskAttach.getId();
        // The live list is passed, not a copy, so the items as edited in the form are what gets
        // sent.
        ArrayList<WBNewTaskItemPO> new_task_items = taskItemPOs;
        String title = task_theme.getText().toString();
        service.modifyTaskMessage(task_id, new_task_items, title, new WBViewCallBack(this, true, getResources()
                .getString(R.string.mx_warning_dialog_title), getResources().getString(
                R.string.mx_warning_dialog_in_progress)) {

            @Override
            public void success(Object data) {
                ArrayList<WBTaskAttachmentPO> alterTaskAttachs = (ArrayList<WBTaskAttachmentPO>) data;
                // Only the first attachment in the returned list becomes the message's task.
                UpdateMessageTaskActivity.this.message.getMessageItemPO().setTaskVO(alterTaskAttachs.get(0));
                Intent intent = new Intent();
                intent.putExtra("message", UpdateMessageTaskActivity.this.message);
                // The operator extra tells the caller this result is an update of an existing
                // message.
                intent.putExtra("operator", MessageOperator.UPDATE);
                setResult(RESULT_OK, intent);
                updateFileComplete();
                finish();
            }
        });
    }

}

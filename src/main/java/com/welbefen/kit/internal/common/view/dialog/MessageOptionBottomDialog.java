/*
 * Builds a bottom sheet of actions for one circle message from resources: the string array
 * circle_quick_comment_more names further array resources, each holding an action id, a label and
 * an optional parameter. onCreate turns each named array into a text row, drops rows that the
 * current identity, the circle manager's flags or the message rule out, and adds a cancel row
 * last. A tapped row dismisses the sheet, hands its id and parameter to the shared listener, then
 * forwards the click to it.
 */
package com.welbefen.kit.internal.common.view.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.CircleMessageEventListener;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;

public class MessageOptionBottomDialog extends ContentVerticalBaseBottomDialog {

    /**
     * Message whose sender, forwardable flag and likes decide which rows appear and how the like
     * row is labelled.
     */
    private MessagePO message;
    /**
     * Shared by every row; it must be non-null, since each row click calls it unconditionally.
     */
    private CircleMessageEventListener mCircleMessageEventListener;

    public MessageOptionBottomDialog(@NonNull Context context, MessagePO message, CircleMessageEventListener circleMessageEventListener) {
        super(context);
        this.mCircleMessageEventListener = circleMessageEventListener;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initOptionItems();
    }

    private void initOptionItems() {
        String[] more_array = this.getContext().getResources().getStringArray(R.array.circle_quick_comment_more);
        View menuItem;
        for (String menuItemStr : more_array) {
            // Each entry is a resource name looked up as type array in the app package; a name
            // with no such array yields 0, which obtainTypedArray cannot load, so every entry must
            // name an existing array.
            menuItem = generateItemView(getContext().getResources().getIdentifier(menuItemStr, "array", getContext().getPackageName()));
            if (menuItem != null) {
                addView(menuItem);
            }
        }
        TextView cancelTextView = makeTextView();
        cancelTextView.setText(this.getContext().getText(R.string.cancel));
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addView(cancelTextView);
    }

    private View generateItemView(int id_array) {
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        // With no current identity no action rows are built, and the sheet shows only the cancel
        // row.
        if (user == null || user.getCurrentIdentity() == null) {
            return null;
        }
        TypedArray mx_message_item_quick_comment_normal = getContext().getResources().obtainTypedArray(id_array);
        // Entries must hold exactly two items (id, label) or three (id, label, parameter); any
        // other length is skipped.
        if (mx_message_item_quick_comment_normal.length() < 2 || mx_message_item_quick_comment_normal.length() > 3) {
            return null;
        }
        final String id = mx_message_item_quick_comment_normal.getString(0);
        String text = mx_message_item_quick_comment_normal.getString(1);
        final String parameter = mx_message_item_quick_comment_normal.length() > 2 ? mx_message_item_quick_comment_normal.getString(2) : null;
        // Topic rows need the topic icon enabled and, unless others may add topics, a message sent
        // by the current identity; report rows need the report icon; share rows need a forwardable
        // message; all other ids pass.
        if (TextUtils.equals(id, getContext().getResources().getString(R.string.circle_quick_comment_id_topic))) {
            if (!MXUIEngine.getInstance().getCircleManager().isShowTopicIcon()) {
                return null;
            }
            //如果不允许添加话题, 用户无权限
            if (!MXUIEngine.getInstance().getCircleManager().isAllowOthersAddTopicEnabled() && message.getMessageItemPO().getSender_id() != user.getCurrentIdentity().getId()) {
                return null;
            }
        } else if (TextUtils.equals(id, getContext().getResources().getString(R.string.circle_quick_comment_id_error))) {
            if (!MXUIEngine.getInstance().getCircleManager().isShowReportIcon()) {
                return null;
            }
        } else if (TextUtils.equals(id, getContext().getResources().getString(R.string.circle_quick_comment_id_share))) {
            if (!message.getMessageItemPO().isForwardable()) {
                return null;
            }
        }
        TextView textView = makeTextView();
        // Item 0 is also read as a resource reference; a plain string gives the default -1, which
        // equals View.NO_ID.
        textView.setId(mx_message_item_quick_comment_normal.getResourceId(0, -1));
        textView.setText(text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // For two-item entries the listener keeps whatever id and parameter it held before
                // this tap.
                if (parameter != null) {
                    mCircleMessageEventListener.setId(id);
                    mCircleMessageEventListener.setParameter(parameter);
                }
                mCircleMessageEventListener.onClick(v);
            }
        });
        // Recycled only after id, text and parameter are copied out, since the TypedArray must not
        // be read afterwards.
        mx_message_item_quick_comment_normal.recycle();
        this.renameTextWithUnlike(message, textView, id);
        return textView;
    }

    private void renameTextWithUnlike(MessagePO message, TextView textView, String id) {
        // Only the like row is changed: liked_by ids are strings, so identity id 42 matches the
        // entry "42", and a match swaps in the unlike text.
        if (getContext().getString(R.string.circle_quick_comment_id_like).equals(id)) {
            boolean isUnliked = false;
            if (message.getMessageItemPO().getLiked_by() != null && message.getMessageItemPO().getLiked_by().getIds() != null) {
                UserAccount user = MXCacheManager.getInstance().getCurrentUser();
                if (user == null) {
                    return;
                }
                UserIdentity identity = user.getCurrentIdentity();
                if (identity == null) {
                    return;
                }
                if (message.getMessageItemPO().getLiked_by().getIds().contains(String.valueOf(identity.getId()))) {
                    isUnliked = true;
                }
            }
            if (isUnliked) {
                textView.setText(getContext().getString(R.string.mx_work_circle_message_item_unlike));
            }
        }
    }
}

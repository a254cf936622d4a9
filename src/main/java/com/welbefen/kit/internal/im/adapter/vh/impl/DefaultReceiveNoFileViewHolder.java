/*
 * Shows an incoming file message whose file is no longer available. createCurrentView inflates the
 * received-file layout and keeps its child views in fields, so it must run before init, which uses
 * those fields. init then rebinds the kept views for the message at one list position. It fills in
 * the sender from the person cache and shows a fixed no-file icon and label in place of the file
 * name and size. It also wires the long-press and forward-selection handlers.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveNoFileViewHolder;

import java.util.List;

public final class DefaultReceiveNoFileViewHolder extends
        ReceiveNoFileViewHolder {
    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;
    private ImageView user_avatar = null;
    private TextView sender_name = null;
    private LinearLayout file_click_area = null;
    private TextView file_name = null;
    private ImageView file_thumb = null;
    private TextView file_size = null;
    /**
     * The forward view's click handler calls this directly on every tap, so it must be set through
     * setOnSelectedListener before the user can tap.
     */
    public BaseViewHolder.OnSelectedListener mOnselectedListener;
    private ImageButton imgbtn_message_selected = null;
    /**
     * Forward-selection state for the bound message. Each init seeds it from the message's
     * isForward flag, and each forward-view tap flips it.
     */
    private Boolean isselected = false;
    private View forwardView = null;

    private TextView no_file_name = null;

    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(
                R.layout.mx_conversation_message_file_from, null);
        mx_message_descript_header = (LinearLayout) currentView
                .findViewById(R.id.mx_message_descript_header);
        user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        sender_name = (TextView) currentView.findViewById(R.id.sender_name);
        file_click_area = (LinearLayout) currentView
                .findViewById(R.id.file_click_area);
        file_thumb = (ImageView) currentView.findViewById(R.id.file_thumb);
        file_name = (TextView) currentView.findViewById(R.id.file_name);
        no_file_name = (TextView) currentView.findViewById(R.id.no_file_name);
        file_size = (TextView) currentView.findViewById(R.id.file_size);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        return currentView;
    }

    @Override
    public void init(final Context context, final int position,
                     List<ConversationMessage> list, Boolean isforward) {
        final ConversationMessage message = list.get(position);
        // These resets come before the cache lookup so that a reused holder does not keep the
        // previous sender's avatar, name or @-mention long press when the new sender is not
        // cached.
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        user_avatar.setOnLongClickListener(null);
        sender_name.setText("");
        CachePerson cachePerson = MXPersonCacheHolder.getInstance()
                .getCachePersonByID(context, message.getSender_id());
        checkNullSender(context, cachePerson, message.getSender_id(),
                message.getConversation_id());
        if (cachePerson != null) {
            displayUserAvatar(user_avatar, cachePerson.getAvatar_url(),
                    position);
            final String senderName = cachePerson.getName();
            // The @-mention long press and the name label are wired only for a non-empty name; a
            // null or empty name leaves both cleared.
            if (senderName != null && !"".equals(senderName)) {
                user_avatar.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        return handleAtEvent(context, senderName);
                    }
                });
                displayUserName(sender_name, senderName);
            }
        }
        // The file name and size are hidden whatever the message carries. The same deleted-file
        // icon, text and colour are shown for every message bound here.
        file_thumb.setImageResource(R.drawable.mx_default_icon_no_file);
        no_file_name.setVisibility(View.VISIBLE);
        no_file_name.setText(context.getString(R.string.mx_conversation_no_file_delete));
        no_file_name.setTextColor(context.getResources().getColor(R.color.mx_conversation_no_file_text_color));
        file_size.setVisibility(View.GONE);
        file_name.setVisibility(View.GONE);

        // A long press anywhere on the file area goes to the shared handler with this position and
        // message, which were captured when init ran.
        file_click_area.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return handleLongClickEvent(view.getContext(), position, message);
            }
        });
        displayMessageDescriptHeader(mx_message_descript_header, position,
                list);
        setSelectedView(imgbtn_message_selected, forwardView, isforward);
        // This is read after setSelectedView, so the first tap toggles from the message's stored
        // flag. For example, a stored true becomes false on the first tap and is passed to the
        // listener. The tap updates only this field and the button, not the message.
        isselected = list.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });
    }

    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener listener) {
        this.mOnselectedListener = listener;
    }

    /**
     * Only touches the selection button in forward mode; outside it the isSelected argument is
     * ignored.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if (isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }

}

/*
 * Binds a received shared-link message to one chat list row. createCurrentView inflates the row
 * layout and caches its child views in fields, and init must run after it: on each bind it fills
 * those views for one message and attaches the click handlers. The sender's avatar and name come
 * from the person cache. The card shows the link's title, an optional thumbnail loaded through
 * Glide and a description line. A separate forward area toggles the row's selection and reports it
 * to the listener set by setOnSelectedListener.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveShareLinkViewHolder;

import java.util.List;

/**
 * Create the Article Message View in List.User share the other application
 * message and send the conversation to client.
 */
public final class DefaultReceiveShareLinkViewHolder extends ReceiveShareLinkViewHolder{
    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;
    private ImageView user_avatar = null;
    private TextView sender_name = null;
    private LinearLayout graph_click_area = null;
    private TextView graph_top_title = null;
    private ImageView graph_thumb = null;
    /**
     * Glide target of the thumbnail request started by the latest init, kept so that the next bind
     * can clear it.
     */
    private SimpleTarget<Drawable> thumbTarget = null;
    private TextView graph_desc = null;
    private ImageButton imgbtn_message_selected = null;
    /**
     * Selection state of the forward checkbox. Each init reloads it from the message's forward
     * flag, and each tap on the forward area flips it.
     */
    private Boolean isselected = false;
    private View forwardView = null;
    public BaseViewHolder.OnSelectedListener mOnselectedListener;

    /**
     * Inflates the layout without a parent and looks up each child view once so init can reuse the
     * fields; init called before this would find those fields null.
     */
    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_appmsg_from, null);
        mx_message_descript_header = currentView.findViewById(R.id.mx_message_descript_header);
        user_avatar = currentView.findViewById(R.id.user_avatar);
        sender_name = currentView.findViewById(R.id.sender_name);
        graph_click_area = currentView.findViewById(R.id.graph_click_area);
        graph_top_title = currentView.findViewById(R.id.graph_top_title);
        graph_thumb = currentView.findViewById(R.id.graph_thumb);
        graph_desc = currentView.findViewById(R.id.graph_desc);
        imgbtn_message_selected = currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        return currentView;
    }

    /**
     * Rebinds every view for messages.get(position), so the list must hold that index. The message
     * must carry a share link, because the link is read without a null check.
     */
    @Override
    public void init(final Context context, final int position, final List<ConversationMessage> messages, Boolean cbFlag) {
        final ConversationMessage message = messages.get(position);
        // Avatar, avatar long-press handler and name are reset first, so that nothing from the
        // row's previous message stays visible when the sender is not cached or has no name.
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        user_avatar.setOnLongClickListener(null);
        sender_name.setText("");
        CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(context, message.getSender_id());
        checkNullSender(context, person, message.getSender_id(), message.getConversation_id());
        if(person != null) {
            displayUserAvatar(user_avatar, person.getAvatar_url(), position);
            final String senderName = person.getName();
            if(senderName != null && !"".equals(senderName)) {
                // Attached only when the cached name is non-empty; a long press on the avatar
                // passes that name to handleAtEvent.
                user_avatar.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return handleAtEvent(context, senderName);
                    }
                });
                displayUserName(sender_name, senderName);
            }
        }
        final ShareLink link = message.getShareLink();
        String thumb = link.getThumbnail();
        // A load still running for the message this row showed before is cancelled, so it cannot
        // overwrite this message's image.
        if (thumbTarget != null) {
            Glide.with(context).clear(thumbTarget);
            thumbTarget = null;
        }
        if(thumb != null && !"".equals(thumb)) {
            String url = MXUrlUtils.inspectUrl(thumb);
            // The request is sized to the thumbnail view's layout width and height through
            // override on the shared article options.
            ViewGroup.LayoutParams params = graph_thumb.getLayoutParams();
            thumbTarget = Glide.with(context)
                    .asDrawable()
                    .load(url)
                    .apply(Constant.ARTICLE_SMALL_OPTIONS.override(params.width, params.height))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            // Only the drawable is set here; the target itself stays in
                            // thumbTarget until the next bind clears it.
                            graph_thumb.setImageDrawable(resource);
                        }
                    });
        } else {
            graph_thumb.setVisibility(View.GONE);
        }

        graph_top_title.setText(link.getTitle());
        String url = link.getUrl();
        String appUrl = link.getAppUrl();
        // Picks the description line: a non-empty desc is shown as is; with no desc but a
        // non-empty app URL the line is blanked; otherwise the web URL is shown. For example, desc
        // null, app URL "" and URL u displays u.
        if(link.getDesc() != null && !"".equals(link.getDesc())) {
            graph_desc.setText(link.getDesc());
        } else if(appUrl != null && !"".equals(appUrl)) {
            graph_desc.setText("");
        } else {
            graph_desc.setText(url);
        }

        // A tap first marks the message read, then passes the row position to
        // handleShareLinkEvent.
        graph_click_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markReadMessage(v.getContext(), message);
                handleShareLinkEvent(position);
            }
        });
        // Returns whatever handleLongClickEvent returns, and that decides whether Android treats
        // the long press as consumed.
        graph_click_area.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }
        });
        displayMessageDescriptHeader(mx_message_descript_header, position, messages);
        setSelectedView(imgbtn_message_selected, forwardView, cbFlag);
        // Read after setSelectedView, so the first tap starts from this message's stored forward
        // flag and not from the value the row had before.
        isselected = messages.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View v) {
                // setOnSelectedListener must have been called before a tap, because the listener
                // is called without a null check.
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });
    }
    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener listener) {
        mOnselectedListener = listener;
    }
    /**
     * Only updates the checkbox when isSelectedShow is true; the local isselected field is not
     * changed.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if(isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }
}

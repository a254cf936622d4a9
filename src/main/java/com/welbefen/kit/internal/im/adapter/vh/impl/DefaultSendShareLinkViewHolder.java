/*
 * Shows an outgoing share-link message as one row of a conversation list. createCurrentView
 * inflates the layout once and keeps its child views in fields, and init then binds one message
 * from the list onto those views, so createCurrentView must run before init. init starts an
 * asynchronous Glide load for the thumbnail and chooses the description text. It also ties click,
 * long-click, resend and forward-selection handlers to the row's position and sets the read or
 * unread marker. Forward selection lives in isselected and is reported to the listener given
 * through setOnSelectedListener.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendShareLinkViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;

import java.util.List;

public final class DefaultSendShareLinkViewHolder extends SendShareLinkViewHolder {

    /**
     * Root of the inflated layout; every other view field is looked up from it in
     * createCurrentView.
     */
    private View currentView = null;

    public BaseViewHolder.OnSelectedListener mOnselectedListener;

    private LinearLayout mx_message_descript_header = null;

    private ImageView user_avatar = null;

    private LinearLayout graph_click_area = null;

    private TextView graph_top_title = null;

    private ImageView graph_thumb = null;
    /**
     * Glide target of the thumbnail load started by the latest init, kept so the next init can
     * clear it before binding another message.
     */
    private SimpleTarget<Drawable> thumbTarget = null;

    private TextView graph_desc = null;

    private ProgressBar uploading_pb = null;

    private ImageView message_state = null;

    private ImageButton imgbtn_message_selected = null;

    /**
     * Forward-selection state of the bound message; init resets it from the message and the
     * forward click handler toggles it.
     */
    private Boolean isselected = false;

    private View forwardView = null;

    private MXVariableTextView mx_message_read_marker;

    @Override
    public View createCurrentView(Context context) {
        // Inflating with a null parent means the root's layout attributes are not resolved against
        // any parent at this point.
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_appmsg_to, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        graph_click_area = (LinearLayout) currentView.findViewById(R.id.graph_click_area);
        graph_top_title = (TextView) currentView.findViewById(R.id.graph_top_title);
        graph_thumb = (ImageView) currentView.findViewById(R.id.graph_thumb);
        graph_desc = (TextView) currentView.findViewById(R.id.graph_desc);
        uploading_pb = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
        message_state = (ImageView) currentView.findViewById(R.id.message_state);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        mx_message_read_marker = (MXVariableTextView) currentView.findViewById(R.id.mx_message_read_marker);
        return currentView;
    }

    @Override
    public void init(final Context context, final int position, List<ConversationMessage> conversationMessageList, Boolean isForwardModel) {
        // Message bound to this row, final so the listeners created below can capture it.
        final ConversationMessage message = conversationMessageList.get(position);
        // The default avatar goes in before displayUserAvatar runs, so a reused row starts from a
        // known image rather than the previous message's.
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        displayUserAvatar(user_avatar, mAvatarUrl, position);
        ShareLink shareLink = message.getShareLink();
        String thumb_url = shareLink.getThumbnail();
        // A load still running for the message this row showed before is cancelled, so it cannot
        // overwrite this message's image.
        if (thumbTarget != null) {
            Glide.with(context).clear(thumbTarget);
            thumbTarget = null;
        }
        // A load starts only for a non-null, non-empty URL; otherwise no load runs and graph_thumb
        // is not changed here.
        if (thumb_url != null && !"".equals(thumb_url)){
            thumb_url = MXUrlUtils.inspectUrl(thumb_url);
            // The requested size comes from graph_thumb's layout params, so the image is loaded at
            // the view's declared width and height.
            ViewGroup.LayoutParams layoutParams = graph_thumb.getLayoutParams();
            // Glide returns the target passed to into, and that target is stored so it can be
            // cleared on the next bind.
            thumbTarget = Glide.with(context)
                    .asDrawable()
                    .load(thumb_url)
                    .apply(Constant.ARTICLE_SMALL_OPTIONS
                            .override(layoutParams.width, layoutParams.height))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                            graph_thumb.setImageDrawable(drawable);
                        }
                    });
        }
        graph_top_title.setText(shareLink.getTitle());
        String linkUrl = shareLink.getUrl();
        String app_url = shareLink.getAppUrl();
        // Description order: a non-empty desc wins; otherwise a non-empty app URL gives empty
        // text; otherwise the web URL is shown. For example, a null desc with app URL "x" shows
        // "", and a null desc with no app URL shows the link.
        if (shareLink.getDesc() != null && !"".equals(shareLink.getDesc())) {
            graph_desc.setText(shareLink.getDesc());
        } else if (app_url != null && !"".equals(app_url)) {
            graph_desc.setText("");
        } else {
            graph_desc.setText(linkUrl);
        }
        // The click and long-click handlers capture position, so they act on the index this row
        // was bound with.
        graph_click_area.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                handleShareLinkEvent(position);
            }
        });
        graph_click_area.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }
        });
        // The send state decides between the progress bar and the failure icon; a state other than
        // these three leaves both views as they were.
        switch (message.getMessageSendState()) {
            case ConversationMessage.MESSAGE_STATE_NORMAL:
                uploading_pb.setVisibility(View.GONE);
                message_state.setVisibility(View.GONE);
                break;
            case ConversationMessage.MESSAGE_STATE_SENDING:
                uploading_pb.setVisibility(View.VISIBLE);
                message_state.setVisibility(View.GONE);
                break;
            case ConversationMessage.MESSAGE_STATE_FAIL:
                uploading_pb.setVisibility(View.GONE);
                message_state.setVisibility(View.VISIBLE);
                // Only a failed message gets a click handler on the state icon, and it resends the
                // message at this position.
                message_state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleResendEvent(position);
                    }
                });
                break;
        }
        displayMessageDescriptHeader(mx_message_descript_header, position, conversationMessageList);
        // The base class's setSelectedView prepares the selection button and forward click area
        // for forward mode according to isForwardModel.
        this.setSelectedView(imgbtn_message_selected, forwardView, isForwardModel);
        // Seeded from the message's forward flag so a reused row shows the right state; the click
        // handler toggles this field, not the message itself.
        isselected = conversationMessageList.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });
        // The marker is hidden first and shown only when needShowUnreadMarker allows it: unread
        // uses the theme color, read uses a fixed resource color.
        mx_message_read_marker.setVisibility(View.GONE);
        if (this.needShowUnreadMarker(message)) {
            if (message.isUnread()) {
                MXCacheManager.getInstance().getCurrentUser();
                String color = MXThemeSkinPreferenceUtil.getCurrentThemeColor(context);
                mx_message_read_marker.setText(R.string.mx_message_unread);
                // Color.parseColor throws IllegalArgumentException if the theme color string
                // cannot be parsed.
                mx_message_read_marker.setTextColor(Color.parseColor(color));
                mx_message_read_marker.setVisibility(View.VISIBLE);
            } else {
                mx_message_read_marker.setText(R.string.mx_message_read);
                mx_message_read_marker.setTextColor(context.getResources().getColor(R.color.mx_message_marker_read_text_color));
                mx_message_read_marker.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The listener receives the new selection state on every forward toggle in this row.
     */
    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener onSelectedListener) {
        mOnselectedListener = onSelectedListener;
    }

    /**
     * The button is updated only when isSelectedShow is true; otherwise it keeps its state. A null
     * argument throws NullPointerException when it is unboxed.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if (isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }
}

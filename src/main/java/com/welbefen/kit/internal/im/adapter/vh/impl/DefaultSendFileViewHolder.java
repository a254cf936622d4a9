package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.chat.vh.send.SendFileViewHolder;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;

import java.io.File;
import java.util.List;

public final class DefaultSendFileViewHolder extends SendFileViewHolder {
    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;

    private ImageView user_avatar = null;
    private LinearLayout file_click_area = null;
    private TextView file_name = null;
    private ImageView file_thumb = null;
    /**
     * Glide target of the thumbnail load started by the last init, kept so the next init can clear
     * it; null when the last init had no thumbnail URL.
     */
    private SimpleTarget<Drawable> fileThumbTarget = null;
    private TextView file_size = null;
    private ImageView message_state = null;
    private TextView uploading_progress = null;
    private ProgressBar uploading_pb = null;
    private ImageButton imgbtn_message_selected = null;
    /**
     * Set through setOnSelectedListener; the forwardView click handler calls it directly, so it
     * has to be set before that view can be tapped.
     */
    public BaseViewHolder.OnSelectedListener mOnselectedListener;
    /**
     * Selection state of the bound message, reloaded from the message's forward flag on each init
     * and flipped by taps on forwardView.
     */
    private Boolean isselected = false;
    private View forwardView = null;
    private MXVariableTextView mx_message_read_marker;

    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_file_to, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        user_avatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        file_click_area = (LinearLayout) currentView.findViewById(R.id.file_click_area);
        file_thumb = (ImageView) currentView.findViewById(R.id.file_thumb);
        file_name = (TextView) currentView.findViewById(R.id.file_name);
        file_size = (TextView) currentView.findViewById(R.id.file_size);
        uploading_pb = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
        message_state = (ImageView) currentView.findViewById(R.id.message_state);
        uploading_progress = (TextView) currentView.findViewById(R.id.upload_progress);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        mx_message_read_marker = (MXVariableTextView) currentView.findViewById(R.id.mx_message_read_marker);
        return currentView;
    }

    public void init(final Context context, final int position, List<ConversationMessage>
            conversationMessages, Boolean isForward) {
        final ConversationMessage message = conversationMessages.get(position);

        // The default icon is set before displayUserAvatar, which takes the holder's mAvatarUrl
        // field rather than a value read from the message.
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);

        displayUserAvatar(user_avatar, this.mAvatarUrl, position);

        // A load still running for the message this row showed before is cancelled, so it cannot
        // overwrite this message's image.
        if (fileThumbTarget != null) {
            Glide.with(context).clear(fileThumbTarget);
            fileThumbTarget = null;
        }
        // A null or empty thumbnail URL falls back to the generic file icon. Otherwise the URL
        // goes through MXUrlUtils.inspectUrl and is loaded at the width and height of file_thumb's
        // layout params. Because the drawable is set from a SimpleTarget, the view keeps its
        // previous image until the load completes.
        if (message.getThumbnail_url() != null && !"".equals(message.getThumbnail_url())) {
            String thumbnailUrl = MXUrlUtils.inspectUrl(message.getThumbnail_url());
            ViewGroup.LayoutParams params = file_thumb.getLayoutParams();
            fileThumbTarget = Glide.with(context).asDrawable()
                    .load(thumbnailUrl)
                    .apply(Constant.ARTICLE_SMALL_OPTIONS.override(params.width, params.height))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable drawable,
                                                    @Nullable Transition<? super Drawable> transition) {
                            file_thumb.setImageDrawable(drawable);
                        }
                    });
        } else {
            file_thumb.setImageResource(R.drawable.mx_ic_fp_file);
        }
        file_name.setText(message.getName());
        file_size.setText(WBSysUtils.getFileSize(message.getSize()));

        // Without a download URL the click handler is cleared, so a reused row drops the handler
        // from a previous message.
        if (message.getDownload_url() != null && !"".equals(message.getDownload_url())) {

            file_click_area.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    FileViewTool fileViewTool = new FileViewTool(context);
                    String localPath = "";

                    if (message.getDownload_url().startsWith("file://")) {
                        localPath = message.getDownload_url().replaceFirst("file://", "");
                        File localFile = new File(localPath);
                        if (localFile.exists()) {
                            // For an existing local file with an OWA URL, handleFileClickEvent
                            // gets 5 or 6 with 1, depending on the cloud-disk option. Without an
                            // OWA URL, the cloud-disk option gives handleFileClickEvent with 5 and
                            // 4, and otherwise FileViewTool opens the file with its content type.
                            if (!TextUtils.isEmpty(message.getOwa_url())) {
                                if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                                    handleFileClickEvent(position, 5, 1);
                                } else {
                                    handleFileClickEvent(position, 6, 1);
                                }
                            } else {
                                if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                                    handleFileClickEvent(position, 5, 4);
                                } else {
                                    fileViewTool.show(localPath, message.getContent_type(), context);
                                }
                            }
                            return;
                        }
                    }
                    // 不是本地文件,下载文件
                    boolean fileDownloadEnabled = MXUIEngine.getInstance().getChatManager().isFileDownloadEnabled();
                    // 是否是OWA文件
                    if (fileDownloadEnabled && !TextUtils.isEmpty(message.getOwa_url())) {
                        if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                            handleFileClickEvent(position, 5, 1);
                        } else {
                            handleFileClickEvent(position, 6, 1);
                        }
                    } else if (!TextUtils.isEmpty(message.getOwa_url())) {
                        // owa 离线查看,保存到云盘
                        if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                            handleFileClickEvent(position, 5, 2);
                        } else {
                            // The URL is built by plain concatenation, so a host h and an OWA path
                            // p give h+p with no separator added.
                            String webUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + message.getOwa_url();
                            MXWebActivity.loadUrl(context, webUrl);
                        }
                    } else {
                        // 不是OWA文件,也不是本地文件,需要下载到本地
                        // 保存到云盘,允许下载,不允许下载.  保存到本地，允许下载，不允许下载
                        if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                            if (fileDownloadEnabled) {
                                handleFileClickEvent(position, 5, 3);
                            } else {
                                handleFileClickEvent(position, 5, 7);
                            }
                        } else {
                            if (fileDownloadEnabled) {
                                // 下载到本地,打开文件
                                if (message.getDownload_url().startsWith("file://")) {
                                    fileViewTool.show(message.getDownload_url().replaceFirst("file://", ""), message.getContent_type(), context);
                                } else {
                                    WBSysUtils.downloadConversationFile(context, message, true);
                                }
                            } else {
                                // 禁止下载文件操作
                                WBSysUtils.toast(context, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);

                            }
                        }
                    }
                }
            });

        } else {
            // Clearing the handler keeps a reused row from opening the previous message's file.
            file_click_area.setOnClickListener(null);
        }

        // 根据不同的消息发送的状态,来显示不同的状态,
        switch (message.getMessageSendState()) {
            case ConversationMessage.MESSAGE_STATE_NORMAL:
                uploading_pb.setVisibility(View.GONE);
                message_state.setVisibility(View.GONE);
                uploading_progress.setVisibility(View.GONE);
                break;
            case ConversationMessage.MESSAGE_STATE_SENDING:
                uploading_pb.setVisibility(View.VISIBLE);
                message_state.setVisibility(View.GONE);
                // The upload map is keyed by message id; an upload at progress 42, for example,
                // shows "42%".
                UploadFileWrapper file = (UploadFileWrapper) ConversationMessageSender.getInstance().getUploadingFileMap().get(message.getMessage_id());

                if (file != null) {
                    uploading_progress.setVisibility(View.VISIBLE);
                    uploading_progress.setText(file.getProgress() + "%");

                    message_state.setVisibility(View.GONE);
                } else {
                    uploading_pb.setVisibility(View.GONE);
                    uploading_progress.setVisibility(View.GONE);

                    message_state.setVisibility(View.VISIBLE);
                    message_state.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Retry marks the message as sending and writes that to the local
                            // database before handleResendEvent, so the stored state matches
                            // before the resend is requested.
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                            DBStoreHelper.getInstance(context).updateLocalMessage(message);
                            handleResendEvent(position);
                        }
                    });
                }
                break;
            case ConversationMessage.MESSAGE_STATE_FAIL:
                uploading_pb.setVisibility(View.GONE);
                uploading_progress.setVisibility(View.GONE);

                message_state.setVisibility(View.VISIBLE);
                message_state.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                        DBStoreHelper.getInstance(context).updateLocalMessage(message);
                        handleResendEvent(position);
                    }
                });
                break;
        }

        // The long-press handler is attached whether or not the message has a download URL.
        file_click_area.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }
        });
        displayMessageDescriptHeader(mx_message_descript_header, position, conversationMessages);
        // 当需要选择时
        setSelectedView(imgbtn_message_selected, forwardView, isForward);
        // Reloading isselected from the message keeps a reused row from carrying over the previous
        // message's selection. Each tap flips it, updates the button and reports the new value to
        // mOnselectedListener.
        isselected = conversationMessages.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isselected = !isselected;
                imgbtn_message_selected.setSelected(isselected);
                mOnselectedListener.onSelect(isselected);
            }
        });

        // The read marker is hidden first and shown only when needShowUnreadMarker allows it.
        // Unread uses the theme color string through Color.parseColor, which throws
        // IllegalArgumentException for a string it cannot parse; read uses the fixed read-text
        // color resource.
        mx_message_read_marker.setVisibility(View.GONE);
        if (needShowUnreadMarker(message)) {
            if (message.isUnread()) {
                MXCacheManager.getInstance().getCurrentUser();
                String themeColorStr = MXThemeSkinPreferenceUtil.getCurrentThemeColor(context);
                mx_message_read_marker.setText(R.string.mx_message_unread);
                mx_message_read_marker.setTextColor(Color.parseColor(themeColorStr));
                mx_message_read_marker.setVisibility(View.VISIBLE);
            } else {
                mx_message_read_marker.setText(R.string.mx_message_read);
                mx_message_read_marker.setTextColor(context.getResources().getColor(R.color.mx_message_marker_read_text_color));
                mx_message_read_marker.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener mOnselectedListener) {
        this.mOnselectedListener = mOnselectedListener;
    }

    /**
     * Only updates the selected state when isSelectedShow is true; the isSelected argument is
     * applied, not the isselected field.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if (isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }
}

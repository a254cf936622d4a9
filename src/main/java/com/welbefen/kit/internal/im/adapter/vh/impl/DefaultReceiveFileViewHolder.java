/*
 * Shows a received file message with the sender's avatar and name, a thumbnail, the file name and
 * size, and a forward-selection checkbox. createCurrentView must run first, because init binds
 * only to the views it caches and restores the default thumbnail it records. Each init resets the
 * avatar, name, thumbnail and click listeners, because the holder's view is reused for other rows.
 * A click on the file area branches on three things: the download-enabled setting read at click
 * time, whether owa_url is present, and whether the cloud-disk save option is shown. The result is
 * a handleFileClickEvent code pair, a web preview, opening a local file, a download, or a
 * "download forbidden" toast.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.assist.FileDownloadHelper;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveFileViewHolder;

import java.io.File;
import java.util.List;

public final class DefaultReceiveFileViewHolder extends
        ReceiveFileViewHolder {
    private View currentView = null;
    private LinearLayout mx_message_descript_header = null;
    private ImageView user_avatar = null;
    private TextView sender_name = null;
    private LinearLayout file_click_area = null;
    private TextView file_name = null;
    private ImageView file_thumb = null;
    /**
     * Drawable the layout gives the thumbnail view, put back on every bind before any new load.
     */
    private Drawable defaultFileThumb = null;
    /**
     * The pending Glide target, kept so the next bind can cancel it and a late load for an earlier
     * row cannot replace this row's thumbnail.
     */
    private SimpleTarget<Drawable> fileThumbTarget = null;
    private TextView file_size = null;
    private ImageButton imgbtn_message_selected = null;
    /**
     * Local copy of the row's forward flag, seeded on each bind and toggled by taps on the forward
     * view.
     */
    private Boolean isselected = false;
    private View forwardView = null;
    public BaseViewHolder.OnSelectedListener mOnselectedListener;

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
        defaultFileThumb = file_thumb.getDrawable();
        file_name = (TextView) currentView.findViewById(R.id.file_name);
        file_size = (TextView) currentView.findViewById(R.id.file_size);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        return currentView;
    }

    @Override
    public void init(final Context context, final int position,
                     List<ConversationMessage> resultList, Boolean showSelected) {
        ConversationMessage conversationMessage = resultList.get(position);
        final ConversationMessage message = conversationMessage;
        // The avatar, its long-press listener and the name are reset first, because the sender may
        // be missing from the cache and the view may still show the previous row.
        user_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
        user_avatar.setOnLongClickListener(null);
        sender_name.setText("");
        CachePerson person = MXPersonCacheHolder.getInstance()
                .getCachePersonByID(context, message.getSender_id());
        checkNullSender(context, person, message.getSender_id(), message.getConversation_id());
        if (person != null) {
            displayUserAvatar(user_avatar, person.getAvatar_url(), position);
            final String userName = person.getName();
            // A long press on the avatar passes the sender's name to handleAtEvent only when the
            // name is non-empty.
            if ((userName != null) && (!"".equals(userName))) {
                user_avatar.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return handleAtEvent(context, userName);
                    }
                });
                displayUserName(sender_name, userName);
            }
        }

        String file_thumb_url = conversationMessage.getThumbnail_url();
        // The thumbnail is requested at the ImageView's layout size so Glide decodes no larger
        // than shown; without a URL the view shows the layout's initial image.
        if (fileThumbTarget != null) {
            Glide.with(context).clear(fileThumbTarget);
            fileThumbTarget = null;
        }
        file_thumb.setImageDrawable(defaultFileThumb);
        if ((file_thumb_url != null) && (!"".equals(file_thumb_url))) {
            file_thumb_url = MXUrlUtils.inspectUrl(file_thumb_url);
            ViewGroup.LayoutParams fileThumbParams = file_thumb.getLayoutParams();
            // The layout params' width and height become Glide's override size, and only the
            // SimpleTarget sets the loaded drawable on the view.
            fileThumbTarget = Glide.with(context).asDrawable().load(file_thumb_url).apply(Constant.ARTICLE_SMALL_OPTIONS
                    .override(fileThumbParams.width, fileThumbParams.height)).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    file_thumb.setImageDrawable(resource);
                }
            });
        }

        file_name.setText(conversationMessage.getName());
        // The raw size from the message is formatted for display by WBSysUtils.getFileSize.
        file_size.setText(WBSysUtils.getFileSize(conversationMessage.getSize()));
        // Without a download URL the click listener is cleared, so a reused view drops the
        // previous row's listener.
        if ((conversationMessage.getDownload_url() != null)
                && (!"".equals(conversationMessage.getDownload_url()))) {
            file_click_area.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The setting is read at click time, so changing it affects rows that are
                    // already bound.
                    boolean fileDownload = MXUIEngine.getInstance().getChatManager().isFileDownloadEnabled();

                    // With owa_url present, pressing with download enabled gives codes (5,1) if
                    // the cloud-disk option is shown and (6,1) if it is not. With download
                    // disabled, it gives (5,2) if the option is shown; otherwise the web preview
                    // opens.
                    if (fileDownload && !TextUtils.isEmpty(message.getOwa_url())) {
                        /** fileDownload 为true 并且 owa_url不为空 **/
                        if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                            /** 显示保存至微盘选项 **/
                            handleFileClickEvent(position, 5, 1);
                        } else {
                            /** 不显示保存至微盘选项 **/
                            handleFileClickEvent(position, 6, 1);
                        }
                    } else if (!TextUtils.isEmpty(message.getOwa_url())) {
                        /** fileDownload 为false 并且 owa_url不为空 **/
                        if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                            /** 显示保存至微盘选项 **/
                            handleFileClickEvent(position, 5, 2);
                        } else {
                            /** 不显示保存至微盘选项 **/

                            String app_url = MXKit
                                    .getInstance().getKitConfiguration()
                                    .getServerHost() + message.getOwa_url();
                            // The preview address is the configured server host followed by the
                            // relative owa_url.
                            MXWebActivity.loadUrl(context, app_url);

                            // 在线预览后标记已读
                            markReadMessage(context, message);
                        }
                    } else {
                        /** owa_url为空 **/
                        if (WBSysUtils.isDisplaySaveToCloudDiskOption(context)) {
                            /** 显示保存至微盘选项 **/
                            if (fileDownload) {
                                /** fileDownload 为true **/
                                handleFileClickEvent(position, 5, 3);
                            } else {
                                /** fileDownload 为false **/
                                handleFileClickEvent(position, 5, 7);
                            }
                        } else {
                            /** 不显示保存至微盘选项 **/
                            if (fileDownload) {
                                /** fileDownload 为true **/
                                FileViewTool mFileTool = new FileViewTool(
                                        context);
                                if (message.getDownload_url().startsWith(
                                        "file://")) {
                                    String contentType = message
                                            .getContent_type();
                                    mFileTool.show(
                                            message.getDownload_url()
                                                    .replaceFirst("file://", ""),
                                            contentType, context);

                                    // 打开本地文件后标记已读
                                    markReadMessage(v.getContext(), message);
                                } else {
                                    // A remote file is downloaded, and the message is marked read
                                    // only in onComplete; a duplicate download calls onDuplicate,
                                    // which does nothing, so the message stays unread.
                                    WBSysUtils.downloadConversationFile(context,
                                            message, true,
                                            new FileDownloadHelper.FileDownloadListener() {
                                                @Override
                                                public void onComplete(File saveDirectory) {

                                                    // Conversation Message标记已读
                                                    markReadMessage(context,
                                                            message);
                                                }

                                                @Override
                                                public void onDuplicate(FilePO originFile, File saveDirectory) {
                                                }
                                            });
                                }

                            } else {
                                /** fileDownload 为false **/
                                WBSysUtils.toast(context,
                                        R.string.mx_error_file_download_forbidden,
                                        Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }
            });
        } else {
            file_click_area.setOnClickListener(null);
        }

        // The long-press handler is installed on every bind, whether or not the file has a
        // download URL.
        file_click_area.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }
        });

        displayMessageDescriptHeader(mx_message_descript_header, position,
                resultList);

        // setSelectedView gets both the checkbox and the forward tap area along with showSelected,
        // which controls selection mode.
        setSelectedView(imgbtn_message_selected,forwardView, showSelected);
        // The selection starts from the message's forward flag; toggling changes only this field
        // and the checkbox, and the listener must record the new state.
        isselected =resultList.get(position).isForward();
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isselected=!isselected;
                imgbtn_message_selected.setSelected(isselected);
                // mOnselectedListener must be set before the forward view is tapped, or this
                // throws NullPointerException.
                mOnselectedListener.onSelect(isselected);
            }
        });
    }

    public void setOnSelectedListener(BaseViewHolder.OnSelectedListener onSelectedListener) {
        this.mOnselectedListener = onSelectedListener;
    }

    /**
     * The checkbox state is set only when selection is showing; a null Boolean argument throws on
     * unboxing.
     */
    public void setImgbtnView(Boolean isSelectedShow, Boolean isSelected) {
        if (isSelectedShow) {
            imgbtn_message_selected.setSelected(isSelected);
        }
    }
}

/*
 * Builds and sends a work-circle post on top of the topic screen, adding the @ and topic buttons
 * and a forward switch. onCreate fills the editor in priority order: shared attachments first,
 * then a saved draft, then defaultText when the editor is still empty. commit checks that there is
 * content, fixes groupID and starts uploadAttach(false). sendNewMessage passes groupID,
 * forwardable, the text and the given ids to the service. getShareLink and getOriginMessageId
 * return null here, so a subclass that overrides them turns the screen into a link or forward
 * post, which also skips loading and clearing the draft.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.widget.skin.MXThemeSwitch;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A new work-circle post: text with smileys, @ people, topics and attachments, sent to the
 * chosen circle. Content shared from elsewhere ("app2app_data_type" 1 and 2: pictures, 7 and 8:
 * files, held in MXContext) comes in as attachments. The unsent text is kept as a draft.
 */
public class NewMessageTextActivity extends NewMessageTopicActivity {

    /**
     * Circle the post goes to; commit sets it and sendNewMessage reads it, so it stays -1 until
     * commit runs.
     */
    private int groupID = -1;

    /**
     * Whether others may forward the post; it follows the allow-share switch and is sent with the
     * post, staying true when the switch is absent or untouched.
     */
    private boolean forwardable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A circle post has @ and topics, which the topic screen hides.
        View at = new_message_bottombar.findViewById(R.id.add_at);
        if (at != null) {
            at.setVisibility(View.VISIBLE);
        }
        View topic = new_message_bottombar.findViewById(R.id.add_topic_layout);
        if (topic != null) {
            topic.setVisibility(View.VISIBLE);
        }
        MXThemeSwitch allowShare = (MXThemeSwitch) findViewById(R.id.switch_mx_allow_share);
        if (allowShare != null) {
            allowShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    forwardable = isChecked;
                }
            });
        }
        // Shared content is taken in before the draft check, so a share is never mixed with old
        // draft text.
        boolean shared = handleSharedContent(getIntent().getIntExtra("app2app_data_type", -1));
        // The draft belongs only to plain posts: a link card post or an editor that already has
        // text leaves it unread, and -1 means there is no known user.
        if (!shared && textContent.length() == 0 && currentUserID != -1 && getShareLink() == null) {
            String draft = MXPreferenceEngine.getInstance(this).getCircleMessageDraft(currentUserID);
            if (!TextUtils.isEmpty(draft)) {
                textContent.setText(draft);
                textContent.setSelection(textContent.length());
            }
        }
        // defaultText only fills an empty editor, so a restored draft wins over it.
        if (!TextUtils.isEmpty(defaultText) && textContent.length() == 0) {
            textContent.setText(defaultText);
        }
    }

    /**
     * The link card a post carries; none for a plain post.
     */
    protected ShareLink getShareLink() {
        return null;
    }

    /**
     * Shared pictures and files become attachments; true when something was shared.
     */
    @SuppressWarnings("unchecked")
    private boolean handleSharedContent(int type) {
        // The held content is cleared only after one of the four handled types is attached; an
        // unknown type returns false and leaves the content held.
        Object content = MXContext.getInstance().getHoldedShareContent();
        if (content == null) {
            return false;
        }
        switch (type) {
            case Constant.SYSTEM_APP2APP_TYPE_SHARE_SINGLE_IMAGE:
                attachShared(pathOf((Uri) content), true);
                break;
            case Constant.SYSTEM_APP2APP_TYPE_SHARE_MULTI_IMAGE:
                for (Uri uri : (List<Uri>) content) {
                    attachShared(pathOf(uri), true);
                }
                break;
            case Constant.SYSTEM_APP2APP_TYPE_SHARE_FILE:
                // A single shared file arrives as a path string, while the other three cases carry
                // Uris.
                attachShared((String) content, false);
                break;
            case Constant.SYSTEM_APP2APP_TYPE_SHARE_MULTI_FILE:
                for (Uri uri : (List<Uri>) content) {
                    attachShared(pathOf(uri), false);
                }
                break;
            default:
                return false;
        }
        MXContext.getInstance().resetHoldedShareContent();
        return true;
    }

    private String pathOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Other schemes are looked up in MediaStore's DATA column; an empty result or a
            // failing query falls back to the Uri's own path, and the cursor is closed in every
            // case.
            cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            return uri.getPath();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri.getPath();
    }

    private void attachShared(String path, boolean image) {
        // Paths that are empty or no longer exist are dropped silently, so a share can end with
        // fewer attachments than items.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return;
        }
        UploadFile file = new UploadFile(new File(path));
        file.setFileType(image ? FileType.IMAGE : FileType.UNKNOWN);
        if (image) {
            // Images use the local file as both the full picture and the thumbnail.
            file.setImageUris("file://" + path);
            file.setImageThumbnailUris("file://" + path);
        }
        UploadFileWrapper wrapper = new UploadFileWrapper(file);
        attachments.add(wrapper);
        RelativeLayout attachLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.mx_comm_draft_attach_icon, null);
        ImageView icon = (ImageView) attachLayout.findViewById(R.id.attach_icon);
        if (image) {
            ImageLoader.getInstance().displayImage("file://" + path, icon);
        } else {
            icon.setImageResource(R.drawable.mx_default_icon_attach);
        }
        // The delete button holds the same wrapper that was added to attachments, so removing the
        // cell can find its entry.
        attachLayout.findViewById(R.id.del_btn).setOnClickListener(new OnAttachementDeleteClickListener(wrapper));
        onSelectedFile(attachLayout);
    }

    /**
     * A post needs text or an attachment (or a link card); the circle is fixed now, the sending
     * goes on once attachments are uploaded.
     */
    @Override
    public void commit() {
        // Text is trimmed, so a whitespace-only post counts as empty.
        String text = textContent.getText().toString().trim();
        if (TextUtils.isEmpty(text) && attachments.isEmpty() && getShareLink() == null) {
            WBSysUtils.toast(this, getString(R.string.mx_toast_message_content_needed), Toast.LENGTH_SHORT);
            return;
        }
        // The picked circle is used only when the screen asks for a choice and one was made;
        // otherwise defaultGroupID is used.
        if (isNeedGroupSelected && selectedGroup != null) {
            groupID = selectedGroup.getId();
        } else {
            groupID = defaultGroupID;
        }
        uploadAttach(false);
    }

    @Override
    protected void sendNewMessage(ArrayList<String> ids) {
        String text = textContent.getText().toString().trim();
        service.createTextMessageLimit(groupID, getOriginMessageId(), getShareLink(), text, ids, selectedTopics, forwardable,
                new WBViewCallBack(this, true, getString(R.string.mx_warning_dialog_title),
                        getString(R.string.mx_warning_dialog_in_progress)) {
                    @Override
                    public void success(Object result) {
                        // Stops the draft from being stored when the screen closes; the saved
                        // draft is cleared only for plain posts, matching where onCreate reads it.
                        isNeedStoreDraft = false;
                        if (currentUserID != -1 && getShareLink() == null) {
                            MXPreferenceEngine.getInstance(NewMessageTextActivity.this).clearCircleMessageDraft(currentUserID);
                        }
                        WBSysUtils.toast(NewMessageTextActivity.this, R.string.mx_message_create_complete_toast_text, Toast.LENGTH_SHORT);
                        storeSelectedGroup();
                        Intent data = new Intent();
                        // The first item of a list result goes back as messagePO; a forward also
                        // returns the origin id and the whole result list under share, or an empty
                        // list when the result is not a List.
                        if (result instanceof List && !((List<?>) result).isEmpty()) {
                            data.putExtra("messagePO", (Serializable) ((List<?>) result).get(0));
                        }
                        if (getOriginMessageId() != null) {
                            data.putExtra("messageID", getOriginMessageId());
                            data.putExtra("share", result instanceof List ? new ArrayList<>((List<?>) result) : new ArrayList<>());
                        }
                        data.putExtra("unReadRefresh", unReadRefresh);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                        updateFileComplete();
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                    }
                });
    }

    /** The id of the post this one shares (a forward), or null. */
    protected String getOriginMessageId() {
        return null;
    }
}

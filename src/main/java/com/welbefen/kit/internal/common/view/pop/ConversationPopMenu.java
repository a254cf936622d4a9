/*
 * Builds the long-press action menu for one chat message, showing delete, copy, forward, collect
 * and revoke buttons according to the message's type, sender and send state. The constructor sets
 * button visibility first, then configures the popup and wires one click handler per button.
 * Delete and a successful revoke both update the database store and the in-memory message cache,
 * recompute the conversation's last message and then notify the optional DataChangedListener.
 * Copy, forward and collect act only on the message passed in, and every handler dismisses the
 * popup.
 */
package com.welbefen.kit.internal.common.view.pop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.CollectionService;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.im.util.ConversationMessageHistoryUtil;

import java.util.ArrayList;
import java.util.List;

public class ConversationPopMenu extends PopupWindow {
    private View contentView = null;
    private TextView delete_btn = null;
    private TextView copy_btn = null;
    private TextView forward_btn = null;
    private TextView collection_btn = null;
    private TextView revoke_btn = null;
    private Context mContext;
    /**
     * Null until setDataChangedListener is called; the delete and revoke paths call it only when
     * set, so a listener registered after a click misses that change.
     */
    private DataChangedListener listener = null;

    public ConversationPopMenu(Context context, final ConversationMessage cm, final int currentUserID) {
        super(context);
        mContext = context;
        contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_message_menu_layout, null);

        delete_btn = (TextView) contentView.findViewById(R.id.delete_btn);
        copy_btn = (TextView) contentView.findViewById(R.id.copy_btn);
        forward_btn = (TextView) contentView.findViewById(R.id.forward_btn);
        collection_btn = (TextView) contentView.findViewById(R.id.collection_btn);
        revoke_btn = (TextView) contentView.findViewById(R.id.revoke_btn);

        // A message with no type hides copy, forward and collect and keeps delete and revoke. For
        // a typed message each rule below only hides buttons. For example, a "plugin_message"
        // hides copy and collect but keeps forward, while a "text_message" sent by this user in
        // send state 0 shows all five buttons.
        if (TextUtils.isEmpty(cm.getMessage_type())) {
            copy_btn.setVisibility(View.GONE);
            forward_btn.setVisibility(View.GONE);
            collection_btn.setVisibility(View.GONE);
            collection_btn.setVisibility(View.GONE);
        } else {
            if (!cm.getMessage_type().equals("text_message")) {
                copy_btn.setVisibility(View.GONE);
            }
            if (cm.getMessage_type().equals("rich_content_message") || cm.getMessage_type().equals("notification")) {
                forward_btn.setVisibility(View.GONE);
                collection_btn.setVisibility(View.GONE);
            }
            if (cm.getMessage_type().equals("plugin_message")) {
                collection_btn.setVisibility(View.GONE);
            }
        }

        // The revoke test uses the message's own current-user id field, not the currentUserID
        // constructor argument.
        if (cm.getSender_id() != cm.getCurrent_user_id()) {
            revoke_btn.setVisibility(View.GONE);
        }

        // only successfully sent messages can be collected
        if (cm.getMessageSendState() != 0) {
            collection_btn.setVisibility(View.GONE);
        }

        // Send state 2 hides revoke. Unlike the collect rule above, other non-zero states leave
        // revoke visible.
        if (cm.getMessageSendState() == 2) {
            revoke_btn.setVisibility(View.GONE);
        }

        // Runs last, so a notice message gets copy, delete, forward and collect back even if the
        // type or send-state rules hid them; revoke is left as already decided.
        if ("notice_message".equals(cm.getMessage_type())) {
            copy_btn.setVisibility(View.VISIBLE);
            delete_btn.setVisibility(View.VISIBLE);
            forward_btn.setVisibility(View.VISIBLE);
            collection_btn.setVisibility(View.VISIBLE);
        }

        this.setContentView(contentView);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setAnimationStyle(R.style.mx_popup_animation);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        // A non-null background together with focusable and outside-touchable lets touches outside
        // the popup dismiss it.
        this.setBackgroundDrawable(new BitmapDrawable());
        contentView.setClickable(true);
        // Taps on the menu area that no button consumes close the menu.
        contentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // The content view must be focusable to receive key events; the menu key then closes the
        // showing popup and consumes the event.
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU) && (isShowing())) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        delete_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteMessage(cm, currentUserID);
                dismiss();
            }
        });

        copy_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                android.text.ClipboardManager cmb = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the body through getLinkPlainText rather than the raw body text.
                cmb.setText(StringUtils.getLinkPlainText(cm.getBody_text()));
                dismiss();
                WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_have_copy_to_clipboard), Toast.LENGTH_SHORT);
            }
        });

        forward_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ConversationSelecterActivity.class);
                intent.putExtra("app2app_data_type", 5);
                // The forward flag is set on the same message object passed to this menu, so it
                // stays set after the menu closes. The message then travels to the selector as an
                // intent extra with data type 5.
                cm.setForward(true);
                intent.putExtra("forward_message", cm);
                mContext.startActivity(intent);
                dismiss();
            }
        });

        collection_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CollectionService collectionService = new CollectionService();
                collectionService.addCollectionForConversation(cm.getMessage_id(), new WBViewCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title),
                        mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                    @Override
                    public void success(Object returnValue) {
                        WBSysUtils.toast(mContext, R.string.mx_work_circle_message_fav, Toast.LENGTH_SHORT);
                    }
                });
                // The popup closes right after the request is started; the toast appears later,
                // only from the callback's success.
                dismiss();
            }
        });

        revoke_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConversationService conversationService = new ConversationService();
                conversationService.revokeConversationMessage(cm.getConversation_id(), cm.getMessage_id(), new WBViewCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext
                        .getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                    @Override
                    public void success(Object returnValue) {
                        // Runs only after the server reports success. The message is rewritten
                        // locally as a "revoked_message" whose body is the two revoke labels
                        // joined, then saved to the database and swapped in the cache, where the
                        // same object is passed as both old and new.
                        DBStoreHelper instance = DBStoreHelper.getInstance(mContext);
                        cm.setMessage_type("revoked_message");
                        cm.setBody_text(context.getString(R.string.mx_conversation_message_revoke_label_by_me) + context.getString(R.string.mx_conversation_message_revoke_label));
                        instance.updateMessageToRevoke(cm);
                        ConversationMessageCache.getInstance().replaceConversationMessage(cm, cm);
                        // Re-read after the revoke update so the conversation summary is taken
                        // from the changed store; if the query returns null the summary is left as
                        // it was.
                        ConversationMessage lastMessage = instance.queryLastMessageByConversation(cm.getConversation_id(), currentUserID);
                        if (lastMessage != null) {
                            instance.updateConversationLastMessage(lastMessage, cm.getConversation_id(), currentUserID);
                        }
                        ConversationMessageHistoryUtil.getInstace().addRevokedSignalHistory(cm.getMessage_id(), cm.getCurrent_user_id());
                        if (listener != null) {
                            listener.updateDataAfterChange();
                        }
                    }
                });
                dismiss();
            }
        });

    }

    private void deleteMessage(ConversationMessage cm, int currentUserID) {
        DBStoreHelper instance = DBStoreHelper.getInstance(mContext);
        // The store deletes by list, so the single message is wrapped in a one-element list.
        List<ConversationMessage> currentList = new ArrayList<ConversationMessage>();
        currentList.add(cm);
        instance.deleteMessages(currentList, currentUserID);
        // Looked up after the delete so the summary can move to the message that is now last; a
        // null result, as when nothing is returned, leaves the summary unchanged.
        ConversationMessage lastMessage = instance.queryLastMessageByConversation(cm.getConversation_id(), currentUserID);
        if (lastMessage != null) {
            instance.updateConversationLastMessage(lastMessage, cm.getConversation_id(), currentUserID);
        }
        ConversationMessageCache.getInstance().removeConversationMessage(cm);
        // Also drops any pending upload tied to the message, then refreshes listeners.
        ConversationMessageSender.getInstance().removeUploadFile(cm);
        if (listener != null) {
            listener.updateDataAfterChange();
        }

    }

    /**
     * Implemented by the screen that owns the message list so it can refresh after a delete or a
     * successful revoke.
     */
    public interface DataChangedListener {
        public void updateDataAfterChange();
    }

    public void setDataChangedListener(DataChangedListener listener) {
        this.listener = listener;
    }

}

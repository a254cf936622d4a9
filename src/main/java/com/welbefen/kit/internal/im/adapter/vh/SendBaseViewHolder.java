/*
 * Adds sending-side helpers: forwarding a resend tap as code 8 with the row position, and deciding
 * whether a sent message shows an unread receipt marker.
 */
package com.welbefen.kit.internal.im.adapter.vh;

import android.os.Message;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;

public abstract class SendBaseViewHolder extends BaseViewHolder {
    /**
     * Read once when the holder is constructed, so a current user with an identity must already be
     * cached at that point, and a later avatar change does not reach this holder.
     */
    protected String mAvatarUrl = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getAvatar_url();

    protected void handleResendEvent(int position) {
        if (viewEventHandler != null) {
            Message message = viewEventHandler.obtainMessage(8, String.valueOf(position));
            viewEventHandler.sendMessage(message);
        }
    }

    /**
     * 是否需要显示未读标示
     *
     * @param sendMessage
     * @return
     */
    protected boolean needShowUnreadMarker(ConversationMessage sendMessage) {
        // Only normally sent messages can show the marker; among those, secret messages always
        // show it.
        if (sendMessage.getMessageSendState() != ConversationMessage.MESSAGE_STATE_NORMAL)
            return false;

        //是否是阅后即焚消息,阅后即焚消息默认是需要回执的
        if (sendMessage.isSecretChat()) {
            return true;
        }
        //需要标记已读消息
        if (!MessageReadMarker.getInstance().isMessageNeedMarkRead(isMutiUser(), isOCUConversation()) && !sendMessage.isSecretChat())
            return false;

        //检查当前用户的信息
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return false;
        }


        // True when no direct target is set (0) or the target differs from the current identity.
        // Example: a target of 42 with identity 42 hides the marker.
        return (getDirect_to_user_id() == 0 || getDirect_to_user_id() != MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId()) ? true : false;

    }
}

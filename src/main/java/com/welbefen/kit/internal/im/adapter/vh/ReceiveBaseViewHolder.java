/*
 * Marks received messages as read through MessageReadMarker, passing the holder's name-display and
 * OCU flags along with the message's secret flag. When a secret message arrives and the chat
 * manager keeps secret messages from local deletion, it is instead handed with its file id to
 * destroySyncAfterMarkRead and not marked separately.
 */
package com.welbefen.kit.internal.im.adapter.vh;

import android.content.Context;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;

public abstract class ReceiveBaseViewHolder extends BaseViewHolder
{
    /**
     * 标记message为已读
     * @param context
     * @param currentMessage
     */
    protected void markReadMessage(Context context,ConversationMessage currentMessage)
    {
        if(!currentMessage.isSecretChat()) {
            MessageReadMarker.getInstance().markRead(context, currentMessage, isMutiUser(), currentMessage.isSecretChat(), isOCUConversation());
        }else{
            if(MXUIEngine.getInstance().getChatManager().isNotDelSecretMsgByLocal()){
                //消息已读后立即删除
                MessageReadMarker.getInstance().destroySyncAfterMarkRead(context,currentMessage,String.valueOf(currentMessage.getFile_id()),isMutiUser(),currentMessage.isSecretChat(),isOCUConversation());
                return;
            }

            MessageReadMarker.getInstance().markRead(context, currentMessage, isMutiUser(), currentMessage.isSecretChat(), isOCUConversation());
        }
    }
}

/*
 * Callback contract used to report row events back to the hosting screen: a data change, removal
 * of a message or of one of its replies, the more-options and share actions, a tap on an
 * attachment with its pager position and scroll offset, and a request to scroll to a message.
 */
package com.welbefen.kit.internal.circle.adapter;

import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;

public interface MessageChangeListener {

    public void messageDataChange(Object obj);

    public void messageRemoved(MessagePO message);

    public void messageReplyRemoved(MessagePO message, MessagePO replypo);

    /**
     * 显示更多消息点击
     */
    public void messageMoreOption(MessagePO message);

    /**
     * @param message 当前操作的消息
     */
    public void messageShare(MessagePO message);

    public void onMessageAttachClick(WBNormalMessageAttachmentPO attach, int currentPager, int scrollX);

    public void onScrollTo(MessagePO message);
}

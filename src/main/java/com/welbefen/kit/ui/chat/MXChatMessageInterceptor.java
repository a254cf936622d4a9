/*
 * Acts as the factory for the view holders that render each kind of chat message. Every method is
 * final and builds a new Default implementation on each call, with no caching or shared state.
 * Because the methods are final, a subclass cannot swap in different holders by overriding them.
 * Message kinds that depend on direction come in matching receive and send pairs. System, revoked,
 * article, notification and standalone plugin messages have a single holder each.
 */
package com.welbefen.kit.ui.chat;

import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultAlonePluginViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultArticleMultiViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultArticleSingleViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultNotificationMessageViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveFileViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveImageViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveNoFileViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceivePluginViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveShareLinkViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveTextViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveVideoViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveVoiceViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultRevokedMessageViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendFileViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendImageViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendNoFileViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendPluginViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendShareLinkViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendTextViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendVideoViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendVoiceViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSystemMessageViewHolder;
import com.welbefen.kit.ui.chat.vh.AlonePluginViewHolder;
import com.welbefen.kit.ui.chat.vh.ArticleMultiViewHolder;
import com.welbefen.kit.ui.chat.vh.ArticleSingleViewHolder;
import com.welbefen.kit.ui.chat.vh.NotificationMessageViewHolder;
import com.welbefen.kit.ui.chat.vh.RevokedMessageViewHolder;
import com.welbefen.kit.ui.chat.vh.SystemMessageViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveFileViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveImageViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveNoFileViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceivePluginViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveShareLinkViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveTextViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveVideoViewHolder;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveVoiceViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendFileViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendImageViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendNoFileViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendPluginViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendShareLinkViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendTextViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendVideoViewHolder;
import com.welbefen.kit.ui.chat.vh.send.SendVoiceViewHolder;

/**
 * Holds no fields, so one instance can serve any number of callers, and each call hands back an
 * independent holder.
 */
public class MXChatMessageInterceptor {
    /**
     * Covers messages with no sender side, such as system notices and revoked messages, so no
     * receive or send variant exists for them.
     */
    public final SystemMessageViewHolder getSystemMessageViewHolder() {
        return new DefaultSystemMessageViewHolder();
    }

    public final RevokedMessageViewHolder getRevokedMessageViewHolder() {
        return new DefaultRevokedMessageViewHolder();
    }

    /**
     * The single-article and multi-article layouts get separate holders, so each article message
     * needs the right getter for its article count.
     */
    public final ArticleSingleViewHolder getArticleSingleViewHolder() {
        return new DefaultArticleSingleViewHolder();
    }

    public final ArticleMultiViewHolder getArticleMultiViewHolder() {
        return new DefaultArticleMultiViewHolder();
    }

    public final NotificationMessageViewHolder getNotificationMessageViewHolder() {
        return new DefaultNotificationMessageViewHolder();
    }

    /**
     * Text messages get one holder for messages from others and another for the user's own,
     * matching the receive and send packages.
     */
    public final ReceiveTextViewHolder getReceiveTextViewHolder() {
        return new DefaultReceiveTextViewHolder();
    }

    public final SendTextViewHolder getSendTextViewHolder() {
        return new DefaultSendTextViewHolder();
    }

    /**
     * Shared links follow the same receive and send split as text.
     */
    public final ReceiveShareLinkViewHolder getReceiveShareLinkViewHolder() {
        return new DefaultReceiveShareLinkViewHolder();
    }

    public final SendShareLinkViewHolder getSendShareLinkViewHolder() {
        return new DefaultSendShareLinkViewHolder();
    }

    /**
     * File, voice, image and video messages each come in a receive and send pair built the same
     * way.
     */
    public final ReceiveFileViewHolder getReceiveFileViewHolder() {
        return new DefaultReceiveFileViewHolder();
    }

    public final SendFileViewHolder getSendFileViewHolder() {
        return new DefaultSendFileViewHolder();
    }

    public final ReceiveVoiceViewHolder getReceiveVoiceViewHolder() {
        return new DefaultReceiveVoiceViewHolder();
    }

    public final SendVoiceViewHolder getSendVoiceViewHolder() {
        return new DefaultSendVoiceViewHolder();
    }

    public final ReceiveImageViewHolder getReceiveImageViewHolder() {
        return new DefaultReceiveImageViewHolder();
    }

    public final SendImageViewHolder getSendImageViewHolder() {
        return new DefaultSendImageViewHolder();
    }

    public final ReceiveVideoViewHolder getReceiveVideoViewHolder() {
        return new DefaultReceiveVideoViewHolder();
    }

    public final SendVideoViewHolder getSendVideoViewHolder() {
        return new DefaultSendVideoViewHolder();
    }

    /**
     * Plugin messages inside a conversation use the receive and send pair, while the standalone
     * plugin holder below stands outside that split.
     */
    public final ReceivePluginViewHolder getReceivePluginViewHolder() {
        return new DefaultReceivePluginViewHolder();
    }

    public final SendPluginViewHolder getSendPluginViewHolder() {
        return new DefaultSendPluginViewHolder();
    }

    public final AlonePluginViewHolder getAlonePluginViewHolder() {
        return new DefaultAlonePluginViewHolder();
    }

    /**
     * The NoFile pair is kept apart from the file pair, so callers choose between them by message
     * kind.
     */
    public final ReceiveNoFileViewHolder getReceiveNoFileViewHolder() {
        return new DefaultReceiveNoFileViewHolder();
    }

    public final SendNoFileViewHolder getSendNoFileViewHolder() {
        return new DefaultSendNoFileViewHolder();
    }
}

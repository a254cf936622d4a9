/*
 * Feeds a chat ListView from a shared list of ConversationMessage objects, mapping each message's
 * mode to one of 24 view types and a matching view holder. getView first obtains a holder: from
 * the interceptor, or built directly for the two placeholder types, when the row is new, or from
 * the row's tag when the list recycles it. It then binds the message by passing the position and
 * the whole list to the holder's init. Rows that can be picked for forwarding get a listener that
 * flips the message's forward flag, redraws the list and tells the OnValueSelectListener whether
 * anything is now selected; getSelectedMessage gathers those flagged messages. All voice rows
 * share one PlayVoiceEngineImpl owned by the adapter, and onPlayingCompletion walks the list to
 * start the next unheard received voice message.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.manager.AudioMediaManager;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.BigPlaceHolderViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultAlonePluginViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveFileViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveImageViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveNoFileViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceivePluginViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveShareLinkViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveTextViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveVideoViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultReceiveVoiceViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendFileViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendImageViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendNoFileViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendPluginViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendShareLinkViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendTextViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendVideoViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.DefaultSendVoiceViewHolder;
import com.welbefen.kit.internal.im.adapter.vh.impl.PlaceHolderViewHolder;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.chat.MXChatMessageInterceptor;
import com.welbefen.kit.ui.chat.PlayVoiceEngine;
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

import java.util.ArrayList;
import java.util.List;

/**
 * ListView drives this adapter through getCount, getItemViewType and getView. The constructor
 * keeps the caller's list as given, so when the caller adds or removes messages the count changes
 * at once, but rows redraw only after notifyDataSetChanged.
 */
public class ConversationMessageAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Shared with the caller and read on every bind; the forward flag on each element is the only
     * record of which rows are selected.
     */
    private List<ConversationMessage> messageList;
    /**
     * Read only when a NOTIFICATION row is bound, where it is passed to that holder's init.
     */
    private int newMarkMessageID;
    /**
     * Created in the constructor and never reassigned in this class, so the casts to
     * PlayVoiceEngineImpl in the setters always match; one instance serves every voice row.
     */
    private PlayVoiceEngine playVoiceEngine = null;
    /**
     * Applied to content rows on every bind through setNeedSenderName, so a change shows once the
     * rows are next drawn.
     */
    private boolean isMultiUser = false;
    /**
     * Factory for every holder except the two placeholder kinds; it stays null until
     * setInterceptor runs, and getView dereferences it whenever it creates any other row.
     */
    private MXChatMessageInterceptor interceptor = null;
    /**
     * Reapplied to holders on every bind through setViewEventHandler and also handed to the voice
     * engine by setHandler.
     */
    private Handler handler;
    /**
     * Selection-mode switch read at bind time by init and setImgbtnView, so it reaches visible
     * rows only when they are next bound.
     */
    private Boolean isSelectedShow = false;
    /**
     * Called from every selection toggle with no null check, so it must be set before the user can
     * select a row.
     */
    public OnValueSelectListener mOnValueSelectListener;
    private int addLoadMessageSize = 0;
    /**
     * Copied into a holder only when that holder is created; recycled rows keep whatever value
     * they were built with.
     */
    private boolean isOCUConversation;
    /**
     * Pushed only into newly created send and receive content holders (text, voice, image, sent
     * video, share link, file, plugin, alone plugin, no-file), never into system, article,
     * notification, revoked, received video or placeholder rows.
     */
    private int direct_to_user_id;

    /**
     * Reaches only holders created after this call, so set it before the list first draws its
     * rows.
     */
    public void setOCUConversation(boolean isOCUConversation) {
        this.isOCUConversation = isOCUConversation;
    }

    /**
     * Like setOCUConversation, this value reaches holders only at creation, so rows already built
     * keep the previous id.
     */
    public void setDirect_to_user_id(int direct_to_user_id) {
        this.direct_to_user_id = direct_to_user_id;
    }

    /**
     * Delegates to the shared engine, so it reports playback across all voice rows rather than any
     * single one.
     */
    public boolean isPlaying() {
        return this.playVoiceEngine.isPlaying();
    }

    /**
     * Overrides the shared engine's playing flag, which every voice row sees.
     */
    public void setPlaying(boolean playing) {
        this.playVoiceEngine.setPlaying(playing);
    }

    /**
     * The handler is stored for binding rows and passed to the engine too; the cast always
     * succeeds because the constructor assigns a PlayVoiceEngineImpl.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        ((PlayVoiceEngineImpl) this.playVoiceEngine).setHandler(handler);
    }

    /**
     * Must be called before the first getView for any non-placeholder row, since row creation
     * calls its factory methods directly.
     */
    public void setInterceptor(MXChatMessageInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Takes effect when notification rows are next bound.
     */
    public void setNewMarkMessageID(int newMarkMessageID) {
        this.newMarkMessageID = newMarkMessageID;
    }

    /**
     * Controls whether content rows are told to show the sender's name; applied on the next bind
     * of each row.
     */
    public void setMultiUser(boolean isMultiUser) {
        this.isMultiUser = isMultiUser;
    }

    /**
     * Builds the shared voice engine and gives it this adapter through setAdapter, so engine and
     * adapter each hold a reference to the other.
     */
    public ConversationMessageAdapter(Context mContext,
                                      List<ConversationMessage> messageList) {
        this.mContext = mContext;
        this.messageList = messageList;
        playVoiceEngine = new PlayVoiceEngineImpl();
        ((PlayVoiceEngineImpl) playVoiceEngine).setAdapter(this);
    }

    /**
     * Counts the shared list directly, so it always agrees with getItem and getView for the same
     * list state.
     */
    @Override
    public int getCount() {
        return messageList.size();
    }

    /**
     * Returns the shared ConversationMessage itself; an index outside the list throws from
     * List.get.
     */
    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    /**
     * Ids are just positions, so a message's id changes whenever messages are inserted or removed
     * above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Gives each message mode a fixed index that must match the case numbers in both switches of
     * getView, since the recycled-row branch casts the tag based on this index. For example
     * RECEIVE_GRAPH maps to 11, which getView serves with a share-link holder. A mode not listed
     * falls back to 0 and gets a system-row holder, but the bind switch has no case for such a
     * mode, so that row is returned without being bound.
     */
    @Override
    public int getItemViewType(int position) {
        ConversationMessage conversationMessage = messageList.get(position);
        switch (conversationMessage.getMessageMode()) {
            case SYSTEM:
                return 0;
            case ARTICLE_SINGLE:
                return 1;
            case ARTICLE_MULTI:
                return 2;
            case RECEIVE_TEXT:
                return 3;
            case SENDER_TEXT:
                return 4;
            case RECEIVE_VOICE:
                return 5;
            case SENDER_VOICE:
                return 6;
            case RECEIVE_IMAGE:
                return 7;
            case SENDER_IMAGE:
                return 8;
            case RECEIVE_VIDEO:
                return 9;
            case SENDER_VIDEO:
                return 10;
            case RECEIVE_GRAPH:
                return 11;
            case SENDER_GRAPH:
                return 12;
            case RECEIVE_FILE:
                return 13;
            case SENDER_FILE:
                return 14;
            case RECEIVE_PLUGIN:
                return 15;
            case SENDER_PLUGIN:
                return 16;
            case ALONE_PLUGIN:
                return 17;
            case NOTIFICATION:
                return 18;
            case REVOKED:
                return 19;
            case PLACE_HOLDER:
                return 20;
            case BIG_PLACE_HOLDER:
                return 21;
            case RECEIVE_NO_FILE:
                return 22;
            case SENDER_NO_FILE:
                return 23;
            default:
                return 0;
        }
    }

    /**
     * ListView keeps one pool of recycled rows per type, and type indices must lie in 0 to count
     * minus one; 24 covers 0 to 23, so adding a type means raising this number as well.
     */
    @Override
    public int getViewTypeCount() {
        return 24;
    }

    /**
     * Works in two passes: the first finds or builds the holder for the row's view type, the
     * second binds the message according to its mode. Both passes use the same mode, because the
     * view type is computed from it.
     */
    @Override
    public View getView(int position, View layout, ViewGroup parent) {
        ConversationMessage conversationMessage = (ConversationMessage) messageList
                .get(position);
        int viewType = getItemViewType(position);
        // Only the one variable that matches viewType gets assigned; the others stay null, and the
        // bind switch reads only the variable for this message's mode, which is the same one.
        SendImageViewHolder viewSendImage = null;
        ReceiveImageViewHolder viewReceiveImage = null;
        SendVoiceViewHolder viewSendVoice = null;
        ReceiveVoiceViewHolder viewReceiveVoice = null;
        SendTextViewHolder viewSendText = null;
        ReceiveTextViewHolder viewReceiveText = null;
        ArticleMultiViewHolder viewArticleMulti = null;
        ArticleSingleViewHolder viewArticleSingle = null;
        SystemMessageViewHolder viewSystemMessage = null;
        SendShareLinkViewHolder viewSendShareLink = null;
        ReceiveShareLinkViewHolder viewReceiveShareLink = null;
        ReceiveVideoViewHolder viewReceiveVideo = null;
        SendVideoViewHolder viewSendVideo = null;
        SendNoFileViewHolder viewSendNoFile = null;
        ReceiveNoFileViewHolder viewReceiveNoFile = null;
        RevokedMessageViewHolder viewRevokedMessage = null;
        NotificationMessageViewHolder viewNotificationMessage = null;
        ReceivePluginViewHolder viewReceivePlugin = null;
        SendPluginViewHolder viewSendPlugin = null;
        AlonePluginViewHolder viewAlonePlugin = null;
        SendFileViewHolder viewSendFile = null;
        ReceiveFileViewHolder viewReceiveFile = null;
        PlaceHolderViewHolder viewPlaceHolder = null;
        BigPlaceHolderViewHolder viewBigPlaceHolder = null;


        // A null layout means ListView has no row of this type to reuse, so a holder is created,
        // configured, asked to build its view and stored as the view's tag for later reuse.
        if (layout == null) {
            switch (viewType) {
                case 0:
                    // System rows get only the OCU flag; they take no target user id and no
                    // selection wiring later.
                    viewSystemMessage = interceptor.getSystemMessageViewHolder();
                    viewSystemMessage.setOCUConversation(isOCUConversation);
                    layout = viewSystemMessage.createCurrentView(mContext);
                    layout.setTag(viewSystemMessage);
                    break;
                case 1:
                    // Article rows, single and multi, are configured like system rows at creation.
                    viewArticleSingle = interceptor.getArticleSingleViewHolder();
                    viewArticleSingle.setOCUConversation(isOCUConversation);
                    layout = viewArticleSingle.createCurrentView(mContext);
                    layout.setTag(viewArticleSingle);
                    break;
                case 2:
                    viewArticleMulti = interceptor.getArticleMultiViewHolder();
                    viewArticleMulti.setOCUConversation(isOCUConversation);
                    layout = viewArticleMulti.createCurrentView(mContext);
                    layout.setTag(viewArticleMulti);
                    break;
                case 3:
                    // Content rows get both the OCU flag and the target user id before
                    // createCurrentView builds the view; these values stay fixed for the life of
                    // the holder.
                    viewReceiveText = interceptor.getReceiveTextViewHolder();
                    viewReceiveText.setOCUConversation(isOCUConversation);
                    viewReceiveText.setDirect_to_user_id(direct_to_user_id);
                    layout = viewReceiveText.createCurrentView(mContext);
                    layout.setTag(viewReceiveText);
                    break;
                case 4:
                    viewSendText = interceptor.getSendTextViewHolder();
                    viewSendText.setOCUConversation(isOCUConversation);
                    viewSendText.setDirect_to_user_id(direct_to_user_id);
                    layout = viewSendText.createCurrentView(mContext);
                    layout.setTag(viewSendText);
                    break;
                case 5:
                    // The received and sent voice holders are built the same way here; the shared
                    // voice engine is attached later, on every bind.
                    viewReceiveVoice = interceptor.getReceiveVoiceViewHolder();
                    viewReceiveVoice.setOCUConversation(isOCUConversation);
                    viewReceiveVoice.setDirect_to_user_id(direct_to_user_id);
                    layout = viewReceiveVoice.createCurrentView(mContext);
                    layout.setTag(viewReceiveVoice);
                    break;
                case 6:
                    viewSendVoice = interceptor.getSendVoiceViewHolder();
                    viewSendVoice.setOCUConversation(isOCUConversation);
                    viewSendVoice.setDirect_to_user_id(direct_to_user_id);
                    layout = viewSendVoice.createCurrentView(mContext);
                    layout.setTag(viewSendVoice);
                    break;
                case 7:
                    viewReceiveImage = interceptor.getReceiveImageViewHolder();
                    viewReceiveImage.setOCUConversation(isOCUConversation);
                    viewReceiveImage.setDirect_to_user_id(direct_to_user_id);
                    layout = viewReceiveImage.createCurrentView(mContext);
                    layout.setTag(viewReceiveImage);
                    break;
                case 8:
                    viewSendImage = interceptor.getSendImageViewHolder();
                    viewSendImage.setOCUConversation(isOCUConversation);
                    viewSendImage.setDirect_to_user_id(direct_to_user_id);
                    layout = viewSendImage.createCurrentView(mContext);
                    layout.setTag(viewSendImage);
                    break;
                case 9:
                    // The received-video holder gets only the OCU flag, unlike the sent-video
                    // holder below, which also gets the target user id.
                    viewReceiveVideo = interceptor.getReceiveVideoViewHolder();
                    viewReceiveVideo.setOCUConversation(isOCUConversation);
                    layout = viewReceiveVideo.createCurrentView(mContext);
                    layout.setTag(viewReceiveVideo);
                    break;
                case 10:
                    viewSendVideo = interceptor.getSendVideoViewHolder();
                    viewSendVideo.setOCUConversation(isOCUConversation);
                    viewSendVideo.setDirect_to_user_id(direct_to_user_id);
                    layout = viewSendVideo.createCurrentView(mContext);
                    layout.setTag(viewSendVideo);
                    break;
                case 11:
                    // Type 11 serves RECEIVE_GRAPH messages and type 12 serves SENDER_GRAPH, both
                    // through share-link holders.
                    viewReceiveShareLink = interceptor
                            .getReceiveShareLinkViewHolder();
                    viewReceiveShareLink.setOCUConversation(isOCUConversation);
                    viewReceiveShareLink.setDirect_to_user_id(direct_to_user_id);
                    layout = viewReceiveShareLink.createCurrentView(mContext);
                    layout.setTag(viewReceiveShareLink);
                    break;
                case 12:
                    viewSendShareLink = interceptor.getSendShareLinkViewHolder();
                    viewSendShareLink.setOCUConversation(isOCUConversation);
                    viewSendShareLink.setDirect_to_user_id(direct_to_user_id);
                    layout = viewSendShareLink.createCurrentView(mContext);
                    layout.setTag(viewSendShareLink);
                    break;
                case 13:
                    // File and plugin holders, received and sent, follow the same creation pattern
                    // as text rows.
                    viewReceiveFile = interceptor.getReceiveFileViewHolder();
                    viewReceiveFile.setOCUConversation(isOCUConversation);
                    viewReceiveFile.setDirect_to_user_id(direct_to_user_id);
                    layout = viewReceiveFile.createCurrentView(mContext);
                    layout.setTag(viewReceiveFile);
                    break;
                case 14:
                    viewSendFile = interceptor.getSendFileViewHolder();
                    viewSendFile.setOCUConversation(isOCUConversation);
                    viewSendFile.setDirect_to_user_id(direct_to_user_id);
                    layout = viewSendFile.createCurrentView(mContext);
                    layout.setTag(viewSendFile);
                    break;
                case 15:
                    viewReceivePlugin = interceptor.getReceivePluginViewHolder();
                    viewReceivePlugin.setOCUConversation(isOCUConversation);
                    viewReceivePlugin.setDirect_to_user_id(direct_to_user_id);
                    layout = viewReceivePlugin.createCurrentView(mContext);
                    layout.setTag(viewReceivePlugin);
                    break;
                case 16:
                    viewSendPlugin = interceptor.getSendPluginViewHolder();
                    viewSendPlugin.setOCUConversation(isOCUConversation);
                    viewSendPlugin.setDirect_to_user_id(direct_to_user_id);
                    layout = viewSendPlugin.createCurrentView(mContext);
                    layout.setTag(viewSendPlugin);
                    break;
                case 17:
                    // The alone-plugin row is a single type that is not split into received and
                    // sent.
                    viewAlonePlugin = interceptor.getAlonePluginViewHolder();
                    viewAlonePlugin.setOCUConversation(isOCUConversation);
                    viewAlonePlugin.setDirect_to_user_id(direct_to_user_id);
                    layout = viewAlonePlugin.createCurrentView(mContext);
                    layout.setTag(viewAlonePlugin);
                    break;
                case 18:
                    // Notification and revoked rows get only the OCU flag.
                    viewNotificationMessage = interceptor
                            .getNotificationMessageViewHolder();
                    viewNotificationMessage.setOCUConversation(isOCUConversation);
                    layout = viewNotificationMessage.createCurrentView(mContext);
                    layout.setTag(viewNotificationMessage);
                    break;
                case 19:
                    viewRevokedMessage = interceptor
                            .getRevokedMessageViewHolder();
                    viewRevokedMessage.setOCUConversation(isOCUConversation);
                    layout = viewRevokedMessage.createCurrentView(mContext);
                    layout.setTag(viewRevokedMessage);
                    break;
                case 20:
                    // Both placeholder kinds are instantiated here rather than fetched from the
                    // interceptor, so an interceptor cannot replace them and they do not depend on
                    // it being set.
                    viewPlaceHolder = new PlaceHolderViewHolder();
                    viewPlaceHolder.setOCUConversation(isOCUConversation);
                    layout = viewPlaceHolder
                            .createCurrentView(mContext);
                    layout.setTag(viewPlaceHolder);
                    break;
                case 21:
                    viewBigPlaceHolder = new BigPlaceHolderViewHolder();
                    viewBigPlaceHolder.setOCUConversation(isOCUConversation);
                    layout = viewBigPlaceHolder
                            .createCurrentView(mContext);
                    layout.setTag(viewBigPlaceHolder);
                    break;

                case 22:
                    // No-file rows, received and sent, are configured like file rows.
                    viewReceiveNoFile = interceptor.getReceiveNoFileViewHolder();
                    viewReceiveNoFile.setOCUConversation(isOCUConversation);
                    viewReceiveNoFile.setDirect_to_user_id(direct_to_user_id);
                    layout = viewReceiveNoFile.createCurrentView(mContext);
                    layout.setTag(viewReceiveNoFile);
                    break;

                case 23:
                    viewSendNoFile = interceptor.getSendNoFileViewHolder();
                    viewSendNoFile.setOCUConversation(isOCUConversation);
                    viewSendNoFile.setDirect_to_user_id(direct_to_user_id);
                    layout = viewSendNoFile.createCurrentView(mContext);
                    layout.setTag(viewSendNoFile);
                    break;
            }

        } else {
            // ListView passes back only a row that was created for the same view type, so the tag
            // always holds the holder class this branch casts to; a mismatch would mean the
            // indices in getItemViewType and in the creation switch disagree.
            switch (viewType) {
                case 0:
                    viewSystemMessage = (SystemMessageViewHolder) layout.getTag();
                    break;
                case 1:
                    viewArticleSingle = (ArticleSingleViewHolder) layout.getTag();
                    break;
                case 2:
                    viewArticleMulti = (ArticleMultiViewHolder) layout.getTag();
                    break;
                case 3:
                    viewReceiveText = (ReceiveTextViewHolder) layout.getTag();
                    break;
                case 4:
                    viewSendText = (SendTextViewHolder) layout.getTag();
                    break;
                case 5:
                    viewReceiveVoice = (ReceiveVoiceViewHolder) layout.getTag();
                    break;
                case 6:
                    viewSendVoice = (SendVoiceViewHolder) layout.getTag();
                    break;
                case 7:
                    viewReceiveImage = (ReceiveImageViewHolder) layout.getTag();
                    break;
                case 8:
                    viewSendImage = (SendImageViewHolder) layout.getTag();
                    break;
                case 9:
                    viewReceiveVideo = (ReceiveVideoViewHolder) layout.getTag();
                    break;
                case 10:
                    viewSendVideo = (SendVideoViewHolder) layout.getTag();
                    break;
                case 11:
                    viewReceiveShareLink = (ReceiveShareLinkViewHolder) layout
                            .getTag();
                    break;
                case 12:
                    viewSendShareLink = (SendShareLinkViewHolder) layout.getTag();
                    break;
                case 13:
                    viewReceiveFile = (ReceiveFileViewHolder) layout.getTag();
                    break;
                case 14:
                    viewSendFile = (SendFileViewHolder) layout.getTag();
                    break;
                case 15:
                    viewReceivePlugin = (ReceivePluginViewHolder) layout.getTag();
                    break;
                case 16:
                    viewSendPlugin = (SendPluginViewHolder) layout.getTag();
                    break;
                case 17:
                    viewAlonePlugin = (AlonePluginViewHolder) layout.getTag();
                    break;
                case 18:
                    viewNotificationMessage = (NotificationMessageViewHolder) layout
                            .getTag();
                    break;
                case 19:
                    viewRevokedMessage = (RevokedMessageViewHolder) layout.getTag();
                    break;
                case 20:
                    viewPlaceHolder = (PlaceHolderViewHolder) layout.getTag();
                    break;
                case 21:
                    viewBigPlaceHolder = (BigPlaceHolderViewHolder) layout.getTag();
                    break;
                case 22:
                    viewReceiveNoFile = (ReceiveNoFileViewHolder) layout.getTag();
                    break;

                case 23:
                    viewSendNoFile = (SendNoFileViewHolder) layout.getTag();
                    break;
            }
        }

        // Binding is keyed on the message mode rather than the view type and runs for new and
        // recycled rows alike, so per-bind settings such as the handler, sender-name flag and
        // voice engine are refreshed on every draw.
        switch (conversationMessage.getMessageMode()) {
            case SYSTEM:
                // System rows only need init; they get no event handler and take no part in
                // selection.
                viewSystemMessage.init(mContext, position, messageList);
                break;
            case ARTICLE_SINGLE:
                // Article rows receive the handler so their clicks can be forwarded, but they take
                // no sender-name flag and no selection state.
                viewArticleSingle.setViewEventHandler(handler);
                viewArticleSingle.init(mContext, position, messageList);
                break;
            case ARTICLE_MULTI:
                viewArticleMulti.setViewEventHandler(handler);
                viewArticleMulti.init(mContext, position, messageList);
                break;
            case RECEIVE_TEXT:
                // The sender-name flag and handler are set before init, and init receives the
                // selection mode so it can lay the row out for it.
                viewReceiveText.setViewEventHandler(handler);
                viewReceiveText.setNeedSenderName(isMultiUser);
                viewReceiveText.init(mContext, position, messageList, isSelectedShow);
                // The selection API exists only on the Default holder classes, so the interceptor
                // must return those classes or subclasses of them; any other implementation causes
                // a ClassCastException here.
                DefaultReceiveTextViewHolder defaultReceiveText = (DefaultReceiveTextViewHolder) viewReceiveText;
                // A new listener is installed on every bind, so a reused holder reports against
                // the position it shows now rather than the one it was created for.
                defaultReceiveText.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {
                        if (bl) {
                            // The forward flag on the message is the selection state itself;
                            // nothing else records it.
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        // Redrawing rebinds the visible rows, which is how their check marks pick
                        // up the new forward flags.
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        // Reports whether at least one message is flagged: selecting the first row
                        // in an empty selection gives size 1 and true, clearing the only selected
                        // row gives size 0 and false. getSelectedMessage returns a new list on
                        // each call, so the result depends only on the flags.
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                // The holder may have last shown another message, so the check mark is set from
                // this message's flag on every bind.
                if (messageList.get(position).isForward()) {
                    defaultReceiveText.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultReceiveText.setImgbtnView(isSelectedShow, false);
                }
                break;
            case SENDER_TEXT:
                // Sent text uses the same selection wiring as received text, including the cast
                // that requires a Default holder.
                viewSendText.setViewEventHandler(handler);
                viewSendText.setNeedSenderName(isMultiUser);
                viewSendText.init(mContext, position, messageList, isSelectedShow);
                DefaultSendTextViewHolder defaultSendText = (DefaultSendTextViewHolder) viewSendText;
                defaultSendText.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {

                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultSendText.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultSendText.setImgbtnView(isSelectedShow, false);
                }
                break;
            case RECEIVE_VOICE:
                // The shared engine is attached before init on every bind, so all voice rows
                // control one player and its playing position.
                viewReceiveVoice.setViewEventHandler(handler);
                viewReceiveVoice.setNeedSenderName(isMultiUser);
                viewReceiveVoice.setPlayVoiceEngine(playVoiceEngine);
                viewReceiveVoice.init(mContext, position, messageList, isSelectedShow);
                DefaultReceiveVoiceViewHolder defaultReceiveVoice = (DefaultReceiveVoiceViewHolder) viewReceiveVoice;
                defaultReceiveVoice.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {

                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultReceiveVoice.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultReceiveVoice.setImgbtnView(isSelectedShow, false);
                }
                break;
            case SENDER_VOICE:
                viewSendVoice.setViewEventHandler(handler);
                // Sent voice rows receive the same shared engine as received ones.
                viewSendVoice.setPlayVoiceEngine(playVoiceEngine);
                viewSendVoice.setNeedSenderName(isMultiUser);
                viewSendVoice.init(mContext, position, messageList, isSelectedShow);
                DefaultSendVoiceViewHolder defaultSendVoice = (DefaultSendVoiceViewHolder) viewSendVoice;
                defaultSendVoice.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {

                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultSendVoice.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultSendVoice.setImgbtnView(isSelectedShow, false);
                }
                break;
            case RECEIVE_IMAGE:
                // Image rows use the same handler, sender-name and selection wiring as text rows.
                viewReceiveImage.setViewEventHandler(handler);
                viewReceiveImage.setNeedSenderName(isMultiUser);
                viewReceiveImage.init(mContext, position, messageList, isSelectedShow);
                DefaultReceiveImageViewHolder defaultReceiveImage = (DefaultReceiveImageViewHolder) viewReceiveImage;
                defaultReceiveImage.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {

                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultReceiveImage.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultReceiveImage.setImgbtnView(isSelectedShow, false);
                }
                break;
            case SENDER_IMAGE:
                // Sent images follow the received-image pattern.
                viewSendImage.setViewEventHandler(handler);
                viewSendImage.setNeedSenderName(isMultiUser);
                viewSendImage.init(mContext, position, messageList, isSelectedShow);
                DefaultSendImageViewHolder defaultSendImage = (DefaultSendImageViewHolder) viewSendImage;
                defaultSendImage.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {

                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultSendImage.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultSendImage.setImgbtnView(isSelectedShow, false);
                }
                break;
            case RECEIVE_VIDEO:
                // Video rows are bound like images; the received kind still lacks a target user id
                // from its creation step.
                viewReceiveVideo.setViewEventHandler(handler);
                viewReceiveVideo.setNeedSenderName(isMultiUser);
                viewReceiveVideo.init(mContext, position, messageList, isSelectedShow);
                DefaultReceiveVideoViewHolder defaultReceiveVideo = (DefaultReceiveVideoViewHolder) viewReceiveVideo;
                defaultReceiveVideo.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {

                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultReceiveVideo.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultReceiveVideo.setImgbtnView(isSelectedShow, false);
                }
                break;
            case SENDER_VIDEO:
                // Sent video rows follow the received-video pattern with the same selection
                // listener.
                viewSendVideo.setViewEventHandler(handler);
                viewSendVideo.setNeedSenderName(isMultiUser);
                viewSendVideo.init(mContext, position, messageList, isSelectedShow);
                DefaultSendVideoViewHolder defaultSendVideo = (DefaultSendVideoViewHolder) viewSendVideo;
                defaultSendVideo.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {

                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultSendVideo.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultSendVideo.setImgbtnView(isSelectedShow, false);
                }
                break;
            case RECEIVE_GRAPH:
                // RECEIVE_GRAPH is bound with the received share-link holder created for type 11.
                viewReceiveShareLink.setViewEventHandler(handler);
                viewReceiveShareLink.setNeedSenderName(isMultiUser);
                viewReceiveShareLink.init(mContext, position, messageList, isSelectedShow);
                DefaultReceiveShareLinkViewHolder defaultReceiveShareLink = (DefaultReceiveShareLinkViewHolder) viewReceiveShareLink;
                defaultReceiveShareLink.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {
                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultReceiveShareLink.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultReceiveShareLink.setImgbtnView(isSelectedShow, false);
                }

                break;
            case SENDER_GRAPH:
                // SENDER_GRAPH is bound with the sent share-link holder created for type 12.
                viewSendShareLink.setViewEventHandler(handler);
                viewSendShareLink.setNeedSenderName(isMultiUser);
                viewSendShareLink.init(mContext, position, messageList, isSelectedShow);
                DefaultSendShareLinkViewHolder defaultSendShareLink = (DefaultSendShareLinkViewHolder) viewSendShareLink;
                defaultSendShareLink.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {
                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultSendShareLink.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultSendShareLink.setImgbtnView(isSelectedShow, false);
                }
                break;
            case RECEIVE_FILE:
                // File rows use the standard selection wiring; their check mark comes from the
                // forward flag as in the other content rows.
                viewReceiveFile.setViewEventHandler(handler);
                viewReceiveFile.setNeedSenderName(isMultiUser);
                viewReceiveFile.init(mContext, position, messageList, isSelectedShow);
                DefaultReceiveFileViewHolder defaultReceiveFile = (DefaultReceiveFileViewHolder) viewReceiveFile;
                defaultReceiveFile.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {

                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultReceiveFile.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultReceiveFile.setImgbtnView(isSelectedShow, false);
                }
                break;
            case SENDER_FILE:
                // Sent file rows follow the received-file pattern.
                viewSendFile.setViewEventHandler(handler);
                viewSendFile.setNeedSenderName(isMultiUser);
                viewSendFile.init(mContext, position, messageList, isSelectedShow);
                DefaultSendFileViewHolder defaultSendFile = (DefaultSendFileViewHolder) viewSendFile;
                defaultSendFile.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                    @Override
                    public void onSelect(Boolean bl) {

                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultSendFile.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultSendFile.setImgbtnView(isSelectedShow, false);
                }
                break;
            case RECEIVE_PLUGIN:
                // Plugin rows, received and sent, are selectable like the other content rows.
                viewReceivePlugin.setViewEventHandler(handler);
                viewReceivePlugin.setNeedSenderName(isMultiUser);
                viewReceivePlugin.init(mContext, position, messageList, isSelectedShow);
                DefaultReceivePluginViewHolder defaultReceivePlugin = (DefaultReceivePluginViewHolder) viewReceivePlugin;
                defaultReceivePlugin.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelect(Boolean bl) {
                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }

                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultReceivePlugin.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultReceivePlugin.setImgbtnView(isSelectedShow, false);
                }

                break;
            case SENDER_PLUGIN:
                // Sent plugin rows follow the received-plugin pattern.
                viewSendPlugin.setViewEventHandler(handler);
                viewSendPlugin.setNeedSenderName(isMultiUser);
                viewSendPlugin.init(mContext, position, messageList, isSelectedShow);
                DefaultSendPluginViewHolder defaultSendPlugin = (DefaultSendPluginViewHolder) viewSendPlugin;
                defaultSendPlugin
                        .setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                            @Override
                            public void onSelect(Boolean bl) {
                                if (bl) {
                                    messageList.get(position).setForward(true);
                                } else {
                                    messageList.get(position).setForward(false);
                                }
                                ConversationMessageAdapter.this.notifyDataSetChanged();
                                if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                                    mOnValueSelectListener.isValueSelected(true);
                                } else {
                                    mOnValueSelectListener.isValueSelected(false);
                                }
                            }
                        });
                if (messageList.get(position).isForward()) {
                    defaultSendPlugin.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultSendPlugin.setImgbtnView(isSelectedShow, false);
                }
                break;
            case ALONE_PLUGIN:
                // The alone-plugin row takes the same sender-name flag and selection wiring even
                // though it has no direction.
                viewAlonePlugin.setViewEventHandler(handler);
                viewAlonePlugin.setNeedSenderName(isMultiUser);
                viewAlonePlugin.init(mContext, position, messageList, isSelectedShow);
                DefaultAlonePluginViewHolder defaultAlonePlugin = (DefaultAlonePluginViewHolder) viewAlonePlugin;
                defaultAlonePlugin
                        .setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {

                            @Override
                            public void onSelect(Boolean bl) {
                                if (bl) {
                                    messageList.get(position).setForward(true);
                                } else {
                                    messageList.get(position).setForward(false);
                                }
                                ConversationMessageAdapter.this.notifyDataSetChanged();
                                if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                                    mOnValueSelectListener.isValueSelected(true);
                                } else {
                                    mOnValueSelectListener.isValueSelected(false);
                                }
                            }
                        });
                if (messageList.get(position).isForward()) {
                    defaultAlonePlugin.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultAlonePlugin.setImgbtnView(isSelectedShow, false);
                }
                break;
            case NOTIFICATION:
                // Notification rows are the only ones whose init receives newMarkMessageID, in
                // addition to the position and list.
                viewNotificationMessage.setViewEventHandler(handler);
                viewNotificationMessage.init(mContext, newMarkMessageID,
                        position, messageList);
                break;
            case REVOKED:
                // Revoked rows get neither handler nor selection; PLACE_HOLDER and
                // BIG_PLACE_HOLDER have no case in this switch, so their views are returned
                // exactly as created.
                viewRevokedMessage.init(mContext, position, messageList);
                break;

            case RECEIVE_NO_FILE:
                // No-file rows, received and sent, use the standard selection wiring.
                viewReceiveNoFile.setViewEventHandler(handler);
                viewReceiveNoFile.setNeedSenderName(isMultiUser);
                viewReceiveNoFile.init(mContext, position, messageList, isSelectedShow);
                DefaultReceiveNoFileViewHolder defaultReceiveNoFile = (DefaultReceiveNoFileViewHolder) viewReceiveNoFile;
                defaultReceiveNoFile.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelect(Boolean bl) {
                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultReceiveNoFile.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultReceiveNoFile.setImgbtnView(isSelectedShow, false);
                }
                break;

            case SENDER_NO_FILE:
                // Sent no-file rows follow the received no-file pattern.
                viewSendNoFile.setViewEventHandler(handler);
                viewSendNoFile.setNeedSenderName(isMultiUser);
                viewSendNoFile.init(mContext, position, messageList, isSelectedShow);
                DefaultSendNoFileViewHolder defaultSendNoFile = (DefaultSendNoFileViewHolder) viewSendNoFile;
                defaultSendNoFile.setOnSelectedListener(new BaseViewHolder.OnSelectedListener() {
                    @Override
                    public void onSelect(Boolean bl) {
                        if (bl) {
                            messageList.get(position).setForward(true);
                        } else {
                            messageList.get(position).setForward(false);
                        }
                        ConversationMessageAdapter.this.notifyDataSetChanged();
                        if (getSelectedMessage() != null && getSelectedMessage().size() != 0) {
                            mOnValueSelectListener.isValueSelected(true);
                        } else {
                            mOnValueSelectListener.isValueSelected(false);
                        }
                    }
                });
                if (messageList.get(position).isForward()) {
                    defaultSendNoFile.setImgbtnView(isSelectedShow, true);
                } else {
                    defaultSendNoFile.setImgbtnView(isSelectedShow, false);
                }
                break;


        }


        // The same view object goes back to ListView whether new or recycled, with its holder
        // still stored as the tag.
        return layout;
    }


    /**
     * Looks for the first RECEIVE_VOICE message after the engine's playing position and decides
     * from that one message whether playback continues. Example with five messages and the engine
     * at position 1: if message 3 is the first later received voice and is new, it starts playing
     * and, being before the last index (3 + 1 is not 5), the background flag stays set. If message
     * 3 was already heard, the flag is cleared and the loop stops without checking message 4. An
     * empty list runs no iterations and leaves the flag untouched.
     */
    public void onPlayingCompletion() {
        for (int i = 0; i < this.messageList.size(); i++) {
            ConversationMessage cm = (ConversationMessage) this.messageList
                    .get(i);
            // When the engine is not looping, the first iteration clears the background flag and
            // exits, so no further message is played.
            if (!this.playVoiceEngine.isNeedLoop()) {
                AudioMediaManager.getInstance().setBackgroundPlayFlag(false);
                break;
            }
            // Sent voice messages and anything at or before the current position are skipped; only
            // a later received voice message can end the search.
            if (i > this.playVoiceEngine.getPlayingVoicePosition() && cm
                    .getMessageMode() == ConversationMessage.Mode.RECEIVE_VOICE) {
                if (cm.isNewVoiceMessage()) {
                    if (cm.isNewVoiceMessage()) {
                        // The message id is recorded on the engine after playback starts at that
                        // index.
                        this.playVoiceEngine.playVoice(i);
                        this.playVoiceEngine.setPlayingVoiceMessageId(cm
                                .getMessage_id());
                    }
                    // If the message just started is the last in the list, nothing can follow it,
                    // so the background flag is cleared now.
                    if (i + 1 == this.messageList.size()) {
                        AudioMediaManager.getInstance()
                                .setBackgroundPlayFlag(false);
                    }
                } else {
                    // The nearest later received voice message was already heard, which ends the
                    // chain.
                    AudioMediaManager.getInstance().setBackgroundPlayFlag(false);
                }
                break;
            }
            // Reached only when the last message was not a matching voice message, meaning nothing
            // remained to play.
            if (i + 1 == this.messageList.size()) {
                AudioMediaManager.getInstance().setBackgroundPlayFlag(false);
            }
        }
    }

    /**
     * Ignores which message or upload changed and schedules a redraw of all visible rows; each
     * call schedules its own redraw, so four calls within 250 milliseconds redraw four times.
     */
    public void updateUploadProgress(ConversationMessage conversationMessage,
                                     UploadFileWrapper wrapper) {
        // A handler on the main looper lets this be called from any thread while
        // notifyDataSetChanged still runs on the UI thread.
        Handler handler = new Handler(mContext.getMainLooper());
        Runnable dataChanged = new Runnable() {
            public void run() {
                ConversationMessageAdapter.this.notifyDataSetChanged();
            }
        };
        // The 250 millisecond delay defers the redraw instead of running it immediately.
        handler.postDelayed(dataChanged, 250L);
    }

    /**
     * Builds a new list on each call, in list order, of every message whose forward flag is set;
     * with nothing selected it returns an empty list, never null.
     */
    public List<ConversationMessage> getSelectedMessage() {
        List<ConversationMessage> conversationMessagesSelectedList = new ArrayList<ConversationMessage>();
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).isForward()) {
                conversationMessagesSelectedList.add(messageList.get(i));
            }
        }
        return conversationMessagesSelectedList;
    }

    /**
     * Rows show the change only when rebound, so a notifyDataSetChanged after this call is what
     * makes it visible.
     */
    public void setSelectedShow(Boolean isSelectedShow) {
        this.isSelectedShow = isSelectedShow;
    }

    /**
     * Replaces any earlier listener; every selectable row's callback reads this field at the time
     * of the toggle.
     */
    public void setOnValueSelectListener(
            OnValueSelectListener mOnValueSelectListener) {
        this.mOnValueSelectListener = mOnValueSelectListener;
    }

    /**
     * Receives true after any toggle that leaves at least one message flagged, and false when none
     * remain.
     */
    public interface OnValueSelectListener {
        public void isValueSelected(Boolean isSelected);
    }

}

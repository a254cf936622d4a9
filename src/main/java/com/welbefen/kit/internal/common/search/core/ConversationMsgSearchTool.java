/*
 * Searches the message bodies of the current identity and presents each hit as a conversation
 * entry positioned at that message. The constructor snapshots the org conversation list into a map
 * keyed by conversation id as a string. The search callback looks up each message's conversation
 * there, clones it, overwrites the clone's last-message fields with the hit, and wraps it in a
 * ConversationSearchResult. Messages that are null, contain a smiley, or belong to a conversation
 * missing from the snapshot are skipped, so fewer results than were fetched may be sent under
 * REFRESH_SEARCH_DATA_CONVERSATION_MSG.
 */
package com.welbefen.kit.internal.common.search.core;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;
import com.welbefen.kit.internal.common.search.bean.ConversationSearchResult;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.core.service.SearchCallBack;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.ui.chat.ChatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConversationMsgSearchTool extends SearchTool {

    /**
     * Filled once in the constructor, so conversations created after this tool is built have no
     * entry and their messages are skipped.
     */
    Map<String, Conversation> conversationMap = new HashMap<String, Conversation>();

    public ConversationMsgSearchTool(Context context) {
        Conversation conversation;
        List<Conversation> list = MXUIEngine.getInstance().getChatManager().getOrgConversationList(context);
        if (list != null) {
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                conversation = (Conversation) i.next();
                if (conversation == null) {
                    continue;
                }
                // Keys use String.valueOf, so lookups in search convert the message's conversation
                // id the same way; a later entry with the same id replaces an earlier one.
                conversationMap.put(String.valueOf(conversation.getConversation_id()), conversation);
            }
        }
    }

    @Override
    void search(final Context context, String condition) {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        // Without a user or identity, a null list is sent at once and no search runs.
        if (currentUser == null || currentUser.getCurrentIdentity() == null) {
            sendSearchResult((Activity) context, null, CommonSearchEngine.REFRESH_SEARCH_DATA_CONVERSATION_MSG);
            return;
        }
        // Asks for one more message than the display count, e.g. 4 with the default of 3.
        ChatService.getInstance().searchConversationMsg(currentUser.getCurrentIdentity().getId(), condition, CommonSearchEngine.getInstance().getShowResultNum() + 1, new SearchCallBack(context, condition) {
            @Override
            public void success(Object successData) {
                super.success(successData);
                // Results for a condition cleared from the engine's list are dropped without
                // sending anything.
                if (CommonSearchEngine.getInstance().conditionListContain(getCondition())) {
                    if (successData == null) {
                        sendSearchResult((Activity) context, null, CommonSearchEngine.REFRESH_SEARCH_DATA_CONVERSATION_MSG);
                        return;
                    }
                    List<ConversationMessage> list = (List<ConversationMessage>) successData;
                    List<CommonSearchResult> datas = new ArrayList<CommonSearchResult>();
                    Conversation conv = null, tempConv = null;
                    ConversationMessage cm = null;
                    for (Iterator i = list.iterator(); i.hasNext(); ) {
                        cm = (ConversationMessage) i.next();
                        if (cm == null) {
                            continue;
                        }
                        // A null condition skips every message, so an empty list is sent.
                        if (getCondition() == null) {
                            continue;
                        }
                        // Skips any message whose HTML body contains a smiley; the cast relies on
                        // Html.fromHtml returning a SpannableStringBuilder.
                        if (ConversationSmileyConversionUtil.getInstace(context).isContainSmiley((SpannableStringBuilder) Html.fromHtml(cm.getBody_text()))) {
                            continue;
                        }
                        String content = StringUtils.html2Text(cm.getBody_text());
                        if (content != null && !"".equals(content)) {
                            StringBuilder builder = new StringBuilder(content);
                            String resultStr = StringUtils.buildConditionHighlight(context, builder, getCondition(), 0);

                            // Writes the highlighted plain text back into the message, so the
                            // content and last-message text set below carry the highlight. If
                            // highlighting yields nothing, the raw HTML body stays.
                            if (!TextUtils.isEmpty(resultStr)) {
                                cm.setBody_text(resultStr);
                            }
                        }

                        conv = conversationMap.get(String.valueOf(cm.getConversation_id()));
                        // Messages whose conversation is not in the snapshot are left out of the
                        // results.
                        if (conv == null) {
                            continue;
                        }
                        // The last-message fields below are written to the object clone() returns,
                        // not to the map entry.
                        tempConv = (Conversation) conv.clone();
                        if (tempConv == null) {
                            continue;
                        }
                        ConversationSearchResult csr = new ConversationSearchResult();
                        csr.setMessage_id(cm.getMessage_id());
                        csr.setRow_id(cm.getId());
                        csr.setContent(cm.getBody_text());// 消息内容
                        csr.setMsg_type(cm.getMessage_type());
                        csr.setMsg_send_state(cm.getMessageSendState());
                        csr.setUpdate_at(cm.getCreated_at());
                        csr.setNotify(tempConv.isNotify());// 是否设置了消息提醒
                        csr.setAvatarUrl(tempConv.getAvatar_url());
                        // These fields point the attached conversation at this hit, using its
                        // message id, row id, text, type, time and send state.
                        tempConv.setLast_msg_id(cm.getMessage_id());
                        tempConv.setLast_msg_row_id(cm.getId());
                        tempConv.setLast_msg_text(cm.getBody_text());
                        tempConv.setLast_msg_type(cm.getMessage_type());
                        tempConv.setUpdate_at(cm.getCreated_at());
                        tempConv.setLast_msg_state(cm.getMessageSendState());
                        // Flags the clone as coming from a search.
                        tempConv.setSearchResult(true);
                        csr.setConversation(tempConv);
                        // A non-empty conversation name is the title as is, without highlighting.
                        if (tempConv.getConversation_name() != null && !"".equals(tempConv.getConversation_name())) {
                            csr.setTitle(tempConv.getConversation_name());
                        } else {
                            // With no conversation name, the interlocutor name is the title. If
                            // that is empty too, it is computed with the base class's mContext and
                            // written to the database before use.
                            if (tempConv.getInterlocutor_user_name() == null || "".equals(tempConv.getInterlocutor_user_name())) {
                                tempConv.convertInterlocutor_user_name(mContext);
                                DBStoreHelper.getInstance(mContext).updateConversationInterlocutorUserName(tempConv);
                            }
                            csr.setTitle(tempConv.getInterlocutor_user_name());
                        }

                        datas.add(csr);
                    }
                    // Sends the collected list even when every message was skipped and it is
                    // empty.
                    sendSearchResult((Activity) context, datas, CommonSearchEngine.REFRESH_SEARCH_DATA_CONVERSATION_MSG);
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                sendSearchResult((Activity) context, null, CommonSearchEngine.REFRESH_SEARCH_DATA_CONVERSATION_MSG);
            }

        });
    }

}

/*
 * Searches the current identity's conversations and turns each one into a
 * ConversationSearchResult. The title is the conversation name, or the interlocutor names if there
 * is none, cut short after the match and highlighted, with the member count added for multi-user
 * conversations. The content lists the interlocutor names that contain the condition, highlighted
 * after a localized prefix. Results go out under REFRESH_SEARCH_DATA_CONVERSATION. A missing user,
 * a null answer or a failure sends a null list, and a condition no longer active in
 * CommonSearchEngine sends nothing.
 */
package com.welbefen.kit.internal.common.search.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;
import com.welbefen.kit.internal.common.search.bean.ConversationSearchResult;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.core.service.SearchCallBack;
import com.welbefen.kit.ui.chat.ChatService;

import java.util.ArrayList;
import java.util.List;

public class ConversationSearchTool extends SearchTool {

    @Override
    void search(final Context context, String condition) {
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        // Without a user or identity, a null list is sent at once and no search runs.
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            sendSearchResult((Activity) context, null, CommonSearchEngine.REFRESH_SEARCH_DATA_CONVERSATION);
            return;
        }
        // Asks for one more conversation than the display count, e.g. 4 with the default of 3.
        ChatService.getInstance().searchConversation(context, userAccount.getCurrentIdentity().getId(), condition, CommonSearchEngine.getInstance().getShowResultNum() + 1, new SearchCallBack(context, condition) {

            @Override
            public void success(Object successData) {
                super.success(successData);
                // Results for a condition cleared from the engine's list are dropped without
                // sending anything.
                if (CommonSearchEngine.getInstance().conditionListContain(getCondition())) {
                    if (successData == null) {
                        sendSearchResult((Activity) context, null, CommonSearchEngine.REFRESH_SEARCH_DATA_CONVERSATION);
                        return;
                    }
                    List<Conversation> list = (List<Conversation>) successData;
                    List<CommonSearchResult> datas = new ArrayList<CommonSearchResult>();
                    for (Conversation conversation : list) {
                        if (conversation == null) {
                            continue;
                        }
                        // A null condition skips every conversation, so an empty list is sent.
                        if (getCondition() == null) {
                            continue;
                        }
                        ConversationSearchResult csr = new ConversationSearchResult();

                        String conversationName = conversation.getConversation_name();
                        if (conversationName != null && !"".equals(conversationName)) {

                            // Case-insensitive position of the condition in the name, or -1 when
                            // it is absent.
                            int index = indexOf(conversationName, condition);
                            // Keeps the text up to two characters past the match and adds "..."
                            // only if that cuts something off. E.g. "Project Alpha Team" with
                            // "alp": index 8, 3+8+2=13 < 18, giving "Project Alpha...".
                            if (index != -1 && (condition.length() + index + 2 < conversationName.length())) {
                                conversationName = conversationName.substring(0, condition.length() + index + 2) + "...";
                            }

                            StringBuilder builder = new StringBuilder(conversationName);
                            String resultStr = StringUtils.buildConditionHighlight(context, builder, getCondition(), 0);
                            // An empty highlight result falls back to the possibly shortened name.
                            if (TextUtils.isEmpty(resultStr)) {
                                csr.setTitle(conversationName);
                            } else {
                                csr.setTitle(resultStr);
                            }
                        } else {
                            String conversationInterlocutorName = conversation.getInterlocutor_user_name();
                            if (!TextUtils.isEmpty(conversationInterlocutorName)) {
                                // The interlocutor names are shortened by the same rule as the
                                // conversation name.
                                int index = indexOf(conversationInterlocutorName, condition);
                                if (index != -1 && (condition.length() + index + 2 < conversationInterlocutorName.length())) {
                                    conversationInterlocutorName = conversationInterlocutorName.substring(0, condition.length() + index + 2) + "...";
                                }
                                StringBuilder builder = new StringBuilder(conversationInterlocutorName);
                                String resultStr = StringUtils.buildConditionHighlight(context, builder, getCondition(), 0);
                                // Unlike the name branch, the highlight result is used as the
                                // title even when it is empty.
                                csr.setTitle(resultStr);
                            }
                        }

                        // Multi-user titles get the count of comma-separated interlocutor ids,
                        // e.g. ids "a,b,c" add "(3)".
                        if (conversation.isMultiUser()) {
                            String[] interlocutor_user_ids = conversation.getInterlocutor_user_ids().split(",");
                            if (interlocutor_user_ids != null && interlocutor_user_ids.length > 0) {
                                csr.setTitle(csr.getTitle() + "(" + interlocutor_user_ids.length + ")");
                            }
                        }
                        StringBuilder str = new StringBuilder();
                        boolean find = false;
                        String name = conversation.getInterlocutor_user_name();
                        if (name != null && !"".equals(name)) {
                            String[] nameArray = name.split(",");
                            for (int i = 0; i < nameArray.length; i++) {
                                // This match is case-sensitive, unlike the indexOf helper used for
                                // shortening. E.g. names "Ann,Bob,Annie" with "Ann" give the
                                // prefix, highlighted Ann, a comma, then highlighted Annie.
                                if (nameArray[i].indexOf(getCondition()) != -1) {
                                    if (!find) {
                                        str.append(context.getString(R.string.mx_label_contain));
                                        str.append(StringUtils.buildConditionHighlight(context, new StringBuilder(nameArray[i]), getCondition(), 0));
                                        find = true;
                                    } else {
                                        str.append(",");
                                        str.append(StringUtils.buildConditionHighlight(context, new StringBuilder(nameArray[i]), getCondition(), 0));
                                    }
                                }
                            }
                        }
                        // With no matching interlocutor name, the content is null.
                        if (find) {
                            csr.setContent(str.toString());
                        } else {
                            csr.setContent(null);
                        }

                        csr.setAvatarUrl(conversation.getAvatar_url());
                        // Conversation hits always set notify to true and leave update_at null;
                        // the message fields keep their defaults.
                        csr.setNotify(true);
                        csr.setUpdate_at(null);
                        csr.setConversation(conversation);
                        datas.add(csr);
                    }
                    sendSearchResult((Activity) context, datas, CommonSearchEngine.REFRESH_SEARCH_DATA_CONVERSATION);
                }

            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                sendSearchResult((Activity) context, null, CommonSearchEngine.REFRESH_SEARCH_DATA_CONVERSATION);
            }

        });
    }

    /**
     * Finds str in src ignoring case by lowercasing both; returns -1 when absent. Both arguments
     * must be non-null.
     */
    protected static int indexOf(String src, String str) {
        return src.toLowerCase().indexOf(str.toLowerCase(), 0);
    }

}

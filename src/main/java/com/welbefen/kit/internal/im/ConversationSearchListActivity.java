/*
 * Shows search results either for conversations or for message text, as chosen by the intent's
 * type extra. onCreate reads the label, type and condition from the intent, indexes the
 * organization's conversations by id, wires up the title bar and list, then posts
 * loadConversationList to the main thread. A message search queries the local database and turns
 * each hit into a cloned conversation that carries the matching message as its last message. A
 * conversation search goes through ChatService and rewrites names and member lists with
 * highlighted matches. Both paths refill the shared conversationList in place and notify the
 * adapter, which holds that same list.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationSearchListAdapter;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.ChatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConversationSearchListActivity extends BaseActivity {

    // 界面标题控件
    private ImageButton leftBtn = null;
    private TextView title = null;

    // conversation列表实例
    private List<Conversation> conversationList = new ArrayList<Conversation>();

    // 内容更新处理实例
    private Handler mHandler = null;

    private ListView list;

    private ConversationSearchListAdapter adapter;

    // 当前会话登陆用户信息
    private UserAccount currentUserInfo;

    // 当前搜索类型，1：会话，2：消息
    public static final String CONVERSATION_SEARCH_TYPE_KEY = "conversation_search_type";

    // 当前搜索条件key
    public static final String CONVERSATION_SEARCH_CONDITION_KEY = "conversation_search_condition";

    // 当前搜索标签key
    public static final String CONVERSATION_SEARCH_LABEL_KEY = "conversation_search_label";

    // 搜索类型：会话
    public static final int CONVERSATION_SEARCH_TYPE_CONVERSATION_USER = 1;

    public static final int CONVERSATION_SEARCH_TYPE_CONVERSATION_MESSAGE = 2;

    /**
     * A missing type extra falls back to a conversation search, and any value other than
     * CONVERSATION_SEARCH_TYPE_CONVERSATION_MESSAGE also takes the conversation-search path.
     */
    private int currentSearchType = CONVERSATION_SEARCH_TYPE_CONVERSATION_USER;

    /**
     * Null when the intent carries no condition extra; both fixSearchHit methods then skip every
     * item instead of highlighting it.
     */
    private String currentSearchCondition = null;
    /**
     * Keyed by String.valueOf of the conversation id so that message rows, which only know their
     * conversation id, can find their conversation; a later conversation with the same id replaces
     * an earlier one.
     */
    private Map<String, Conversation> conversationMap = new HashMap<String, Conversation>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the search runs; loadConversationList calls getCurrentIdentity on this value
        // without a null check.
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();

        setContentView(R.layout.mx_conversation_search_list);

        title = (TextView) findViewById(R.id.title_name);
        title.setText(getIntent().getStringExtra(CONVERSATION_SEARCH_LABEL_KEY));
        currentSearchType = getIntent().getIntExtra(CONVERSATION_SEARCH_TYPE_KEY, CONVERSATION_SEARCH_TYPE_CONVERSATION_USER);
        currentSearchCondition = getIntent().getStringExtra(CONVERSATION_SEARCH_CONDITION_KEY);

        /**
         * 取得组织下所有Conversation的基本信息
         */
        List<Conversation> orgConversationList = MXUIEngine.getInstance().getChatManager().getOrgConversationList(
                        this);
        // A null list from the chat manager leaves the map empty, and fixSearchHitForMessage then
        // drops every message hit.
        if (null != orgConversationList) {
            Iterator<Conversation> itr = orgConversationList.iterator();

            Conversation conversation = null;
            while (itr.hasNext()) {
                conversation = itr.next();
                conversationMap.put(String.valueOf(conversation.getConversation_id()), conversation);
            }
        }

        leftBtn = (ImageButton) findViewById(R.id.title_left_button);

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mHandler = new Handler();

        list = (ListView) findViewById(R.id.list);

        adapter = new ConversationSearchListAdapter(this, conversationList);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // 绑定会话点击事件处理
            public void onItemClick(AdapterView<?> myAdapterView, View myView, int position, long mylng) {

                // A position equal to the list size has no backing conversation, so the click is
                // ignored rather than calling get out of range.
                if (position == conversationList.size()) {
                    return;
                }

                Conversation conversation = conversationList.get(position);
                // Custom conversations never open the chat screen: they either load an app from an
                // mxmail URI or go to the registered click listener, and return in both cases.
                if ("custom_conversation".equals(conversation.getType())) {
                    String custom_key = conversation.getCustom_key();
                    if (null != custom_key && !"".equals(custom_key)) {
                        if (custom_key.startsWith("mxmail://")) {
                            // mxmail协议通过应用加载打开
                             AppLoadingActivity.loadApp(ConversationSearchListActivity.this, null, Uri.parse(custom_key).getAuthority());
                        } else {
                            ChatManager.CustomConversationClickListener customConversationClickListener = MXUIEngine
                                    .getInstance().getChatManager().getCustomConversationClickListener();
                            // With no listener registered, clicking a custom conversation whose
                            // key is not an mxmail URI does nothing.
                            if (null != customConversationClickListener) {
                                customConversationClickListener.onClick(ConversationSearchListActivity.this,
                                        conversation.getCustom_key());
                            }

                        }

                    }
                    return;
                }

                Intent intent = new Intent(ConversationSearchListActivity.this, ConversationActivity.class);
                // Unread handling runs against the intent before the conversation object is added
                // to it.
                WBSysUtils.handleUnreadMessage(ConversationSearchListActivity.this, conversation, intent);
                // In message mode the item is a clone built by fixSearchHitForMessage, so the
                // search-result flag is set on that clone and not on the map entry itself.
                if (currentSearchType == CONVERSATION_SEARCH_TYPE_CONVERSATION_MESSAGE) {
                    conversation.setSearchResult(true);
                }
                intent.putExtra("conversation_object", conversation);
                startActivity(intent);

            }
        });
        // 加载搜索结果

        loadConversationList();

    }

    /**
     * Runs the search for the current type and replaces conversationList with the results; a null
     * or empty result clears the list so earlier results do not stay on screen.
     */
    private void loadConversationList() {
        // UI线程处理
        mHandler.post(new Runnable() {

            public void run() {

                if (currentSearchType == CONVERSATION_SEARCH_TYPE_CONVERSATION_MESSAGE) {
                    // The query returns its list directly, so it runs synchronously inside the
                    // posted runnable on the UI thread.
                    List<ConversationMessage> messages = DBStoreHelper.getInstance(ConversationSearchListActivity.this)
                            .queryMessageListByCondition(currentUserInfo.getCurrentIdentity().getId(),
                                    currentSearchCondition, 99999);

                    List<Conversation> filterMessageConversations = fixSearchHitForMessage(currentSearchCondition,
                            messages, conversationMap);
                    if (null != filterMessageConversations && !filterMessageConversations.isEmpty()) {
                        conversationList.clear();
                        conversationList.addAll(filterMessageConversations);
                        adapter.notifyDataSetChanged();
                    } else {
                        conversationList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                // Results arrive through the WBViewCallBack, and conversationList changes only
                // inside success.
                new ChatService().searchConversation(
                        ConversationSearchListActivity.this,
                        currentUserInfo.getCurrentIdentity().getId(),
                        currentSearchCondition,
                        99999,
                        new WBViewCallBack(ConversationSearchListActivity.this) {
                            @Override
                            public void success(Object result) {
                                super.success(result);
                                // Unchecked cast; a null result is tolerated both by
                                // fixSearchHitForConversation and by the empty check that follows.
                                List<Conversation> conversations = (List<Conversation>) result;
                                // Rewrites each conversation's display fields in place before they
                                // are copied into conversationList.
                                fixSearchHitForConversation(currentSearchCondition, conversations);
                                if (null != conversations && !conversations.isEmpty()) {
                                    conversationList.clear();
                                    conversationList.addAll(conversations);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    conversationList.clear();
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        });

            }
        });
    }

    /**
     * Back always finishes the activity, yet false is returned for every key, so no key event is
     * reported as handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return false;
    }

    /**
     * For each conversation this sets a highlighted search-hit name, appends the member count for
     * multi-user conversations, puts the matching member names into the last message text, sets
     * notify to "true" and clears the update time.
     */
    private void fixSearchHitForConversation(final String currentSearchCondition,
                                             final List<Conversation> conversations) {
        if (null != conversations && !conversations.isEmpty()) {
            for (Conversation conversation : conversations) {
                if (null == conversation || null == currentSearchCondition) {
                    continue;
                }

                int index = -1;
                String name = conversation.getConversation_name();
                if (null != name && !"".equals(name)) {
                    index = indexOf(name, currentSearchCondition);
                    // Cuts a name that runs more than two characters past the end of the first
                    // match; for example "abcdefghij" with "cd" gives index 2, and since 2+2+2=6
                    // is less than 10, the name becomes "abcdef...".
                    if (index != -1 && index + currentSearchCondition.length() + 2 < name.length()) {
                        name = name.substring(0, index + currentSearchCondition.length() + 2) + "...";
                    }
                    StringBuilder stringBuilder = new StringBuilder(name);
                    String searchKeyHitcName = StringUtils.buildConditionHighlight(this, stringBuilder,
                            currentSearchCondition, 0);
                    // If highlighting yields an empty string, the shortened plain name is kept
                    // instead.
                    if (TextUtils.isEmpty(searchKeyHitcName)) {
                        conversation.setSearchHitName(name);
                    } else {
                        conversation.setSearchHitName(searchKeyHitcName);
                    }
                } else {
                    // The interlocutor name is used only when the conversation has no name; unlike
                    // the name branch, the highlight result is stored even when it is empty.
                    String interlocutor_user_name = conversation.getInterlocutor_user_name();
                    if (!TextUtils.isEmpty(interlocutor_user_name)) {
                        index = indexOf(interlocutor_user_name, currentSearchCondition);
                        if (index != -1 && index + currentSearchCondition.length() + 2 < interlocutor_user_name.length()) {
                            interlocutor_user_name = interlocutor_user_name.substring(0, index
                                    + currentSearchCondition.length() + 2)
                                    + "...";
                        }
                        StringBuilder stringBuilder = new StringBuilder(interlocutor_user_name);
                        String searchHitName = StringUtils.buildConditionHighlight(this, stringBuilder,
                                currentSearchCondition, 0);
                        conversation.setSearchHitName(searchHitName);
                    }
                }
                // For example, ids "3,7,9" split into three entries, so "Team" becomes "Team(3)";
                // split never returns null, and a string without commas still gives a length of 1.
                if (conversation.isMultiUser()) {
                    String interlocutor_user_ids = conversation.getInterlocutor_user_ids();
                    String[] interlocutorUserIds = interlocutor_user_ids.split(",");
                    if (null != interlocutorUserIds && interlocutorUserIds.length > 0) {
                        conversation.setSearchHitName(conversation.getSearchHitName() + "(" + interlocutorUserIds.length
                                + ")");
                    }
                }
                StringBuilder descStringbBuilder = new StringBuilder();
                boolean hasUserMatch = false;
                String interlocutor_user_names = conversation.getInterlocutor_user_name();
                if (null != interlocutor_user_names && !"".equals(interlocutor_user_names)) {
                    String[] interlocutor_user_names_array = interlocutor_user_names.split(",");
                    for (int i = 0; i < interlocutor_user_names_array.length; i++) {
                        // This member match is case-sensitive, unlike the case-insensitive indexOf
                        // helper that is used for names.
                        index = interlocutor_user_names_array[i].indexOf(currentSearchCondition);
                        if (index != -1) {
                            // The first matching member is prefixed with the mx_label_contain text
                            // and later matches are joined with commas, giving for example prefix
                            // + "Ann" + "," + "Anna".
                            if (!hasUserMatch) {
                                descStringbBuilder.append(getString(R.string.mx_label_contain));
                                StringBuilder stringBuilder = new StringBuilder(interlocutor_user_names_array[i]);
                                String searchResultText = StringUtils.buildConditionHighlight(this, stringBuilder,
                                        currentSearchCondition, 0);
                                descStringbBuilder.append(searchResultText);
                                hasUserMatch = true;
                            } else {
                                descStringbBuilder.append(",");
                                StringBuilder stringBuilder = new StringBuilder(interlocutor_user_names_array[i]);
                                String searchResultText = StringUtils.buildConditionHighlight(this, stringBuilder,
                                        currentSearchCondition, 0);
                                descStringbBuilder.append(searchResultText);
                            }
                        }
                    }
                }
                // When no member matches, the last message text is set to null.
                if (hasUserMatch) {
                    conversation.setLast_msg_text(descStringbBuilder.toString());
                } else {
                    conversation.setLast_msg_text(null);
                }
                conversation.setNotify("true");
                conversation.setUpdate_at(null);
            }
        }
    }

    /**
     * Case-insensitive search that uses the default locale's lowercase; for example
     * indexOf("HelloWorld", "wor") returns 5. Both arguments must be non-null.
     */
    protected static int indexOf(String message, String keyword) {
        return message.toLowerCase().indexOf(keyword.toLowerCase(), 0);
    }

    /**
     * Turns message hits into conversation rows. Each smiley-free message whose conversation is in
     * the map yields its own clone carrying that message as the last message, so a conversation
     * with several hits appears once per hit, in query order.
     */
    private List<Conversation> fixSearchHitForMessage(String currentSearchCondition,
                                                      List<ConversationMessage> conversationMessages, Map<String, Conversation> conversationMap) {
        List<Conversation> filterConversations = new ArrayList<Conversation>();
        if (null != conversationMessages && !conversationMessages.isEmpty()) {
            for (ConversationMessage conversationMessage : conversationMessages) {
                if (null == conversationMessage || null == currentSearchCondition) {
                    continue;
                }

                Spanned displaySpanned = Html.fromHtml(conversationMessage.getBody_text());
                // The cast depends on Html.fromHtml returning a SpannableStringBuilder; this
                // spanned text is used only for the smiley check.
                SpannableStringBuilder mSpannableStringBuilder = (SpannableStringBuilder) displaySpanned;

                // 过滤表情包
                if (ConversationSmileyConversionUtil.getInstace(this).isContainSmiley(mSpannableStringBuilder)) {
                    continue;
                }

                String body_text = StringUtils.html2Text(conversationMessage.getBody_text());
                if (null != body_text && !"".equals(body_text)) {

                    StringBuilder stringBuilder = new StringBuilder(body_text);
                    String searchResultText = StringUtils.buildConditionHighlight(this, stringBuilder,
                            currentSearchCondition, 0);
                    // When highlighting returns an empty string, the message keeps its original
                    // HTML body.
                    if (!TextUtils.isEmpty(searchResultText)) {
                        conversationMessage.setBody_text(searchResultText);
                    }
                }

                // A message whose conversation id is not in the organization map is skipped.
                if (null == conversationMap.get(String.valueOf(conversationMessage.getConversation_id()))) {
                    continue;
                }

                // Each hit gets its own clone() of the map entry, and the last-message fields
                // below are set on that clone.
                Conversation conversation = (Conversation) conversationMap.get(
                        String.valueOf(conversationMessage.getConversation_id())).clone();
                if (null != conversation) {
                    conversation.setLast_msg_id(conversationMessage.getMessage_id());
                    conversation.setLast_msg_row_id(conversationMessage.getId());
                    conversation.setLast_msg_text(conversationMessage.getBody_text());
                    conversation.setLast_msg_type(conversationMessage.getMessage_type());
                    // The update time is taken from the message's creation time, whereas
                    // conversation searches clear it.
                    conversation.setUpdate_at(conversationMessage.getCreated_at());
                    conversation.setLast_msg_state(conversationMessage.getMessageSendState());
                    filterConversations.add(conversation);
                }
            }
        }
        return filterConversations;
    }
}

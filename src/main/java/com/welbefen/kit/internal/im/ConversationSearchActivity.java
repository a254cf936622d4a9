/*
 * Runs a two-part search over the current identity's chats. Typed or submitted text is debounced
 * through searchHandler. The search then runs on a shared single-thread executor, which asks the
 * database for up to six matching conversations and up to six matching messages. Conversation hits
 * get highlighted names and member lists. Message hits become clones of the organisation
 * conversations cached in conversationMap, with their last-message fields replaced by the hit.
 * Both lists go to the two SearchResultConversation views on the UI thread. Taps on those views
 * reach SearchResultHandler, which opens a chat, a mail app or a custom-conversation listener.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.SearchResultConversation;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConversationSearchActivity extends BaseActivity {
    /**
     * Static, so every instance of this activity shares one worker thread. Searches therefore run
     * one at a time in the order they were submitted.
     */
    private static ExecutorService mExecutor;
    static {
        mExecutor = Executors.newSingleThreadExecutor();
    }
    private LinearLayout default_tips;
    private ImageButton leftBtn = null;
    private EditText search_input = null;
    private Handler searchHandler = null;
    /**
     * Time of the last non-blank text change. A change that comes less than 500 ms after the
     * previous one cancels the search still waiting in searchHandler.
     */
    private long searchTimestamp = 0;
    private SearchResultConversation search_result_message;
    private SearchResultConversation search_result_conversation;
    private Handler mHandler = null;
    private LinearLayout nodata;
    /**
     * Stays -1 until onCreate reads the current identity id. Both database queries are scoped by
     * this id.
     */
    private int currentUserID = -1;
    /**
     * Conversation id in string form mapped to its conversation. It is filled once in onCreate and
     * used only to turn message hits into conversation rows.
     */
    private Map<String, Conversation> conversationMap = new HashMap<String, Conversation>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_conversation_search);

        // Keeps the keyboard hidden on start and stops the layout from resizing for it. The
        // keyboard is shown explicitly 200 ms later by the runnable posted at the end of onCreate.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        List<Conversation> orgConversationList = MXUIEngine.getInstance().getChatManager().getOrgConversationList(this);
        if(orgConversationList != null){
            for(Conversation conversation:orgConversationList){
                if(conversation == null){
                    continue;
                }
                // The key is the string form of the id, so lookups with String.valueOf of a
                // message's conversation id match. Null entries are skipped, and for a duplicate
                // id the later conversation replaces the earlier one.
                conversationMap.put(String.valueOf(conversation.getConversation_id()),conversation);
            }
        }

        default_tips = (LinearLayout) findViewById(R.id.default_tips);

        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        leftBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nodata = (LinearLayout) findViewById(R.id.nodata);

        search_input = (EditText) findViewById(R.id.search_input);
        search_input.setHint(R.string.mx_chat_search_hint);
        search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key hides the keyboard and schedules a search of the whole text after
                // 500 ms. Any search already queued by typing stays queued alongside it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ConversationSearchActivity.this.getCurrentFocus()
                            .getWindowToken(), 0);
                    Message msg = searchHandler.obtainMessage(0, v.getText().toString());
                    searchHandler.sendMessageDelayed(msg, 500);
                    return true;
                }
                return false;
            }
        });
        search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence content, int start, int before, int count) {
                // Blank or whitespace-only text cancels the pending search and hides the no-data
                // view. It shows the default tips again and empties both result views.
                if (content.toString().trim().length() == 0) {
                    searchHandler.removeMessages(0);
                    nodata.setVisibility(View.GONE);
                    default_tips.setVisibility(View.VISIBLE);
                    search_result_conversation.refreshSearchData(null, false);
                    search_result_message.refreshSearchData(null, false);
                } else {
                    default_tips.setVisibility(View.GONE);
                    long now = System.currentTimeMillis();
                    // Debounce: with keystrokes at t=0 and t=300 ms, the second removes the
                    // first's message and schedules its own for t=800. Only the latest text is
                    // searched. With a gap of 500 ms or more, nothing is removed.
                    if ((now - searchTimestamp) < 500) {
                        searchHandler.removeMessages(0);
                    }
                    searchTimestamp = now;
                    Message msg = searchHandler.obtainMessage(0, content.toString());
                    searchHandler.sendMessageDelayed(msg, 500);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // msg.obj holds the text as it was when the message was queued. A blank value ends
                // the search here, before any database work.
                final String condition = (String) msg.obj;
                if (condition == null || condition.trim().length() <= 0){
                    return;
                }
                // 查询对应的会话

                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the executor thread, off the UI thread. The limit of 6 keeps the
                        // preview short. The full list is reached through
                        // ConversationSearchListActivity.
                        List<Conversation> conversationResult = DBStoreHelper.getInstance(ConversationSearchActivity.this)
                                .queryConversationListByCondition(
                                        currentUserID, condition, 6);
                        // Edits the returned conversation objects in place, setting their
                        // highlighted name and member text before they are shown.
                        fixSearchHitForConversation(condition,conversationResult);
                        // 在data中查询对应的消息
                        List<ConversationMessage>  messageList = DBStoreHelper
                                .getInstance(ConversationSearchActivity.this).queryMessageListByCondition(
                                        currentUserID, condition, 6);
                        // Looks up each hit's conversation in conversationMap as it was filled in
                        // onCreate. Hits in conversations outside that map are left out.
                        final List<Conversation> conversationMessageResult = fixSearchHitForMessage(
                                condition, messageList,conversationMap);
                        try{
                            // The result views may only be touched on the main thread. Any
                            // exception thrown while posting is logged, not rethrown.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    search_result_message.init(getString(R.string.mx_label_conversation_content), new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(ConversationSearchActivity.this, ConversationSearchListActivity.class);
                                            intent.putExtra("conversation_search_label", getString(R.string.mx_label_conversation_content));
                                            intent.putExtra("conversation_search_condition", condition);
                                            // Type 2 opens the full list of message-content hits,
                                            // and type 1 below opens the full list of conversation
                                            // hits. Both pass the same condition string.
                                            intent.putExtra("conversation_search_type", 2);
                                            startActivity(intent);
                                        }
                                    });
                                    search_result_message.refreshSearchData(conversationMessageResult, true);
                                    search_result_conversation.init(getString(R.string.mx_common_conversation), new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent intent = new Intent(ConversationSearchActivity.this, ConversationSearchListActivity.class);
                                            intent.putExtra("conversation_search_label", getString(R.string.mx_common_conversation));
                                            intent.putExtra("conversation_search_condition", condition);
                                            intent.putExtra("conversation_search_type", 1);
                                            startActivity(intent);
                                        }
                                    });
                                    search_result_conversation.refreshSearchData(conversationResult, false);
                                    // The no-data view appears only when both lists are null or
                                    // empty. A single non-empty list is enough to hide it.
                                    if ((conversationResult == null || conversationResult.isEmpty()) && (conversationMessageResult == null || conversationMessageResult.isEmpty())) {
                                        nodata.setVisibility(View.VISIBLE);
                                    } else {
                                        nodata.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }catch(Exception e){
                            MXLog.e("mx_app_warning",e);
                        }

                    }
                });
            }
        };

        search_result_message = (SearchResultConversation) findViewById(R.id.search_result_message);
        search_result_conversation = (SearchResultConversation) findViewById(R.id.search_result_conversation);
        mHandler = new SearchResultHandler();
        search_result_message.setHandler(mHandler);
        search_result_conversation.setHandler(mHandler);

        // Posted on the main looper 200 ms after onCreate, this forces the keyboard open for the
        // search field despite the hidden start state set above.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);
            }
        }, 200);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 4 is KeyEvent.KEYCODE_BACK. Any key returns false, so the event is reported as not
        // handled.
        if (keyCode == 4) {
            this.finish();
        }

        return false;
    }

    /**
     * Set as the handler of both result views. msg.obj must be a Conversation, and msg.what equal
     * to 1 marks it as a search result before the chat opens.
     */
    class SearchResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;

            Conversation object = (Conversation) msg.obj;
            if("custom_conversation".equals(object.getType())){
                // 开启链接
                String key = object.getCustom_key();
                if(key != null && !"".equals(key)){
                    if (key.startsWith("mxmail://")) {
                        AppLoadingActivity.loadApp(ConversationSearchActivity.this, null,
                                Uri.parse(key).getAuthority());
                    } else {
                        ChatManager.CustomConversationClickListener customConversationClickListener = MXUIEngine.getInstance().getChatManager().getCustomConversationClickListener();
                        if(customConversationClickListener != null){
                            customConversationClickListener.onClick(ConversationSearchActivity.this,object.getCustom_key());
                        }
                    }
                }
                return;
            }
            Intent intent = new Intent(ConversationSearchActivity.this, ConversationActivity.class);
            // Called with the conversation and the intent before the extras below are added.
            WBSysUtils.handleUnreadMessage(ConversationSearchActivity.this,object,intent);
            if (type == 1) {
                object.setSearchResult(true);
            }
            intent.putExtra("conversation_object", object);
            startActivity(intent);
        }

    }

    /**
     * For each conversation, the name gets a highlight and is stored as the search-hit name.
     * Member names are split on commas, and each one containing the condition is highlighted. The
     * matches are joined after the contain label into last_msg_text. For example, members
     * Ann,Bob,Annie searched with Ann give the label, highlighted Ann, a comma, then highlighted
     * Annie.
     */
    private void fixSearchHitForConversation(String condition,List<Conversation> result){
        if (result == null || result.isEmpty()) {
            return;
        }
        for (Conversation conversation : result) {
            if (conversation == null || condition == null) {
                continue;
            }
            String conversation_name = conversation.getConversation_name();
            if(conversation_name != null && !"".equals(conversation_name)){
                conversation.setSearchHitName(StringUtils.buildConditionHighlight(ConversationSearchActivity.this, new StringBuilder(conversation_name), condition,0));
            }
            StringBuilder hitMemberNames = new StringBuilder();
            boolean containName = false;
            String names = conversation.getInterlocutor_user_name();
            if(names != null && !"".equals(names)){
                String[] split = names.split(",");
                for(int i = 0 ;i < split.length;i++){
                    // indexOf makes this a case-sensitive substring match, so searching ann does
                    // not hit Ann.
                    if(split[i].indexOf(condition) != -1){
                        if(!containName){
                            hitMemberNames.append(getString(R.string.mx_label_contain));
                            hitMemberNames.append(StringUtils.buildConditionHighlight(ConversationSearchActivity.this, new StringBuilder(split[i]), condition,0));
                            containName = true;
                        }else{
                            hitMemberNames.append(",");
                            hitMemberNames.append(StringUtils.buildConditionHighlight(ConversationSearchActivity.this, new StringBuilder(split[i]), condition,0));
                        }
                    }
                }
            }
            if(containName){
                conversation.setLast_msg_text(hitMemberNames.toString());
            }else{
                // Cleared to null when no member name matched, so no member-hit text is stored.
                conversation.setLast_msg_text(null);
            }
        }
    }

    /**
     * Turns message hits into conversation rows and returns an empty list, never null, when there
     * are none. Messages whose body holds a smiley are skipped. Other bodies are converted from
     * HTML to text, highlighted and written back into the message. Each hit then yields a clone of
     * its cached conversation whose last-message id, row id, text, type, state and time come from
     * that message.
     */
    private List<Conversation> fixSearchHitForMessage(String condition,List<ConversationMessage> result,Map<String,Conversation> conversationMap){
        List<Conversation> list = new ArrayList<Conversation>();
        if (result == null || result.isEmpty()) {
            return list;
        }
        for (ConversationMessage message : result) {
            if (message == null || condition == null) {
                continue;
            }
            if (ConversationSmileyConversionUtil.getInstace(this).isContainSmiley((SpannableStringBuilder) Html.fromHtml(message.getBody_text()))) {
                continue;
            }
            String text = StringUtils.html2Text(message.getBody_text());
            if(text != null && !"".equals(text)){
                String hitText = StringUtils.buildConditionHighlight(ConversationSearchActivity.this, new StringBuilder(text), condition,0);
                // The highlighted text replaces the body only when it is non-empty. Otherwise the
                // original HTML body is kept.
                if (!TextUtils.isEmpty(hitText)) {
                    message.setBody_text(hitText);
                }
            }
            Conversation conversation = conversationMap.get(String.valueOf(message.getConversation_id()));
            // The map entry is cloned before its fields are overwritten. A message whose
            // conversation is not in the map yields null here and is dropped below.
            Conversation clone = conversation != null ? (Conversation) conversation.clone() : null;

            if(clone != null) {
                clone.setLast_msg_id(message.getMessage_id());
                clone.setLast_msg_row_id(message.getId());
                clone.setLast_msg_text(message.getBody_text());
                clone.setLast_msg_type(message.getMessage_type());
                clone.setLast_msg_state(message.getMessageSendState());
                // The row's time becomes the message's creation time, so the list shows when the
                // matched message was sent.
                clone.setUpdate_at(message.getCreated_at());

                list.add(clone);
            }
        }
        return list;
    }
}

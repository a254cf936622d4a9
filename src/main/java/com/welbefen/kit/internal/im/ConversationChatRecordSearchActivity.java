/*
 * Searches the messages of one conversation and opens the chosen result in ConversationActivity.
 * Typing goes through a TextWatcher that posts the query to searchHandler after a 500 ms delay and
 * drops a still-pending query when a new change arrives within 500 ms. The handler runs the
 * search, keeps the non-system messages in the list shared with the adapter, and switches between
 * the result list and the no-data view. While the screen is resumed, a screenshot listener is
 * active; on each shot it may send a screenshot message into the conversation.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationChatRecordSearchAdapter;
import com.welbefen.kit.internal.im.util.ScreenShotListenManager;
import com.welbefen.kit.ui.chat.internal.ChatController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConversationChatRecordSearchActivity extends BaseActivity implements View.OnClickListener {

	private static ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Intent extra key for the conversation id; when it is absent, handleIntent uses -999.
	 */
	public static final String CONVERSATION_ID = "conversation_id";
	private ImageButton backButton;
	private TextView titleName, cancel_btn;
	private XListView listView;
	private LinearLayout nodata;
	/**
	 * Id of the current identity; it is set before handleIntent because the conversation lookup
	 * needs it.
	 */
	private int currentUserID;
	private Conversation conversation;
	private int conversationID;
	private ChatController chatMessageController;
	
	//截屏监听
	private ScreenShotListenManager screenShotListenManager;
	
	/**
	 * 删除按钮
	 */
	private ImageView remove_icon = null;

	/**
	 * 输入框
	 */
	private EditText search_input;

	/**
	 * Message code 0 carries the query string. The handler is assigned later in onCreate than the
	 * TextWatcher, which does no harm because text changes arrive only after onCreate returns.
	 */
	private Handler searchHandler = null;

	/**
	 * Time of the last non-empty text change, used to tell whether a posted search may still be
	 * pending.
	 */
	private long searchTimestamp = 0;

	private ConversationChatRecordSearchAdapter adapter;

	/**
	 * The same list instance is handed to the adapter, so the search handler clears and refills it
	 * in place instead of replacing it.
	 */
	private List<ConversationMessage> list = new ArrayList<ConversationMessage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_conversation_chat_record_search_layout);
		
		titleName = (TextView) findViewById(R.id.title_name);
		backButton = (ImageButton) findViewById(R.id.title_left_button);
		cancel_btn = (TextView) findViewById(R.id.cancel_btn);
		search_input = (EditText) findViewById(R.id.search_input);
		remove_icon = (ImageView) findViewById(R.id.remove_icon);
		listView = (XListView) findViewById(R.id.mx_conversation_search_result_list);
		nodata = (LinearLayout) findViewById(R.id.nodata);
		
		titleName.setText(R.string.mx_common_search);
		backButton.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
		chatMessageController = ChatController.getInstance();
		
		handleIntent();
		
		search_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Clearing the input or leaving only whitespace hides the list and cancels any
				// pending search, but leaves the no-data view as it was.
				if (charSequence.toString().trim().length() == 0) {
					remove_icon.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					searchHandler.removeMessages(0);
				} else {
					remove_icon.setVisibility(View.VISIBLE);

					long nowTimestamp = System.currentTimeMillis();
					//remove previous messages.
					if ((nowTimestamp - searchTimestamp) < 500) {
						searchHandler.removeMessages(0);
					}
					searchTimestamp = nowTimestamp;
					Message message = searchHandler.obtainMessage(0, charSequence.toString());
					searchHandler.sendMessageDelayed(message, 500);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		remove_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				search_input.setText("");
			}
		});

		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String conditionString = (String) msg.obj;
				// The Handler is created on the main thread, so the search query runs there.
				if (conditionString != null && conditionString.trim().length() > 0) {
					List<ConversationMessage> list = ConversationController.getInstance().handleSearchConversationMsf(ConversationChatRecordSearchActivity.this, conversationID, conditionString);
					ConversationChatRecordSearchActivity.this.list.clear();
					// System messages are left out of the results.
					for (ConversationMessage cm : list) {
						if (!cm.isSystem()) {
							ConversationChatRecordSearchActivity.this.list.add(cm);
						}
					}
					if (ConversationChatRecordSearchActivity.this.list.size() != 0) {
						listView.setVisibility(View.VISIBLE);
						ConversationChatRecordSearchActivity.this.nodata.setVisibility(View.GONE);
						// The adapter gets the query before it is refreshed, so its rows are
						// rebuilt with the current search text.
						adapter.setCondition(conditionString);
						adapter.notifyDataSetChanged();
					} else {
						ConversationChatRecordSearchActivity.this.nodata.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}

				}
			}
		};

		adapter = new ConversationChatRecordSearchAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);

		// The keyboard is opened 200 ms after creation rather than straight away.
		new Handler(getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				WBSysUtils.showSoftInput(ConversationChatRecordSearchActivity.this, search_input);
			}
		}, 200);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int idx, long id) {
				// If there is no current user or identity, the lookup uses user id 0.
				int userID = 0;
				UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
				if (userAccount != null && userAccount.getCurrentIdentity() != null) {
					userID = userAccount.getCurrentIdentity().getId();
				}
				// The conversation is reloaded from the database here instead of using the
				// conversation field, and it is marked with the chosen message's id and as a
				// search result before it is passed on.
				Conversation orgConversation = DBStoreHelper.getInstance(ConversationChatRecordSearchActivity.this).queryConversationByID(conversationID, userID);
				ConversationMessage searchedMessage = list.get(idx);
				// Nothing opens if the message or the stored conversation is null.
				if (searchedMessage != null && orgConversation != null) {
					orgConversation.setLast_msg_row_id(searchedMessage.getId());
					orgConversation.setSearchResult(true);
					Intent intent = new Intent(ConversationChatRecordSearchActivity.this, ConversationActivity.class);
					WBSysUtils.handleUnreadMessage(ConversationChatRecordSearchActivity.this, orgConversation, intent);
					intent.putExtra("conversation_object", orgConversation);
					startActivity(intent);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView views, int state) {
				// Any scroll-state change hides the keyboard.
				WBSysUtils.hideSoftInput(ConversationChatRecordSearchActivity.this, search_input);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		startScreenShotListen(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// onCreate has already started a listener, so this only restarts one after onPause has
		// stopped and cleared it.
		if (screenShotListenManager == null) {
            startScreenShotListen(this);
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The listener is stopped only when its tag activity matches this class's simple name.
		if (screenShotListenManager != null && screenShotListenManager.getTagActivtiy().equals(this.getClass().getSimpleName())) {
            screenShotListenManager.stopListen();
            screenShotListenManager = null;
        }
	}

	private void handleIntent() {
		conversationID = getIntent().getIntExtra(CONVERSATION_ID, -999);

		// This conversation is used only by the screenshot handler; search and result taps use
		// conversationID.
		conversation = (Conversation) MXUIEngine.getInstance().getChatManager().getConversationByID(this, conversationID, currentUserID);

	}	
	
	
	
	/**
	 * Each call creates a new manager and replaces the field, so onResume checks for null first to
	 * avoid starting a second listener.
	 */
	private void startScreenShotListen(final Context context) {
        screenShotListenManager = ScreenShotListenManager.newInstance(context);
        screenShotListenManager.setListener(new ScreenShotListenManager.OnScreenShotListener() {
            @Override
            public void onShot(String imagePath) {
                
            	// The client setting is read again on every screenshot, so a change takes effect
            	// without restarting the listener.
            	boolean allowScreenShot = MXCacheManager.getInstance().getClientSettings(MXCacheManager.getInstance().getCurrentUser().getAccount_id()).isAllow_screenshot();
            	if(!allowScreenShot){
            		return;
            	}
            	
				// No message is sent for a missing, draft or OCU conversation.
				if(conversation != null && !conversation.isDraft() && !conversation.isOCUConversation()) {
					final ConversationMessage cm = chatMessageController.createScreenShotMessage(context, conversation);
					chatMessageController.sendScreenShotMessage(context, conversation, cm, new WBViewCallBack(context){
						@Override
						public void success(Object obj) {
							super.success(obj);
							// A success callback with a null object marks the screenshot message
							// as failed.
							if(obj == null){
								cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
							}
						}
					});
				}
            }
        });
        // 开始监听
        screenShotListenManager.startListen();
        
    }
	

	@Override
	public void onClick(View v) {
		// The back button and the cancel button both close the search screen.
		if (v.getId() == R.id.title_left_button) {
			this.finish();
		} else if (v.getId() == R.id.cancel_btn) {
			this.finish();
		}

	}

}

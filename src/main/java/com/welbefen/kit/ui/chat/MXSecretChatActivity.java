/*
 * Shows only the secret conversations in the chat list inherited from MXChatActivity, under its
 * own header. loadConversationList starts a background thread that queries all conversations and
 * keeps the secret ones. For each, that thread may delete the last message from the local database
 * once it has expired, then swaps the result into displaySecretConversationList. SecretHandler
 * then copies that list into the inherited displayConversationList on the main thread and
 * refreshes the adapter. onCreate clears the conversation refresh mark in MXContext and onResume
 * saves it. The close button and the back key both finish with RESULT_OK.
 */
package com.welbefen.kit.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.manager.ActivityManager;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.im.ConversationSecretSettingActivity;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MXSecretChatActivity extends MXChatActivity {

	/**
	 * Created in onCreate on the main thread, so its messages are handled there. The loader thread
	 * skips the post while this is still null.
	 */
	private SecretHandler secretHandler;

	/**
	 * Volatile because the loader thread replaces it and the main-thread handler reads it. It is
	 * swapped whole and never filled in place.
	 */
	private volatile List<Conversation> displaySecretConversationList = new ArrayList<Conversation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getActivityManager().pushActivity2Stack(this);
		secretHandler = new SecretHandler();
		MXContext.getInstance().clearConversationRefreshMark();
	}

	class SecretHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what 0 is used, and the loader sends it once per finished load. Both branches
			// end the refresh state with onLoad(false). An empty result leaves the list blank.
			if (msg.what == 0) {
				Collections.sort(displaySecretConversationList);
				if (displaySecretConversationList != null && !displaySecretConversationList.isEmpty()) {
					displayConversationList.clear();
					displayConversationList.addAll(displaySecretConversationList);
					adapter.notifyDataSetChanged();
					onLoad(false);
				} else {
					displayConversationList.clear();
					adapter.notifyDataSetChanged();
					onLoad(false);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The PC login banner and the search button of the parent screen are hidden again on each
		// resume.
		mRlPCLoginStatus.setVisibility(View.GONE);
		search_btn.setVisibility(View.GONE);
		MXContext.getInstance().saveConversationRefreshMark();
	}

	/**
	 * Empty body, so calls to it do nothing on this screen.
	 */
	@Override
	public void clearConversationCache() {

	}

	@Override
	protected String getConversationName(Conversation conversation, View convertView) {
		UserAccount ua = MXCacheManager.getInstance().getCurrentUser();
		if (ua != null && ua.getCurrentIdentity() != null) {
			int user_id = ua.getCurrentIdentity().getId();
			// Picks the last id in the comma list that differs from the current identity. For
			// "12,34" with identity 12, the name of 34 is looked up.
			String[] interlocutor_user_ids = conversation.getInterlocutor_user_ids().split(",");
			String userid = null;
			for (int j = 0; j < interlocutor_user_ids.length; j++) {
				if (!interlocutor_user_ids[j].equals(String.valueOf(user_id))) {
					userid = interlocutor_user_ids[j];
				}
			}
			CachePerson cp = MXPersonCacheHolder.getInstance().getCachePersonByID(this, userid);
			// Null is returned when the person is not cached or when there is no current identity.
			if (cp == null) {
				return null;
			}
			return cp.getName();
		} else {
			return null;
		}
	}

	@Override
	protected View getHeaderView() {
		RelativeLayout headerView = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.mx_chat_secret_header_view, null);
		MXThemeTitleBarButton closeButton = (MXThemeTitleBarButton) headerView
				.findViewById(R.id.tv_chat_secret_header_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// RESULT_OK with an empty intent, the same result the back key gives.
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();

			}
		});

		ImageButton settingButton = (ImageButton) headerView.findViewById(R.id.title_right_new_function);
		settingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MXUIEngine.getInstance().getChatManager().startNewSecretChat(MXSecretChatActivity.this);

			}
		});

		ImageButton secretsettingButton = (ImageButton) headerView.findViewById(R.id.title_right_setting);
		secretsettingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MXSecretChatActivity.this, ConversationSecretSettingActivity.class));

			}
		});

		return headerView;

	}

	/**
	 * Builds the secret list off the UI thread in a list of its own, then hands it whole to
	 * displaySecretConversationList, so overlapping loads and the handler never change one list.
	 */
	class getConversationListThread extends Thread {
		@Override
		public void run() {
			UserAccount user = MXCacheManager.getInstance().getCurrentUser();
			if (user != null && user.getCurrentIdentity() != null) {
				List<Conversation> secretConversations = new ArrayList<Conversation>();
				List<Conversation> conversations = MXUIEngine.getInstance().getChatManager()
						.queryConversationList(MXSecretChatActivity.this);

				for (Conversation c : conversations) {
					if (!c.isSecretChat()) {
						continue;
					}
					// delete the last message once its destroy time has passed
					if (!MXUIEngine.getInstance().getChatManager().isNotDelSecretMsgByLocal()) {
						ConversationMessage lastMessage = DBStoreHelper.getInstance(MXSecretChatActivity.this)
								.queryLastMessageBySecretConversation(c.getConversation_id(),
										user.getCurrentIdentity().getId());
						if (lastMessage != null) {
							long markReadTime = lastMessage.getMarkReadTime();
							long currentTime = System.currentTimeMillis();
							long time = currentTime - markReadTime;
							// Voice messages live for their duration plus the configured default.
							// For example, a 5 s clip with a default of 10000 ms gets 15000 ms
							// after it was marked read.
							int secretTime = 0;
							if (lastMessage.getMessageMode().equals(ConversationMessage.Mode.RECEIVE_VOICE)
									|| lastMessage.getMessageMode().equals(ConversationMessage.Mode.SENDER_VOICE)) {
								secretTime = lastMessage.getDuration()
										* 1000
										+ ResourceUtil.getConfInt(MXSecretChatActivity.this,
												"mx_secret_chat_default_msg_destory_time", 0);
							} else {
								secretTime = ResourceUtil.getConfInt(MXSecretChatActivity.this,
										"mx_secret_chat_default_msg_destory_time", 0);
							}

							// A message is deleted only when it is read, has a nonzero read time
							// and is past the limit. The conversation itself still stays in the
							// list.
							if (lastMessage.isUnread() == false && time > secretTime && markReadTime != 0) {
								int iid = lastMessage.getMessage_id();
								DBStoreHelper.getInstance(MXSecretChatActivity.this).deleteMessage(iid,
										user.getCurrentIdentity().getId());
							}

						} else {
							// With no message left, the preview text is cleared and the
							// conversation is stored.
							c.setLast_msg_text(null);
							DBStoreHelper.getInstance(MXSecretChatActivity.this).updateConversation(c, true);
						}
					}
					// The contains check keeps a conversation from being added twice if the query
					// returns it more than once.
					if (!secretConversations.contains(c)) {
						secretConversations.add(c);
					}
				}
				displaySecretConversationList = secretConversations;
				if (secretHandler == null) {
					return;
				}
				secretHandler.sendEmptyMessage(0);
			}
		}
	}

	@Override
	protected void loadConversationList(boolean initialize) {
		// The initialize flag is not used. Every call starts a new thread, and each finished
		// thread posts its own result.
		new getConversationListThread().start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 4 is the Android back key code. Other keys are not handled, and false is returned for
		// every key.
		if (keyCode == 4) {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		return false;
	}
}

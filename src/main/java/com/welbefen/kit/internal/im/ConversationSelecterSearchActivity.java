/*
 * Lets the user pick one of the current identity's recent conversations by typing a search term,
 * and returns the picked conversation to the calling activity. onCreate loads the full
 * conversation list once, then each text change calls searchConversation, which filters that list
 * and refills resultList. The adapter and the item click handler both read resultList. The
 * keyboard is forced open shortly after creation and hidden on list scroll and on pause.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.adapter.GroupContactAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConversationSelecterSearchActivity extends BaseActivity {

	private ImageButton leftBackBtn;

	private EditText searchInput;

	private ListView searchResultView;

	/**
	 * The adapter is built on this same list instance, so it is always cleared and refilled in
	 * place and then notifyDataSetChanged is called. Replacing it would leave the adapter showing
	 * a stale list.
	 */
	private List<Conversation> resultList = new ArrayList<Conversation>();

	private GroupContactAdapter adapter;

	/**
	 * Stays null when there is no current user or identity, and every search then does nothing.
	 */
	private List<Conversation> allConversations;

	private LinearLayout nodata;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_selector_conversation_search);

		this.leftBackBtn = (ImageButton) this.findViewById(R.id.title_left_button);
		this.searchInput = (EditText) this.findViewById(R.id.search_input);
		this.searchResultView = (ListView) this.findViewById(R.id.search_result_list);
		this.nodata = (LinearLayout) this.findViewById(R.id.nodata);
		this.searchInput.setHint(R.string.mx_conversation_share_search_hint);
		
		this.leftBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		adapter = new GroupContactAdapter(ConversationSelecterSearchActivity.this, resultList);
		searchResultView.setAdapter(adapter);

		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if (userAccount != null && userAccount.getCurrentIdentity() != null)
			allConversations = DBStoreHelper.getInstance(this).queryRecentConversationList(userAccount.getCurrentIdentity().getId());

		this.searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence chars, int start, int before, int count) {
				// Input that is empty or only whitespace hides both the result list and the empty
				// view but leaves resultList unchanged.
				String condition = chars.toString().trim();
				if (TextUtils.isEmpty(condition)) {
					searchResultView.setVisibility(View.GONE);
					nodata.setVisibility(View.GONE);
				} else {
					searchConversation(condition);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		searchResultView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// position indexes resultList directly, which holds because the adapter is backed
				// by that same list.
				Conversation conv = resultList.get(position);
				Intent data = new Intent();
				// The caller reads the chosen conversation back under the "search_result" key once
				// the result is RESULT_OK.
				data.putExtra("search_result", conv);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		// 监听手动拉动页面事件，隐藏键盘。
		this.searchResultView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Called on every scroll state change, so the keyboard is hidden as soon as the
				// user starts dragging the list.
				WBSysUtils.hideSoftInput(ConversationSelecterSearchActivity.this, searchInput);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});

		// 延迟弹出键盘
		new Handler(this.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	/**
	 * 根据条件筛选会话。
	 * 
	 * @param condition
	 *            ：筛选条件。
	 */
	private void searchConversation(String condition) {

		// With no loaded conversations, the list and empty view keep whatever visibility they
		// already had.
		if (allConversations != null) {
			List<Conversation> result = filterConversationByCondition(condition);
			// A null result (empty source list) and an empty match list both show the no-data
			// view.
			if (result == null || result.isEmpty()) {
				resultList.clear();
				adapter.notifyDataSetChanged();
				searchResultView.setVisibility(View.GONE);
				nodata.setVisibility(View.VISIBLE);
			} else {
				searchResultView.setVisibility(View.VISIBLE);
				nodata.setVisibility(View.GONE);
				resultList.clear();
				resultList.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 筛选会话。
	 * 
	 * @param condition
	 *            ：筛选条件。
	 */
	private List<Conversation> filterConversationByCondition(String condition) {

		if (allConversations == null || allConversations.isEmpty()) { return null; }

		List<Conversation> filterConvs = new ArrayList<Conversation>();
		for (Conversation conv : allConversations) {
			// The conversation name takes precedence, and the interlocutor's user name is checked
			// only when the name is empty. Both checks are case-sensitive substring matches. For
			// example, a conversation named "Team" with interlocutor "Alice" does not match "Ali".
			if (!TextUtils.isEmpty(conv.getConversation_name())) {
				if (conv.getConversation_name().contains(condition)) {
					filterConvs.add(conv);
				}
			} else if (!TextUtils.isEmpty(conv.getInterlocutor_user_name())) {
				if (conv.getInterlocutor_user_name().contains(condition)) {
					filterConvs.add(conv);
				}
			}
		}
		return filterConvs;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the keyboard from staying open after the activity leaves the foreground.
		WBSysUtils.hideSoftInput(this, searchInput);
	}
}

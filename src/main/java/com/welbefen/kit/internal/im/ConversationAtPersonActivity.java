/*
 * Lets the user pick conversation members to mention (one person, everyone, or several people) and
 * returns the choice to the caller as an activity result. The member ids in the intent's
 * conversation are looked up in the person cache to build the full list, without the current user,
 * and a search map keyed by name and pinyin. Each query goes to a main-thread handler, which
 * either restores the full list or runs a substring filter on one worker thread and posts the hits
 * back, where stale results are dropped. In multiple-choice mode a row of chips holds the picked
 * people, and list checks are rebuilt from it.
 */
package com.welbefen.kit.internal.im;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.adapter.ConversationAtPersonAdapter;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.skin.MXThemeButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 选择@提醒的用户
 */
public class ConversationAtPersonActivity extends BaseActivity {

	/**
	 * Keys for intent extras: the launch options are read under some of them, and the result
	 * intent is written under others.
	 */
	public static final String	SELECT_NEW_ADMIN          = "new_admin";
	public static final String	SELECT_RESULT_KEY         = "conversation_at_result";
	public static final String	SELECT_PEOPLE_RESULT_KEY  = "conversation_people_result";
	public static final String	CONTACT_DATA_KEY          = "contact_peoples";
	public static final String	CONTACT_DATA_TITLE_KEY    = "contact_peoples_title";
	public static final String	CONTACT_AT_ALL_KEY        = "contact_at_all";
	public static final String	CONTACT_AT_INDEX_KEY      = "contact_at_index";
	public static final String	CONTACT_USER_ID           = "contact_user_id";
	public static final String	CHOICE_MODE_MULTIPLE      = "choice_mode_multiple";
	public static final String	CONTACT_VIP_DATA_ID_KEY   = "contact_vip_data_id";
	public static final String	CONVERSATION_AT_CONVERSATION = "conversation_at_conversation";

	/**
	 * Rows the adapter shows. prepareViewData refills this from searchResult, so indexes here
	 * match list positions.
	 */
	private List<ContactPeople>	adapterData               = new ArrayList<ContactPeople>();
	/**
	 * People matching the current query, or all of orgData when the query is empty. It is cleared
	 * on the main thread each time a search is posted.
	 */
	private List<ContactPeople>	searchResult              = new ArrayList<ContactPeople>();
	/**
	 * Every cached member except the current user, in the order of the conversation's id string.
	 * This is the list shown when no query is typed.
	 */
	private List<ContactPeople>	orgData                   = new ArrayList<ContactPeople>();
	/**
	 * Search index whose key is the name plus short and full pinyin, joined with "|". It includes
	 * the current user, who is removed from each search result. An equal key replaces the earlier
	 * entry.
	 */
	private Map<String, ContactPeople>	dataMap           = new HashMap<String, ContactPeople>();
	/**
	 * Person ids from the launching intent that the adapter is given and that can't be toggled in
	 * multiple-choice mode. It is null when the extra is absent.
	 */
	private ArrayList<String>	orgVipID                  = new ArrayList<String>();

	private ListView	        listView                  = null;
	private EditText	        searchView                = null;
	private ImageButton	        leftbutton                = null;
	private ImageView	        removeIcon                = null;
	private ImageView	        nodata                    = null;
	private LinearLayout	    atAllContainer;
	private View	            viewDivider;
	/**
	 * Code handed to setResult. Callers set it to RESULT_OK just before a result is sent.
	 */
	private int	                resultCode                = 0;
	private Intent	            resultIntent              = new Intent();
	private Handler	            searchHandler             = null;
	private Handler	            searchResultHandler       = null;
	private boolean	            isSelectNewAdmin;
	private ConversationAtPersonAdapter	adapter           = null;
	private boolean	            isAtRemind                = true;
	/**
	 * Number of ids in the conversation's id string, counted before the cache lookup. It stays -1
	 * if there is no id string or no current identity.
	 */
	private int	                allPersonSize             = -1;
	/**
	 * Incremented for each posted query. A filter result carries the value its search started
	 * with, and only a match with the latest value is shown.
	 */
	private int	                searchSeq                 = 0;

	/**
	 * A single worker thread, so filters run one at a time in the order they were submitted. It is
	 * shut down in onDestroy.
	 */
	private ExecutorService	    executorService           = Executors.newFixedThreadPool(1);
	private boolean	            isMultipleChoiceMode;
	private LinearLayout	    selectedPersonContainer;
	private View 			    selectedPersonFooterRoot;
	private MXThemeButton 		btnOk;
	private HorizontalScrollView selectdScroll;
	/**
	 * Default avatar shown on a chip while its image loads and when loading fails.
	 */
	private RequestOptions options = new RequestOptions()
			.skipMemoryCache(false)
			.error(R.drawable.mx_default_icon_avatar)
			.placeholder(R.drawable.mx_default_icon_avatar);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before initView sets the content view.
		// handleIntentData must run first because initView reads allPersonSize and orgData.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.handleIntentData();
		this.initView();
	}

	private void setListItemClickListener() {
		// Confirms a multiple-choice pick by returning the people held by the chips, in the order
		// the chips were added.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chips hold the checked people by person, also those a search has hidden;
				// list positions change with each search.
				List<ContactPeople> returnList = new ArrayList<>(selectedPersonContainer.getChildCount());

				for (int i = 0; i < selectedPersonContainer.getChildCount(); i++){
					returnList.add((ContactPeople) selectedPersonContainer.getChildAt(i).getTag());
				}

				ConversationAtPersonActivity.this.sendMutilResult(returnList);
			}
		});

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				//已在传入列表中的成员不可勾选
				if (isMultipleChoiceMode) {
					// This indexes adapterData with the raw click position; the divider footer is
					// not selectable, so only data rows reach here.
					ContactPeople targetPeople = adapterData.get(i);
					// ListView has already toggled the row before this listener runs, so a preset
					// member's row is unchecked again and the chips stay as they were.
					if(orgVipID != null && orgVipID.contains(String.valueOf(targetPeople.getPerson_id()))){
						listView.setItemChecked(i, false);
						return;
					}
					handleMultipleChoice();
				} else {
					handleSingleChoice(i);
				}
			}
		});
	}

	/**
	 * Returns the tapped person at once, or asks for confirmation first when picking a new admin.
	 * Positions match searchResult because prepareViewData copies it into adapterData.
	 */
	private void handleSingleChoice(int position) {

		// 点击的是列表底部的footer，不响应。
		if (position == searchResult.size()) {
			return;
		}

		if (isSelectNewAdmin) {
			// The dialog keeps only the position and reads searchResult again when the user
			// confirms.
			showChangeNewAdminDialog(position,
					searchResult.get(position).getPerson_name());
		} else {
			ContactPeople people = searchResult.get(position);

			resultCode = RESULT_OK;
			sendSingleResult(people);
		}
	}

	/**
	 * 处理多选
	 */
	private void handleMultipleChoice(){
		// This updates the chip bar from the list's checked state. It is called after every
		// toggle, including taps on a chip, so the chips stay in sync with the checkboxes.
		SparseBooleanArray selectedArray = listView.getCheckedItemPositions();
		// Only positions the list has checked or unchecked since the last refill appear in the
		// array, so the chip of a person whose row is not in the current list is left alone.
		// Example: check A, then search so that A is hidden; A's chip stays and the count stays 1.
		if (selectedArray != null && selectedArray.size() > 0) {
			for (int i = 0; i < selectedArray.size(); i++){
				final int position = selectedArray.keyAt(i);
				boolean isChecked = selectedArray.get(position);
				final ContactPeople selectedPerson = (ContactPeople) adapter.getItem(position);
				int index = getIndexInFooter(selectedPerson);

				if (isChecked){
					// The row is checked and has no chip yet, so a chip is built. Its tag is the
					// person, which getIndexInFooter and the OK button read back.
					if (index <= -1) {
						final View rootView = LayoutInflater.from(this).inflate(R.layout.mx_contact_list_selected_item, null);
						final ImageView avactar = (ImageView) rootView.findViewById(R.id.seleced_avatar);
						TextView name = (TextView) rootView.findViewById(R.id.seleced_name);
						ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(selectedPerson.getAvatar_url()), avactar, options);
						name.setText(selectedPerson.getPerson_name());
						rootView.setTag(selectedPerson);
						rootView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping a chip removes that person. prepareViewData then
								// rechecks rows from the remaining chips, which unchecks that
								// person's row, and the call below updates the count and the
								// button text.
								selectedPersonContainer.removeView(rootView);
								prepareViewData();
								handleMultipleChoice();
							}
						});
						selectedPersonContainer.addView(rootView);
					}
				} else {
					// The row is unchecked but its person still has a chip, so that chip is
					// removed.
					if (index > -1)
						selectedPersonContainer.removeViewAt(index);
				}
			}
		}
		// The count is the chips', as people checked before a search may be hidden from the list.
		int checkCount = selectedPersonContainer.getChildCount();
		selectedPersonFooterRoot.setVisibility(checkCount == 0 ? View.GONE : View.VISIBLE);
		btnOk.setText(String.format(getResources().getString(R.string.mx_common_ok_number),checkCount));

		// The scroll is delayed so the new chip is laid out first. The scroll view clamps the
		// large x offset to its right end, which brings the last chip into view.
		selectedPersonContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				selectdScroll.smoothScrollTo(9999, 0);
			}
		}, 500);
	}

	/**
	 * Finds the index of the person's chip in the container by calling equals on each tag. Returns
	 * -1 when no chip holds that person.
	 */
	private int getIndexInFooter(ContactPeople selectedPerson) {
		for (int i=0; i<selectedPersonContainer.getChildCount(); i++){
			if (selectedPerson.equals(selectedPersonContainer.getChildAt(i).getTag())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs before initView. It reads the launch options and builds orgData, searchResult and
	 * dataMap from the conversation's comma-separated member ids.
	 */
	private void handleIntentData() {
		Intent intent = this.getIntent();
		isSelectNewAdmin = intent.getBooleanExtra(SELECT_NEW_ADMIN, false);
		isMultipleChoiceMode = getIntent().getBooleanExtra(CHOICE_MODE_MULTIPLE, false);
		orgVipID = getIntent().getStringArrayListExtra(CONTACT_VIP_DATA_ID_KEY);
		Conversation conversation =(Conversation)getIntent().getSerializableExtra(CONVERSATION_AT_CONVERSATION);
		String interlocutor_user_id =  conversation.getInterlocutor_user_ids();
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		// Without a current identity the lists stay empty and allPersonSize stays -1, so the
		// screen shows no data.
		if (user == null || user.getCurrentIdentity() == null) {
			return;
		}
		int currentUserId = user.getCurrentIdentity().getId();

		if(interlocutor_user_id != null && !"".equals(interlocutor_user_id)){
			List<ContactPeople> tempContactPeople = new ArrayList<>();
			// Example: "3,7,9" gives allPersonSize 3. An id missing from the person cache is
			// skipped but still counted.
			String [] peopleIds = interlocutor_user_id.split(",");
			allPersonSize = peopleIds.length;
			for(int i = 0; i < allPersonSize; i++){
				CachePerson cache = MXPersonCacheHolder.getInstance().getCachePersonByID(this,peopleIds[i]);
				if(cache != null) {
					ContactPeople people = new ContactPeople(IContact.ContactType.PEOPLE);
					people.setPerson_id(cache.getPersonID());
					people.setPerson_name(cache.getName());
					people.setLogin_name(cache.getLogin_name());
					people.setAvatar_url(cache.getAvatarUrlForDB());
					people.setPinyin(cache.getPinyin());
					people.setShort_pinyin(cache.getShort_pinyin());
					tempContactPeople.add(people);
				}
			}

			for (ContactPeople people : tempContactPeople) {
				if (people == null) {
					continue;
				}
				// Example: name N with short pinyin zs and pinyin zhangsan gives the key
				// N|zs|zhangsan, so a query can match on any of the three.
				String name = people.getPerson_name();
				if (people.getShort_pinyin() != null && !"".equals(people.getShort_pinyin())) {
					name += "|" + people.getShort_pinyin();
				}
				if (people.getPinyin() != null && !"".equals(people.getPinyin())) {
					name += "|" + people.getPinyin();
				}

				dataMap.put(name, people);

				// The current user stays in dataMap but is left out of the lists that are shown.
				if (people.getPerson_id() != currentUserId) {
					orgData.add(people);
					searchResult.add(people);
				}
			}
		}
	}

	/**
	 * Binds the views and the search pipeline. Text changes go to searchHandler, which starts
	 * filter jobs whose results come back through searchResultHandler.
	 */
	private void initView() {
		this.setContentView(R.layout.mx_conversation_at_people);
		searchView = (EditText) this.findViewById(R.id.searchName);
		nodata = (ImageView) findViewById(R.id.nodata);
		listView = (ListView) this.findViewById(R.id.contact_list);
		atAllContainer = (LinearLayout) this.findViewById(R.id.ll_mx_conversation_at_people_at_all);
		TextView allText = (TextView) this.findViewById(R.id.tv_mx_conversation_at_people_all);
		selectedPersonContainer = (LinearLayout) findViewById(R.id.selected_person_container);
		selectedPersonFooterRoot = findViewById(R.id.footer);
		btnOk = (MXThemeButton) findViewById(R.id.btn_ok);
		selectdScroll = (HorizontalScrollView) findViewById(R.id.selectd_scroll);
		viewDivider = this.findViewById(R.id.view_divider);

		// The at-all count leaves out the current user by subtracting one from the id count; for
		// example, three ids give (2). Without an id string it falls back to the size of orgData.
		int personNo = allPersonSize == -1 ? orgData.size() : allPersonSize-1 ;
		allText.setText("@" + this.getString(R.string.mx_conversation_person_at_all) + "(" + personNo + ")");
		atAllContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendAtAllResult();
			}

		});

		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence _s, int _start, int _before,
			                          int _count) {
				// The clear icon shows only for a non-empty trimmed query. The at-all row shows
				// only for an empty one, and also needs the default title.
				removeIcon.setVisibility(_s.toString().trim().length() == 0
						? View.GONE : View.VISIBLE);
				if (isAtRemind && _s.toString().trim().length() == 0) {
					atAllContainer.setVisibility(View.VISIBLE);
					viewDivider.setVisibility(View.VISIBLE);
				} else {
					atAllContainer.setVisibility(View.GONE);
					viewDivider.setVisibility(View.GONE);
				}

				// Every change is posted, including clearing the text, which makes the handler
				// restore the full list.
				Message msg = searchHandler.obtainMessage(0, _s.toString().trim());
				searchHandler.sendMessage(msg);
			}

			@Override
			public void beforeTextChanged(CharSequence _s, int _start, int _count,
			                              int _after) {
			}

			@Override
			public void afterTextChanged(Editable _s) {
			}

		});

		removeIcon = (ImageView) this.findViewById(R.id.remove_icon);
		removeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets the at-all row's visibility at once. setText then fires onTextChanged,
				// which sets it again and posts the empty query.
				if (isAtRemind) {
					atAllContainer.setVisibility(View.VISIBLE);
					viewDivider.setVisibility(View.VISIBLE);
				} else {
					atAllContainer.setVisibility(View.GONE);
					viewDivider.setVisibility(View.GONE);
				}

				searchView.setText("");
			}

		});

		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Clearing here, before any filter starts, empties the list that later results are
				// appended to. The sequence number goes up on both paths, so an empty query also
				// voids any filter still running.
				searchResult.clear();
				final int seq = ++searchSeq;
				final String condition = (String) msg.obj;
				if (condition == null || condition.trim().length() == 0) {
					searchResult.addAll(orgData);
					prepareViewData();
				} else {
					executorService.submit(new Runnable() {

						@Override
						public void run() {
							try {
								// Runs off the main thread and only reads dataMap, which is
								// written only in handleIntentData.
								List<ContactPeople> filteredContact = filterContact(condition);
								if (filteredContact != null) {

									for (Iterator<ContactPeople> iterator = filteredContact.iterator(); iterator
											.hasNext();) {
										ContactPeople contactPeople = iterator.next();
										//过滤掉自己
										UserAccount user = MXCacheManager.getInstance().getCurrentUser();
										// With no current identity, the id compared against is 0.
										int currentUserId = 0;
										if (user != null && user.getCurrentIdentity() != null) {
											currentUserId = user.getCurrentIdentity().getId();
										}
										
										if (contactPeople.getPerson_id() == currentUserId) {
											iterator.remove();
										}
									}
									// arg1 carries this search's sequence number for the stale
									// check on the main thread.
									Message searchResultMsg = searchResultHandler.obtainMessage(
											0, seq, 0, filteredContact);
									searchResultHandler.sendMessage(searchResultMsg);
								}
							} catch (Exception e) {
								// A failing filter posts nothing, so the shown rows are not
								// refreshed for that query.
								e.printStackTrace();
							}

						}

					});

				}
			}

		};

		searchResultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The results are appended to the list that was cleared when the search was
				// posted. Results from a search that a newer one has replaced are dropped.
				if (msg.arg1 != searchSeq) {
					return;
				}
				searchResult.addAll((List<ContactPeople>) (msg.obj));
				prepareViewData();
			}
		};

		initSystemTitle();

		// The adapter is given adapterData, so refilling that list and calling
		// notifyDataSetChanged updates the rows.
		adapter = new ConversationAtPersonAdapter(this, adapterData);
		adapter.setShowCheckbox(isMultipleChoiceMode);
		adapter.setSelectedPeopleIds(orgVipID);
		// The footer adds one position after the data rows; it is not selectable, so taps on it
		// reach neither choice mode.
		this.listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.mx_list_divider_footer, null), null, false);
		this.listView.setAdapter(adapter);
		// Multiple choice is set in both modes. Single-choice handling never reads the checked
		// state.
		this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// First fill, from searchResult, which holds orgData at this point.
		prepareViewData();
		setListItemClickListener();
	}

	/**
	 * Case-sensitive substring match on each key, so a hit on the name or on either pinyin returns
	 * that person. The order follows the HashMap, not orgData. An empty list comes back when
	 * nothing matches.
	 */
	private List<ContactPeople> filterContact(String condition) {

		List<ContactPeople> returnList = new ArrayList<ContactPeople>();

		for (Iterator<Map.Entry<String, ContactPeople>> iterator = dataMap.entrySet()
				.iterator(); iterator.hasNext();) {
			Map.Entry<String, ContactPeople> entry = iterator.next();
			String key = entry.getKey();

			if (key.contains(condition)) {
				returnList.add(entry.getValue());
			}
		}

		return returnList;
	}

	/**
	 * A title extra switches to a custom title and turns off the at-all row for the rest of the
	 * session through isAtRemind.
	 */
	private void initSystemTitle() {
		String titleName = getIntent().getStringExtra(CONTACT_DATA_TITLE_KEY);
		if (titleName == null || "".equals(titleName)) {
			isAtRemind = true;
			TextView title = (TextView) ConversationAtPersonActivity.this
					.findViewById(R.id.title_name);
			title.setText(R.string.mx_conversation_at_person);
		} else {
			isAtRemind = false;
			TextView title = (TextView) ConversationAtPersonActivity.this
					.findViewById(R.id.title_name);
			title.setText(titleName);
			// 使用自定义标题时，不显示@全体成员。
			atAllContainer.setVisibility(View.GONE);
			viewDivider.setVisibility(View.GONE);
		}

		leftbutton = (ImageButton) this.findViewById(R.id.title_left_button);
		leftbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBackKey();
			}

		});
	}

	/**
	 * Copies searchResult into the adapter and shows or hides the empty-state image. An empty
	 * result also hides the at-all row, even when the query is empty.
	 */
	private void prepareViewData() {
		adapterData.clear();
		if (!searchResult.isEmpty()) {
			nodata.setVisibility(View.GONE);
			adapterData.addAll(searchResult);
			adapter.notifyDataSetChanged();
		} else {
			adapter.notifyDataSetChanged();
			nodata.setVisibility(View.VISIBLE);
			atAllContainer.setVisibility(View.GONE);
			viewDivider.setVisibility(View.GONE);
		}
		// Checks are kept by list position: after the list changes, the rows of the people in the
		// chips are the checked ones.
		listView.clearChoices();
		for (int i = 0; i < adapterData.size(); i++) {
			listView.setItemChecked(i, getIndexInFooter(adapterData.get(i)) > -1);
		}
	}

	/**
	 * Returns the mention-everyone choice: the flag, plus the localized label as the selected
	 * text.
	 */
	private void sendAtAllResult() {
		resultCode = RESULT_OK;
		resultIntent.putExtra(CONTACT_AT_ALL_KEY, true);
		resultIntent.putExtra(SELECT_RESULT_KEY,
				getString(R.string.mx_conversation_person_at_all));
		ConversationAtPersonActivity.this.setResult(resultCode, resultIntent);
		finish();
	}

	private void sendMutilResult(List<ContactPeople> selectedPeoples) {
		// The selected people are returned with RESULT_OK.
		resultCode = RESULT_OK;
		// The list built by the OK button is an ArrayList, which is Serializable. The caller's
		// index extra is echoed back, or -1 when it is absent.
		resultIntent.putExtra(SELECT_PEOPLE_RESULT_KEY, (Serializable) selectedPeoples);
		resultIntent.putExtra(CONTACT_AT_INDEX_KEY, getIntent().getIntExtra(CONTACT_AT_INDEX_KEY, -1));
		ConversationAtPersonActivity.this.setResult(resultCode, resultIntent);
		ConversationAtPersonActivity.this.finish();
	}

	/**
	 * Callers set resultCode first. This returns the person's id, name and object, and echoes the
	 * caller's index extra (-1 when absent).
	 */
	private void sendSingleResult(ContactPeople selectedPeople) {
		resultIntent.putExtra(CONTACT_USER_ID, selectedPeople.getPerson_id());
		resultIntent.putExtra(SELECT_RESULT_KEY, selectedPeople.getPerson_name());
		resultIntent.putExtra(SELECT_PEOPLE_RESULT_KEY, selectedPeople);
		resultIntent.putExtra(CONTACT_AT_INDEX_KEY, getIntent().getIntExtra(CONTACT_AT_INDEX_KEY, -1));
		ConversationAtPersonActivity.this.setResult(resultCode, resultIntent);
		finish();
	}

	/**
	 * Asks the user to confirm the new admin, with the name formatted into the message. Confirm
	 * returns the person at that position; cancel only closes the dialog.
	 */
	private void showChangeNewAdminDialog(final int position, String name) {

		new MXDialog.Builder(ConversationAtPersonActivity.this)
				.setMessage(
						String.format(getResources().getString(R.string.mx_label_group_select_new_admin_detail)
								, name))
				.setPositiveButton(getResources().getString(R.string.mx_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								ContactPeople people = searchResult.get(position);

								resultCode = RESULT_OK;
								sendSingleResult(people);
							}
						}).setNegativeButton(getResources().getString(R.string.mx_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued search messages so that neither handler runs after destroy. shutdownNow
		// interrupts a filter that is still running.
		searchHandler.removeCallbacksAndMessages(null);
		searchResultHandler.removeCallbacksAndMessages(null);
		executorService.shutdownNow();
	}

	/** 设备的返回按钮事件响应 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through handleBackKey and is consumed. Other keys get the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return this.handleBackKey();
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean handleBackKey() {
		// Finishes without calling setResult here, so backing out returns RESULT_CANCELED with no
		// data.
		finish();
		return true;
	}
}

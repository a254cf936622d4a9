/*
 * Lets the user pick several device contacts and returns them to the caller. Contacts are loaded
 * once on a background pool thread, sorted, and copied into allData, which is the list the adapter
 * shows. A search box filters contactsData into allData after a 500 ms pause in typing, and
 * clearing the box restores the full list. Tapping a row toggles that contact in selectedIDs and
 * selectedPersons, and the title bar's confirm button sends the selected contacts back in a result
 * intent. A letter sidebar, built from each contact's first letter, jumps the list to the first
 * contact under the touched letter.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.LocalContact;
import com.welbefen.kit.internal.common.util.GetPYUntl;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.contact.adapter.LocalContactListAdapter;
import com.welbefen.kit.internal.core.service.LocalContactService;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("UseSparseArrays")
public class LocalContactListActivity extends BaseActivity {

	/**
	 * Static, so every instance shares it. Because it has a single thread, filter jobs run one at
	 * a time, in the order the search handler submits them.
	 */
	private static ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Ids of the checked contacts, kept in step with selectedPersons by handleSelectedView. A tap
	 * selects or deselects depending on whether its id is in this list.
	 */
	private List<String> selectedIDs = new ArrayList();

	/**
	 * Maps each checked contact's id to the contact. The LinkedHashMap keeps insertion order, so
	 * the returned list follows the order in which contacts were last selected.
	 */
	private Map<String, LocalContact> selectedPersons = new LinkedHashMap();

	/**
	 * Rows shown by the adapter: either a copy of contactsData or the latest search result. Item
	 * click positions index into it directly.
	 */
	private List<LocalContact> allData = new ArrayList();

	/**
	 * Full sorted contact list from the device. A finished load replaces it with a new list rather
	 * than filling the old one.
	 */
	private List<LocalContact> contactsData = new ArrayList();

	private EditText search_input = null;

	private ImageView remove_icon = null;

	private ListView listView = null;

	private ImageButton leftbutton = null;

	private MXThemeTitleBarButton rightButton = null;

	private ProgressBar firstloading = null;

	private LinearLayout indexBar = null;

	private int resultCode = 0;

	private Intent resultIntent = new Intent();

	private LocalContactListAdapter adapter = null;

	private Handler searchHandler = null;

	/**
	 * Time in ms of the last non-blank keystroke, used to cancel a still-pending search when the
	 * next key arrives within 500 ms.
	 */
	private long searchTimestamp = 0;

	private List<String> indexData = new ArrayList();

	/**
	 * Height in pixels of each sidebar letter row. The touch handler divides the touch y by this
	 * same value to find the letter, so both must agree.
	 */
	private int indexHeight = 50;

	/**
	 * Maps a first letter to the position in allData of the first contact under that letter.
	 */
	private Map<String, Integer> indexSelector = new HashMap();

	private LinearLayout indexContainer = null;

	private TextView show_head_toast_text = null;

	private TextView contacts_empty_warnning = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before initView, which sets the content view; requesting a window feature
		// after that throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		initView();
		adapter = new LocalContactListAdapter(LocalContactListActivity.this, allData,
				selectedPersons);
		View footer = LayoutInflater.from(LocalContactListActivity.this).inflate(R.layout.mx_list_divider_footer,
				null);
		listView.addFooterView(footer);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer added above sits right after the last contact, so its position equals
				// allData.size(), and a tap on it is ignored.
				if (position == allData.size()) {
					return;
				}
				LocalContact localPerson = allData.get(position);
				ImageView selectIcon = (ImageView) view
						.findViewById(R.id.selectIcon);
				// Whether the tap selects or deselects is decided by selectedIDs, not by the
				// icon's current image.
				if (selectedIDs.contains(localPerson.getId())) {
					handleSelectedView(false, localPerson, selectIcon);
				} else {
					handleSelectedView(true, localPerson, selectIcon);
				}

			}

		});
		initData();
	}

	private void initView() {
		this.setContentView(R.layout.mx_local_contact_list);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		listView = (ListView) findViewById(R.id.contact_list);
		indexBar = (LinearLayout) findViewById(R.id.index_bar);
		indexContainer = (LinearLayout) findViewById(R.id.index);
		show_head_toast_text = (TextView) findViewById(R.id.show_head_toast_text);
		contacts_empty_warnning = (TextView) findViewById(R.id.contacts_empty_warnning);
		initSystemTitle();
		search_input = (EditText) findViewById(R.id.search_input);
		search_input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// A blank query does not search: it cancels any pending search and puts the full
				// list back.
				if (s.toString().trim().length() != 0) {
					remove_icon.setVisibility(View.VISIBLE);
					long now = System.currentTimeMillis();
					// Any pending message was posted less than 500 ms ago, so removing it means a
					// burst of typing leads to a single search 500 ms after the last key. For
					// example, keys at 0, 200 and 400 ms leave only the message due at 900 ms.
					if (now - searchTimestamp < 500) {
						searchHandler.removeMessages(0);
					}
					searchTimestamp = now;
					Message msg = searchHandler.obtainMessage(0, s.toString());
					searchHandler.sendMessageDelayed(msg, 500);
				} else {
					remove_icon.setVisibility(View.GONE);
					searchHandler.removeMessages(0);
					prepareViewData();
				}
			}

		});
		remove_icon = (ImageView) findViewById(R.id.remove_icon);
		remove_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search_input.setText("");
			}
		});
		// Runs the delayed search. Filtering happens on mExecutor, and the result then replaces
		// allData on the UI thread, where adapter changes are made. The sidebar is hidden because
		// its positions refer to the full list.
		searchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final String condition = (String) msg.obj;
				if (condition != null && condition.trim().length() > 0) {
					mExecutor.submit(new Runnable() {
						public void run() {
							final List<LocalContact> filterContactList = new ArrayList();
							for (LocalContact contact : LocalContactListActivity.this.contactsData) {
								// Case-sensitive substring match on the display name; contacts
								// with an empty name never match.
								if (!TextUtils.isEmpty(contact.getName()) && contact.getName().contains(condition)) {
									filterContactList.add(contact);
								}
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									allData.clear();
									allData.addAll(filterContactList);
									adapter.setSearchResult(true);
									adapter.notifyDataSetChanged();
									indexBar.setVisibility(View.GONE);
								}
							});
						}
					});
				}
			}
		};
	}

	private void initSystemTitle() {

		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText(this.getIntent().getStringExtra("page_title"));
		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		leftbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBackKey();
			}
		});
		rightButton = (MXThemeTitleBarButton) findViewById(R.id.title_right_button);
		rightButton.setText(R.string.mx_ok);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirm does nothing until at least one contact is selected.
				if (!selectedPersons.isEmpty()) {
					resultCode = Activity.RESULT_OK;
					sendMultiResult(selectedPersons);
				}
			}
		});

	}

	/**
	 * Applies one selection change to the row icon and to both selection collections, keyed by the
	 * contact's id, so the three stay consistent.
	 */
	private void handleSelectedView(boolean actualSelected,
			LocalContact localPerson, ImageView selectIcon) {
		if (actualSelected) {
			selectIcon.setImageResource(R.drawable.mx_icon_checkbox_selected);
			selectedIDs.add(localPerson.getId());
			selectedPersons.put(localPerson.getId(), localPerson);
		} else {
			selectIcon.setImageResource(R.drawable.mx_icon_checkbox_normal);
			selectedIDs.remove(localPerson.getId());
			selectedPersons.remove(localPerson.getId());

		}

	}

	private void initData() {
		loadMainPeopleData();
	}

	private void loadMainPeopleData() {
		loadDataFromMobile();
	}

	/**
	 * Loads contacts off the UI thread. On success, two UI runnables are queued in order:
	 * prepareViewData, then the empty check from finally, so the warning or sidebar state is set
	 * after the list is filled. If loading throws, only the empty check runs, and because
	 * contactsData was cleared first, the empty-contacts warning appears.
	 */
	private void loadDataFromMobile() {
		firstloading.setVisibility(View.VISIBLE);
		ThreadPoolManager.getGlobalThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				try {
					contactsData.clear();
					contactsData = LocalContactService.getInstance()
							.loadLocalSimpleMBContactsList(
									LocalContactListActivity.this);
					// Uses LocalContact's natural ordering; the sidebar letters and their
					// positions are derived from this order.
					Collections.sort(contactsData);
					runOnUiThread(new Runnable() {
						public void run() {
							firstloading.setVisibility(View.GONE);
							prepareViewData();
						};
					});
				} catch (Throwable tx) {
					tx.printStackTrace();
				} finally {
					runOnUiThread(new Runnable() {
						public void run() {
							if (contactsData.isEmpty()) {
								String appName = LocalContactListActivity.this.getString(R.string.mx_app_name);
								// The same app name fills all three placeholders of the warning
								// text.
								String msg = String
										.format(LocalContactListActivity.this
														.getString(R.string.contacts_empty_warnning_msg),
												appName, appName, appName);
								contacts_empty_warnning.setText(msg);
								contacts_empty_warnning
										.setVisibility(View.VISIBLE);
								indexBar.setVisibility(View.GONE);
							} else {
								contacts_empty_warnning.setVisibility(View.GONE);
								indexBar.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Resets the view to the full contact list and marks the adapter as not showing a search
	 * result. The sidebar is rebuilt only when there is at least one contact.
	 */
	private void prepareViewData() {
		allData.clear();
		allData.addAll(contactsData);
		adapter.setSearchResult(false);
		adapter.notifyDataSetChanged();
		if (!allData.isEmpty()) {
			initIndexSelector(allData);
			showIndexBar();
		}
	}

	/**
	 * Records only the first position of each letter. For example, letters A, A, B at positions 0,
	 * 1, 2 give A→0 and B→2. Letters already present from an earlier call keep their stored
	 * position.
	 */
	private void initIndexSelector(List<LocalContact> persons) {
		for (int i = 0; i < persons.size(); i++) {
			LocalContact localPerson = persons.get(i);
			String fladName = GetPYUntl.getFristWord(localPerson.getName());
			String firstWord = StringUtils.getFirstLetterForContact(fladName);
			if (!indexSelector.keySet().contains(firstWord)) {
				indexSelector.put(firstWord, i);
			}
		}

	}

	/**
	 * Collects the distinct first letters in the order they first appear in allData and draws
	 * them. If none are found, it tries again after one second.
	 */
	private void showIndexBar() {
		indexData.clear();
		for (LocalContact person : allData) {
			String fladName = GetPYUntl.getFristWord(person.getName());
			String firstWord = StringUtils.getFirstLetterForContact(fladName);
			if (!indexData.contains(firstWord)) {
				indexData.add(firstWord);
			}
		}
		indexBar.setVisibility(View.INVISIBLE);
		if (indexData.size() != 0) {
			indexBar.setVisibility(View.VISIBLE);
			getIndexView();
		} else {
			// Retry once the index letters are available
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showIndexBar();
				}
			}, 1000);
		}
	}

	/**
	 * Flattens the selection map into a list in insertion order and attaches it, plus any
	 * non-empty callbackIndex from the launching intent. It then sets the result and closes.
	 */
	private void sendMultiResult(Map<String, LocalContact> selectedPersons) {
		List<LocalContact> selectedContacts = new ArrayList<LocalContact>();
		for (Map.Entry<String, LocalContact> entry : selectedPersons.entrySet()) {
			LocalContact contact = entry.getValue();
			selectedContacts.add(contact);
		}
		resultIntent.putExtra("selected_local_contacts", (Serializable) selectedContacts);
		String callbackID = getIntent().getStringExtra("callbackIndex");
		if (callbackID != null && !"".equals(callbackID)) {
			resultIntent.putExtra("callbackIndex", callbackID);
		}
		setResult(resultCode, resultIntent);
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return handleBackKey();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes without calling setResult, so the caller receives no selected contacts.
	 */
	private boolean handleBackKey() {
		LocalContactListActivity.this.finish();
		return true;
	}

	/**
	 * Rebuilds one fixed-height TextView per letter and installs the touch handler that maps
	 * touches back to letters.
	 */
	private void getIndexView() {
		indexBar.removeAllViews();
		LinearLayout.LayoutParams textViewParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, indexHeight);
		for (int i = 0; i < this.indexData.size(); i++) {
			TextView tv = new TextView(this);
			tv.setLayoutParams(textViewParam);
			tv.setPadding(0, 0, 0, 0);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
					R.dimen.mx_contact_sidebar_font_size));
			tv.setText(indexData.get(i));
			indexBar.addView(tv);
		}
		indexBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Maps the touch height to a letter row: y = 130 px with 50 px rows gives index 2,
				// the third letter. Touches beyond the letters fall outside the range, and only
				// the background handling below runs.
				int index = (int) (event.getY() / indexHeight);
				if (index > -1 && index < indexData.size()) {
					String key = indexData.get(index);
					if (indexSelector.containsKey(key)) {
						int count = indexSelector.get(key);
						// Header rows come before the contacts in the ListView, so their count is
						// added to the stored position.
						int adjustCount = listView.getHeaderViewsCount();
						if (adjustCount > 0) {
							listView.setSelectionFromTop(count + adjustCount,
									0);
						} else {
							listView.setSelectionFromTop(count, 0);
						}

					} else if (key.equals("#")) {
						// A # letter with no stored position scrolls the list to the top.
						listView.setSelectionFromTop(0, 0);
					}
					indexContainer.setVisibility(View.VISIBLE);
					show_head_toast_text.setText(indexData.get(index));
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					indexBar.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.mx_contact_sidebar));
					break;
				case MotionEvent.ACTION_UP:
					indexBar.setBackgroundResource(0);
					indexContainer.setVisibility(View.GONE);
					break;
				}
				// Returning true consumes the gesture, so move and up events keep arriving and
				// dragging along the bar walks through the letters.
				return true;
			}

		});
	}
}

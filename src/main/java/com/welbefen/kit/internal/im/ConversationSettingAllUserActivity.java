/*
 * Shows every member of one conversation as a searchable list, lets an admin remove a member by
 * long press, and lets the user invite people or departments through the contacts picker.
 * handleIntentData builds the shared member state (orgData, orgPeopleID, dataMap, searchResult)
 * from the intent and the person cache; each later change edits those collections and then calls
 * prepareViewData, which copies searchResult into the adapter's list. Typing posts the query to
 * searchHandler, which filters on a worker thread and hands results back through
 * searchResultHandler tagged with a generation number. When a delete or invite succeeds,
 * isNeedRefresh is set, and leaving the screen then returns the updated Conversation as the
 * result.
 */
package com.welbefen.kit.internal.im;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationAtPersonAdapter;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("UseSparseArrays")
public class ConversationSettingAllUserActivity extends BaseActivity {

	public static final String CONVERSATION_ALL_USER_KEY = "conversation_users_key";

	/**
	 * Intent extra carrying the serializable Conversation; callers must always supply it, because
	 * handleIntentData reads its user ids straight away.
	 */
	public static final String CONVERSATION_KEY = "conversation_key";

	/**
	 * Result extra under which the possibly updated Conversation is returned when the member list
	 * changed.
	 */
	public static final String RESULT_CONVERSATION_KEY = "conversation_result_key";

	/**
	 * Boolean extra, false by default; only when true is the long-press removal listener
	 * installed.
	 */
	public static final String CONVERSATION_ADMIN_KEY = "conversation_is_admin";

	/**
	 * Request code for the contacts picker, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_INVITE_NEW_PEOPLE = 1010;

	private Conversation mConversation = null;

	/**
	 * Set only after a delete or invite succeeds on the server; handleBackKey uses it to choose
	 * between RESULT_OK with the conversation and a plain finish.
	 */
	private boolean isNeedRefresh = false;

	private boolean isConversationAdmin = false;

	/**
	 * Backing list handed to the adapter; only prepareViewData refills it, always as a full copy
	 * of searchResult.
	 */
	private List<ContactPeople> adapterData = new ArrayList<ContactPeople>();

	/**
	 * Rows matching the current query; click positions are used as indexes into this list.
	 */
	private List<ContactPeople> searchResult = new ArrayList<ContactPeople>();

	/**
	 * Full member list, used when the query is empty; its size is the count shown in the title.
	 */
	private List<ContactPeople> orgData = new ArrayList<ContactPeople>();

	/**
	 * Member ids as strings, used to skip people who are already members on invite and to
	 * preselect them in the picker.
	 */
	private List<String> orgPeopleID = new ArrayList<String>();

	/**
	 * Search index keyed by "name|short_pinyin|pinyin"; a later person with an identical key
	 * replaces the earlier entry.
	 */
	private Map<String, ContactPeople> dataMap = new HashMap<String, ContactPeople>();

	private ListView listView = null;

	private EditText searchView = null;

	private ImageButton leftbutton = null;

	private ImageButton rightButton = null;

	private ImageView removeIcon = null;

	private ImageView nodata = null;

	private int resultCode = 0;

	private Intent resultIntent = new Intent();

	private Handler searchHandler = null;

	private Handler searchResultHandler = null;

	/**
	 * Incremented for every query so that searchResultHandler can discard results from older
	 * queries.
	 */
	private int searchGeneration = 0;

	private ConversationAtPersonAdapter adapter = null;

	private ConversationService service = null;

	/**
	 * Runs filterContact off the UI thread; it is shut down in onDestroy.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);

	private PermissionRequest permissionRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the intent must be parsed before initView, because the title count and
		// the visibility of the invite button read orgData and mConversation; the adapter must
		// exist before prepareViewData; and the click listeners depend on isConversationAdmin.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		handleIntentData();
		permissionRequest = new PermissionRequest(this);
		initView();
		service = new ConversationService();
		adapter = new ConversationAtPersonAdapter(this, adapterData);

		View footView = LayoutInflater.from(this).inflate(R.layout.mx_list_divider_footer, null);
		listView.addFooterView(footView);
		listView.setAdapter(adapter);
		prepareViewData();
		addListClickListener();
	}

	private void addListClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer added in onCreate sits right after the last row, so its position
				// equals the row count and it has no person behind it.
				if (position == searchResult.size()) {
					return;
				}
				ContactPeople cp = searchResult.get(position);
				WBSysUtils.viewPersonInfo(ConversationSettingAllUserActivity.this, cp.getPerson_id());
			}
		});
		if (isConversationAdmin) {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if (position == searchResult.size()) {
						return false;
					}
					UserAccount uc = MXCacheManager.getInstance().getCurrentUser();
					// The admin cannot remove themselves; the long press is still consumed
					// (returns true), so no other action fires.
					if (searchResult.get(position).getPerson_id() != uc.getCurrentIdentity().getId()) {
						final MXDialog.Builder builder = new MXDialog.Builder(ConversationSettingAllUserActivity.this);
						final ContactPeople item = searchResult.get(position);
						builder.setMessage(R.string.mx_message_setting_alluser_ask_delete);
						builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								service.deletePeople(mConversation.getConversation_id(), item.getPerson_id(), new WBViewCallBack(
										ConversationSettingAllUserActivity.this,
										true, ConversationSettingAllUserActivity.this.getResources().getString(
										R.string.mx_warning_dialog_title),
										ConversationSettingAllUserActivity.this.getResources().getString(
												R.string.mx_warning_dialog_in_progress)) {

									@Override
									public void success(Object data) {
										isNeedRefresh = true;
										// The ids are split before handleDeletePerson rebuilds the
										// comma list without the removed person.
										String[] ids = mConversation.getInterlocutor_user_ids().split(",");
										orgPeopleID.remove(String.valueOf(item.getPerson_id()));
										mConversation.setInterlocutor_user_ids(handleDeletePerson(ids, item.getPerson_id()));
										mConversation.convertInterlocutor_user_name(mContext);
										// The key has to be rebuilt in exactly the format
										// handleIntentData used, or the map entry would stay and
										// the removed person would still turn up in searches.
										String key = item.getPerson_name();
										if (item.getShort_pinyin() != null && !"".equals(item.getShort_pinyin())) {
											key = key + "|" + item.getShort_pinyin();
										}
										if (item.getPinyin() != null && !"".equals(item.getPinyin())) {
											key = key + "|" + item.getPinyin();
										}
										dataMap.remove(key);
										// The current query is re-applied synchronously, so the
										// visible list drops the removed row without a round trip
										// through the search handlers.
										String searchKey = searchView.getText().toString().trim();
										if (TextUtils.isEmpty(searchKey)) {
											searchResult.clear();
											searchResult.addAll(orgData);
										} else {
											List<ContactPeople> cps = filterContact(searchKey);
											searchResult.clear();
											searchResult.addAll(cps);
										}
										((TextView) findViewById(R.id.title_name)).setText(String.format(
												getString(R.string.mx_message_setting_alluser_title), orgData.size()));
										prepareViewData();
									}

									@Override
									public void failure(MXError error) {
										super.failure(error);
									}
								});
							}
						});
						builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
					return true;
				}
			});
		}
	}

	private void handleIntentData() {
		Intent intent = getIntent();
		isConversationAdmin = intent.getBooleanExtra(CONVERSATION_ADMIN_KEY, false);
		Conversation conversation = (Conversation) getIntent().getSerializableExtra(CONVERSATION_KEY);
		this.mConversation = conversation;
		String ids = conversation.getInterlocutor_user_ids();
		UserAccount ua = MXCacheManager.getInstance().getCurrentUser();
		// Without a current identity, or with no member ids, the lists stay empty and
		// prepareViewData shows the no-data image.
		if (ua == null || ua.getCurrentIdentity() == null) {
			return;
		}
		int userId = ua.getCurrentIdentity().getId();
		if (ids == null || "".equals(ids)) {
			return;
		}
		List<ContactPeople> cpList = new ArrayList<ContactPeople>();
		String[] _ids = ids.split(",");
		for (int i = 0; i < _ids.length; i++) {
			// Ids missing from the person cache are skipped, so the list and the title count can
			// be smaller than the id string.
			CachePerson cp = MXPersonCacheHolder.getInstance().getCachePersonByID(this, _ids[i]);
			if (cp != null) {
				ContactPeople people = new ContactPeople(IContact.ContactType.PEOPLE);
				people.setPerson_id(cp.getPersonID());
				people.setPerson_name(cp.getName());
				people.setLogin_name(cp.getLogin_name());
				people.setAvatar_url(cp.getAvatarUrlForDB());
				people.setPinyin(cp.getPinyin());
				people.setShort_pinyin(cp.getShort_pinyin());
				cpList.add(people);
			}

		}
		if (!cpList.isEmpty()) {
			for (ContactPeople cpp : cpList) {
				if (cpp != null) {
					// Example: name "Li Lei", short pinyin "ll", pinyin "lilei" gives "Li
					// Lei|ll|lilei"; an empty pinyin part is left out together with its separator.
					String key = cpp.getPerson_name();
					if (cpp.getShort_pinyin() != null && !"".equals(cpp.getShort_pinyin())) {
						key = key + "|" + cpp.getShort_pinyin();
					}
					if (cpp.getPinyin() != null && !"".equals(cpp.getPinyin())) {
						key = key + "|" + cpp.getPinyin();
					}
					dataMap.put(key, cpp);
					orgData.add(cpp);
					orgPeopleID.add(String.valueOf(cpp.getPerson_id()));
					searchResult.add(cpp);
				}
			}
		}

	}

	private void initView() {
		setContentView(R.layout.mx_conversation_at_people);

		nodata = (ImageView) findViewById(R.id.nodata);
		listView = (ListView) findViewById(R.id.contact_list);
		searchView = (EditText) findViewById(R.id.searchName);

		((LinearLayout) findViewById(R.id.ll_mx_conversation_at_people_at_all)).setVisibility(View.GONE);

		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// removeIcon and searchHandler are assigned further down in initView; this
				// callback only runs once the user types, by which time both exist.
				if (s.toString().trim().length() == 0) {
					removeIcon.setVisibility(View.GONE);
				} else
					removeIcon.setVisibility(View.VISIBLE);

				// Every change, including clearing the field, goes through searchHandler, so the
				// list is always rebuilt in one place.
				Message message = searchHandler.obtainMessage(0, s.toString().trim());
				searchHandler.sendMessage(message);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		removeIcon = (ImageView) findViewById(R.id.remove_icon);
		removeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchView.setText("");
			}
		});
		searchHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Each message starts a new generation; an empty query shows the full list at
				// once, with no background work.
				searchResult.clear();
				searchGeneration++;
				final int generation = searchGeneration;
				final String condition = (String) msg.obj;
				if (condition == null || condition.trim().length() == 0) {
					searchResult.addAll(orgData);
					prepareViewData();
					return;
				}
				// The generation is captured in a final local so the worker reports which query
				// its result belongs to.
				executorService.submit(new Runnable() {

					@Override
					public void run() {
						try {
							List<ContactPeople> contactResult = filterContact(condition);
							if (contactResult != null) {

								// The generation travels in arg1 and the result list in obj.
								Message message = searchResultHandler.obtainMessage(0, generation, 0, contactResult);
								searchResultHandler.sendMessage(message);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			}
		};

		searchResultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only the result of the most recently posted query is shown; results of earlier
				// queries are dropped.
				if (msg.arg1 != searchGeneration) {
					return;
				}
				List<ContactPeople> contactResult = (List<ContactPeople>) msg.obj;
				searchResult.clear();
				searchResult.addAll(contactResult);
				prepareViewData();

			}
		};

		initSystemTitle();
	}

	/**
	 * Substring match against the combined key, case-sensitive: "ll" matches "Li Lei|ll|lilei"
	 * through its short pinyin, while "LL" does not. Results come out in HashMap order, not in
	 * member order.
	 */
	private List<ContactPeople> filterContact(String delta) {
		List<ContactPeople> contactSearchResult = new ArrayList<ContactPeople>();
		for (Map.Entry<String, ContactPeople> entry : dataMap.entrySet()) {
			if (entry.getKey().contains(delta)) {
				contactSearchResult.add(entry.getValue());
			}
		}
		return contactSearchResult;
	}

	private void initSystemTitle() {
		((TextView) findViewById(R.id.title_name)).setText(String.format(getString(R.string.mx_message_setting_alluser_title),
				orgData.size()));
		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		leftbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBackKey();
			}
		});

		rightButton = (ImageButton) findViewById(R.id.right_btn_new_public_account);

		// The invite button is hidden only for a multi-user conversation that reports itself as
		// fixed.
		if (isConversationFixed()) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setVisibility(View.VISIBLE);
		}

		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The picker opens only after the storage permission is granted; on denial nothing
				// happens.
				permissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
					@Override
					public void onGranted() {
						// Existing members are passed as preselected, and departments may be
						// chosen as well as people.
						ContactsParams params = new ContactsParams.Builder().setMode(101)
								.setSelectedPersons(orgPeopleID).setDeptSelectAble(true)
								.build(ConversationSettingAllUserActivity.this);
						MXContactsActivity.startContactActivityForResult(ConversationSettingAllUserActivity.this,
								params, REQUEST_CODE_INVITE_NEW_PEOPLE);
					}

					@Override
					public void onDenied(List<String> deniedPermissions) {
					}

					@Override
					public void onShouldShowRationale(List<String> deniedPermissions) {
						PermissionRequest.showDialog(ConversationSettingAllUserActivity.this,PermissionRequest.deniedPermissionToMsg(deniedPermissions));
					}
				});
			}
		});
	}

	/**
	 * Keeps the no-data image in step with the row count and always notifies the adapter, even
	 * when the list is empty.
	 */
	private void prepareViewData() {
		adapterData.clear();
		if (!searchResult.isEmpty()) {
			nodata.setVisibility(View.GONE);
			adapterData.addAll(searchResult);
		} else {
			nodata.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	private void sendRefreshResult() {
		// The result intent carries the latest mConversation, which reflects any deletions and any
		// conversation returned by an invite.
		this.resultCode = RESULT_OK;
		resultIntent.putExtra(RESULT_CONVERSATION_KEY, this.mConversation);
		setResult(resultCode, resultIntent);
		finish();
	}

	/**
	 * press back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here, so every exit goes through handleBackKey and its result
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return handleBackKey();
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean handleBackKey() {

		if (isNeedRefresh) {
			sendRefreshResult();
		} else {
			finish();
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending messages are dropped so that a late search result does not touch views after
		// destruction; shutdownNow interrupts any running filters.
		searchHandler.removeCallbacksAndMessages(null);
		searchResultHandler.removeCallbacksAndMessages(null);
		executorService.shutdownNow();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns no data, and the method leaves without any change.
		if (data == null) {
			return;
		}
		if (requestCode == REQUEST_CODE_INVITE_NEW_PEOPLE) {

			ContactsResult result = (ContactsResult) data.getSerializableExtra("result_for_choice");
			final List<WBPersonPO> selectedPersons = result.getPersonResult();
			final List<ContactDepartment> departments = result.getDepartmentResult();
			final List<String> peopleIds = new ArrayList<String>();

			// People who are already members are filtered out; every selected department id is
			// sent unchanged.
			for (int i = 0; i < selectedPersons.size(); i++) {
				String id = String.valueOf(selectedPersons.get(i).getId());
				if (orgPeopleID.contains(id)) {
					continue;
				}
				peopleIds.add(id);
			}

			List<String> deptids = new ArrayList<String>();
			for (int i = 0; i < departments.size(); i++) {
				deptids.add(String.valueOf(departments.get(i).getDept_id()));
			}

			// Nothing new was chosen, so no server call is made.
			if (peopleIds.isEmpty() && deptids.isEmpty()) {
				return;
			}
			service.inviteNewPeople(mConversation.getConversation_id(), peopleIds, deptids, new WBViewCallBack(
					ConversationSettingAllUserActivity.this, true, ConversationSettingAllUserActivity.this.getResources().getString(R.string.mx_warning_dialog_title),
					ConversationSettingAllUserActivity.this.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

				@Override
				public void success(Object data) {
					// A null response leaves isNeedRefresh unchanged and the list untouched.
					if (data == null) {
						return;
					}
					Conversation c = (Conversation) data;
					isNeedRefresh = true;
					// The server's conversation replaces the local one, but the notify, top and
					// state values are carried over from the previous object.
					c.setNotify(mConversation.getNotify());
					c.setTop_at(mConversation.getTop_at());
					c.setState(mConversation.getState());
					mConversation = c;
					// Only individually selected people are added locally; members who arrive
					// through a department are not added to these lists.
					for (int i = 0; i < selectedPersons.size(); i++) {
						String id = String.valueOf(selectedPersons.get(i).getId());
						if (orgPeopleID.contains(id)) {
							continue;
						}
						ContactPeople people = new ContactPeople(IContact.ContactType.PEOPLE);
						people.setPerson_id(selectedPersons.get(i).getId());
						people.setPerson_name(selectedPersons.get(i).getName());
						people.setLogin_name(selectedPersons.get(i).getLogin_name());
						people.setAvatar_url(selectedPersons.get(i).getAvatar_urlForDB());
						people.setPinyin(selectedPersons.get(i).getPinyin());
						people.setShort_pinyin(selectedPersons.get(i).getShort_pinyin());
						String key = people.getPerson_name();
						if (people.getShort_pinyin() != null && !"".equals(people.getShort_pinyin())) {
							key = key + "|" + people.getShort_pinyin();
						}
						if (people.getPinyin() != null && !"".equals(people.getPinyin())) {
							key = key + "|" + people.getPinyin();
						}
						dataMap.put(key, people);
						orgData.add(people);
					}
					// The ids are added after the loop, because the loop relies on orgPeopleID
					// still lacking the new ids so that it does not skip them.
					orgPeopleID.addAll(peopleIds);
					// The list is reset to all members even if the search field still holds text.
					searchResult.clear();
					searchResult.addAll(orgData);
					((TextView) findViewById(R.id.title_name)).setText(String.format(
							getString(R.string.mx_message_setting_alluser_title), orgData.size()));
					prepareViewData();
					// The cached image for the conversation avatar URL (server host plus avatar
					// path) is cleared, so it is loaded again.
					WBSysUtils.clearImageLoaderCache(MXKit.getInstance().getKitConfiguration().getServerHost() + mConversation.getAvatar_url());
				}

				@Override
				public void failure(MXError error) {
					super.failure(error);
					return;
				}
			});
		}
	}

	/**
	 * Removes the first orgData entry whose id matches, then rebuilds the id string without that
	 * id. Example: ids {"3","7","9"} with 7 removed builds "3,9," and the trailing comma is cut to
	 * give "3,9". Removing the last id gives "". Integer.parseInt throws on any entry that is not
	 * a number.
	 */
	private String handleDeletePerson(String[] ids, int deletedId) {
		for (int i = 0; i < orgData.size(); i++) {
			if (orgData.get(i).getPerson_id() == deletedId) {
				orgData.remove(i);
				break;
			}
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			if (deletedId == Integer.parseInt(ids[i])) {
				continue;
			}
			buffer.append(ids[i]);
			buffer.append(",");
		}
		String retIds = buffer.toString();
		// The comma check skips trimming when nothing was appended, so an empty result stays "".
		if (retIds.indexOf(",") != -1) {
			retIds = retIds.substring(0, retIds.length() - 1);
		}
		return retIds;
	}

	/**
	 * A null or single-user conversation counts as not fixed, which keeps the invite button
	 * visible.
	 */
	private boolean isConversationFixed() {
		if (mConversation == null) {
			return false;
		}

		if (!mConversation.isMultiUser()) {
			return false;
		}
		return mConversation.isFixed();
	}
}

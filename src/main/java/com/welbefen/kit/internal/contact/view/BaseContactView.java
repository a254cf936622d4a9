/*
 * A RelativeLayout that browses, pages and searches a contact directory as a stack of pages. Each
 * ContactsPO page holds a department id and its loaded list: opening a department pushes a page,
 * going back pops one, and refreshCurrentData always draws the top page into the adapter and
 * decides whether load-more stays on. Data comes from the local person table, server department
 * queries, custom department or user queries, or a search, and each success callback pushes or
 * extends a page before redrawing. setParams must be called before initView, because initView and
 * every loader read params. In prepareNewData the ids -1, -2 and -3 pick the root,
 * custom-department root and custom-user loaders.
 */
package com.welbefen.kit.internal.contact.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.PinyinComparator;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.contact.adapter.ContactsAdapter;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.SearchCallBack;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 联系人screen基类，实现一些最基本的逻辑
 */
public class BaseContactView extends RelativeLayout implements IXListViewListener {

	/**
	 * Page size agreed with the server. A returned batch smaller than this means there is nothing
	 * more, so load-more is switched off. It is also sent as the page size to the custom-type
	 * loader.
	 */
	public static final int LIMIT = 20;
	public static final int SEARCH_LIMIT = 50;

	/**
	 * 索引列表
	 */
	public LinearLayout indexBar = null;

	/**
	 * 索引容器
	 */
	public LinearLayout indexContainer = null;

	/**
	 * 拖动时弹出显示的索引字母（如：A，B，C...)
	 */
	public TextView show_head_toast_text = null;

	/**
	 * 保存索引和联系人列表的对应关系
	 */
	public Map<String, Integer> indexSelector = new HashMap<String, Integer>();

	/**
	 * The list that refreshCurrentData binds to the top page of contactStack. This view listens
	 * for its load-more events.
	 */
	public XListView contactLitView;
	public HorizontalScrollView addresSelectdScroll;
	public TextView deptTitle;
	public ImageView nodata;
	public LinearLayout selectedParent;
	public LinearLayout selectedAvatarLayout;
	public Button selectedConfirm;
	public ProgressBar firstLoading;

	public LinearLayout searchDafalutTip;

	/**
	 * Navigation stack; only the top page is shown. A search replaces the whole stack with a
	 * single result page, and requestMainData clears it before pushing the root.
	 */
	protected Stack<ContactsPO> contactStack = new Stack<ContactsPO>();

	protected ContactsAdapter adapter;

	public Context mContext;

	public EditText searchEdit;

	/**
	 * Holds at most the one latest non-empty query. Server search callbacks check it so that an
	 * answer to an older query does not overwrite newer results.
	 */
	private List<String> searchCondition = new ArrayList<String>();

	/**
	 * Set by requestMainData: true when the local person list is null or empty after filtering.
	 */
	private boolean commonPersonEmpty = true;

	public ContactsParams params;

	public ContactManager contactManager;

	/**
	 * Identity id of the current user. It is the key for the local person table and the refresh
	 * marks, and it is refreshed in initView, requestMainData and netWorkChange.
	 */
	protected int currentUserID;

	/**
	 * Whether the server sync has already run for this view. requestMainData sets it before
	 * calling itself again, so the second pass skips the sync. netWorkChange clears it.
	 */
	protected boolean isInitLoaded;

	private BroadcastReceiver refreshBroadcastReceiver;

	protected ContactViewStateChangeListener stateChangeListener;

	/**
	 * Custom department type. It is sent with non-custom searches, and onLoadMore needs it to page
	 * a -99 page.
	 */
	private String customTypeDept;

	/**
	 * Department scope passed to both search paths. It is set only through setParent_id.
	 */
	private int parent_id;

	private TextView defaultTips;

	private TextView defaultContent;

	/**
	 * Callbacks for navigation and selection. This class itself calls goChildDept, backToParent
	 * and backToRoot, each after the new top page is on the stack.
	 */
	public interface ContactViewStateChangeListener {

		public void selectConfirm(ContactsResult result);

		public void backToParent(ContactsPO contactsPO);

		public void backToRoot(ContactsPO contactsPO);

		public void goChildDept(ContactsPO contactsPO);

		public void searchCancel();
	}

	/**
	 * Each constructor stores the context and looks up the contact manager. params stays null
	 * until setParams is called.
	 */
	public BaseContactView(Context context) {
		super(context);
		mContext = context;
		contactManager = MXUIEngine.getInstance().getContactManager();
	}

	public BaseContactView(Context context, EditText searchEdit) {
		super(context);
		mContext = context;
		this.searchEdit = searchEdit;
		contactManager = MXUIEngine.getInstance().getContactManager();
	}

	public BaseContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		contactManager = MXUIEngine.getInstance().getContactManager();
	}

	/**
	 * Inflates the screen, wires the views and sets up search mode. It needs params already set.
	 * It does not load data; callers start loading with prepareNewData or prepareCurrentData.
	 */
	public void initView() {

		View rootView = View.inflate(mContext, R.layout.mx_contacts_screen, null);
		contactLitView = (XListView) rootView.findViewById(R.id.mx_contact_list);
		searchDafalutTip = (LinearLayout) rootView.findViewById(R.id.mx_contact_search_default_tips);
		selectedParent = (LinearLayout) rootView.findViewById(R.id.contact_select_layout);
		addresSelectdScroll = (HorizontalScrollView) rootView.findViewById(R.id.selectd_scroll);
		selectedAvatarLayout = (LinearLayout) rootView.findViewById(R.id.selectd_avatar);
		selectedConfirm = (Button) rootView.findViewById(R.id.select_finish_btn);

		firstLoading = (ProgressBar) rootView.findViewById(R.id.firstloading);
		nodata = (ImageView) rootView.findViewById(R.id.nodata);

		defaultTips = (TextView) rootView.findViewById(R.id.tv_contacts_screen_default_tips_title);
		defaultContent = (TextView) rootView.findViewById(R.id.tv_contacts_screen_default_tips_content);

		if (MXUIEngine.getInstance().getContactManager().isAddNewFriendEnabled(mContext)) {
			defaultTips.setText(mContext.getResources().getString(R.string.mx_contact_friend_search_default_tips_title));
			defaultContent.setText(mContext.getResources().getString(R.string.mx_contact_friend_search_chat_tips_content));
		}

		// Department-only selection shows department search hints; every other mode shows the
		// default search hints.
		if (params.isOnlySelectDeptments()) {
			defaultTips.setText(mContext.getResources().getString(R.string.mx_contact_search_dept_tips_title));
			defaultContent.setText(mContext.getResources().getString(R.string.mx_contact_search_dept_tips_content));
		} else {
			defaultTips.setText(mContext.getResources().getString(R.string.mx_contact_search_default_tips_title));
			defaultContent.setText(mContext.getResources().getString(R.string.mx_contact_search_default_tips_content));
		}
		firstLoading.setVisibility(View.GONE);
		nodata.setVisibility(View.GONE);
		indexBar = (LinearLayout) rootView.findViewById(R.id.index_bar);
		indexContainer = (LinearLayout) rootView.findViewById(R.id.index);
		show_head_toast_text = (TextView) rootView.findViewById(R.id.show_head_toast_text);
		deptTitle = (TextView) rootView.findViewById(R.id.deptTitle);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The inflated root fills this layout completely.
		addView(rootView, layoutParams);

		contactLitView.setXListViewListener(this);
		// Pull-to-refresh stays off, which matches the empty onRefresh. Only load-more is used.
		contactLitView.setPullRefreshEnable(false);

		// 判断是搜索类型，根据此处来显示未搜索前联系人默认提示文字。
		if (params.isNeedSearch()) {
			// In search mode the list stays hidden behind the hint panel until a query produces
			// results.
			searchDafalutTip.setVisibility(View.VISIBLE);
			contactLitView.setVisibility(GONE);

			if (searchEdit != null) {
				// The keyboard call is posted to the main looper with a 200 ms delay, so it runs
				// after initView has returned.
				new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						WBSysUtils.showSoftInput(mContext, searchEdit);
					}
				}, 200);
			}

		} else {
			searchDafalutTip.setVisibility(View.GONE);
			contactLitView.setVisibility(VISIBLE);

			if (searchEdit != null) {
				new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						WBSysUtils.hideSoftInput(mContext, searchEdit);
					}
				}, 200);
			}
		}

		if (params.isNeedSearch()) {
			addSearchListener();
		}
		UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();

		// Without a current identity the method stops here, so currentUserID is left unchanged and
		// no scroll listener is attached.
		if (currentUser == null || currentUser.getCurrentIdentity() == null)
			return;

		currentUserID = currentUser.getCurrentIdentity().getId();

		// Any change of scroll state hides the keyboard while the user moves through the list.
		contactLitView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (searchEdit != null)
					WBSysUtils.hideSoftInput(mContext, searchEdit);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Both the IME search key and every text change run the same search. Clearing the text, which
	 * goes through the text watcher, also empties contactStack.
	 */
	private void addSearchListener() {

		if (searchEdit == null)
			return;

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					WBSysUtils.hideSoftInput(BaseContactView.this.mContext, searchEdit);

					String inputKey = v.getText().toString().trim();

					if (!TextUtils.isEmpty(inputKey)) {
						searchDafalutTip.setVisibility(View.GONE);

						// Clearing before adding keeps exactly one entry, the current query, which
						// is what the stale-response check in blurRequesetData relies on.
						searchCondition.clear();
						searchCondition.add(inputKey);

						// When adding friends is enabled, the search runs synchronously against
						// the local table; otherwise a server search starts.
						if (MXUIEngine.getInstance().getContactManager().isAddNewFriendEnabled(mContext)) {
							blurQueryLocalPerson(inputKey, parent_id);
						} else {
							blurRequesetData(inputKey, parent_id);
						}

					} else {
						if (params.isNeedSearch()) {
							searchCondition.clear();
							searchDafalutTip.setVisibility(View.VISIBLE);
							contactLitView.setVisibility(View.GONE);
							nodata.setVisibility(View.GONE);
						}
					}
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String inputKey = s.toString().trim();

				if (!TextUtils.isEmpty(inputKey)) {
					searchDafalutTip.setVisibility(View.GONE);

					searchCondition.clear();
					searchCondition.add(inputKey);

					if (MXUIEngine.getInstance().getContactManager().isAddNewFriendEnabled(mContext)) {
						blurQueryLocalPerson(inputKey, parent_id);
					} else {
						blurRequesetData(inputKey, parent_id);
					}
				} else {
					if (params.isNeedSearch()) {
						searchCondition.clear();
						// With the query cleared, the old result page is dropped from the stack,
						// and the hint panel takes the list's place.
						contactStack.clear();
						searchDafalutTip.setVisibility(View.VISIBLE);
						contactLitView.setVisibility(View.GONE);
						nodata.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * Chooses a loader from the mode and the department id. In normal mode, -1 builds the root
	 * from local data and any other id fetches that department from the server. In custom mode, -2
	 * loads the configured custom department ids, -3 loads the configured custom user ids, and
	 * other ids load one custom department.
	 */
	public void prepareNewData(final int deptId, final String deptFullName) {

		if (!params.isCustomDept()) {

			if (deptId == -1) {
				requestMainData(deptId);
			} else {
				requestDeptData(deptId, deptFullName);
			}
		} else {

			if (deptId == -2) {
				requestCustomMainData(params.getCustomDeptIDs());
			} else if (deptId == -3) {
				requestCustomUserData(params.getCustomUserIDs());
			} else {
				requestCustomDeptData(deptId, deptFullName);
			}
		}
	}

	/**
	 * Same routing without a department title for the new page.
	 */
	public void prepareNewData(final int deptId) {
		this.prepareNewData(deptId, null);
	}

	/**
	 * Reloads the page on top. The top page is popped and its department is fetched again, and on
	 * success the loader pushes a fresh page in its place. If the stack is empty, the start
	 * department is loaded instead.
	 */
	public void prepareCurrentData() {

		if (!contactStack.isEmpty()) {
			int deptID = stackPop().getDepartID();
			prepareNewData(deptID);
		} else {
			prepareNewData(params.getStartDeptID());
		}

	}

	/**
	 * @param isReset
	 *            列表刷新动作后，是否置顶
	 */
	protected void refreshCurrentData(boolean isReset) {

		// With no page there is nothing to draw, and the list keeps its current content.
		if (contactStack.isEmpty())
			return;

		List<IContact> peekList = contactStack.peek().getList();
		int peekDepartID = contactStack.peek().getDepartID();
		String deptFullName = contactStack.peek().getDeptFullName();
		if (peekList.isEmpty()) {
			nodata.setVisibility(VISIBLE);
			contactLitView.setVisibility(GONE);
		} else {
			nodata.setVisibility(GONE);
			contactLitView.setVisibility(VISIBLE);
		}

		// In department-only mode, people are removed from the stored page list itself, not from a
		// copy. Later appends and the adapter therefore see departments only.
		if (params.isOnlySelectDeptments() && peekList != null && !peekList.isEmpty()) {
			List<IContact> removeItems = new ArrayList<IContact>();
			for (int i = 0; i < peekList.size(); i++) {
				IContact iContact = peekList.get(i);
				switch (iContact.getContactType()) {
					case PEOPLE:
						removeItems.add(iContact);
						break;
					default:
						break;
				}
			}
			peekList.removeAll(removeItems);
		}

		// The adapter is built once, with the selection settings from params. Later pages only
		// swap its list and notify it.
		if (adapter == null) {
			adapter = new ContactsAdapter(peekList, mContext, params.getMode(), params.getPersonInfo(), params.isDeptSelectAble(), params.getStartDeptID(), params.getSelectedPersons(), params.getSelectedDeptIds());
			adapter.setParams(params);
			contactLitView.setAdapter(adapter);
		} else {
			adapter.setContactList(peekList);
			adapter.notifyDataSetChanged();
		}

		// New pages scroll to the top. Going back passes false, which keeps the list's current
		// position.
		if (isReset) {
			contactLitView.setSelection(0);
		}

		if (!TextUtils.isEmpty(deptFullName)) {
			deptTitle.setText(deptFullName);
		}
		// Each department id gets its own title and load-more rule. The root (-1) and the custom
		// roots (-2, -3) never page. Pages 0 and ordinary departments page only when they hold at
		// least 20 items: for example, 19 items turn load-more off and 20 turn it on.
		if (peekDepartID == -1) {// 公共联系人
			contactLitView.setPullLoadEnable(false);
			deptTitle.setVisibility(GONE);
		} else if (peekDepartID == 0) {
			deptTitle.setVisibility(GONE);

			if (peekList.size() < 20) {
				contactLitView.setPullLoadEnable(false);
			} else {
				contactLitView.setPullLoadEnable(true);
			}
		} else if (peekDepartID == -2) {
			deptTitle.setVisibility(GONE);
			contactLitView.setPullLoadEnable(false);
		} else if (peekDepartID == -3) {
			deptTitle.setVisibility(GONE);
			contactLitView.setPullLoadEnable(false);
		} else {
			if (peekList.size() < 20) {
				contactLitView.setPullLoadEnable(false);
			} else {
				contactLitView.setPullLoadEnable(true);
			}
		}
	}

	/**
	 * Builds the root page from the configured option entries followed by the locally stored
	 * people, sorted. The page is shown right away from local data.
	 */
	protected void requestMainData(final int deptID) {

		contactStack.clear();

		UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();

		if (currentUser == null || currentUser.getCurrentIdentity() == null)
			return;

		currentUserID = currentUser.getCurrentIdentity().getId();

		nodata.setVisibility(GONE);
		contactLitView.setVisibility(VISIBLE);

		boolean isContactSync = MXContext.getInstance().isContactSync();

		List<IContact> contactsList = new ArrayList<IContact>();
		contactsList.addAll(params.getOptionList());

		List<ContactPeople> personItemList = ContactsDataHelper.getInstance().getDBPersonList(mContext, currentUserID);

		// First load with network and the sync flag set: people already stored are sent as ids to
		// exclude, and a server sync starts. On success the marks are cleared, isInitLoaded is set
		// and the method runs again, now skipping this branch and rebuilding from the updated
		// table. A failed sync saves the refresh mark.
		if (!isInitLoaded && WBSysUtils.isNetworkConnected(mContext) && isContactSync) {
			List<String> excludePersonid = new ArrayList<String>();

			if (personItemList != null && !personItemList.isEmpty()) {
				for (ContactPeople contactPeople : personItemList) {
					excludePersonid.add(String.valueOf(contactPeople.getPerson_id()));
				}
			}

			firstLoading.setVisibility(View.VISIBLE);

			// 是否获取全局联系人
			final boolean isAllPersonalContact = MXKit.getInstance().getKitConfiguration().isShowAllSyncPersonalContact();
			ContactsDataHelper.getInstance().syncDBPersonDataFromServer(currentUserID, excludePersonid, isAllPersonalContact,
					new WBViewCallBack(mContext) {
						@Override
						public void success(Object obj) {
							super.success(obj);
							firstLoading.setVisibility(View.GONE);

							MXPreferenceEngine.getInstance(mContext).clearContactRefreshMark(currentUserID);
							MXContext.getInstance().clearContactSyncMark();
							isInitLoaded = true;
							requestMainData(deptID);
						}

						@Override
						public void failure(MXError error) {
							super.failure(error);
							firstLoading.setVisibility(View.GONE);

							MXPreferenceEngine.getInstance(mContext).saveContactRefreshMark(currentUserID);
						}
					}

			);
		} else {
			// With no sync attempted, the refresh mark is saved for this user.
			MXPreferenceEngine.getInstance(mContext).saveContactRefreshMark(currentUserID);
		}

		if (params.isOnlySelectDeptments() && personItemList != null && !personItemList.isEmpty()) {
			List<ContactPeople> removeItems = new ArrayList<ContactPeople>();
			for (int i = 0; i < personItemList.size(); i++) {
				ContactPeople iContact = personItemList.get(i);
				switch (iContact.getContactType()) {
					case PEOPLE:
						removeItems.add(iContact);
						break;
					default:
						break;
				}
			}
			personItemList.removeAll(removeItems);
		}

		// Sorting happens before the merge, so the index built below follows the order shown on
		// screen.
		Collections.sort(personItemList, new PinyinComparator());
		contactsList.addAll(personItemList);

		if (personItemList == null || personItemList.isEmpty()) {
			commonPersonEmpty = true;
		} else {
			commonPersonEmpty = false;
		}

		// Records the first position of each initial letter, counting the option entries placed
		// before the people. Non-people items map under a null key. For example, with two options
		// followed by people whose letters are A, B and B, the map gets null→0, A→2 and B→3.
		// Existing keys are never overwritten.
		for (int i = 0; i < contactsList.size(); i++) {
			IContact iContact = contactsList.get(i);

			String sectionStr = null;

			switch (iContact.getContactType()) {

				case PEOPLE:
					ContactPeople contactPeople = (ContactPeople) iContact;
					String shortPinyin = contactPeople.getShort_pinyin();
					sectionStr = StringUtils.getFirstLetterForContact(shortPinyin);
					break;

				default:
					break;
			}

			if (!indexSelector.keySet().contains(sectionStr)) {
				indexSelector.put(sectionStr, i);
			}
		}

		// The stack was cleared at the start, so the root becomes the only page.
		contactStack.push(new ContactsPO(deptID, contactsList));

		refreshCurrentData(true);

	}

	/**
	 * Fetches one department from the server and pushes it as a new page. The time from call to
	 * reply is reported as a "mx_contacts_loading" duration event.
	 */
	protected void requestDeptData(final int deptID, final String deptFullName) {
		final long beforeTime = System.currentTimeMillis();

		firstLoading.setVisibility(View.VISIBLE);
		ContactsDataHelper.getInstance().getServerDepartData(deptID, params.isAllDept(), params.isOnlySelectDeptments(), new WBViewCallBack(mContext) {

			@Override
			public void success(Object obj) {
				super.success(obj);
				long afterTime = System.currentTimeMillis();
				HashMap<String, String> countData = new HashMap<String, String>();
				MXKit.getInstance().callBackCountDurationEvent(context, "mx_contacts_loading", countData, SystemDateUtils.msecDiffer(Long.valueOf(afterTime), Long.valueOf(beforeTime)));

				firstLoading.setVisibility(View.GONE);
				if (obj != null) {
					nodata.setVisibility(GONE);
					contactLitView.setVisibility(VISIBLE);

					List<IContact> list = (List<IContact>) obj;
					ContactsPO contactsPO = new ContactsPO(deptID, list);

					if (!list.isEmpty()) {
						// A non-empty page whose every entry is already selected is marked
						// all-selected.
						if (allSelected(list)) {
							contactsPO.setAllSelected(true);
						}
					}

					if (!TextUtils.isEmpty(deptFullName)) {
						contactsPO.setDeptFullName(deptFullName);
					}

					contactStack.push(contactsPO);

					// A first batch smaller than LIMIT means the department fits in one page, so
					// load-more is switched off.
					if (list.size() < LIMIT) {
						contactLitView.setPullLoadEnable(false);
						contactLitView.setPullRefreshEnable(false);
					} else {
						contactLitView.setPullLoadEnable(true);
					}

					refreshCurrentData(true);

					if (stateChangeListener != null) {
						// The listener is told only after the page has been drawn, so it can read
						// the new top page.
						stateChangeListener.goChildDept(contactsPO);
					}
				} else {
					nodata.setVisibility(VISIBLE);
					contactLitView.setVisibility(GONE);
				}
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				firstLoading.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Serves two cases through last_dept_id. With -1 it pushes a new page for deptId. With any
	 * other cursor it appends to the top page as a load-more.
	 */
	protected void requestCustomTypeDeptData(final int deptId, final int last_dept_id, String customTypeDept) {
		this.customTypeDept = customTypeDept;
		firstLoading.setVisibility(View.VISIBLE);
		ContactsDataHelper.getInstance().loadCustomTypeDeptData(last_dept_id, deptId, customTypeDept, params.isAllDept(), String.valueOf(LIMIT), new WBViewCallBack(mContext) {

			@Override
			public void success(Object obj) {
				super.success(obj);
				firstLoading.setVisibility(View.GONE);
				if (obj != null) {
					List<IContact> list = (List<IContact>) obj;
					nodata.setVisibility(GONE);
					contactLitView.setVisibility(VISIBLE);

					if (last_dept_id != -1) {
						// If every returned item is already on the page, the server has nothing
						// new. Paging stops, and the in-flight flag is released before returning.
						if (contactStack.peek().getList().containsAll(list)) {
							contactLitView.setPullLoadEnable(false);
							loaderMoreEnable = true;
							return;
						}
						contactStack.peek().getList().addAll(list);

						if (list.size() < LIMIT) {
							contactLitView.setPullLoadEnable(false);
						} else {
							contactLitView.setPullLoadEnable(true);
						}

						if (adapter != null) {
							adapter.setContactList(contactStack.peek().getList());
							adapter.notifyDataSetChanged();
						}
					} else {
						ContactsPO contactsPO = new ContactsPO(deptId, list);
						contactStack.push(contactsPO);
						refreshCurrentData(true);
						if (stateChangeListener != null) {
							stateChangeListener.goChildDept(contactsPO);
						}
					}
				} else {
					nodata.setVisibility(VISIBLE);
					contactLitView.setVisibility(GONE);
				}

				// The flag is released on every completed path, so the next load-more can run.
				loaderMoreEnable = true;
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				firstLoading.setVisibility(View.GONE);
				contactLitView.stopLoadMore();
				loaderMoreEnable = true;
			}
		});
	}

	/**
	 * A null or empty id list shows the no-data image without sending a request. Results become
	 * the -3 page.
	 */
	protected void requestCustomUserData(List<String> userIds) {
		if (userIds != null && !userIds.isEmpty()) {
			firstLoading.setVisibility(View.VISIBLE);
			ContactsDataHelper.getInstance().loadCustomPeopleData(userIds, new WBViewCallBack(mContext) {

				@Override
				public void success(Object obj) {
					super.success(obj);
					firstLoading.setVisibility(View.GONE);
					if (obj != null) {
						List<IContact> list = (List<IContact>) obj;
						nodata.setVisibility(GONE);
						contactLitView.setVisibility(VISIBLE);
						contactStack.push(new ContactsPO(-3, list));
						refreshCurrentData(true);
					} else {
						nodata.setVisibility(VISIBLE);
						contactLitView.setVisibility(GONE);
					}

				}

				@Override
				public void failure(MXError error) {
					super.failure(error);
					firstLoading.setVisibility(View.GONE);
				}
			});
		} else {
			nodata.setVisibility(VISIBLE);
			contactLitView.setVisibility(GONE);
		}
	}

	/**
	 * The -1 values are sent for the paging cursors and the department id. The configured custom
	 * department ids select the content, which is pushed as the -2 page.
	 */
	protected void requestCustomMainData(String deptIds) {
		firstLoading.setVisibility(View.VISIBLE);
		ContactsDataHelper.getInstance().loadCustomDepPeopleData(-1, -1, -1, deptIds, params.isAllDept(), params.isCustomPersonalContactEnable(), new WBViewCallBack(mContext) {

			@Override
			public void success(Object obj) {
				super.success(obj);
				firstLoading.setVisibility(View.GONE);
				if (obj != null) {
					List<IContact> list = (List<IContact>) obj;
					nodata.setVisibility(GONE);
					contactLitView.setVisibility(VISIBLE);
					contactStack.push(new ContactsPO(-2, list));
					refreshCurrentData(true);
				} else {
					nodata.setVisibility(VISIBLE);
					contactLitView.setVisibility(GONE);
				}
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				firstLoading.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Loads one custom department with empty cursors. The result is pushed as a titled page, and
	 * the listener is told after drawing.
	 */
	protected void requestCustomDeptData(final int deptID, final String deptFullName) {
		firstLoading.setVisibility(View.VISIBLE);
		ContactsDataHelper.getInstance().loadCustomDepPeopleData(-1, -1, deptID, null, params.isAllDept(), false, new WBViewCallBack(mContext) {

			@Override
			public void success(Object obj) {
				super.success(obj);
				firstLoading.setVisibility(View.GONE);
				if (obj != null) {
					List<IContact> list = (List<IContact>) obj;
					nodata.setVisibility(GONE);
					contactLitView.setVisibility(VISIBLE);
					ContactsPO contactsPO = new ContactsPO(deptID, list);

					if (!TextUtils.isEmpty(deptFullName)) {
						contactsPO.setDeptFullName(deptFullName);
					}

					contactStack.push(contactsPO);

					if (list.size() < LIMIT) {
						contactLitView.setPullLoadEnable(false);
						contactLitView.setPullRefreshEnable(false);
					} else {
						contactLitView.setPullLoadEnable(true);
					}
					refreshCurrentData(true);
					if (stateChangeListener != null) {
						stateChangeListener.goChildDept(contactsPO);
					}
				} else {
					nodata.setVisibility(VISIBLE);
					contactLitView.setVisibility(GONE);
				}
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				firstLoading.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Appends the next server batch to the top page. The footer is stopped first on both success
	 * and failure, and loaderMoreEnable is always set back to true.
	 */
	protected void requestMoreDeptData(final int last_user_id, final int last_dept_id, final int deptId) {
		ContactsDataHelper.getInstance().getServerDepartData(last_user_id, last_dept_id, deptId, params.isAllDept(), params.isOnlySelectDeptments(), new WBViewCallBack(mContext) {

			@Override
			public void success(Object obj) {
				super.success(obj);
				contactLitView.stopLoadMore();

				if (obj != null) {
					List<IContact> list = (List<IContact>) obj;
					if (!list.isEmpty()) {
						// A batch already fully contained in the page means the server repeated
						// itself. The data is left unchanged.
						if (contactStack.peek().getList().containsAll(list)) {
							loaderMoreEnable = true;
							return;
						}

						contactStack.peek().getList().addAll(list);

						if (list.size() < LIMIT) {
							/**
							 * 判断服务器返回的数据量是否大于重新约定的加载量（跟服务器约定读取20个数据，实际返回数据量小于约定值则隐藏加载更多按钮）
							 */
							contactLitView.setPullLoadEnable(false);
						} else {
							contactLitView.setPullLoadEnable(true);
						}

						if (adapter != null) {
							adapter.setContactList(contactStack.peek().getList());
							adapter.notifyDataSetChanged();
						}
					} else {
						contactLitView.setPullLoadEnable(false);
					}
				} else {
					contactLitView.setPullLoadEnable(false);
				}
				loaderMoreEnable = true;
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				contactLitView.stopLoadMore();
				loaderMoreEnable = true;
			}
		});
	}

	protected void requestMoreCustomDeptData(final int deptId, final int user_id, final int dept_id) {
		// When the top page is the custom root (-2), the configured department ids are sent again
		// so that the server pages the same set.
		ContactsDataHelper.getInstance().loadCustomDepPeopleData(deptId, user_id, dept_id, dept_id == -2 ? params.getCustomDeptIDs() : null, params.isAllDept(), false, new WBViewCallBack(mContext) {

			@Override
			public void success(Object obj) {
				super.success(obj);
				contactLitView.stopLoadMore();
				if (obj != null) {
					List<IContact> list = (List<IContact>) obj;
					if (!list.isEmpty()) {

						if (contactStack.peek().getList().containsAll(list)) {
							loaderMoreEnable = true;
							return;
						}

						contactStack.peek().getList().addAll(list);

						if (list.size() < LIMIT) {
							/**
							 * 判断服务器返回的数据量是否大于重新约定的加载量（跟服务器约定读取20个数据，实际返回数据量小于约定值则隐藏加载更多按钮）
							 */
							contactLitView.setPullLoadEnable(false);
						} else {
							contactLitView.setPullLoadEnable(true);
						}

						if (adapter != null) {
							adapter.setContactList(contactStack.peek().getList());
							adapter.notifyDataSetChanged();
						}

					} else {
						contactLitView.setPullLoadEnable(false);
					}
				} else {
					contactLitView.setPullLoadEnable(false);
				}

				loaderMoreEnable = true;
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				contactLitView.stopLoadMore();
				loaderMoreEnable = true;
			}
		});
	}

	/**
	 * Server search. Results replace the whole stack with one page for deptId. The time from call
	 * to reply is reported as a "mx_contacts_search" duration event.
	 */
	protected void blurRequesetData(final String condition, final int deptId) {

		firstLoading.setVisibility(View.VISIBLE);
		final long beforeTime = System.currentTimeMillis();
		if (params.isCustomDept()) {

			ContactsDataHelper.getInstance().searchContactConstum(condition, deptId, params.getCustomDeptIDs(), new SearchCallBack(mContext, condition) {

				@Override
				public void success(Object obj) {
					super.success(obj);
					long afterTime = System.currentTimeMillis();
					HashMap<String, String> countData = new HashMap<String, String>();
					MXKit.getInstance().callBackCountDurationEvent(context, "mx_contacts_search", countData, SystemDateUtils.msecDiffer(Long.valueOf(afterTime), Long.valueOf(beforeTime)));

					firstLoading.setVisibility(View.GONE);

					// A reply is dropped unless its condition is the query currently held in
					// searchCondition. A late answer to an earlier keystroke cannot replace the
					// results of the latest one.
					if (!searchCondition.contains(getCondition())) {
						return;
					}

					if (obj != null) {
						List<IContact> list = (List<IContact>) obj;
						if (!list.isEmpty()) {
							contactLitView.setVisibility(VISIBLE);
							nodata.setVisibility(GONE);
							contactStack.clear();
							// When specific custom users are configured, people outside that list
							// are removed. Ids are compared as strings because the configured list
							// holds strings.
							if (params.getCustomUserIDs() != null && !params.getCustomUserIDs().isEmpty()) {
								List<IContact> removeItems = new ArrayList<IContact>();
								for (IContact iContact : list) {
									if (iContact instanceof ContactPeople) {
										ContactPeople contactPeople = (ContactPeople) iContact;
										int personID = contactPeople.getPerson_id();
										if (!params.getCustomUserIDs().contains(String.valueOf(personID))) {
											removeItems.add(iContact);
										}
									}
								}
								list.removeAll(removeItems);
							}

							contactStack.push(new ContactsPO(deptId, list));

							refreshCurrentData(true);
							if (list.size() < SEARCH_LIMIT) {
								contactLitView.setPullLoadEnable(false);
							} else {
								contactLitView.setPullLoadEnable(false);
							}
						} else {
							contactLitView.setVisibility(GONE);
							nodata.setVisibility(VISIBLE);
						}
					} else {
						contactLitView.setVisibility(GONE);
						nodata.setVisibility(VISIBLE);
					}
				}

				@Override
				public void failure(MXError error) {
					super.failure(error);
					firstLoading.setVisibility(View.GONE);
				}
			});

		} else {
			ContactsDataHelper.getInstance().searchContact(condition, deptId, true, customTypeDept, new SearchCallBack(mContext, condition) {

				@Override
				public void success(Object obj) {
					super.success(obj);
					long afterTime = System.currentTimeMillis();
					HashMap<String, String> countData = new HashMap<String, String>();
					MXKit.getInstance().callBackCountDurationEvent(context, "mx_contacts_search", countData, SystemDateUtils.msecDiffer(Long.valueOf(afterTime), Long.valueOf(beforeTime)));

					firstLoading.setVisibility(View.GONE);

					if (!searchCondition.contains(getCondition())) {
						return;
					}

					if (obj != null) {
						List<IContact> list = (List<IContact>) obj;
						if (!list.isEmpty()) {

							contactLitView.setVisibility(VISIBLE);
							nodata.setVisibility(GONE);
							contactStack.clear();
							contactStack.push(new ContactsPO(deptId, list));

							refreshCurrentData(true);
							if (list.size() < SEARCH_LIMIT) {
								contactLitView.setPullLoadEnable(false);
							} else {
								contactLitView.setPullLoadEnable(false);
							}

						} else {
							contactLitView.setVisibility(GONE);
							nodata.setVisibility(VISIBLE);
						}
					} else {
						contactLitView.setVisibility(GONE);
						nodata.setVisibility(VISIBLE);
					}

				}

				@Override
				public void failure(MXError error) {
					super.failure(error);
					firstLoading.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Local search, run synchronously on the calling thread against the current user's table.
	 * Whatever the outcome, load-more ends up off, since the result is a single complete list.
	 */
	private void blurQueryLocalPerson(final String condition, final int deptId) {
		firstLoading.setVisibility(View.VISIBLE);

		long beforeTime = System.currentTimeMillis();
		List<IContact> list = ContactsDataHelper.getInstance().searchLocalContact(mContext, currentUserID, condition);

		long afterTime = System.currentTimeMillis();
		HashMap<String, String> countData = new HashMap<String, String>();
		MXKit.getInstance().callBackCountDurationEvent(mContext, "mx_contacts_search", countData, SystemDateUtils.msecDiffer(Long.valueOf(afterTime), Long.valueOf(beforeTime)));

		firstLoading.setVisibility(View.GONE);

		if (list != null && !list.isEmpty()) {
			contactLitView.setVisibility(VISIBLE);
			nodata.setVisibility(GONE);
			contactStack.clear();

			contactStack.push(new ContactsPO(deptId, list));

			refreshCurrentData(true);

		} else {
			contactLitView.setVisibility(GONE);
			nodata.setVisibility(VISIBLE);
		}

		contactLitView.setPullLoadEnable(false);
	}

	/**
	 * Copies a contact's fields into the target person. The department id comes from
	 * getParentDeptID, and the mobile number goes into cellvoice1.
	 */
	protected void cloneContactToWBPerson(ContactPeople contactPeople, WBPersonPO person) {
		person.setId(contactPeople.getPerson_id());
		person.setName(contactPeople.getPerson_name());
		person.setAvatar_url(contactPeople.getAvatar_urlForDB());
		person.setPinyin(contactPeople.getPinyin());
		person.setRole_code(contactPeople.getRole_code());
		person.setShort_pinyin(contactPeople.getShort_pinyin());
		person.setEmail(contactPeople.getEmail());
		person.setLogin_name(contactPeople.getLogin_name());

		person.setDept_id(contactPeople.getParentDeptID());
		person.setDept_name(contactPeople.getDept_name());
		person.setDept_code(contactPeople.getDept_code());
		person.setCellvoice1(contactPeople.getMobile_number());
	}

	/**
	 * Time of the last onLoadMore call, used by the one-second throttle.
	 */
	long lastLoadMoreTime = 0;
	/**
	 * False while a load-more request is in flight. Every loader callback sets it back to true.
	 */
	boolean loaderMoreEnable = true;

	@Override
	public void onLoadMore() {
		long now = System.currentTimeMillis();

		// A call within 1000 ms of the previous call is ignored but still moves the timestamp, so
		// a steady stream of triggers is swallowed until one second passes quietly. For example,
		// calls at 0, 600, 1300 and 2400 ms run only at 0 and 2400. The footer is stopped so the
		// list can ask again.
		if (now - lastLoadMoreTime < 1000) {
			lastLoadMoreTime = now;
			contactLitView.stopLoadMore();
			return;
		}
		lastLoadMoreTime = now;

		if (!loaderMoreEnable) {
			return;
		}

		// The last item on the page is the paging cursor. Its type decides which id is sent, and
		// the other id stays -1: for example, a last person with id 57 gives last_user_id 57 and
		// last_dept_id -1.
		List<IContact> peekList = contactStack.peek().getList();
		int peekDepartID = contactStack.peek().getDepartID();
		IContact lastContact = peekList.get(peekList.size() - 1);

		int last_user_id = -1;
		int last_dept_id = -1;

		if (lastContact instanceof ContactPeople) {
			last_user_id = ((ContactPeople) lastContact).getPerson_id();
		} else if (lastContact instanceof ContactDepartment) {
			last_dept_id = ((ContactDepartment) lastContact).getDept_id();
		}

		if (!params.isCustomDept()) {

			// Custom-type pages (-99) page through their own loader, which uses the department
			// cursor. Without a type name they fall through to the ordinary department request.
			if (peekDepartID == -99 && !TextUtils.isEmpty(customTypeDept)) {
				requestCustomTypeDeptData(peekDepartID, last_dept_id, customTypeDept);

				loaderMoreEnable = false;
			} else {
				requestMoreDeptData(last_dept_id, last_user_id, peekDepartID);

				loaderMoreEnable = false;

			}
		} else {
			requestMoreCustomDeptData(last_dept_id, last_user_id, peekDepartID);
			loaderMoreEnable = false;
		}

	}

	/**
	 * Nothing to do, because initView turns pull-to-refresh off.
	 */
	@Override
	public void onRefresh() {

	}

	/**
	 * 判断是否全选状态
	 * 
	 * @return 列表中的联系人均已选中时返回 true
	 */
	private boolean allSelected(List<IContact> list) {
		// Checks each entry against the shared selection map. With atMost 0 a person's key is
		// "user"+id; otherwise it is "user"+id+"-"+deptId. For example, person 12 in department 5
		// with atMost 3 needs "user12-5". Departments are checked as "department"+id only when
		// departments can be selected.
		Map<String, IContact> selectedMap = ContactsDataHelper.getInstance().getSelectedContactsMap();

		for (IContact contact : list) {
			if (contact instanceof ContactPeople) {
				ContactPeople contactPeople = (ContactPeople) contact;
				int personId = contactPeople.getPerson_id();
				int deptId = contactPeople.getDept_id();

				if (params.getAtMost() == 0 ? !selectedMap.keySet().contains("user" + String.valueOf(personId)) :

				!selectedMap.keySet().contains("user" + String.valueOf(personId) + "-" + String.valueOf(deptId)))
					return false;
			} else if (contact instanceof ContactDepartment) {
				if (params.isDeptSelectAble()) {
					int deptId = ((ContactDepartment) contact).getDept_id();
					if (!selectedMap.keySet().contains("department" + String.valueOf(deptId)))
						return false;
				}
			}
		}
		return true;
	}

	public void backToParent() {
		// The last page is never popped, so the stack keeps its root.
		if (contactStack.size() > 1) {
			stackPop();

			// Back to the root of a normal, non-search browse from the default start: the root is
			// rebuilt from local data through prepareCurrentData instead of redrawing the cached
			// list.
			if (contactStack.size() == 1 && params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID && !params.isNeedSearch()) {
				prepareCurrentData();
			} else {
				refreshCurrentData(false);
			}

			if (stateChangeListener != null && contactStack != null) {
				stateChangeListener.backToParent(contactStack.peek());
			}
		}
	}

	public void backToRoot() {
		// Pops down to the root page. The reload rule matches backToParent, except that search
		// mode is not checked here.
		while (contactStack.size() > 1) {
			stackPop();
		}

		if (contactStack.size() == 1 && params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID) {
			prepareCurrentData();
		} else {
			refreshCurrentData(false);
		}

		if (stateChangeListener != null) {
			stateChangeListener.backToRoot(contactStack.peek());
		}
	}

	private ContactsPO stackPop() {
		// Every pop turns load-more off. refreshCurrentData turns it back on if the newly exposed
		// page qualifies.
		contactLitView.setPullLoadEnable(false);
		return contactStack.pop();
	}

	/**
	 * Listens for the contact refresh action and reloads the top page through prepareCurrentData.
	 * Every call must be paired with unRegistBroadCastReceiver.
	 */
	public void registBroadCastReceiver() {
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.welbefen.refresh.contact");

		refreshBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.welbefen.refresh.contact")) {
					prepareCurrentData();
				}
			}
		};
        // Only senders holding the app signature permission can deliver this broadcast.
        mContext.registerReceiver(refreshBroadcastReceiver, filter,
                MXKit.getInstance().getAppSignaturePermission(), null);
	}

	/**
	 * 网络状态改变时
	 */
	public void netWorkChange() {
		// Resets the sync state, so the next root load contacts the server again. The stack is
		// cleared, and loading starts over from the configured start department.
		UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();

		if (currentUser == null || currentUser.getCurrentIdentity() == null)
			return;

		isInitLoaded = false;
		currentUserID = currentUser.getCurrentIdentity().getId();

		MXContext.getInstance().resetContactSyncMark();// 网络改变重置联系人同步标志

		contactStack.clear();
		prepareNewData(params.getStartDeptID());
	}

	/**
	 * Call only after registBroadCastReceiver, which creates the receiver being removed here.
	 */
	public void unRegistBroadCastReceiver() {
		mContext.unregisterReceiver(refreshBroadcastReceiver);
	}

	public void setOnContactViewStateChangeListener(ContactViewStateChangeListener contactViewStateChangeListener) {
		stateChangeListener = contactViewStateChangeListener;
	}

	public void setInitLoaded(boolean isInitLoaded) {
		this.isInitLoaded = isInitLoaded;
	}

	public Stack<ContactsPO> getContactStack() {
		return contactStack;
	}

	/**
	 * Must be called before initView and before any loader runs, since they read params directly.
	 */
	public void setParams(ContactsParams params) {
		this.params = params;
	}

	/**
	 * Department id that scopes both the local and the server search.
	 */
	public void setParent_id(int pid) {
		this.parent_id = pid;
	}

	public void setCustomTypeDept(String customTypeDept) {
		this.customTypeDept = customTypeDept;
	}

	public String getCustomTypeDept() {
		return customTypeDept;
	}

	/**
	 * Loads the named class and starts it only if it is an Activity, passing the serialized params
	 * as the "params" extra. A missing class or a failed start is logged, and the method returns
	 * false.
	 */
	public boolean isStartCustomActivity(Context context, String activityName) {

		if (TextUtils.isEmpty(activityName)) {
			return false;
		}

		try {
			Class<?> className = Class.forName(activityName);
			if (className != null & Activity.class.isAssignableFrom(className)) {
				Intent intent = new Intent(context, className);
				String params = ContactsDataHelper.getInstance().param2String(this.params);
				intent.putExtra("params", params);
				context.startActivity(intent);
				return true;
			}
		} catch (Exception classNameException) {
			MXLog.e("mx_app_warning", classNameException);
		}

		return false;
	}

	/**
	 * Needs an Activity context for the result request. A different context throws inside the try
	 * block, which is logged, and the method returns false.
	 */
	public boolean isSingleStartCustomActivityForResult(Context context, String activityName, int requestCode) {
		if (TextUtils.isEmpty(activityName)) {
			return false;
		}

		try {
			Class<?> className = Class.forName(activityName);
			if (className != null & Activity.class.isAssignableFrom(className)) {
				Intent intent = new Intent(context, className);
				String params = ContactsDataHelper.getInstance().param2String(this.params);
				intent.putExtra("params", params);
				((Activity) context).startActivityForResult(intent, requestCode);
				return true;
			}
		} catch (Exception classNameException) {
			MXLog.e("mx_app_warning", classNameException);
		}

		return false;
	}

	/**
	 * Same steps as the single-selection variant: an Activity context is needed, and the
	 * serialized params go under "params".
	 */
	public boolean isMultiStartCustomActivityForResult(Context context, String activityName, int requestCode) {
		if (TextUtils.isEmpty(activityName)) {
			return false;
		}

		try {
			Class<?> className = Class.forName(activityName);
			if (className != null & Activity.class.isAssignableFrom(className)) {
				Intent intent = new Intent(context, className);
				String params = ContactsDataHelper.getInstance().param2String(this.params);
				intent.putExtra("params", params);
				((Activity) context).startActivityForResult(intent, requestCode);
				return true;
			}
		} catch (Exception classNameException) {
			MXLog.e("mx_app_warning", classNameException);
		}

		return false;
	}
}

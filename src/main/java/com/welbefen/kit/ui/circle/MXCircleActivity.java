/*
 * Shows a feed of circle messages for the current user's identity. The list is filled from a
 * per-user cache first and then from WBMessageService; pull-to-refresh fetches newer threads and
 * load-more fetches older ones. The shared CircleManager holds the current group and query type,
 * and the popup's handler switches groups and reloads the list through initMessageList. Each fetch
 * path that succeeds sorts the adapter, caches it through cacheMessageList, notifies the adapter
 * on the UI thread and ends in onLoad; the first-load and refresh paths also drop threads from
 * private groups the identity has not joined. Broadcasts, onResume and onActivityResult start
 * refreshes or apply edits. When isConversationTopics returns true, the cache key, header, group
 * id and filtering switch to the topic list of the conversation given by getConversationId.
 */
package com.welbefen.kit.ui.circle;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.CirclePopCenter;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.CircleMessageEventListener;
import com.welbefen.kit.internal.circle.CircleShareSender;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.circle.adapter.MessageAdapter;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserGroupCategory;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadStatusPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.common.view.dialog.DeleteBottomDialog;
import com.welbefen.kit.internal.common.view.dialog.MessageOptionBottomDialog;
import com.welbefen.kit.internal.common.view.dialog.ShareBottomDialog;
import com.welbefen.kit.internal.common.view.pop.AttachClickPopMenu;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.WBGroupService;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.mail.widget.SlidingMenu;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MXCircleActivity extends BaseActivity implements IXListViewListener, MessageChangeListener{

	/**
	 * Filled by initHeaderView with either the manager's header view or a plain title bar.
	 */
	private RelativeLayout headerContainer;
	private XListView xlist;
	private LinearLayout search_btn;

	/** 当前总个数，解决影响 index 顺序 **/
	private int currentSize = 0;
	/**
	 * Message id sent by onLoadMore as the older-than bound; -1 when the list was empty at request
	 * time.
	 */
	private int older_than = -1;
	private MessageAdapter adapter;
	private CircleManager circleManager;
	private UserAccount currentUserInfo;
	/**
	 * Network id of the identity the list was last loaded for; onResume compares it with the
	 * cached user to detect a network switch.
	 */
	private int currentNetId = 0;
	private ImageView circle_delete, nodata;
	private WBMessageService messageService;
	private ShareBottomDialog sharePopMenu;
	private MessageOptionBottomDialog optionPopMenu;
	private DeleteBottomDialog popMenu;
	/**
	 * Request codes handled in onActivityResult; the post-error code shares the message-edit
	 * branch with codes 0 to 3.
	 */
	public static final int REQUEST_NEW_GROUP_CODE = 10001;
	public static final int REQUEST_CHANGE_GROUP_CODE = 10002;
	public static final int REQUEST_POST_ERROR = 10003;
	/**
	 * Id of the first adapter item, taken at each non-thread-order refresh to decide whether that
	 * item is the user's own newest post.
	 */
	private int mFirstMessageId;
	/**
	 * The single item given the "new" mark by the last merge refresh; its mark is cleared when a
	 * child activity returns.
	 */
	private MessagePO markNewMessage = null;
	private DrawerLayout drawerLayout;
	private RelativeLayout rootLayout;
	private SlidingMenu slidingMenu;
	private BroadcastReceiver refreshBroadcastReceiver;
	/**
	 * Time of the last handled configuration change, used to ignore changes less than a second
	 * apart.
	 */
	private long lastTimeClick = 0;
	/**
	 * Page size for the first load and for refresh; a refresh result of this size or more replaces
	 * the list, and the cache keeps at most this plus one items.
	 */
	private int defaultLimit = 20;
	/**
	 * Page size for each load-more request of older messages.
	 */
	private int loadmoreLimit = 10;
	/**
	 * Read from the config flag once in onCreate and passed to every getMessageList call.
	 */
	private boolean disableShowAllReply;

	/**
	 * Back key: the normal feed hands it to the manager's back listener when one is set and
	 * returns its answer; the topic list finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isConversationTopics()) {
				CircleManager.HomeScreenBackListener backListener = circleManager.getBackListener();
				if (backListener != null) {
					return backListener.onBack(this);
				}
			} else {
				finish();
			}
			// With no back listener set, back is consumed as not handled and the super method is
			// not called, so nothing closes here.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater li = LayoutInflater.from(this);

		// Read before any fetch, because every getMessageList call passes this flag.
		disableShowAllReply = ResourceUtil.getConfBoolean(this, "mx_disable_circle_show_all_reply", false);
		circleManager = MXUIEngine.getInstance().getCircleManager();
		if (circleManager != null) {
			circleManager.setActivity(this);
		}
		currentUserInfo = MXCacheManager.getInstance().getCurrentUser();

		rootLayout = (RelativeLayout) li.inflate(R.layout.mx_tab_circle, null);
		setContentView(rootLayout);
		// A pending switch group on the manager is consumed once: it is cleared and shown as a
		// group message list; without one the attention feed is shown for the manager's current
		// group.
		GroupPO groupPO = circleManager.getSwitchGroup();

		if (groupPO != null) {
			circleManager.setSwitchGroup(null);
			circleManager.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST);
			circleManager.onGroupupdate(groupPO);

		} else {
			circleManager.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION);
			circleManager.onGroupupdate(circleManager.getCurrentGroup());
		}

		nodata = (ImageView) rootLayout.findViewById(R.id.nodata);
		circle_delete = (ImageView) rootLayout.findViewById(R.id.circle_delete);

		// Remembered so onResume can tell when the identity's network changed while paused.
		currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();
		search_btn = (LinearLayout) rootLayout.findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(MXCircleActivity.this,CircleSearchActivity.class);
				startActivity(i);
			}
		});

		// When mx_tab_search_show_header is true, this in-list search button is hidden; the
		// manager's search listener below opens the same search screen.
		if(ResourceUtil.getConfBoolean(this,"mx_tab_search_show_header",false)){
			search_btn.setVisibility(View.GONE);
		}else {
			search_btn.setVisibility(View.VISIBLE);
		}

		circleManager.setSearchClickListener(new CircleManager.OnSearchClickListener() {
			@Override
			public void onSearchClick() {
				Intent i = new Intent(MXCircleActivity.this,CircleSearchActivity.class);
				startActivity(i);
			}
		});

		messageService = new WBMessageService();
		LayoutInflater inflater = LayoutInflater.from(this);
		// The popup is attached to the manager's custom activity when one exists, otherwise to
		// this activity.
		Activity customActivity = MXUIEngine.getInstance().getCircleManager().getCustomActivity();
		CirclePopCenter circlePopCenter = null;
		if (customActivity != null) {
			circlePopCenter = new CirclePopCenter(customActivity, inflater.inflate(R.layout.mx_pop_work_circle, null), LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		} else {
			circlePopCenter = new CirclePopCenter(MXCircleActivity.this, inflater.inflate(R.layout.mx_pop_work_circle, null), LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		// Must be set before initMePop, which reads the popup back from the manager and installs
		// its handler on it.
		circleManager.setCirclePopCenter(circlePopCenter);
		xlist = (XListView) rootLayout.findViewById(R.id.xlist);
		// Load-more stays off until onLoad finds at least one item.
		xlist.setPullLoadEnable(false);

		adapter = new MessageAdapter(this, this);
		adapter.setConversationTopicMessage(isConversationTopics());
		xlist.stopRefresh();
		xlist.setAdapter(adapter);
		xlist.setXListViewListener(this);
		WBSysUtils.showWatermarkBackground(xlist, WindowUtils.getDisplayMetrics(this).density);

		if (currentUserInfo != null) {
			// The current identity id is passed so each callback can drop a response that arrives
			// after the user switched identity.
			initMessageList(currentUserInfo.getCurrentIdentity().getId());
		}
		initMePop();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welbefen.refreshhome");
		filter.addAction("com.welbefen.refreshUserInfo");
		filter.addAction("com.welbefen.forcerefresh");
		refreshBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The force-refresh action scrolls to the top and refreshes whatever group is
				// shown.
				if (intent.getAction().equals("com.welbefen.forcerefresh")) {
					xlist.setSelection(0);
					onRefresh();
					return;
				}
				if (intent.getAction().equals("com.welbefen.refreshhome")) {
					// The home-refresh action is ignored while a switch group is pending, leaving
					// onResume to load that group instead.
					if (circleManager != null) {
						GroupPO switchGroup = circleManager.getSwitchGroup();
						if (switchGroup != null) {
							return;
						}
					}
					xlist.setSelection(0);
					onRefresh();
				}else if (intent.getAction().equals("com.welbefen.refreshUserInfo")) {
					currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
					CirclePopCenter circlePopCenter = circleManager.getCirclePopCenter();
					if (circlePopCenter != null && circlePopCenter.isShowing()) {
						circlePopCenter.dismiss();
					}
					LayoutInflater inflater = LayoutInflater.from(MXCircleActivity.this);
					CirclePopCenter newCirclePopCenter = null;
					Activity customActivity = MXUIEngine.getInstance().getCircleManager().getCustomActivity();
					if (customActivity != null) {
						newCirclePopCenter = new CirclePopCenter(customActivity,inflater.inflate(R.layout.mx_pop_work_circle, null), LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					} else {
						newCirclePopCenter = new CirclePopCenter(MXCircleActivity.this,inflater.inflate(R.layout.mx_pop_work_circle, null), LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					}
					initMePop();
					// The all-group feed may hold any group, so only the local refilter runs.
					if(circleManager.isCurrentTypeAllGroup()){
						refreshCurrentMessages();
						return;
					}
					UserAccount account = currentUserInfo;
					UserIdentity identity = account.getCurrentIdentity();
					List<String> joined_groups = identity.getJoined_groups();
					GroupPO group = circleManager.getCurrentGroup();
					// Still a member: refilter locally and push the cached, possibly renamed,
					// group details to the manager.
					if (joined_groups != null && !joined_groups.isEmpty() && joined_groups.contains(String.valueOf(group.getId()))) {
						refreshCurrentMessages();
						GroupPO updatePO = MXCacheManager.getInstance().cachedGroups().get(String.valueOf(group.getId()));
						if (updatePO != null) {
							circleManager.onGroupupdate(updatePO);
						}
						return;
					}
					// Public groups stay readable without membership.
					if(group.isPublic_group()){
						refreshCurrentMessages();
						return;
					}
					// The user left this private group: the list is emptied and the circle_delete
					// image is shown instead of the no-data image.
					adapter.clear();
					adapter.notifyDataSetChanged();
					xlist.stopRefresh();
					xlist.stopLoadMore();
					String refreshTime = WBSysUtils.getNowTime(getString(R.string.mx_refresh_format_m_d));
					xlist.setRefreshTime(refreshTime);
					xlist.setPullLoadEnable(false);
					nodata.setVisibility(View.GONE);
					circle_delete.setVisibility(View.VISIBLE);
				}
			}
		};
		// Registered with the app signature permission, so only senders holding that permission
		// reach this receiver; the null scheduler runs onReceive on the main thread.
		registerReceiver(refreshBroadcastReceiver, filter, MXKit.getInstance().getAppSignaturePermission(), null);
		// The list was just loaded, so the pending refresh mark is cleared and onResume does not
		// refresh again for it.
		MXContext.getInstance().clearCircleRefreshMark();
		initHeaderView();
	}



	/**
	 * Topic mode uses a system title bar whose left button finishes the activity; otherwise the
	 * manager supplies the header, and nothing is added if it returns null.
	 */
	protected void initHeaderView() {
		headerContainer = (RelativeLayout) rootLayout.findViewById(R.id.view_header);
		View headerView = null;
		if(!isConversationTopics()) {
			headerView = circleManager.getHeaderView();
		}else {
			headerView = View.inflate(this, R.layout.mx_system_title, null);
			TextView name = (TextView) headerView.findViewById(R.id.title_name);
			View leftButton = headerView.findViewById(R.id.title_left_button);
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MXCircleActivity.this.finish();
				}
			});
			name.setText(getString(R.string.mx_conversation_chat_topic_title));
		}
		if (headerView != null) {
			headerContainer.removeAllViews();
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// A view can have only one parent, so the shared header is detached from its previous
			// container before it is added here; addView would throw otherwise.
			if (headerView.getParent() != null) {
				((ViewGroup) headerView.getParent()).removeView(headerView);
			}
			headerContainer.addView(headerView, layoutParams);
		}
	}

	/**
	 * Ends the refresh and load-more animations, stamps the refresh time and picks the empty
	 * state; circle_delete is hidden in both branches, so only the user-info receiver shows it.
	 */
	private void onLoad() {
		xlist.stopRefresh();
		xlist.stopLoadMore();

		String refreshTime = WBSysUtils.getNowTime(getString(R.string.mx_refresh_format_m_d));
		xlist.setRefreshTime(refreshTime);

		if (adapter.getCount() > 0) {
			xlist.setPullLoadEnable(true);
			nodata.setVisibility(View.GONE);
			circle_delete.setVisibility(View.GONE);
		} else {
			xlist.setPullLoadEnable(false);
			nodata.setVisibility(View.VISIBLE);
			circle_delete.setVisibility(View.GONE);
		}
	}

	public void clearUnreadMessageCount() {
		// Only when the preference holds an unread mark for this identity is it cleared and an
		// unseen-count dispatch sent with false.
		if (MXPreferenceEngine.getInstance(this).checkCircleTotalUnreadMark(String.valueOf(currentUserInfo.getCurrentIdentity().getId()))) {
			MXPreferenceEngine.getInstance(this).clearCircleTotalUnreadMark(String.valueOf(currentUserInfo.getCurrentIdentity().getId()));
			WBSysUtils.sendDispatchUnseen(this, false);
		}
	}

	/**
	 * Cache key example: identity 42 viewing group 7 gives "42group7"; topic mode gives "42topic"
	 * followed by the conversation id. A cache hit is shown at once and then topped up by
	 * onRefresh; a miss clears the list and fetches the first page.
	 */
	private void initMessageList(final int userID) {
		String cacheKey;
		if(isConversationTopics()) {
			cacheKey = userID + "topic" + getConversationId();
		}else {
			cacheKey = userID + "group" + circleManager.getCurrentGroup().getId();
		}
		List<MessagePO> cacheList = null;
		cacheList = MXCacheManager.getInstance().cachedMessageList(cacheKey);
		if (cacheList != null && cacheList.size() > 0) {
			circle_delete.setVisibility(View.GONE);
			nodata.setVisibility(View.GONE);
			adapter.replaceAll(cacheList);
			adapter.notifyDataSetChanged();
			xlist.setSelection(0);
			onRefresh();
		} else {
			adapter.clear();
			adapter.notifyDataSetChanged();
			boolean connected = WBSysUtils.isNetworkConnected(MXCircleActivity.this);
			// Offline with no cache: onLoad shows the no-data image and no request is made.
			if (!connected) {
				onLoad();
				return;
			}
			xlist.forcePollLoad();
			int currentGroupId;
			if(isConversationTopics()) {
				currentGroupId = getConversationId();
			}else {
				currentGroupId = circleManager.getCurrentGroup().getId();
			}
			// All id bounds are -1, so this asks for the newest defaultLimit messages of the group
			// or conversation.
			messageService.getMessageList(isConversationTopics(),circleManager.getCurrentMessageQueryType(), currentGroupId, -1, -1, -1, -1, null, null, defaultLimit, disableShowAllReply, new WBViewCallBack(this) {
				@Override
				public void success(Object object) {
					// A response for an identity that is no longer current is dropped without
					// touching the list.
					if (MXCircleActivity.this.currentUserInfo.getCurrentIdentity().getId() != userID) {
						return;
					}

					markNewMessage = null;
					@SuppressWarnings("unchecked")
					ArrayList<MessagePO> messages = (ArrayList<MessagePO>) object;
					adapter.replaceAll(messages);
					List<String> joined_groups = currentUserInfo.getCurrentIdentity().getJoined_groups();
					ArrayList<MessagePO> waitRemoveList = new ArrayList<MessagePO>();
					// Threads from private groups the identity has not joined are collected for
					// removal; kept ones lose any "new" mark.
					for (MessagePO item : adapter.getMessages()) {
						if (!joined_groups.contains(String.valueOf(item.getGroupPO().getId())) && !item.getGroupPO().isPublic_group()) {
							waitRemoveList.add(item);
						} else {
							item.setNewsMarkItem(false);
						}
					}
					// Topic mode keeps every message regardless of group membership.
					if(!isConversationTopics()) {
						adapter.removeAll(waitRemoveList);
					}
					adapter.sort();
					// The cache is written before the UI update, which is posted to the UI thread
					// together with onLoad.
					cacheMessageList(userID);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							xlist.setSelection(0);
							onLoad();
						}
					});
					clearUnreadMessageCount();
				}

				@Override
				public void failure(MXError error) {
					// Failure only stops the refresh animation; pull-load and the empty-state
					// views keep their previous state.
					super.failure(error);
					xlist.stopRefresh();
				}

			});
		}
	}

	/**
	 * Uses the same key scheme as initMessageList, so the next start finds this list. Example: 35
	 * items with defaultLimit 20 stores a new list of the first 21; 20 or fewer passes the
	 * adapter's own list object.
	 */
	private void cacheMessageList(int userId) {
		String cacheKey;
		if(isConversationTopics()) {
			cacheKey = userId + "topic" + getConversationId();
		}else {
			cacheKey = userId + "group" + circleManager.getCurrentGroup().getId();
		}
		List<MessagePO> cacheList;
		if (adapter.getCount() > defaultLimit) {
			cacheList = new ArrayList<MessagePO>(adapter.getMessages().subList(0, adapter.getCount() > defaultLimit ? defaultLimit + 1 : adapter.getCount()));
		} else {
			cacheList = adapter.getMessages();
		}
		MXCacheManager.getInstance().cacheMessageList(cacheKey, cacheList);
	}

	/**
	 * Builds incremental bounds from the current list, asks for what is newer, then either
	 * replaces the list or merges the result into it and picks one item to mark as new.
	 */
	@Override
	public void onRefresh() {
		// Start time for the refresh duration event sent when the response arrives.
		final long beginCallback = System.currentTimeMillis();

		boolean isConnected = WBSysUtils.isNetworkConnected(MXCircleActivity.this);
		if (!isConnected) {
			onLoad();
			return;
		}
		if (currentUserInfo == null) {
			return;
		}

		final int userID = currentUserInfo.getCurrentIdentity().getId();

		String lastModifiedMark = null;
		int sinceId = -1;
		long updated_time = 0;
		StringBuilder hide_repliesStringBuilder = new StringBuilder();
		String circleOrder = MXPreferenceEngine.getInstance(this).getCircleOrder(currentUserInfo.getAccount_id());
		// Thread order: sinceId and the last-modified mark come from the first non-draft item;
		// hide_replies collects, for every item, its last reply's id or its own id, e.g. "15,9,",
		// with the trailing comma kept.
		if (circleOrder != null && !"".equals(circleOrder) && "thread".equals(circleOrder)) {
			if (adapter.getCount() > 0) {
				for (MessagePO item : adapter.getMessages()) {
					if (!item.isDraftItem() && sinceId == -1) {
						sinceId = item.getMessageItemPO().getId();
						lastModifiedMark = String.valueOf(item.getThreadVO().getLast_modified_at());
					}
					if (item.getReplyList() != null && !item.getReplyList().isEmpty()) {
						MessagePO lastReplyMessagePO = item.getReplyList().get(item.getReplyList().size() - 1);
						hide_repliesStringBuilder.append(lastReplyMessagePO.getMessageItemPO().getId());
						hide_repliesStringBuilder.append(",");
					} else {
						hide_repliesStringBuilder.append(item.getMessageItemPO().getId());
						hide_repliesStringBuilder.append(",");
					}
				}
			}
		} else {
			if (adapter.getCount() > 0) {
				// Other orders: the first item is flagged as a draft when the current user sent
				// it, so the sinceId loop skips it; sinceId becomes the first non-draft item's
				// last reply id, or its own id when it has no replies.
				MessagePO firstMessagePO = adapter.getMessages().get(0);
				mFirstMessageId = firstMessagePO.getMessageItemPO().getId();
				for (MessagePO item : adapter.getMessages()) {
					if (mFirstMessageId == item.getMessageItemPO().getId()) {
						if (item.getMessageItemPO().getSender_id() == currentUserInfo.getCurrentIdentity().getId()) {
							item.setDraftItem(true);
						}
					}
					if (!item.isDraftItem()) {
						if (item.getReplyList() != null && !item.getReplyList().isEmpty()) {
							MessagePO lastReplyMessagePO = item.getReplyList().get(item.getReplyList().size() - 1);
							sinceId = lastReplyMessagePO.getMessageItemPO().getId();
						} else {
							sinceId = item.getMessageItemPO().getId();
						}
						break;
					}
				}
				// The first item's update time falls back to parsing its ISO 8601 updated_at; it
				// is later compared with each item's time to choose the "new" mark.
				if (firstMessagePO.getThreadVO().getUpdated_time() != 0) {
					updated_time = firstMessagePO.getThreadVO().getUpdated_time();
				} else {
					String time = SystemDateUtils.iso8601ToCustomerDate(firstMessagePO.getThreadVO().getUpdated_at(), null);
					if (time != null && !"".equals(time)) {
						updated_time = Long.parseLong(time);
					}
				}
				// The list is sorted by last_modified_at, newest first, just to read the newest
				// non-draft mark, then sort() restores the adapter's own order.
				adapter.sort(new Comparator<MessagePO>() {
					@Override
					public int compare(MessagePO lhs, MessagePO rhs) {
						return (int) (rhs.getThreadVO().getLast_modified_at() - lhs.getThreadVO().getLast_modified_at());
					}
				});
				for (MessagePO item : adapter.getMessages()) {
					if (!item.isDraftItem()) {
						lastModifiedMark = String.valueOf(item.getThreadVO().getLast_modified_at());
						break;
					}
				}
				adapter.sort();
			}
		}

		xlist.forcePollLoad();
		int currentGroupId;
		// Topic mode sends no since bound and an empty mark.
		if(isConversationTopics()) {
			currentGroupId = getConversationId();
			sinceId = -1;
			lastModifiedMark = "";
		}else {
			currentGroupId = circleManager.getCurrentGroup().getId();
		}

		// Copied into a final local so the anonymous callback can read it.
		final long final_updated_time = updated_time;
		// The arguments after the group id are three -1 bounds, then sinceId, the mark and the
		// hidden reply ids; onLoadMore fills the third bound instead.
		messageService.getMessageList(isConversationTopics(),circleManager.getCurrentMessageQueryType(), currentGroupId, -1, -1, -1, sinceId, lastModifiedMark,
				hide_repliesStringBuilder.toString(), defaultLimit, disableShowAllReply, new WBViewCallBack(this) {

					@Override
					public void success(Object object) {
						long callBackTime = System.currentTimeMillis();
						
						HashMap attributes = new HashMap();
						// Reports the time from the start of onRefresh to this response as a
						// duration event.
						MXKit.getInstance().callBackCountDurationEvent(context, "mx_circles_refresh", attributes, SystemDateUtils.msecDiffer(callBackTime, beginCallback));
						

						if (MXCircleActivity.this.currentUserInfo.getCurrentIdentity().getId() != userID) {
							return;
						}
						@SuppressWarnings("unchecked")
						ArrayList<MessagePO> messagesAfterDeleteDeletedMsg = (ArrayList<MessagePO>) object;
						ArrayList<MessagePO> messages = new ArrayList<MessagePO>();
						// Deleted messages are left out of the page used for replacement or
						// re-adding, but the merge below still walks the unfiltered list.
						for (int b = 0; b < messagesAfterDeleteDeletedMsg.size(); b++) {
							MessagePO messagePO = messagesAfterDeleteDeletedMsg.get(b);
							if (!messagePO.isDeleted()) {
								messages.add(messagesAfterDeleteDeletedMsg.get(b));
							}
						}
						boolean threadOrder = false;
						String circleOrder = MXPreferenceEngine.getInstance(MXCircleActivity.this).getCircleOrder(currentUserInfo.getAccount_id());
						if (circleOrder != null && !"".equals(circleOrder) && "thread".equals(circleOrder)) {
							threadOrder = true;
						}
						// defaultLimit or more live messages replace the list, are filtered by
						// membership and sorted, and no "new" mark is chosen.
						if (messages.size() >= defaultLimit) {
							adapter.replaceAll(messages);
							List<String> joined_groups = currentUserInfo.getCurrentIdentity().getJoined_groups();
							ArrayList<MessagePO> waitRemoveList = new ArrayList<MessagePO>();
							for (int i = 0; i < adapter.getCount(); i++) {
								MessagePO item = (MessagePO) adapter.getItem(i);
								if (!joined_groups.contains(String.valueOf(item.getGroupPO().getId())) && !item.getGroupPO().isPublic_group()) {
									waitRemoveList.add(item);
								}
							}

							if(!isConversationTopics()) {
								adapter.removeAll(waitRemoveList);
							}
							adapter.sort();
						} else {
							// Thread id of the top item before the merge; in thread order a merged
							// item with a higher thread id counts as new.
							int maxThreadId = -1;
							if (!adapter.isEmpty()) {
								maxThreadId = ((MessagePO) adapter.getItem(0)).getThreadVO().getId();
							}

							// deleted messages still drop the thread they belong to
							for (MessagePO msg : messagesAfterDeleteDeletedMsg) {
								// Each returned message replaces the adapter item of the same
								// thread; a deleted one removes that thread's item and adds
								// nothing.
								if (msg.getMessageItemPO() != null) {
									MessagePO currentMessage = circleManager.getMessageByThreadId(adapter.getMessages(), msg.getMessageItemPO().getThread_id());
									adapter.remove(currentMessage);
									if (!msg.isDeleted()) {
										adapter.add(msg);
									}
								}
							}
							adapter.sort();

							List<String> joined_groups = currentUserInfo.getCurrentIdentity().getJoined_groups();
							ArrayList<MessagePO> waitRemoveList = new ArrayList<MessagePO>();
							MessagePO messageWaitsToBeMarked = null;
							// Items left after the membership check are tested for the mark; each
							// later match overwrites messageWaitsToBeMarked, so the last matching
							// item in sorted order gets it.
							for (int i = 0; i < adapter.getCount(); i++) {
								MessagePO item = (MessagePO) adapter.getItem(i);
								if (!joined_groups.contains(String.valueOf(item.getGroupPO().getId())) && !item.getGroupPO().isPublic_group()) {
									waitRemoveList.add(item);
								} else {
									if (threadOrder) {
										if (item.getThreadVO().getId() > maxThreadId) {
											messageWaitsToBeMarked = item;
										} else {
											item.setNewsMarkItem(false);
										}
									} else {
										// Time order example: the old first item had update time
										// 1000 and an item now has 1500; it is a candidate when
										// its last reply, or the root when there are no replies,
										// was sent by someone other than the current user.
										long item_updated_time = 0;
										if (item.getThreadVO().getUpdated_time() != 0) {
											item_updated_time = item.getThreadVO().getUpdated_time();
										} else {
											String time = SystemDateUtils.iso8601ToCustomerDate(item.getThreadVO().getUpdated_at(), null);
											if (time != null && !"".equals(time)) {
												item_updated_time = Long.parseLong(time);
											}
										}

										if (item_updated_time > final_updated_time) {
											ArrayList<MessagePO> replyList = item.getReplyList();
											if (item.getMessageItemPO().getSender_id() != currentUserInfo.getCurrentIdentity().getId() && (replyList == null || replyList.isEmpty())) {
												messageWaitsToBeMarked = item;
											} else {
												if (replyList != null && replyList.size() > 0) {
													MessagePO tmpMessagePO = replyList.get(replyList.size() - 1);
													if (tmpMessagePO.getMessageItemPO().getSender_id() != currentUserInfo.getCurrentIdentity().getId()) {
														messageWaitsToBeMarked = item;
													} else {
														item.setNewsMarkItem(false);
													}
												} else {
													item.setNewsMarkItem(false);
												}
											}
										} else {
											item.setNewsMarkItem(false);
										}
									}
								}
							}
							if(!isConversationTopics()) {
								adapter.removeAll(waitRemoveList);
							}
							// At most one item keeps the "new" mark after a merge; the previous
							// marked item is forgotten.
							markNewMessage = null;
							if (messageWaitsToBeMarked != null) {
								messageWaitsToBeMarked.setNewsMarkItem(true);
								markNewMessage = messageWaitsToBeMarked;
							}
						}
						// Fewer than 10 items turns off "has more", e.g. 7 items after filtering.
						if (adapter.getCount() < 10) {
							xlist.setHasMore(false);
						} else {
							xlist.setHasMore(true);
						}
						cacheMessageList(userID);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								xlist.setSelection(0);
								onLoad();
							}
						});
						clearUnreadMessageCount();
					}

					@Override
					public void failure(MXError error) {
						// On failure onLoad still runs so the refresh animation stops and the
						// empty state is updated.
						super.failure(error);
						onLoad();
					}

				});
	}

	/**
	 * Refilters the shown list after a membership change without a network call, clears all "new"
	 * marks and re-caches; unlike the fetch paths it also filters in topic mode.
	 */
	private void refreshCurrentMessages() {
		List<String> joined_groups = currentUserInfo.getCurrentIdentity().getJoined_groups();
		ArrayList<MessagePO> waitRemoveList = new ArrayList<MessagePO>();
		for (MessagePO item : adapter.getMessages()) {
			if (!joined_groups.contains(String.valueOf(item.getGroupPO().getId())) && !item.getGroupPO().isPublic_group()) {
				waitRemoveList.add(item);
			} else {
				item.setNewsMarkItem(false);
			}
		}
		adapter.removeAll(waitRemoveList);
		cacheMessageList(currentUserInfo.getCurrentIdentity().getId());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
		boolean connected = WBSysUtils.isNetworkConnected(this);
		if (!connected) {
			onLoad();
			return;
		}
		// Captured so a response arriving after an identity switch can be dropped.
		final int userID = currentUserInfo.getCurrentIdentity().getId();

		// The count before the request is kept as the insert position. Example: 20 items with last
		// id 812 sends older_than 812 and asks for loadmoreLimit items.
		currentSize = adapter.getCount();
		if (currentSize > 0) {
			MessagePO lastMsg = (MessagePO) adapter.getItem(currentSize - 1);
			older_than = lastMsg.getMessageItemPO().getId();
		} else {
			older_than = -1;
		}
		int currentGroupId = isConversationTopics()? getConversationId():circleManager.getCurrentGroup().getId();
		messageService.getMessageList(isConversationTopics(),circleManager.getCurrentMessageQueryType(), currentGroupId , -1, -1, older_than, -1, null, null, loadmoreLimit, disableShowAllReply, new WBViewCallBack(this) {
			@Override
			public void success(Object object) {
				if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
					return;
				}
				if (currentUserInfo.getCurrentIdentity().getId() != userID) {
					return;
				}
				@SuppressWarnings("unchecked")
				ArrayList<MessagePO> messages = (ArrayList<MessagePO>) object;
				// An empty page ends paging: "has more" and pull-load are turned off.
				if (messages == null || messages.isEmpty()) {
					xlist.setHasMore(false);
					xlist.stopRefresh();
					xlist.stopLoadMore();
					xlist.setPullLoadEnable(false);
				} else {
					// New items are inserted at the count recorded when the request was made, then
					// sort() reorders the whole list.
					adapter.addAll(currentSize, messages);
					adapter.sort();
					cacheMessageList(userID);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							onLoad();
						}
					});
				}
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				// Failure only stops the load-more animation; the older_than bound is recomputed
				// on the next attempt.
				xlist.stopLoadMore();
			}

		});
	}

	/**
	 * 初始化头部菜单
	 */

	public void initMePop() {
		// The popup sends what 0 to show the all-group attention feed and what 1 with a GroupPO in
		// obj to show that group; any message then closes the popup and reloads the list from
		// scratch. The no-argument Handler binds to the calling thread's looper.
		Handler messageSwitchHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					circleManager.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION);
					GroupPO allGroup = circleManager.getTypeAllGroup();
					circleManager.onGroupupdate(allGroup);
					xlist.setHasMore(true);
					break;
				case 1:
					GroupPO groupPO = (GroupPO) msg.obj;
					circleManager.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST);
					circleManager.onGroupupdate(groupPO);
					xlist.setHasMore(true);
					break;
				}
				circleManager.getCirclePopCenter().dismiss();

				xlist.setHasMore(true);
				initMessageList(currentUserInfo.getCurrentIdentity().getId());
			}

		};
		// Reads the popup from the manager, so callers that replace the popup must hand it to the
		// manager first.
		CirclePopCenter circlePopCenter = circleManager.getCirclePopCenter();
		circlePopCenter.setswitchPopHandler(messageSwitchHandler);
		circlePopCenter.init();
	}

	@Override
	public void messageDataChange(Object data) {
		// The adapter's data was changed elsewhere; the cache is rewritten before redrawing so
		// both stay in step.
		cacheMessageList(currentUserInfo.getCurrentIdentity().getId());
		adapter.notifyDataSetChanged();
	}

	/**
	 * True for the all-group feed, a public group or a joined group; otherwise it switches the
	 * manager to the all-group attention feed as a side effect before returning false.
	 */
	private boolean isCurrentGroupJoined() {
		List<String> joined_groups = currentUserInfo.getCurrentIdentity().getJoined_groups();
		if (circleManager.isCurrentTypeAllGroup()) {
			return true;
		}
		GroupPO group = circleManager.getCurrentGroup();
		if (group.isPublic_group()) {
			return true;
		}
		if (joined_groups != null && !joined_groups.isEmpty() && joined_groups.contains(String.valueOf(group.getId()))) {
			return true;
		}
		circleManager.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION);
		GroupPO groupPO = circleManager.getTypeAllGroup();
		circleManager.onGroupupdate(groupPO);
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results of message screens: the "new" mark is cleared, WBSysUtils.messageChange applies
		// the result to the adapter, and the list state and cache are updated.
		if (requestCode == 0 || requestCode == 2 || requestCode == 1
				|| requestCode == 3 || requestCode == REQUEST_POST_ERROR) {
			if (markNewMessage != null) {
				markNewMessage.setNewsMarkItem(false);
			}
			WBSysUtils.messageChange(this, adapter.getMessages(), adapter, requestCode, resultCode, data, circleManager.getCurrentGroup().getId());
			onLoad();
			if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
				return;
			}
			cacheMessageList(currentUserInfo.getCurrentIdentity().getId());
		} else if (requestCode == REQUEST_NEW_GROUP_CODE) {
			// Group creation needs RESULT_OK; the name and chosen contacts come from the result
			// intent, and the contacts may be absent.
			if (resultCode != RESULT_OK) {
				return;
			}
			final CirclePopCenter circlePopCenter = circleManager.getCirclePopCenter();
			if (circlePopCenter != null && circlePopCenter.isShowing()) {
				circlePopCenter.dismiss();
			}
			String groupName = data.getStringExtra("group_name");

			ContactsResult cr = (ContactsResult) data.getSerializableExtra("result_for_choice");
			List<WBPersonPO> users = null;
			if (cr != null) {
				users = cr.getPersonResult();
			}
			// The id list from handleNewGroupUsers may be null when no contacts were chosen.
			new WBGroupService().creatNewGroup(groupName, handleNewGroupUsers(users), new WBViewCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title),
					getResources().getString(R.string.mx_warning_dialog_in_progress)) {
				@Override
				public void success(Object object) {
					circleManager.getOnGroupChangeListener().onGroupChange(null);
					WBSysUtils.toast(MXCircleActivity.this, R.string.mx_message_group_created, Toast.LENGTH_SHORT);

					LayoutInflater inflater = LayoutInflater.from(MXCircleActivity.this);
					CirclePopCenter newCirclePopCenter = null;
					Activity customActivity = MXUIEngine.getInstance().getCircleManager().getCustomActivity();
					if (customActivity != null) {
						newCirclePopCenter = new CirclePopCenter(customActivity,inflater.inflate(R.layout.mx_pop_work_circle, null), LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					} else {
						newCirclePopCenter = new CirclePopCenter(MXCircleActivity.this,inflater.inflate(R.layout.mx_pop_work_circle, null), LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					}

					// A fresh popup is handed to the manager before initMePop, since initMePop
					// installs its handler on the manager's current popup.
					circleManager.onCirclePopCenterChange(newCirclePopCenter);
					initMePop();
				}

				@Override
				public void failure(MXError error) {
					super.failure(error);
				}
			});
		} else if (requestCode == REQUEST_CHANGE_GROUP_CODE) {
			if (resultCode != RESULT_OK) {
				return;
			}   // 不管是修改或者是删除圈子成功后的处理，更新圈子队列
			// Edit or delete of a circle: only a result with need_reload set changes anything
			// here.
			if(data == null){
				return;
			}
			final CirclePopCenter cpcChanged = circleManager.getCirclePopCenter();
			if (cpcChanged != null && cpcChanged.isShowing()) {
				cpcChanged.dismiss();
			}

			boolean needReload = data.getBooleanExtra("need_reload", false);
			if (needReload) {
				int groupId = data.getIntExtra("group_id", -1);
				if (groupId != -1) {
					// A group id of -1 means no group is removed from the identity.
					handleRemoveGroup(groupId);
				}
				Activity customActivity = MXUIEngine.getInstance().getCircleManager().getCustomActivity();
				CirclePopCenter cpcCreated = null;
				if (customActivity != null) {
					cpcCreated = new CirclePopCenter(customActivity,
							LayoutInflater.from(this).inflate(R.layout.mx_pop_work_circle, null), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				} else {
					cpcCreated = new CirclePopCenter(this, LayoutInflater.from(this).inflate(R.layout.mx_pop_work_circle, null), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}
				initMePop();
				// Drops a group the user can no longer see; the lines below then force the
				// all-group feed and reload it in any case.
				isCurrentGroupJoined();
				if (currentUserInfo != null && currentUserInfo.getCurrentIdentity() != null) {
					circleManager.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION);
					GroupPO groupPO = circleManager.getTypeAllGroup();
					circleManager.onGroupupdate(groupPO);
					initMessageList(currentUserInfo.getCurrentIdentity().getId());
				}
				// Runs the local membership filter on the adapter as well, after the reload
				// request is sent.
				refreshCurrentMessages();
			}
		}
	}

	/**
	 * Removes the group id from the identity's joined groups, display groups and each display
	 * category, writes the identity back under its network id and caches the whole user through
	 * MXCacheManager.
	 */
	private void handleRemoveGroup(int groupId) {
		UserIdentity identity = currentUserInfo.getCurrentIdentity();
		List<UserGroupCategory> categories = identity.getDisplayGroupCategories();
		identity.getJoined_groups().remove(String.valueOf(groupId));
		identity.getDisplayGroups().remove(String.valueOf(groupId));
		if (categories != null && !categories.isEmpty()) {
			for (UserGroupCategory category : categories) {
				category.getGroups().remove(String.valueOf(groupId));
			}
			identity.setDisplayGroupCategories(categories);
		}
		Map userIdentityMap = currentUserInfo.getIdentityMap();
		userIdentityMap.put(String.valueOf(identity.getNetwork_id()), identity);
		MXCacheManager.getInstance().cacheUser(currentUserInfo);
	}

	/**
	 * 处理群聊新建聊天逻辑
	 */
	private String handleNewGroupUsers(List<WBPersonPO> groupUsers) {
		// Returns null for a null or empty selection.
		if (groupUsers == null || groupUsers.isEmpty()) {
			return null;
		}
		// With exactly two people, the current user is dropped from the passed list itself,
		// leaving the other member alone, e.g. ids 42 (self) and 9 give "9".
		if (groupUsers.size() == 2) {
			if (groupUsers.get(0).getId() == currentUserInfo.getCurrentIdentity().getId()) {
				groupUsers.remove(0);
			} else if (groupUsers.get(1).getId() == currentUserInfo.getCurrentIdentity().getId()) {
				groupUsers.remove(1);
			}
		}

		StringBuffer sb = new StringBuffer();

		for (WBPersonPO person : groupUsers) {
			sb.append(person.getId());
			sb.append(",");
		}

		String ids = sb.toString();
		// Cuts the trailing comma, e.g. 5, 42 and 9 build "5,42,9," and return "5,42,9".
		if (ids.indexOf(",") != -1) {
			ids = ids.substring(0, ids.length() - 1);
		}
		return ids;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-attaches to the manager, undoing onPause, and installs a network switch listener that
		// reloads the feed.
		if (circleManager != null) {
			circleManager.setActivity(this);
			circleManager.setNetworkSwitchListener(new MXUIEngine.NetworkSwitchListener() {
				@Override
				public void switchNetwork(int networkId) {
					netWorkChange(networkId);
				}
			});
			circleManager.getOnGroupChangeListener().onGroupChange(null);
		}
		currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
		if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
			return;
		}
		// A changed network id reloads the all-group feed unless the single-circle config is on;
		// netWorkChange reads the new id from the cached user.
		if (currentNetId != currentUserInfo.getCurrentIdentity().getNetwork_id()) {
			if (!ResourceUtil.getConfBoolean(this, "mx_show_single_circle", false)) {
				netWorkChange(currentNetId);
			}
		}
		GroupPO groupPO = circleManager.getSwitchGroup();
		// A pending switch group that already is the current group is left set and nothing
		// reloads; any other one is consumed and loaded. Either way onResume stops here.
		if (groupPO != null) {
			GroupPO currentGroup = circleManager.getCurrentGroup();
			if (currentGroup != null && groupPO.getId() == currentGroup.getId()) {
			} else {
				circleManager.setSwitchGroup(null);
				circleManager.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST);
				circleManager.onGroupupdate(groupPO);
				initMessageList(currentUserInfo.getCurrentIdentity().getId());
			}
			return;
		}
		boolean didHaveCircleFrontgroundNotificationMark = MXPreferenceEngine.getInstance(this).checkCircleTotalUnreadMark(String.valueOf(currentUserInfo.getCurrentIdentity().getId()));
		boolean refreshMark = MXContext.getInstance().checkCircleRefreshMark();
		// Refreshes when both the unread mark and the refresh mark are set, or when the current
		// group is no longer accessible, in which case isCurrentGroupJoined has already switched
		// to the all-group feed.
		if ((didHaveCircleFrontgroundNotificationMark && refreshMark) || !isCurrentGroupJoined()) {
			xlist.setSelection(0);
			onRefresh();
			MXContext.getInstance().clearCircleRefreshMark();
		} else {
			circleManager.isCurrentTypeAllGroup();
		}
	}

	@Override
	protected void onPause() {
		// Detaches from the manager and removes the network listener; onResume installs both
		// again.
		if (circleManager != null) {
			circleManager.clearActivity();
			circleManager.setNetworkSwitchListener(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate.
		if (refreshBroadcastReceiver != null) {
			unregisterReceiver(refreshBroadcastReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void messageRemoved(final MessagePO message) {
		// Deletion waits for confirmation in the bottom dialog; the service call only runs from
		// its data-changed callback.
		popMenu = new DeleteBottomDialog(this);
		popMenu.setDataChangedListener(new DeleteBottomDialog.DataChangedListener() {
			@Override
			public void updateDataAfterChange() {
				messageService.deleteMessage(message.getMessageItemPO().getId(), new WBViewCallBack(MXCircleActivity.this, true, getString(R.string.mx_warning_dialog_title),
						getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object object) {
						ArrayList<MessagePO> currentMessageList = adapter.getMessages();
						// Items that share the deleted message keep their place but have their
						// plain and rich body replaced by the deleted notice.
						for (int i = 0; i < currentMessageList.size(); i++) {
							MessagePO messagePO = currentMessageList.get(i);
							MessageItemPO messageItemPO = messagePO.getSharedMessagePO();
							if (messageItemPO != null) {
								if (messageItemPO.getId() == message.getMessageItemPO().getId()) {
									messageItemPO.getBody().setPlain(getString(R.string.mx_warnning_message_have_been_deleted));
									messageItemPO.getBody().setRich(getString(R.string.mx_warnning_message_have_been_deleted));
								}
							}
						}
						adapter.remove(message);
						cacheMessageList(MXCircleActivity.this.currentUserInfo.getCurrentIdentity().getId());
						int currentUserId = MXCircleActivity.this.currentUserInfo.getCurrentIdentity().getId();
						// The cache entry for the message's own group is also edited: the first
						// cached item from that group is removed and the list is stored back.
						String cacheKey = currentUserId + "group" + message.getMessageItemPO().getGroup_id();
						List<MessagePO> list = MXCacheManager.getInstance().cachedMessageList(cacheKey);
						if (list != null && list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
								if (message.getGroupPO().getId() == list.get(i).getGroupPO().getId()) {
									list.remove(i);
									break;
								}
							}
							MXCacheManager.getInstance().cacheMessageList(cacheKey, list);
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
					}
				});
			}
		});
		if (!popMenu.isShowing()) {
			popMenu.show();
		}
	}

	@Override
	public void messageReplyRemoved(final MessagePO message, final MessagePO reply) {
		// Replies are deleted without a confirmation dialog.
		messageService.deleteMessage(reply.getMessageItemPO().getId(), new WBViewCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title),
				getResources().getString(R.string.mx_warning_dialog_in_progress)) {
			@Override
			public void success(Object object) {
				message.getReplyList().remove(reply);
				WBThreadStatusPO thread_status_po = message.getThreadVO().getStats();
				int updates = thread_status_po.getUpdates();
				// The thread's update count is lowered by one and clamped at zero, so 0 stays 0.
				if (updates - 1 >= 0) {
					thread_status_po.setUpdates(updates - 1);
				} else {
					thread_status_po.setUpdates(0);
				}
				cacheMessageList(MXCircleActivity.this.currentUserInfo.getCurrentIdentity().getId());
				adapter.notifyDataSetChanged();
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
			}
		});
	}

	@Override
	public void onMessageAttachClick(WBNormalMessageAttachmentPO attachmentPO, final int index, final int type) {
		// Without READ_PHONE_STATE, permission is asked through the parent activity with request
		// code 2, and only when there is a parent; this click then shows nothing.
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request read phone state permissions
            if (getParent() != null){
                getParent().requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        2);
            }
        }else{
            AttachClickPopMenu downloadDialog = new AttachClickPopMenu(MXCircleActivity.this, attachmentPO, index, type);
            if (!downloadDialog.isShowing()) {
                // The popup sits at the bottom, raised by the soft buttons bar height.
                downloadDialog.showAtLocation(xlist, Gravity.BOTTOM, 0, WBSysUtils.getSoftButtonsBarSizePort(MXCircleActivity.this));
            }
        }
	}

	@Override
	public void onScrollTo(MessagePO message) {
		if (xlist == null || adapter == null) {
			return;
		}
		ArrayList<MessagePO> messages = adapter.getMessages();
		if (messages.isEmpty()) {
			return;
		}
		int index = messages.indexOf(message);
		if (index == -1) {
			return;
		}
		// The adapter index is shifted by one before it is compared with the list's first visible
		// position.
		index = index + 1;
		// Only when that row is first visible and partly scrolled above the top is it snapped so
		// its top is in view.
		if ((xlist.getFirstVisiblePosition() == index) && (xlist.getChildAt(0).getTop() < 0)) {
			xlist.setSelection(index);
		}
	}

	@Override
	public void messageShare(final MessagePO message) {
		// A new share dialog is built for every call, with a CircleShareSender for this message as
		// its data listener.
		sharePopMenu = new ShareBottomDialog(this);
		CircleShareSender sender = new CircleShareSender(this, message);
		sharePopMenu.setShareDataListener(sender);
		if (!sharePopMenu.isShowing()) {
			sharePopMenu.show();
		}
	}

	@Override
	public void messageMoreOption(final MessagePO message) {
		// The option dialog gets an event listener that knows the message, the topic mode and this
		// activity as change listener.
		optionPopMenu = new MessageOptionBottomDialog(this, message, new CircleMessageEventListener(this, isConversationTopics(), message, this));
		if (!optionPopMenu.isShowing()) {
			optionPopMenu.show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one.
		setIntent(intent);
	}

	/**
	 * The argument is not read; the network id comes from the cached user, and the feed resets to
	 * the all-group attention list before the popup handler and list are reloaded.
	 */
	protected void netWorkChange(int networkId) {
		currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
		if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
			return;
		}
		currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();
		circleManager.setCurrentMessageQueryType(MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION);
		GroupPO groupPO = circleManager.getTypeAllGroup();
		circleManager.onGroupupdate(groupPO);
		initMePop();

		initMessageList(currentUserInfo.getCurrentIdentity().getId());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SpannableTextView.SpannableTextViewContextMenuInfo info = null;
		// Item 0 of group 0 copies the link text of the pressed SpannableTextView; item 1 forwards
		// to the manager's reply delete listener when one is set.
		if (item.getGroupId() == 0) {
			if (item.getItemId() == 0) {
				info = (SpannableTextView.SpannableTextViewContextMenuInfo) item.getMenuInfo();
				String text = info.targetView.getLinkPlainText();
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboardManager.setText(text);
				WBSysUtils.toast(this, getString(R.string.mx_toast_have_copy_to_clipboard), Toast.LENGTH_SHORT);
			} else if (item.getItemId() == 1) {
				CircleManager.ReplyMessageDeleteListener replyMessageDeleteListener = MXUIEngine.getInstance().getCircleManager().getReplyMessageDeleteListener();
				if (replyMessageDeleteListener != null) {
					replyMessageDeleteListener.onDelete();
				}
			}
		}
		// Returning false lets normal context menu processing go on after this handler.
		return false;
	}



	/*************************提供接口**********************/
	public void goneOnScreen() {
		// Runs the onPause steps directly, detaching from the manager.
		onPause();
	}

	public void invisibleOnScreen() {
		// Runs the onResume steps directly, including the reload checks.
		onResume();
	}


	public void fakeOnActivityResult(int requestCode, int resultCode, Intent intent) {
		// Forwards to onActivityResult so results can be delivered from outside the activity.
		onActivityResult(requestCode, resultCode, intent);
	}

	public int getConversationId(){
		// -1 here; only read on paths taken when isConversationTopics returns true.
		return -1;
	}

	public boolean isConversationTopics(){
		// False here, so every topic-mode branch in this class is inactive unless this method
		// returns true.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		long timeClick = System.currentTimeMillis();
		// Changes less than a second apart are ignored, e.g. a second change 400 ms after the
		// first skips the popup resize.
		if ((timeClick - lastTimeClick) < 1 * 1000) {
			return;
		}
		lastTimeClick = timeClick;
		CirclePopCenter popCenter = circleManager.getCirclePopCenter();
		if (popCenter != null) {
			popCenter.resetAllGroupHeight(this);
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        // While WRITE_EXTERNAL_STORAGE is not granted, each start asks again through the parent
        // activity with request code 2001, and only when a parent exists.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request write external storage permissions
            if (getParent() != null) {
                getParent().requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2001);
            }
        }
    }
}

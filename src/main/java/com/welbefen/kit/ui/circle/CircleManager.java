/*
 * Holds the state behind a work-circle screen: the shown group, a pending switch group, the
 * message query mode, pop-center data, the hosting activity and a set of listener callbacks. The
 * compose methods pick a host activity and start a message editor, passing the current group id
 * and whether the user must choose a group. getCurrentGroup and setCurrentMessageQueryType fall
 * back to getTypeAllGroup. That method picks its group from the "mx_show_single_circle" config
 * flag, the assigned message type, or a synthetic group with ALL_GROUP_ID. The feature checks read
 * the current account's ClientSettings from MXCacheManager. setActivity should run before the
 * config-dependent methods, because applicationContext is only set there.
 */
package com.welbefen.kit.ui.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.CirclePopCenter;
import com.welbefen.kit.api.bean.MXCircleGroup;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.circle.MessageType;
import com.welbefen.kit.internal.circle.NewMessageActionActivity;
import com.welbefen.kit.internal.circle.NewMessagePollActivity;
import com.welbefen.kit.internal.circle.NewMessageTaskActivity;
import com.welbefen.kit.internal.circle.NewMessageTextActivity;
import com.welbefen.kit.internal.circle.NewMessageTopicActivity;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircleManager {

	/**
	 * Circle screen set by setActivity and nulled by clearActivity; the launch methods prefer it
	 * over the caller's activity unless customActivity is set.
	 */
	private MXCircleActivity mCircleActivity;

	/**
	 * Group whose messages are shown; replaced by onGroupupdate, by setCurrentMessageQueryType
	 * with MY_ATTENTION, or lazily by getCurrentGroup.
	 */
	private GroupPO currentGroup;

	private CirclePopCenter circlePopCenter;

	/**
	 * Id of the synthetic "all" group built in getTypeAllGroup; isCurrentTypeAllGroup compares
	 * against it.
	 */
	public static int ALL_GROUP_ID = -1;

	private OnGroupChangeListener onGroupChangeListener;

	private OnCirclePopCenterUpdateListener onCirclePopCenterUpdateListener;

	/**
	 * Starts in MY_ATTENTION mode, so isNeedGroupSelect returns true until
	 * setCurrentMessageQueryType changes the mode.
	 */
	private MessageQueryType currentMessageQueryType = MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION;

	private GroupPO typeAllGroup;

	/**
	 * Pending group to move to, written by switchToGroup and read by package code through
	 * getSwitchGroup.
	 */
	private GroupPO switchGroup;

	private View headerView;

	/**
	 * Captured in setActivity and kept after clearActivity; while it is null, the single-circle
	 * flag and the localized group names are not consulted.
	 */
	private Context applicationContext;

	/**
	 * When set, this activity hosts every launched editor, ahead of both mCircleActivity and the
	 * activity passed by the caller.
	 */
	private Activity customActivity;

	private ReplyMessageDeleteListener replyMessageDeleteListener;

	private OnUserCircleEventListenner userCircleEventListenner;

	private HomeScreenBackListener backListener;

	private OnSearchClickListener searchClickListener;
	
	private MXUIEngine.NetworkSwitchListener networkSwitchListener;
	
	private ClientSettings clientSettings;

	void setNetworkSwitchListener(MXUIEngine.NetworkSwitchListener networkSwitchListener) {
		this.networkSwitchListener = networkSwitchListener;
	}
	
	public ReplyMessageDeleteListener getReplyMessageDeleteListener() {
		return replyMessageDeleteListener;
	}

	public void setReplyMessageDeleteListener(ReplyMessageDeleteListener replyMessageDeleteListener) {
		this.replyMessageDeleteListener = replyMessageDeleteListener;
	}

	public OnUserCircleEventListenner getUserCircleEventListenner() {
		return userCircleEventListenner;
	}

	public void setUserCircleEventListenner(OnUserCircleEventListenner userCircleEventListenner) {
		this.userCircleEventListenner = userCircleEventListenner;
	}

	public HomeScreenBackListener getBackListener() {
		return backListener;
	}

	public void setBackListener(HomeScreenBackListener backListener) {
		this.backListener = backListener;
	}

	/**
	 * Clears the pending group first, so an id the current identity does not know leaves
	 * switchGroup null rather than keeping an earlier target.
	 */
	public void switchToGroup(int groupId) {
		switchGroup = null;
		GroupPO currentGroup = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getCurrentGroup(groupId);
		if (currentGroup != null) {
			setSwitchGroup(currentGroup);
		}
	}

	public View getHeaderView() {
		return headerView;
	}

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	/**
	 * The application context is copied only for a non-null activity, so passing null keeps the
	 * earlier context.
	 */
	void setActivity(MXCircleActivity mCircleActivity) {
		if (mCircleActivity != null) {
			applicationContext = mCircleActivity.getApplicationContext();
		}
		this.mCircleActivity = mCircleActivity;
	}

	public Activity getActivity() {
		return this.mCircleActivity;
	}

	/**
	 * Only the activity reference is dropped; applicationContext stays available to the config
	 * checks.
	 */
	void clearActivity() {
		this.mCircleActivity = null;
	}

	public void setOnGroupChangeListener(OnGroupChangeListener onGroupChangeListener) {
		this.onGroupChangeListener = onGroupChangeListener;
	}

	public OnGroupChangeListener getOnGroupChangeListener() {
		return onGroupChangeListener;
	}

	
	/**
	 * Host choice: customActivity if set, else the circle activity, else the caller's activity.
	 * is_need_send_contact is true only in MY_ATTENTION mode. getCurrentGroup may lazily build the
	 * fallback group before its id is read. createTask, setupActivity and poll follow the same
	 * pattern with other editors, all with request code 0.
	 */
	public void startSendText(Activity activity,String title) {
		if(customActivity == null){
			activity = mCircleActivity != null? mCircleActivity:activity;
		}else{
			activity = customActivity;
		}
		Intent intent = new Intent(activity, NewMessageTextActivity.class);
		intent.putExtra("is_need_send_contact", isNeedGroupSelect());
		intent.putExtra("selected_group_id", getCurrentGroup().getId());
		intent.putExtra("SELECTED_ITEM_NAME", title);
		activity.startActivityForResult(intent, 0);
	}

	
	/**
	 * Same host choice and extras as startSendText, opening the task editor.
	 */
	public void createTask(Activity activity,String title) {
		if(customActivity == null){
			activity = mCircleActivity != null?mCircleActivity:activity;
		}else{
			activity = customActivity;
		}
		Intent intent = new Intent(activity, NewMessageTaskActivity.class);
		intent.putExtra("is_need_send_contact", isNeedGroupSelect());
		intent.putExtra("selected_group_id", getCurrentGroup().getId());
		intent.putExtra("SELECTED_ITEM_NAME", title);
		activity.startActivityForResult(intent, 0);
	}

	
	/**
	 * Same host choice and extras as startSendText, opening the action editor.
	 */
	public void setupActivity(Activity activity,String title) {
		if(customActivity == null){
			activity = mCircleActivity != null?mCircleActivity:activity;
		}else{
			activity = customActivity;
		}
		Intent intent = new Intent(activity, NewMessageActionActivity.class);
		intent.putExtra("is_need_send_contact", isNeedGroupSelect());
		intent.putExtra("selected_group_id", getCurrentGroup().getId());
		intent.putExtra("SELECTED_ITEM_NAME", title);
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * Same host choice and extras as startSendText, opening the poll editor.
	 */
	public void poll(Activity activity,String title) {
		if(customActivity == null){
			activity = mCircleActivity != null?mCircleActivity:activity;
		}else{
			activity = customActivity;
		}
		Intent intent = new Intent(activity, NewMessagePollActivity.class);
		intent.putExtra("is_need_send_contact", isNeedGroupSelect());
		intent.putExtra("selected_group_id", getCurrentGroup().getId());
		intent.putExtra("SELECTED_ITEM_NAME", title);
		activity.startActivityForResult(intent, 0);
	}
	
	/**
	 * Unlike the other editors, this one sends no group id, forces contact selection off and flags
	 * topic creation. Request code 9996 lets the host's onActivityResult tell this result apart
	 * from the 0 used elsewhere.
	 */
	public void startATopic(Activity activity,String title){
		if(customActivity == null){
			activity = mCircleActivity != null? mCircleActivity:activity;
		}else{
			activity = customActivity;
		}
		Intent intent = new Intent(activity, NewMessageTopicActivity.class);
		intent.putExtra("is_conversation_create_a_topic", true);
		intent.putExtra("is_need_send_contact", false);
		intent.putExtra("SELECTED_ITEM_NAME", title);
		activity.startActivityForResult(intent, 9996);
	}
	
	/**
	 * Forwards to the listener given through setNetworkSwitchListener; does nothing when none is
	 * set.
	 */
	public void switchNetwork(int networkType){
		if(networkSwitchListener!=null){
			networkSwitchListener.switchNetwork(networkType);
		}
	}

	/**
	 * Always asks for contact selection and sets unReadRefresh. The item name is read from the
	 * caller's activity, not the chosen host, so activity must be non-null even when a custom
	 * activity is set.
	 */
	public void shareToCircle(Activity activity) {
		Activity targetActivity;
		if (customActivity == null) {
			targetActivity = mCircleActivity != null ? mCircleActivity : activity;
		} else {
			targetActivity = customActivity;
		}
		Intent intent = new Intent(targetActivity, NewMessageTextActivity.class);
		intent.putExtra("is_need_send_contact", true);
		intent.putExtra("SELECTED_ITEM_NAME", activity.getString(R.string.mx_top_right_circle_message));
		intent.putExtra("unReadRefresh", true);
		targetActivity.startActivityForResult(intent, 0);
	}

	public CirclePopCenter getCirclePopCenter() {
		return circlePopCenter;
	}

	public void setCustomActivity(Activity customActivity) {
		this.customActivity = customActivity;
	}

	public Activity getCustomActivity() {
		return customActivity;
	}

	/**
	 * Records group as current and publishes an MXCircleGroup to the listener. Posting is
	 * unlimited unless the group has limit_post and the identity id, as a decimal string, is
	 * absent from can_post_user_ids. Example: for identity 42, a list of ["7","42"] gives true and
	 * ["7"] gives false. Name, id and type are read unconditionally, so group must be non-null.
	 */
	void onGroupupdate(GroupPO group) {

		this.currentGroup = group;

		MXCircleGroup updateGroup = new MXCircleGroup();

		if (group != null && group.isLimit_post()) {
			String identityId = Integer.toString(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId());
			if (group.getCan_post_user_ids().contains(identityId)) {
				updateGroup.setIsUnLimitPost(true);
			} else {
				updateGroup.setIsUnLimitPost(false);
			}
		} else {
			updateGroup.setIsUnLimitPost(true);
		}
		updateGroup.setName(group.getName());
		updateGroup.setGroupId(group.getId());
		updateGroup.setType(group.getGroup_type());
		if (onGroupChangeListener != null) {
			onGroupChangeListener.onGroupChange(updateGroup);
		}

	}

	GroupPO getSwitchGroup() {
		return switchGroup;
	}

	void setSwitchGroup(GroupPO aswitchGroup) {
		switchGroup = aswitchGroup;
	}

	/**
	 * Branches in order. With the single-circle flag, it returns the joined group found by
	 * getTypeAllMembersGroup, which can be null. With an assigned message type, it returns
	 * currentGroup unchanged. Otherwise it builds a group with ALL_GROUP_ID and a localized name,
	 * left unnamed without a context. Each call replaces typeAllGroup.
	 */
	GroupPO getTypeAllGroup() {
		typeAllGroup = new GroupPO();
		if (applicationContext != null && ResourceUtil.getConfBoolean(applicationContext, "mx_show_single_circle", false)) {
			typeAllGroup = getTypeAllMembersGroup();
		} else if (messageType != null) {
			return this.typeAllGroup = currentGroup;
		} else {
			typeAllGroup = new GroupPO();
			typeAllGroup.setId(ALL_GROUP_ID);
			if (applicationContext != null) {
				typeAllGroup.setName(applicationContext.getString(R.string.mx_work_circle_group_all));
			}
		}
		return typeAllGroup;
	}

	/**
	 * Walks the joined group ids in order, skips ids missing from the cache, and returns the first
	 * group whose name equals either localized string. It returns null when there is no account,
	 * identity or match. It uses applicationContext, so setActivity must have run first.
	 */
	public GroupPO getTypeAllMembersGroup() {
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			List<String> navGroupIds = myAccount.getCurrentIdentity().getJoined_groups();
			HashMap<String, GroupPO> groupsMap = MXCacheManager.getInstance().cachedGroups();
			for (String groupId : navGroupIds) {
				GroupPO group = groupsMap.get(groupId);
				if (group != null) {
					// The cached GroupPO is renamed in place, so later readers of the cache see
					// the new name. Only the first joined group with the matching name is
					// returned. After the rename that group still matches by its new name on a later
					// call.
					if (group.getName().equals(applicationContext.getResources().getString(R.string.circle_all_members))
							|| group.getName().equals(applicationContext.getResources().getString(R.string.mx_work_circles))) {
						group.setName(applicationContext.getResources().getString(R.string.mx_work_circles));
						return group;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 处理多圈切换为单圈显示
	 */
	private List<GroupPO> getGroupExceptAll() {
		// Collects the cached joined groups that are not main, in joined order; the list is empty
		// when there is no account or identity.
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		List<GroupPO> list = new ArrayList<GroupPO>();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			List<String> navGroupIds = myAccount.getCurrentIdentity().getJoined_groups();
			HashMap<String, GroupPO> groupsMap = MXCacheManager.getInstance().cachedGroups();
			for (String groupId : navGroupIds) {
				GroupPO group = groupsMap.get(groupId);
				if (group != null && !group.isMain()) {
					list.add(group);
				}
			}
		}
		return list;
	}

	/**
	 * 多圈到单圈的跳转
	 */
	public void switchToOnlyCircle() {
		// The first non-main group has its group name hidden and is written back to the cache
		// before it becomes the pending switch target via switchToGroup.
		List<GroupPO> navGroup = getGroupExceptAll();
		if(navGroup != null && navGroup.size() > 0){
			GroupPO g = navGroup.get(0);
			if(g != null){
				g.setShowGroupName(false);
				MXCacheManager.getInstance().cacheGroup(g);
				switchToGroup(g.getId());
			}
		}else{
			// 没有虚拟分组直接切换到全部分组
			setAssignMessageTypeOfCircle(null);
		}
	}
	
	/**
	 * Lazy default: once set, the group stays until onGroupupdate or a MY_ATTENTION query reset
	 * replaces it.
	 */
	GroupPO getCurrentGroup() {
		if (currentGroup == null) {
			currentGroup = getTypeAllGroup();
		}
		return currentGroup;
	}

	/**
	 * Reads the field directly rather than through getCurrentGroup, so a current group must
	 * already exist.
	 */
	boolean isCurrentTypeAllGroup() {
		return currentGroup.getId() == ALL_GROUP_ID;
	}

	void setCirclePopCenter(CirclePopCenter circlePopCenter) {
		this.circlePopCenter = circlePopCenter;
	}

	/**
	 * Stores the new data before notifying, so a listener that calls getCirclePopCenter sees the
	 * update.
	 */
	void onCirclePopCenterChange(CirclePopCenter circlePopCenter) {
		setCirclePopCenter(circlePopCenter);
		if (onCirclePopCenterUpdateListener != null) {
			onCirclePopCenterUpdateListener.onChange(circlePopCenter);
		}

	}

	MessageQueryType getCurrentMessageQueryType() {
		return this.currentMessageQueryType;
	}

	/**
	 * With a context, the single-circle flag or an assigned message type forces GROUP_MESSAGE_LIST
	 * whatever is passed. The reset below tests the argument, not the stored mode. Example: with
	 * the flag on, passing MY_ATTENTION stores GROUP_MESSAGE_LIST, so isNeedGroupSelect is false,
	 * but currentGroup is still reset. Without a context, the argument is stored as given.
	 */
	void setCurrentMessageQueryType(MessageQueryType messageQueryType) {
		if (applicationContext != null && (ResourceUtil.getConfBoolean(applicationContext, "mx_show_single_circle", false) || messageType != null)) {
			this.currentMessageQueryType = MessageQueryType.MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST;
		} else {
			this.currentMessageQueryType = messageQueryType;
		}
		if (messageQueryType == MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION) {
			this.currentGroup = getTypeAllGroup();
		}
	}

	/**
	 * Group selection is asked for only in MY_ATTENTION mode, which the flag or an assigned
	 * message type rules out once a context exists.
	 */
	boolean isNeedGroupSelect() {
		return currentMessageQueryType == MessageQueryType.MESSAGE_QUERY_TYPE_MY_ATTENTION;
	}

	/**
	 * Matches on the thread id of the message item in a linear scan. A msg without an item is
	 * never contained, and list entries without an item are skipped.
	 */
	public boolean containsMessage(ArrayList<MessagePO> list, MessagePO msg) {
		if (msg.getMessageItemPO() == null) {
			return false;
		}
		for (MessagePO msgItem : list) {
			if (msgItem.getMessageItemPO() != null && msgItem.getMessageItemPO().getThread_id() == msg.getMessageItemPO().getThread_id()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first entry whose item has this thread id, or null when none does; entries
	 * without an item are skipped.
	 */
	public MessagePO getMessageByThreadId(ArrayList<MessagePO> list, int threadId) {
		for (MessagePO msgItem : list) {
			if (msgItem.getMessageItemPO() != null && msgItem.getMessageItemPO().getThread_id() == threadId) {
				return msgItem;
			}
		}
		return null;
	}

	/**
	 * Returns the identity's own list, not a copy; the result is null, not empty, when there is no
	 * account, identity or joined group.
	 */
	public List<String> getCurrentUserJoinedGroups() {
		List<String> group_ids = null;
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			UserIdentity identity = myAccount.getCurrentIdentity();
			if (identity != null && identity.getJoined_groups() != null && identity.getJoined_groups().size() > 0) {
				group_ids = identity.getJoined_groups();
			}
		}

		return group_ids;
	}

	/**
	 * Keys each cached joined group by its int id and applies the same posting rule as
	 * onGroupupdate. Ids missing from the cache are skipped, and the map is empty without an
	 * account or identity.
	 */
	public Map<java.lang.Integer, MXCircleGroup> getJoinedGroup() {
		Map<Integer, MXCircleGroup> joinedGroups = new HashMap<Integer, MXCircleGroup>();
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			List<String> navGroupIds = myAccount.getCurrentIdentity().getJoined_groups();
			HashMap<String, GroupPO> groupsMap = MXCacheManager.getInstance().cachedGroups();
			for (String groupId : navGroupIds) {
				GroupPO group = groupsMap.get(groupId);
				if (group != null) {
					MXCircleGroup circleGroup = new MXCircleGroup();
					if (group.isLimit_post()) {
						String identityId = Integer.toString(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId());
						if (group.getCan_post_user_ids().contains(identityId)) {
							circleGroup.setIsUnLimitPost(true);
						} else {
							circleGroup.setIsUnLimitPost(false);
						}
					} else {
						circleGroup.setIsUnLimitPost(true);
					}
					circleGroup.setGroupId(group.getId());
					circleGroup.setName(group.getName());
					circleGroup.setMain(group.isMain());
					circleGroup.setType(group.getGroup_type());
					joinedGroups.put(group.getId(), circleGroup);
				}
			}
		}
		return joinedGroups;
	}

	/**
	 * Posts a text message with the share link and rich text to group_id through WBMessageService.
	 * On success, a refresh broadcast is sent before callback.onSuccess. On failure, the default
	 * failure handling runs before callback.onFail. callback must be non-null.
	 */
	public void shareToCircle(Context context, int group_id, ShareLink shareLink, final String richText, final MXApiCallback callback) {
		// 组装数据
		WBMessageService service = new WBMessageService();
		WBViewCallBack serviceCallback = new WBViewCallBack(context, false, context.getResources().getString(R.string.mx_warning_dialog_title), context
				.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
			@Override
			public void success(Object o) {
				Intent intent = new Intent("com.welbefen.refreshhome");
				mContext.sendBroadcast(intent);
				callback.onSuccess();
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				callback.onFail(error);
			}
		};
		// 调度接口
		service.createTextMessage(group_id, null, shareLink, richText, null, null, serviceCallback);
	}

	/**
	 * Settings are looked up by account id; false is returned when there is no current user,
	 * identity or cached settings. The following feature checks repeat this lookup for their own
	 * flags.
	 */
	public boolean isCreateGroupActionEnabled() {
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			int account_id = myAccount.getAccount_id();
			ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(account_id);
			if(clientSettings == null){
				return false;
			}
			return clientSettings.isCreate_group_action();
		}
		return false;
	}
	
	/**
	 * Topic creation is off unless the account's settings allow it.
	 */
	public boolean isAllowCreateTopicEnabled() {
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			int account_id = myAccount.getAccount_id();
			ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(account_id);
			if(clientSettings == null){
				return false;
			}
			return clientSettings.isAllow_create_topic();
		}
		return false;
	}
	
	/**
	 * Adding topics by others is off unless the account's settings allow it.
	 */
	public boolean isAllowOthersAddTopicEnabled() {
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			int account_id = myAccount.getAccount_id();
			ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(account_id);
			if(clientSettings == null){
				return false;
			}
			return clientSettings.isAllow_others_add_topic();
		}
		return false;
	}
	
	/**
	 * The share button is hidden unless the account's settings enable it.
	 */
	public boolean isShowShareIcon() {
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			int account_id = myAccount.getAccount_id();
			ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(account_id);
			if(clientSettings == null){
				return false;
			}
			return clientSettings.isShow_button_share();
		}
		return false;
	}
	public boolean isShowTopicIcon() {
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			int account_id = myAccount.getAccount_id();
			ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(account_id);
			if(clientSettings == null){
				return false;
			}
			return clientSettings.isShow_button_topic();
		}
		return false;
	}
	
	/**
	 * The report button is hidden unless the account's settings enable it.
	 */
	public boolean isShowReportIcon() {
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			int account_id = myAccount.getAccount_id();
			ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(account_id);
			if(clientSettings == null){
				return false;
			}
			return clientSettings.isShow_button_report();
		}
		return false;
	}
	
	/**
	 * Same lookup; reads whether reported content stays displayed.
	 */
	public boolean isDisplayReported() {
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			int account_id = myAccount.getAccount_id();
			ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(account_id);
			if(clientSettings == null){
				return false;
			}
			return clientSettings.isDisplay_after_reported();
		}
		return false;
	}
	
	public boolean isShowGroupAllowAtAll() {
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			int account_id = myAccount.getAccount_id();
			ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(account_id);
			if(clientSettings == null){
				return false;
			}
			return clientSettings.isPrivate_group_allow_at_all();
		}
		return false;
	}

	public void setSearchClickListener(OnSearchClickListener searchClickListener) {
		this.searchClickListener = searchClickListener;
	}

	public OnSearchClickListener getSearchClickListener() {
		return searchClickListener;
	}

	/**
	 * Returns -1 when there is no user, identity or settings, so callers can tell "unknown" from a
	 * configured limit.
	 */
	public int getMaxCircleWords(){
		UserAccount myAccount = MXCacheManager.getInstance().getCurrentUser();
		if (myAccount != null && myAccount.getCurrentIdentity() != null) {
			int account_id = myAccount.getAccount_id();
			ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(account_id);
			if(clientSettings == null){
				return -1;
			}
			return clientSettings.getMax_circle_words();
		}
		return -1;
	}
	/**
	 * When non-null, getTypeAllGroup keeps currentGroup and, with a context,
	 * setCurrentMessageQueryType forces the group message list.
	 */
	private MessageType messageType = null;

	public void setAssignMessageTypeOfCircle(MessageType messageType) {
		this.messageType = messageType;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public interface OnCirclePopCenterUpdateListener {

		void onChange(CirclePopCenter updateCirclePopCenter);

	}

	/**
	 * Receives the MXCircleGroup that onGroupupdate builds from each new current group.
	 */
	public interface OnGroupChangeListener {

		void onGroupChange(MXCircleGroup group);

	}

	public interface OnSearchClickListener {
		void onSearchClick();
	}

	public interface OnUserCircleEventListenner {
		void onUserEvent(String idString, String clicString, String htmlString);
	}

	public interface HomeScreenBackListener {
		/**
		 * 触发事件
		 * 
		 * @return 返回true 那么不会关闭页面,返回false,那么会关闭页面
		 */
		boolean onBack(Context context);
	}

	public interface ReplyMessageDeleteListener {
		void onDelete();
	}

}

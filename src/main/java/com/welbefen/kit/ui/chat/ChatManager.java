/*
 * Holds the chat feature's shared hooks and the helpers that keep the local conversation store in
 * step with the chat list. Host code registers listener objects and views in single slots or
 * lists, and chat screens read them back when they need a callback. Conversation helpers read and
 * write rows through DBStoreHelper for the cached current user, then set the refresh mark in
 * MXContext and ask ChatController to redraw the list. Outgoing messages follow one path: build a
 * ConversationMessage, insert it locally, update the conversation's last message, add it to
 * ConversationMessageCache when that conversation is open, then hand it to
 * ConversationMessageSender. queryConversationList fills orgConversationList and
 * conversationCatalogMap, so getCatalogConversations and the no-user branch of
 * getOrgConversationList return data from the last such call. updateCallMessage stores the
 * resolved conversation in mConversation before sendChatVideoMessage reads it.
 */
package com.welbefen.kit.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.ChatConversation;
import com.welbefen.kit.api.bean.CustomConversationCreater;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXLocationData;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.bean.ClientSettings;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.LocationInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.bean.WBNetWorkPreferences;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationCatalog;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.GetPYUntl;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.ConversationSecretActivity;
import com.welbefen.kit.internal.im.assist.ConversationMessageHelper;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.plugin.android.dignostic.DiagnosticActivity;
import com.welbefen.kit.plugin.web.model.MXConversation;
import com.welbefen.kit.plugin.web.model.MXMessage;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instance used elsewhere is reached through MXUIEngine.getInstance().getChatManager(). None
 * of its fields or collections is synchronized.
 */
public class ChatManager {

    public static final String ACTION_REFRESH_CHAT_LIST = "com.welbefen.action.conversationList.refresh";

    public interface OnSystemSettingAudioInCallModeListener {

        public void playVoiceMode(boolean isOpen);
    }

    public interface LocationMessageScreenShotListener {

        void onFinish(String path);
    }

    public interface CloseSecretChatListener {

        void closeSecretChat();

    }

    public interface setMapAdapter {

        void setAdapter();
    }

    /**
     * A pluggable map provider for location messages. It is stored with setLocationMessageAdapter
     * or supplied on demand by a LocationMapAdapterLisener. The create, resume, pause, destroy and
     * save-instance methods let the host screen forward its lifecycle to the map view.
     * getScreenShot reports the saved image path through the given listener rather than returning
     * it.
     */
    public interface LocationMessageAdapter {

        /**
         * Returns candidate locations matching the typed address text.
         */
        List<MXLocationData> onInputDataChange(String address);

        void addMarker(double latitude, double longitude);

        View getMapView(final Context context, final Bundle savedInstanceState, final DiagnosticActivity.TestMapResultCallBack callBack);

        void onMapCreate();

        void onMapResume();

        void onMapPause();

        void onMapDestroy();

        void onMapSaveInstance(Bundle bundle);

        void getScreenShot(LocationMessageScreenShotListener listener);
    }

    public interface LocationMapAdapterLisener {

        LocationMessageAdapter getAdapter();
    }

    public interface OnlineStatusChangeListener {

        void muteNewMessageNotification(boolean mute);
    }

    /**
     * Called while a chat screen is set up. The listener can add header content, and it can return
     * an MXChatMessageInterceptor for the message adapter.
     */
    public interface ChatStatesChangeListener {

        public void onInitHeaderView(Context context, ChatConversation chat, ChatController controller);

        public MXChatMessageInterceptor onInitMessageAdapter(Context context, ChatConversation chat);
    }

    public interface OnChatFinishListener {

        public void onBackToChatRoot(Context ctx);

    }

    public interface OnChatUpdateListener {

        public void onChatUpdate(Context context);
    }

    public interface HomeScreenBackListener {

        /**
         * Returns a boolean so the host can report whether it handled the back action.
         */
        public boolean onBack(Context context);
    }

    public interface ShareListener {

        public void onSuccess();
    }

    public interface OnSecretClickListener {

        public void onChatHeaderSecretClick();
    }

    public interface OnChatListRefreshListener {

        public void onChatListRefresh();
    }

    public interface OnHistoryMessageSyncListener {

        public void onSyncStart();

        public void onSyncComplete();
    }

    public interface OnMailUnreadCountChangedListener {

        public void onMailUnreadCountChanged(int unreadCount);
    }

    public interface OnMailUnReadNumListener {

        public void handleUnReadNum(int num);
    }

    public interface OnArticleMessageClickLstener {

        /**
         * The boolean result lets the host say whether it consumed the article click.
         */
        public boolean onClick(String messageId, String title, String digest);
    }

    public interface ExitVideoConferenceListener {

        public void exitVideoConference(int conversationID, String conferenceID, String identifier, boolean isHost);
    }



    public interface ChatItemNotifier {

        void refreshChatUnReadCount(int unReadCount);
    }

    public interface CustomConversationClickListener {

        void onClick(Context context, String customKey);
    }

    public interface ChatMessageValidateListener {

        public boolean isMessageValidate(MXMessage mxMessage);
    }

    /**
     * isNotifyMessageValidToDisplay treats each registered listener as a veto. A single false from
     * any listener suppresses the notification.
     */
    public interface OnNotifyMessageArriveListener {

        public boolean isNotifyMessageValid(Context context, int conversationid);

    }

    public interface OnHeaderDisplayListener {

        public View getView(MXConversation mxConversation);
    }

    public interface OnArbitrarilySelectLocationListener {

        void onSelectLocation(LocationInfo info);

        void onPositioningFailure();
    }

    public interface OnMapListItemClickListener {

        public void onMapItemClick(double latitude, double longitude, boolean list_need_reset_from_server);

        public void onPageNumerChangeListener(int pageNum);
    }

    public interface OnMapAdapterRefreshListener {

        public void beforeAdapterRefreshed(boolean isNeedRefreshOverwrite);

        public void onAdapterRefreshed(List<MXLocationData> locData, int pageNum);

        public void onInputAdapterRefreshed(List<MXLocationData> sLocData);
    }

    public interface OnSearchClickListener {

        public void onSearchClick();
    }

    /**
     * A plain flag kept for callers through isContainsCircleTag and setContainsCircleTag. Nothing
     * else in this class reads it.
     */
    private boolean bottomContainsCircleTag   = false;

    /**
     * When set, startNewChat prefers this activity over mChatActivity as the screen that launches
     * the contact picker. The getter and setter log each access under the ChatActivity tag.
     */
    private MXChatActivity hardcodeChatActivity;

    /**
     * Receives unread-count refreshes from notifyChatItem. addChatItemNotifierListener
     * deduplicates entries by equals.
     */
    private List<ChatItemNotifier> chatItemNotifierListeners = new ArrayList<ChatItemNotifier>();

    public boolean isContainsCircleTag() {

        return bottomContainsCircleTag;
    }

    public void setContainsCircleTag(boolean containsCircleTag) {

        this.bottomContainsCircleTag = containsCircleTag;
    }

    public MXChatActivity getHardcodeChatActivity() {

        MXLog.i("ChatActivity", "[getHardcodeChatActivity]hardcodeChatActivity:" + hardcodeChatActivity);
        return hardcodeChatActivity;
    }

    public void setHardcodeChatActivity(MXChatActivity hardcodeChatActivity) {

        MXLog.i("ChatActivity", "[setHardcodeChatActivity]setHardcodeChatActivity:" + hardcodeChatActivity);
        this.hardcodeChatActivity = hardcodeChatActivity;
    }

    public void clearHardcodeChatActivity() {

        MXLog.i("ChatActivity", "[clearHardcodeChatActivity]clearHardcodeChatActivity");
        hardcodeChatActivity = null;
    }

    public void addChatItemNotifierListener(ChatItemNotifier listener) {

        // The contains check makes registration idempotent: adding the same listener twice leaves
        // one entry, so it is notified once per call.
        if (!chatItemNotifierListeners.contains(listener)) {
            this.chatItemNotifierListeners.add(listener);
        }

    }

    /**
     * Calls listeners in registration order with the same count. A listener must not register
     * another notifier from inside the callback, because changing the ArrayList during the
     * for-each throws ConcurrentModificationException.
     */
    public void notifyChatItem(int unReadCount) {

        for (ChatItemNotifier listener : this.chatItemNotifierListeners) {
            listener.refreshChatUnReadCount(unReadCount);
        }

    }

    /**
     * A single slot, so each set replaces the previous listener. Both notifyMailUnreadCountChanged
     * and the private notifyMailUnreadCountChange report through it.
     */
    private OnMailUnreadCountChangedListener mMailUnreadCountChangedListener;

    public void setMailUnreadCountChangedListener(OnMailUnreadCountChangedListener listener) {

        mMailUnreadCountChangedListener = listener;
    }

    /**
     * Forwards a count the caller already has. It does nothing when no listener is set.
     */
    public void notifyMailUnreadCountChanged(int count) {

        if (mMailUnreadCountChangedListener != null) {
            mMailUnreadCountChangedListener.onMailUnreadCountChanged(count);
        }
    }

    /**
     * Each of the following listener fields is a single slot. Setting one replaces the previous
     * value, and null clears it.
     */
    private OnSecretClickListener              onSecretClickListener;

    private OnMapListItemClickListener         mapListItemClickListener;

    private OnChatListRefreshListener          onChatListRefreshListener;

    private OnHistoryMessageSyncListener       historyMessageSyncListener;

    private OnArticleMessageClickLstener       onArticleMessageClickLstener;

    private OnArbitrarilySelectLocationListener onArbitrarilySelectLocationListener;

    private LocationMapAdapterLisener          locationMapAdapterLisener;

    private OnMapAdapterRefreshListener        onMapAdapterRefreshListener;

    private LocationMessageAdapter             locationMessageAdapter;

    public OnSecretClickListener getOnSecretClickListener() {

        return onSecretClickListener;
    }

    public void setOnSecretClickListener(OnSecretClickListener onSecretClickListener) {

        this.onSecretClickListener = onSecretClickListener;
    }

    public OnMapListItemClickListener getMapListItemClickListener() {

        return mapListItemClickListener;
    }

    public void setMapListItemClickListener(OnMapListItemClickListener mapListItemClickListener) {

        this.mapListItemClickListener = mapListItemClickListener;
    }

    public OnChatListRefreshListener getOnChatListRefreshListener() {

        return onChatListRefreshListener;
    }

    public void setOnChatListRefreshListener(OnChatListRefreshListener onChatListRefreshListener) {

        this.onChatListRefreshListener = onChatListRefreshListener;
    }

    public void setHistoryMessageSyncListener(OnHistoryMessageSyncListener historyMessageSyncListener) {

        this.historyMessageSyncListener = historyMessageSyncListener;
    }

    public OnHistoryMessageSyncListener getHistoryMessageSyncListener() {

        return historyMessageSyncListener;
    }

    /**
     * createOrUpdateCustomConversation calls this listener with the creator's unread count before
     * it does any other work.
     */
    private OnMailUnReadNumListener onMailUnReadNumListener;

    public void setOnMailUnReadNumListener(OnMailUnReadNumListener onMailUnReadNumListener) {

        this.onMailUnReadNumListener = onMailUnReadNumListener;
    }

    /**
     * Package-private setter: only code in this package can install the handler that switchNetwork
     * forwards to.
     */
    private MXUIEngine.NetworkSwitchListener networkSwitchListener;

    void setNetworkSwitchListener(MXUIEngine.NetworkSwitchListener listener) {

        this.networkSwitchListener = listener;
    }

    public OnArbitrarilySelectLocationListener getOnArbitrarilySelectLocationListener() {

        return onArbitrarilySelectLocationListener;
    }

    public void setOnArbitrarilySelectLocationListener(OnArbitrarilySelectLocationListener onArbitrarilySelectLocationListener) {

        this.onArbitrarilySelectLocationListener = onArbitrarilySelectLocationListener;
    }

    private OnlineStatusChangeListener onlineStatusChangeListener;

    public OnlineStatusChangeListener getOnlineStatusChangeListener() {

        return onlineStatusChangeListener;
    }

    public void setOnlineStatusChangeListener(OnlineStatusChangeListener onlineStatusChangeListener) {

        this.onlineStatusChangeListener = onlineStatusChangeListener;
    }

    public LocationMapAdapterLisener getLocationMapAdapterLisener() {

        return locationMapAdapterLisener;
    }

    public void setLocationMapAdapterLisener(LocationMapAdapterLisener locationMapAdapterLisener) {

        this.locationMapAdapterLisener = locationMapAdapterLisener;
    }

    public OnMapAdapterRefreshListener getOnMapAdapterRefreshListener() {

        return onMapAdapterRefreshListener;
    }

    public void setOnMapAdapterRefreshListener(OnMapAdapterRefreshListener onMapAdapterRefreshListener) {

        this.onMapAdapterRefreshListener = onMapAdapterRefreshListener;
    }

    public void setLocationMessageAdapter(LocationMessageAdapter adapter) {

        this.locationMessageAdapter = adapter;
    }

    public LocationMessageAdapter getLocationMessageAdapter() {

        return locationMessageAdapter;
    }

    private ExitVideoConferenceListener exitVideoConferenceListener;

    public ExitVideoConferenceListener getExitVideoConferenceListener() {

        return exitVideoConferenceListener;
    }

    public void setExitVideoConferenceListener(ExitVideoConferenceListener exitVideoConferenceListener) {

        this.exitVideoConferenceListener = exitVideoConferenceListener;
    }

    private HomeScreenBackListener backListener;

    public HomeScreenBackListener getBackListener() {

        return backListener;
    }

    public void setBackListener(HomeScreenBackListener backListener) {

        this.backListener = backListener;
    }

    private ShareListener shareListener;

    public void setShareListener(ShareListener shareListener) {

        this.shareListener = shareListener;
    }

    public ShareListener getShareListener() {

        return shareListener;
    }

    private OnChatFinishListener onChatFinishListener;

    public void setOnChatFinishListener(OnChatFinishListener onChatFinishListener) {

        this.onChatFinishListener = onChatFinishListener;
    }

    public OnChatFinishListener getOnChatFinishListener() {

        return onChatFinishListener;
    }

    private ChatStatesChangeListener statesChangeListener;

    public ChatStatesChangeListener getChatStatesChangeListener() {

        return statesChangeListener;
    }

    public void setChatStatesChangeListener(ChatStatesChangeListener statesChangeListener) {

        this.statesChangeListener = statesChangeListener;
    }

    private CustomConversationClickListener onCustomConversationClickListener;

    public CustomConversationClickListener getCustomConversationClickListener() {

        return onCustomConversationClickListener;
    }

    public void setCustomConversationClickListener(CustomConversationClickListener onCustomConversationClickListener) {

        this.onCustomConversationClickListener = onCustomConversationClickListener;
    }

    private OnSystemSettingAudioInCallModeListener onSystemSettingAudioInCallModeListener;

    public OnSystemSettingAudioInCallModeListener getOnSystemSettingAudioInCallModeListener() {

        return onSystemSettingAudioInCallModeListener;
    }

    public void setOnSystemSettingAudioInCallModeListener(OnSystemSettingAudioInCallModeListener onSystemSettingAudioInCallModeListener) {

        this.onSystemSettingAudioInCallModeListener = onSystemSettingAudioInCallModeListener;
    }

    /**
     * Plugins are keyed by plugin.getKey(). Adding a plugin whose key is already present replaces
     * the earlier plugin.
     */
    private Map<String, MXChatPlugin> mChatPlugins = new HashMap<String, MXChatPlugin>();

    /**
     * The chat screen currently attached through the package-private setChatActivity and
     * clearChatActivity. scrollChatToTop, scrollToFirstUnread and the new-chat launchers read it.
     */
    private MXChatActivity mChatActivity;

    /**
     * The conversation resolved by updateCallMessage and read by sendChatVideoMessage. Overlapping
     * calls overwrite it, so the later call decides which conversation the message goes to.
     */
    private Conversation mConversation;

    private View headerView;

    void setChatActivity(MXChatActivity activity) {

        this.mChatActivity = activity;

    }

    void clearChatActivity() {

        this.mChatActivity = null;
    }

    public void setHeaderView(View view) {

        this.headerView = view;
    }

    public View getHeaderView() {

        return headerView;
    }

    public Activity getChatActivity() {

        return mChatActivity;
    }

    /**
     * Picks the launching activity in priority order: the hardcoded chat activity, then the
     * attached chat activity, then the argument. The contact picker's result therefore goes to
     * that screen, with request code 1001.
     */
    public void startNewChat(Activity activity) {

        MXChatActivity hardcodeChatActivity = MXUIEngine.getInstance().getChatManager().getHardcodeChatActivity();
        if (hardcodeChatActivity != null) {
            activity = hardcodeChatActivity;
        } else if (mChatActivity != null) {
            activity = mChatActivity;
        }

        // Departments can be picked, a picked department includes its child departments, and IM
        // permission is checked for the selection.
        ContactsParams params = new ContactsParams.Builder() //
                .setMode(101) //
                .setDeptSelectAble(true) //
                .setJudgeImPermission(true) //
                .setSelectDeptContainChild(true) //
                .build(activity);
        ContactIntentAdapter.getInstance().startContactActivityForResult(activity, params, 1001);
    }

    /**
     * Unlike startNewChat, this method ignores the hardcoded chat activity and only swaps in
     * mChatActivity.
     */
    public void startNewSecretChat(Activity activity) {

        if (mChatActivity != null) {
            activity = mChatActivity;
        }

        // Department picking is off and the user cannot select themselves. The request code is
        // 1002, which tells this result apart from the normal new-chat result.
        ContactsParams params = new ContactsParams.Builder() //
                .setMode(102) //
                .setDeptSelectAble(false) //
                .setJudgeImPermission(true) //
                .setAllowSelectSelf(false) //
                .build(activity);

        ContactIntentAdapter.getInstance().startContactActivityForResult(activity, params, 1002);
    }

    /**
     * Does nothing when no NetworkSwitchListener has been installed through the package-private
     * setter.
     */
    public void switchNetwork(int networkId) {

        if (networkSwitchListener != null) {
            networkSwitchListener.switchNetwork(networkId);
        }

    }

    /**
     * Does nothing when no chat activity is attached.
     */
    public void scrollChatToTop() {

        if (this.mChatActivity != null) {
            mChatActivity.scrollToTop();
        }
    }

    public void clearChatPlugins() {

        mChatPlugins.clear();
    }

    /**
     * Returns the live registry map, not a copy, so changes the caller makes to it change the
     * registered plugins.
     */
    public Map<String, MXChatPlugin> getChatPlugins() {

        return mChatPlugins;
    }

    public MXChatPlugin getChatPlugin(String id) {

        return mChatPlugins.get(id);
    }

    public void addChatPlugin(MXChatPlugin plugin) {

        mChatPlugins.put(plugin.getKey(), plugin);
    }

    /**
     * Builds the conversation menu from the current identity's app list. It returns null when
     * there is no cached user or identity.
     */
    public List<ConversationMenuInfo> getConversationMenuInfoList(Context context) {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return null;
        }
        int userId = userAccount.getCurrentIdentity().getId();
        List<AppInfo> appInfos = new AppCenterService().loadAppList(context, userId);
        // Sorts the loaded list in place by app name using GetPYUntl's comparison, so the menu
        // order follows that name ordering.
        Collections.sort(appInfos, new Comparator<AppInfo>() {

            @Override
            public int compare(AppInfo app1, AppInfo app2) {

                return GetPYUntl.compareDistinguishNumbers(app1.getName(), app2.getName());
            }
        });
        List<ConversationMenuInfo> results = new ArrayList<ConversationMenuInfo>();

        for (AppInfo appInfo : appInfos) {

            // Only apps whose show_in_flipper value is non-zero become menu entries. Apps with 0
            // are left out.
            if (appInfo.getShow_in_flipper() != 0) {
                ConversationMenuInfo conversationMenuInfo = new ConversationMenuInfo();
                conversationMenuInfo.setAppInfo(appInfo);
                results.add(conversationMenuInfo);
            }
        }
        // Re-reads the current identity. If it has become null since the start of the method, null
        // is returned instead of the built list.
        results = null == userAccount.getCurrentIdentity() ? null : results;
        return results;
    }

    /**
     * Creates or updates a local custom conversation keyed by the creator's unique key and the
     * resolved user id, then redraws the chat list.
     */
    public void createOrUpdateCustomConversation(Context context, CustomConversationCreater customConversationCreater) {

        if (onMailUnReadNumListener != null && customConversationCreater != null) {
            onMailUnReadNumListener.handleUnReadNum(customConversationCreater.getUnreadCount());
        }

        // The creator's own user id is used when positive. Otherwise the cached identity's id is
        // used, and the method returns silently if neither gives a positive id.
        int currentUserId = customConversationCreater.getCurrentUserID();

        if (currentUserId <= 0) {
            UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
            if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                currentUserId = userAccount.getCurrentIdentity().getId();
            }
        }

        if (currentUserId <= 0) {
            return;
        }

        // A missing or empty unique key shows the custom-creator error toast and stores nothing.
        if (customConversationCreater == null || customConversationCreater.getUniqueKey() == null || "".equals(customConversationCreater.getUniqueKey())) {
            WBSysUtils.toast(context, R.string.mx_conversation_custom_creater_error, Toast.LENGTH_SHORT);
            return;
        }

        Conversation conversation = new Conversation();
        // The conversation id is the hash of the current millisecond time as a string, so two
        // calls in the same millisecond get the same id.
        conversation.setConversation_id(String.valueOf(System.currentTimeMillis()).hashCode());
        conversation.setConversation_name(customConversationCreater.getName());
        conversation.setCreator_id(currentUserId);
        conversation.setCurrent_user_id(currentUserId);
        // Fixed marker values identify this row as a single-user, untopped, non-system custom
        // conversation. Its text and timestamp come from the creator.
        conversation.setInterlocutor_user_ids(String.valueOf(-999));
        conversation.setLast_msg_system("false");
        conversation.setLast_msg_att_catalog("text_message");
        conversation.setLast_msg_text(customConversationCreater.getLastMessage());
        conversation.setLast_msg_sender_id(currentUserId);
        conversation.setLast_msg_type("mail");
        conversation.setDisplay_order(customConversationCreater.getDisplayOrder());
        conversation.setTop_at("");
        conversation.setMulti_user("false");
        conversation.setAvatar_url(customConversationCreater.getAvatar());
        conversation.setUpdate_at(String.valueOf(customConversationCreater.getLastMessageTime()));
        conversation.setNotify(String.valueOf(customConversationCreater.isNotify()));
        conversation.setUnread_messages_count(customConversationCreater.getUnreadCount());
        conversation.setType("custom_conversation");
        conversation.setCustom_key(customConversationCreater.getUniqueKey());
        // The lookup by custom key and user id decides between updating the existing row and
        // inserting a new local conversation. Calling again with the same key therefore updates
        // that row instead of adding a duplicate.
        if (DBStoreHelper.getInstance(context).checkConversationExistByCustomKey(customConversationCreater.getUniqueKey(), currentUserId)) {
            DBStoreHelper.getInstance(context).updateCustomConversation(conversation);
        } else {
            DBStoreHelper.getInstance(context).insertLocalConversation(conversation);
        }
        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(context);
    }

    /**
     * Unlike notifyMailUnreadCountChanged, this method queries MXMail for the count itself. It
     * skips the query when no listener is set.
     */
    private void notifyMailUnreadCountChange(Context context) {

        if (null != mMailUnreadCountChangedListener) {
            int unreadCount = MXMail.getInstance().queryMailUnreadCount(context);
            mMailUnreadCountChangedListener.onMailUnreadCountChanged(unreadCount);
        }
    }

    /**
     * Uses the same user-id resolution and key check as createOrUpdateCustomConversation, then
     * persists only the notify flag. The refresh mark is set before the list refresh so the list
     * reloads from the database.
     */
    public void updateCustomConversationNotify(Context context, int currentUserId, String customKey, boolean notify) {

        if (currentUserId <= 0) {
            UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
            if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                currentUserId = userAccount.getCurrentIdentity().getId();
            }
        }

        if (currentUserId <= 0) {
            return;
        }
        if (customKey == null || "".equals(customKey)) {
            WBSysUtils.toast(context, R.string.mx_conversation_custom_creater_error, Toast.LENGTH_SHORT);
            return;
        }
        DBStoreHelper.getInstance(context).updateCustomConversationNotify(customKey, notify, currentUserId);
        MXContext.getInstance().saveConversationRefreshMark();
        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(context);
    }

    /**
     * Same guards as updateCustomConversationNotify. It additionally calls sendDispatchUnseen, so
     * the new unread count reaches the unseen-count display.
     */
    public void updateCustomConversationUnreadCount(Context context, int currentUserId, String customKey, int unreadCount) {

        if (currentUserId <= 0) {
            UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
            if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                currentUserId = userAccount.getCurrentIdentity().getId();
            }
        }
        if (currentUserId <= 0) {
            return;
        }
        if (customKey == null || "".equals(customKey)) {
            WBSysUtils.toast(context, R.string.mx_conversation_custom_creater_error, Toast.LENGTH_SHORT);
            return;
        }
        DBStoreHelper.getInstance(context).updateCustomConversationUnreadCount(customKey, unreadCount, currentUserId);
        MXContext.getInstance().saveConversationRefreshMark();
        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(context);
        WBSysUtils.sendDispatchUnseen(context, false);
    }

    /**
     * Deletes the custom conversation row for this key and user, then sets the refresh mark,
     * redraws the list and dispatches the unseen count.
     */
    public void removeCustomConversation(Context context, int currentUserId, String customKey) {

        if (currentUserId <= 0) {
            UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
            if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                currentUserId = userAccount.getCurrentIdentity().getId();
            }
        }
        if (currentUserId <= 0) {
            return;
        }
        if (customKey == null || "".equals(customKey)) {
            WBSysUtils.toast(context, R.string.mx_conversation_custom_creater_error, Toast.LENGTH_SHORT);
            return;
        }
        DBStoreHelper.getInstance(context).deleteCustomConversation(customKey, currentUserId);
        MXContext.getInstance().saveConversationRefreshMark();
        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(context);
        WBSysUtils.sendDispatchUnseen(context, false);
    }

    /**
     * Deletes keys in array order and stops at the first null or empty key, without a toast. For
     * example, with {"a", "", "b"}, "a" is deleted, "b" is kept, and the refresh mark, list
     * refresh and unseen dispatch are all skipped.
     */
    public void removeCustomConversation(Context context, int currentUserId, String[] customKeys) {

        if (currentUserId <= 0) {
            UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
            if (userAccount != null && userAccount.getCurrentIdentity() != null) {
                currentUserId = userAccount.getCurrentIdentity().getId();
            }
        }
        if (currentUserId <= 0) {
            return;
        }
        for (String customKey : customKeys) {
            if (customKey == null || "".equals(customKey)) {
                return;
            }
            DBStoreHelper.getInstance(context).deleteCustomConversation(customKey, currentUserId);
        }

        MXContext.getInstance().saveConversationRefreshMark();
        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(context);
        WBSysUtils.sendDispatchUnseen(context, false);

    }

    /**
     * Sends a share link into an existing local conversation. The outcome is reported only through
     * callBack: a missing user, identity or conversation calls onFail with an MXError and sends
     * nothing.
     */
    public void shareToChatAuto(Context context, int conversationId, ShareLink shareLink, MXJsonCallBack callBack) {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null) {
            MXError error = new MXError();
            error.setMessage("当前用户为空");
            callBack.onFail(error);
            return;
        }

        UserIdentity currentIdentity = userAccount.getCurrentIdentity();
        if (currentIdentity == null) {
            MXError error = new MXError();
            error.setMessage("当前用户为空");
            callBack.onFail(error);
            return;
        }
        int currentUserId = currentIdentity.getId();
        Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByID(conversationId, currentUserId);
        if (conversation == null) {
            MXError error = new MXError();
            error.setMessage("该会话不存在");

            callBack.onFail(error);
            return;
        }

        // The message is written locally in sending state before the network send, so the chat
        // shows it at once. message_id is the object's hash code and serves as a provisional id.
        ConversationMessage message = new ConversationMessage();
        message.setShareLink(shareLink);
        message.convertShareGraphJson();
        message.setMessage_type("share_link");
        message.setConversation_id(conversation.getConversation_id());
        message.setCurrent_user_id(conversation.getCurrent_user_id());
        message.setSender_id(conversation.getCurrent_user_id());
        message.setCreated_at(String.valueOf(System.currentTimeMillis()));
        message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        message.setMessage_id(message.hashCode());
        message.setId(DBStoreHelper.getInstance(context).insertLocalMessage(message));

        // The conversation's last-message preview is updated right away. A conversation in state 2
        // is moved to state 3 and that change is persisted.
        DBStoreHelper.getInstance(context).updateConversationLastMessage(message, conversation.getConversation_id(), currentUserId);
        if (conversation.getState() == 2) {
            conversation.setState(3);
            DBStoreHelper.getInstance(context).updateConversationState(conversation);
        }
        // The cache is touched only when this conversation is the one currently open, that is, the
        // current id is not -999 and matches. A DESC message order puts the message at the top;
        // any other order appends it.
        int currentCid = MXContext.getInstance().getCurrentConversationID();
        if (currentCid != -999 && conversation.getConversation_id() == currentCid) {
            if ("DESC".equalsIgnoreCase(conversation.getMessage_order())) {
                ConversationMessageCache.getInstance().addConversationMessageToTop(message);
            } else {
                ConversationMessageCache.getInstance().addConversationMessage(message);
            }
        }

        // Only failure and reply success reach the caller's callback. Progress updates and
        // new-conversation events are ignored here.
        com.welbefen.kit.internal.im.assist.ConversationMessageSender.getInstance().sendGraphMessage(context, conversation, message, new ConversationMessageSender.ConversationMessageFileUploadCallBack() {

            @Override
            public void onFileProgressUpdate(ConversationMessage message, UploadFileWrapper fileWrapper) {

            }

            @Override
            public void onMessageSendFail(MXError mxError) {

                callBack.onFail(mxError);
            }

            @Override
            public void onMessageReplySuccess(Conversation conversation, ConversationMessage message) {

                // The refresh mark is set before onSuccess, so the conversation list reloads on
                // its next refresh.
                MXContext.getInstance().saveConversationRefreshMark();
                callBack.onSuccess();
            }

            @Override
            public void onNewConversationSuccess(Conversation conversation) {

            }
        });

    }

    /**
     * With a user present, this reads the full, unfolded list straight from the database. Without
     * one, it returns the live snapshot from the last queryConversationList call.
     */
    public List<Conversation> getOrgConversationList(Context context) {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return orgConversationList;
        } else {
            return DBStoreHelper.getInstance(context).queryConversationList(userAccount.getCurrentIdentity().getId());
        }
    }

    /**
     * Uses the catalog-folded list from queryConversationList, so each catalog appears as one
     * ChatConversation. A missing user gives an empty list, not null.
     */
    public List<ChatConversation> getChatList(Context context) {

        MXLog.i("ChatManager", "[getChatList]");
        List<Conversation> conversationList = queryConversationList(context);
        List<ChatConversation> chatList = new ArrayList<ChatConversation>();
        if (conversationList == null)
            return chatList;
        for (Conversation c : conversationList) {
            ChatConversation chat = convertChatFromConversation(context, c);
            chatList.add(chat);
        }

        return chatList;
    }

    /**
     * Returns null when the conversation is not stored for that user. Otherwise ChatService
     * converts the row.
     */
    public MXConversation getMXConversation(Context context, int userId, int conversationId) {

        Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByID(conversationId, userId);
        if (conversation == null)
            return null;

        return ChatService.getInstance().convertMXConversation(context, conversation);
    }

    /**
     * Returns null when no row exists for the id and user.
     */
    @Deprecated
    public ChatConversation getChatConversation(Context context, int userId, int conversationId) {

        ChatConversation result = null;

        Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByID(conversationId, userId);
        if (conversation != null) {

            result = convertChatFromConversation(context, conversation);

        }

        return result;
    }

    /**
     * Copies the display fields from the stored conversation. update_at must be a numeric
     * millisecond string, because it is parsed with Long.parseLong before SystemDateUtils formats
     * it.
     */
    private ChatConversation convertChatFromConversation(Context context, Conversation conversation) {

        if (conversation == null)
            return null;

        ChatConversation chat = new ChatConversation();
        chat.setId(conversation.getId());
        chat.setChatID(conversation.getConversation_id());
        chat.setMultiUser(conversation.isMultiUser());
        chat.setDraft(conversation.isDraft());
        chat.setDisplay_order(conversation.getDisplay_order());
        chat.setTop(conversation.isTop());
        chat.setAvatar_url(conversation.getAvatar_url());
        chat.setDraftText(conversation.getDraftText());
        chat.setLast_msg_text(conversation.getLast_msg_text());
        chat.setLast_msg_att_catalog(conversation.getLast_msg_att_catalog());
        chat.setLast_msg_article_title(conversation.getLast_msg_article_title());
        chat.setUnread_messages_count(conversation.getUnread_messages_count());
        chat.setNotify(conversation.isNotify());
        chat.setUpdate_at(SystemDateUtils.formateTime(context, Long.parseLong(conversation.getUpdate_at())));
        chat.setInterlocutor_user_ids(conversation.getInterlocutor_user_ids());
        chat.setUser_ids(conversation.getUser_ids());
        // The OCU id is set only for OCU conversations and only when every lookup step in
        // getPublicOCUID succeeds. Otherwise the field stays unset.
        if (conversation.isOCUConversation()) {
            String publicOCUID = getPublicOCUID(context, conversation);
            if (publicOCUID != null)
                chat.setOcuID(publicOCUID);
        }
        // An empty or null conversation name falls back to the interlocutor's user name.
        if (conversation.getConversation_name() == null || "".equals(conversation.getConversation_name())) {
            chat.setName(conversation.getInterlocutor_user_name());
        } else {
            chat.setName(conversation.getConversation_name());
        }

        return chat;
    }

    /**
     * Resolves the OCU id in steps: the owner row from the database by the conversation's OCU id
     * and user, then the cached OCU info for the current identity and the owner's id. It returns
     * null as soon as any step finds nothing.
     */
    private String getPublicOCUID(Context context, Conversation conversation) {

        ConversationOCUOwner conversationOCUOwner = DBStoreHelper.getInstance(context).queryConversationOCUOwner(conversation.getOcu_id(), conversation.getCurrent_user_id());
        if (conversationOCUOwner == null)
            return null;

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null)
            return null;

        ConversationOcuInfo conversationOcuInfo = MXCacheManager.getInstance().cachedOcu(String.valueOf(userAccount.getCurrentIdentity().getId()), conversationOCUOwner.getOcuID());
        if (conversationOcuInfo == null)
            return null;

        return conversationOcuInfo.getOcu_id();
    }

    /**
     * Snapshot of the last database list that queryConversationList read, before catalog folding.
     * It is replaced on each call.
     */
    private List<Conversation>           orgConversationList      = new ArrayList<Conversation>();

    /**
     * Maps each cached catalog id to all its member conversations from the last
     * queryConversationList call. getCatalogConversations reads it.
     */
    private Map<String, List<Conversation>> conversationCatalogMap   = new HashMap<String, List<Conversation>>();

    /**
     * Folds conversations into catalogs. Rows with no category, or whose catalog is not cached,
     * are kept as they are. Rows in a cached catalog are represented by one entry per catalog, and
     * the caches above are rebuilt along the way.
     */
    public List<Conversation> queryConversationList(final Context context) {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null)
            return null;


        List<Conversation> conversations = DBStoreHelper.getInstance(context).queryConversationList(userAccount.getCurrentIdentity().getId());

        orgConversationList.clear();
        orgConversationList.addAll(conversations);
        conversationCatalogMap.clear();
        List<Conversation> resultConversations = new ArrayList<Conversation>();

        if (conversations != null && !conversations.isEmpty()) {
            // newest conversation of each catalog stands for the whole catalog
            Map<String, Conversation> conversationMap = new HashMap<String, Conversation>();
            for (Conversation conversation : conversations) {
                if (conversation.getLast_msg_type() != null && "mail".equals(conversation.getLast_msg_type())) {
                    MXLog.log("mxmail", "[ChatManager] conversation message type is {} and name is {}", conversation.getLast_msg_type(), conversation.getConversation_name());
                }
                if (conversation.getCategory_id() == null || "".equals(conversation.getCategory_id())) {
                    resultConversations.add(conversation);
                } else {
                    ConversationCatalog conversationCatalog = MXCacheManager.getInstance().cachedCatalog(conversation.getCategory_id());
                    if (conversationCatalog == null) {
                        resultConversations.add(conversation);
                    } else {
                        Conversation existConversation = conversationMap.get(conversation.getCategory_id());
                        // update_at is compared as a number. For catalog "7" with A at 100, B at
                        // 300 and C at 200, A is taken first, B replaces it, and C does not. The
                        // map keeps [A, B, C], while both A and B were rewritten.
                        if (existConversation == null || (Long.valueOf(conversation.getUpdate_at()) > Long.valueOf(existConversation.getUpdate_at()))) {
                            // These setters change the same objects held in orgConversationList
                            // and the catalog map, so those caches also see the catalog name,
                            // avatar, notify flag and total unread count.
                            conversation.setType("catalog_conversation");
                            conversation.setConversation_name(conversationCatalog.getName());
                            conversation.setNotify(String.valueOf(conversationCatalog.isNotify()));
                            conversation.setAvatar_url(conversationCatalog.getAvatar_url());
                            conversation.setUnread_messages_count(DBStoreHelper.getInstance(context).getConversationTotalUnreadMessageCountByCatalog(userAccount.getCurrentIdentity().getId(), conversationCatalog.getId()));
                            conversationMap.put(conversation.getCategory_id(), conversation);
                        }
                        List<Conversation> catalogedConversations = conversationCatalogMap.get(conversation.getCategory_id());
                        if (catalogedConversations == null) {
                            catalogedConversations = new ArrayList<Conversation>();
                            conversationCatalogMap.put(conversation.getCategory_id(), catalogedConversations);
                        }
                        catalogedConversations.add(conversation);
                    }
                }

            }

            // The catalog entries are appended after all uncatalogued conversations, in HashMap
            // iteration order, which is not sorted.
            if (!conversationMap.isEmpty()) {
                for (Map.Entry<String, Conversation> entry : conversationMap.entrySet()) {
                    resultConversations.add(entry.getValue());
                }
            }
        }
        return resultConversations;
    }

    /**
     * Returns null for an unknown id, and null before any queryConversationList call has built the
     * map.
     */
    public List<Conversation> getCatalogConversations(String catalogId) {

        return conversationCatalogMap.get(catalogId);
    }

    /**
     * Combines MXAPI's current user with MXContext's current conversation id. A non-positive
     * current id yields null without a database read.
     */
    public Conversation getCurrentConversation(Context context) {

        int currentUserId = MXAPI.getInstance(context).currentUser().getId();
        int currentConversationId = MXContext.getInstance().getCurrentConversationID();
        return MXUIEngine.getInstance().getChatManager().getConversationByID(context, currentConversationId, currentUserId);

    }

    /**
     * Checks only the newest message. The result is true when its type is app_message, and false
     * when there is no message.
     */
    public boolean isAppMessage(Context context, Conversation conversation) {

        ConversationService conversationService = new ConversationService();
        ConversationMessage conversationMessage = conversationService.getLastMessageByConversationId(context, conversation.getConversation_id());
        if (conversationMessage == null) {
            return false;
        } else if ("app_message".equals(conversationMessage.getMessage_type())) {
            return true;
        }
        return false;
    }

    private boolean isHideHeaderRightButton = false;

    public boolean isHideHeaderRightButton() {

        return isHideHeaderRightButton;
    }

    public void setHideHeaderRightButton(boolean isHideHeaderRightButton) {

        this.isHideHeaderRightButton = isHideHeaderRightButton;
    }

    /**
     * Resolves the target conversation into mConversation and then sends the call text as a plugin
     * message. Id 0 means create a new conversation named after targetName. Other ids are read
     * locally first and fetched from the server if missing.
     */
    public void updateCallMessage(final Context context, final int senderId, int conversationId, final String targetName, final String msgText) {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null)
            return;

        UserIdentity userIdentity = userAccount.getCurrentIdentity();
        int currentNetworkId = userAccount.getCurrentIdentity().getNetwork_id();
        final int currentUserId = userIdentity.getId();

        if (conversationId == 0) {
            // The new conversation is created only when no local row with id 0 exists. If one does
            // exist, nothing is sent.
            if (!DBStoreHelper.getInstance(context).checkConversationExist(conversationId, currentUserId)) {
                // if not exist, create conversation

                ConversationService conversationService = new ConversationService();
                conversationService.createNewConversationWithOutMessage(targetName, new WBViewCallBack(context) {

                    @Override
                    public void success(Object result) {

                        super.success(result);
                        if (result == null) {
                            return;
                        }
                        Conversation conversation = (Conversation) result;
                        // The server-created conversation is stored locally before the message is
                        // sent, so the send finds a row to update.
                        DBStoreHelper.getInstance(context).updateConversation(conversation, true);
                        mConversation = conversation;
                        sendChatVideoMessage(context, senderId, currentUserId, msgText);

                    }

                    @Override
                    public void failure(MXError error) {

                        super.failure(error);
                    }
                });
            }
        } else {

            mConversation = getConversationByID(context, conversationId, currentUserId);
            if (mConversation != null) {
                sendChatVideoMessage(context, senderId, currentUserId, msgText);
            } else {

                ConversationService conversationService = new ConversationService();
                // The fetched conversation is only kept in mConversation, not written to the
                // database here. A null result shows the fetch-failure toast and sends nothing.
                conversationService.getConversationInfo(conversationId, currentNetworkId, new WBViewCallBack(context) {

                    @Override
                    public void success(Object result) {

                        if (result == null) {
                            WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_conversation_get_fail), Toast.LENGTH_SHORT);
                            return;
                        } else {
                            Conversation conversation = (Conversation) result;
                            ChatManager.this.mConversation = conversation;
                            sendChatVideoMessage(context, senderId, currentUserId, msgText);
                        }
                    }

                    @Override
                    public void failure(MXError error) {

                        super.failure(error);

                    }
                });
            }
        }

    }

    /**
     * Sends msgText through mConversation, which must already be set by updateCallMessage. A
     * message that ConversationMessageHelper judges invalid is dropped before any local write or
     * send.
     */
    private void sendChatVideoMessage(final Context context, final int senderId, final int currentUserId, final String msgText) {

        ConversationMessage cm = createNewPluginMessage(context, mConversation, senderId, msgText);
        MXLog.log("mxvideo", "send msg text is {} " + msgText);
        if (ConversationMessageHelper.getInstance().isInvalidateMessage(context, cm, msgText)) {
            MXLog.log("mxvideo", "insert video message local false");
            return;
        } else {
            DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
            // The local write happens before the send so the message appears at once. It inserts
            // the row, updates the last-message preview, moves state 2 to state 3, sets the
            // refresh mark and appends the message to the cache.
            cm.setId(dbStoreHelper.insertLocalMessage(cm));
            dbStoreHelper.updateConversationLastMessage(cm, mConversation.getConversation_id(), currentUserId);
            if (mConversation.getState() == 2) {
                mConversation.setState(3);
                dbStoreHelper.updateConversationState(mConversation);
            }
            MXContext.getInstance().saveConversationRefreshMark();
            ConversationMessageCache.getInstance().addConversationMessage(cm);

        }

        com.welbefen.kit.internal.im.assist.ConversationMessageSender.getInstance().sendTextMessage(context, mConversation, cm, new ConversationMessageSender.ConversationMessageFileUploadCallBack() {

            @Override
            public void onFileProgressUpdate(ConversationMessage msg, UploadFileWrapper fileWrapper) {

            }

            @Override
            public void onMessageSendFail(MXError mxError) {

                // Only the in-memory message is marked failed. The stored row keeps the state it
                // was inserted with.
                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
            }

            @Override
            public void onMessageReplySuccess(Conversation conversation, ConversationMessage message) {

                // The broadcast is limited to receivers holding the app's signature permission. It
                // tells open message views to reload.
                Intent intent = new Intent("com.welbefen.action.message.refresh");
                context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
                com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(context);
                MXContext.getInstance().saveConversationRefreshMark();
            }

            @Override
            public void onNewConversationSuccess(Conversation conversation) {

                // When the server creates the conversation on send, the draft marker is cleared
                // and the new conversation becomes the current one before the views refresh.
                MXContext.getInstance().resetCurrentDraftConversationID();
                MXContext.getInstance().setCurrentConversationID(conversation.getConversation_id());
                Intent intent = new Intent("com.welbefen.action.message.refresh");
                context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
                com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(context);
                MXContext.getInstance().saveConversationRefreshMark();
            }

        });
    }

    /**
     * Sets the refresh mark before adding to the cache, so the list reloads on its next refresh.
     */
    public void addConversationMessage(ConversationMessage cm) {

        MXContext.getInstance().saveConversationRefreshMark();
        ConversationMessageCache.getInstance().addConversationMessage(cm);
    }

    /**
     * Builds an unsent plugin message. The current user comes from MXAPI, while senderId can name
     * another user. A draft conversation with id -999 is first inserted locally and given its
     * stored row id.
     */
    public ConversationMessage createNewPluginMessage(Context context, Conversation currentConversation, int senderId, String text) {

        int currentUserId = MXAPI.getInstance(context).currentUser().getId();
        ConversationMessage cm = new ConversationMessage();
        cm.setMessage_type("plugin_message");
        if (currentConversation.isDraft()) {
            if (currentConversation.getId() == -999) {
                currentConversation.setId(DBStoreHelper.getInstance(context).insertLocalConversation(currentConversation));
                MXContext.getInstance().saveConversationRefreshMark();
            }
        }

        cm.setConversation_id(currentConversation.getConversation_id());
        // The local id is "a_" followed by the 15 characters from getConversationMsgLocalId. The
        // message_id is the object's hash code until the server assigns one.
        String new_id = "a_" + WBSysUtils.getConversationMsgLocalId(15);
        cm.setLocal_id(new_id);

        cm.setBody_text(text);
        cm.setCurrent_user_id(currentUserId);
        cm.setSender_id(senderId);

        cm.setCreated_at(String.valueOf(System.currentTimeMillis()));

        cm.setMessage_id(cm.hashCode());
        return cm;
    }

    /**
     * Wraps msgType and originData in an MXChatPluginMessge. A non-positive conversation id hands
     * it to ChatController without a conversation or callback.
     */
    public void sendChatPluginMessage(Context context, int senderId, int conversationId, String msgType, String originData) {

        MXChatPluginMessge message = new MXChatPluginMessge(msgType, originData);

        if (conversationId <= 0) {
            com.welbefen.kit.ui.chat.internal.ChatController.getInstance().sendPluginMessage(message, context, senderId);
            return;
        }

        // The lookup uses senderId as the user id, so the conversation must be stored under the
        // sender.
        Conversation currentConversation = com.welbefen.kit.ui.chat.internal.ChatController.getInstance().getConversationByID(context, conversationId, senderId);
        com.welbefen.kit.internal.im.assist.ConversationMessageSender.ConversationMessageFileUploadCallBack callBack = new com.welbefen.kit.internal.im.assist.ConversationMessageSender.ConversationMessageFileUploadCallBack() {

            @Override
            public void onFileProgressUpdate(ConversationMessage msg, UploadFileWrapper fileWrapper) {

            }

            @Override
            public void onMessageReplySuccess(Conversation conversation, ConversationMessage message) {

                // After the reply, this sets the refresh mark, redraws the list, reloads the open
                // conversation's messages and re-reads the last message for the current identity.
                // Send failures are ignored.
                MXContext.getInstance().saveConversationRefreshMark();
                com.welbefen.kit.ui.chat.internal.ChatController.getInstance().refreshChatList(context);
                ConversationActivity.reloadMessages(context, true);
                UserAccount user = MXCacheManager.getInstance().getCurrentUser();
                com.welbefen.kit.ui.chat.internal.ChatController.getInstance().updateConversationLastMessageByConversationID(context, conversation.getConversation_id(), user.getCurrentIdentity().getId());
                return;

            }

            @Override
            public void onNewConversationSuccess(Conversation conversation) {

                MXContext.getInstance().saveConversationRefreshMark();

                return;
            }

            @Override
            public void onMessageSendFail(MXError mxError) {


            }
        };

        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().sendPluginMessage(message, context, currentConversation, senderId, callBack);
    }

    /**
     * Like createNewPluginMessage, but flagged as a system message with no sender id set. A draft
     * conversation with id -999 is saved locally first.
     */
    public ConversationMessage createSystemMessage(Context context, Conversation currentConversation, String text) {

        int currentUserId = MXAPI.getInstance(context).currentUser().getId();
        ConversationMessage cm = new ConversationMessage();
        cm.setMessage_type("system_message");
        cm.setSystem("true");
        if (currentConversation.isDraft()) {
            if (currentConversation.getId() == -999) {
                currentConversation.setId(DBStoreHelper.getInstance(context).insertLocalConversation(currentConversation));
                MXContext.getInstance().saveConversationRefreshMark();
            }
        }

        cm.setConversation_id(currentConversation.getConversation_id());
        cm.setBody_text(text);
        cm.setCurrent_user_id(currentUserId);
        cm.setCreated_at(String.valueOf(System.currentTimeMillis()));
        cm.setMessage_id(cm.hashCode());
        return cm;
    }

    /**
     * Ids of 0 or below return null without touching the database.
     */
    public Conversation getConversationByID(Context context, int conversationId, int currentUserId) {

        Conversation conversation = null;
        if (conversationId > 0) {
            conversation = DBStoreHelper.getInstance(context).queryConversationByID(conversationId, currentUserId);
        }

        return conversation;
    }

    /**
     * Client settings are looked up by account id. A missing user, identity or settings entry
     * gives false, so copying is off by default.
     */
    public boolean isAllowCopyMessageEnabled() {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null)
            return false;
        int accountId = userAccount.getAccount_id();

        ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(accountId);
        if (clientSettings == null)
            return false;
        return clientSettings.isAllow_copy_message();
    }

    /**
     * Same lookup as isAllowCopyMessageEnabled. It returns false whenever the settings are
     * unavailable.
     */
    public boolean isAdminShouldRevokeAnyMessage() {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null)
            return false;
        int accountId = userAccount.getAccount_id();

        ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(accountId);
        if (clientSettings == null)
            return false;
        return clientSettings.isAdmin_recall_any_message();
    }

    /**
     * Same lookup pattern. File download is off whenever the user, identity or settings are
     * missing.
     */
    public boolean isFileDownloadEnabled() {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null)
            return false;
        int accountId = userAccount.getAccount_id();

        ClientSettings clientSettings = MXCacheManager.getInstance().getClientSettings(accountId);
        if (clientSettings == null)
            return false;
        return clientSettings.isFile_download();
    }

    /**
     * The result is MXAPI's desktop login status for the current account.
     */
    public boolean isNotifyNewMessage(Context context) {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null)
            return false;
        int accountId = userAccount.getAccount_id();
        return MXAPI.getInstance(context).getDesktopLoginStatus(context, accountId);

    }

    public OnArticleMessageClickLstener getOnArticleMessageClickLstener() {

        return onArticleMessageClickLstener;
    }

    public void setOnArticleMessageClickLstener(OnArticleMessageClickLstener onArticleMessageClickLstener) {

        this.onArticleMessageClickLstener = onArticleMessageClickLstener;
    }

    public void scrollToFirstUnread() {

        if (this.mChatActivity != null) {
            mChatActivity.scrollToFirstUnread();
        }
    }

    private ChatMessageValidateListener chatMessageValidateListener;

    public ChatMessageValidateListener getChatMessageValidateListener() {

        return chatMessageValidateListener;
    }

    public void setChatMessageValidateListener(ChatMessageValidateListener chatMessageValidateListener) {

        this.chatMessageValidateListener = chatMessageValidateListener;
    }

    /**
     * Unlike the chat-item notifiers, this list does not check for duplicates, so the same
     * listener can be added more than once.
     */
    private List<OnNotifyMessageArriveListener> OnNotifyMessageArriveListenerList = new ArrayList<OnNotifyMessageArriveListener>();

    public void addNotifyMessageArriveListener(OnNotifyMessageArriveListener listener) {

        OnNotifyMessageArriveListenerList.add(listener);
    }

    /**
     * Stops at the first listener that returns false. With no listeners, every notification is
     * allowed.
     */
    public boolean isNotifyMessageValidToDisplay(Context context, int conversationid) {

        for (OnNotifyMessageArriveListener listener : OnNotifyMessageArriveListenerList) {
            if (!listener.isNotifyMessageValid(context, conversationid)) {
                return false;
            }
        }
        return true;
    }

    private OnHeaderDisplayListener onHeaderDisplayListener;

    public OnHeaderDisplayListener getOnHeaderDisplayListener() {

        return onHeaderDisplayListener;
    }

    public void setOnHeaderDisplayListener(OnHeaderDisplayListener onHeaderDisplayListener) {

        this.onHeaderDisplayListener = onHeaderDisplayListener;
    }

    private OnSearchClickListener searchClickListener;

    public void setSearchClickListener(OnSearchClickListener searchClickListener) {

        this.searchClickListener = searchClickListener;
    }

    public OnSearchClickListener getSearchClickListener() {

        return searchClickListener;
    }


    /**
     * Network preferences are keyed by the account id and network id joined as strings. For
     * example, account 12 and network 3 give the key "123". A missing entry turns secret chat off.
     */
    public boolean isSecretChatEnabled() {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null)
            return false;
        int accountId = userAccount.getAccount_id();
        int networkId = userAccount.getCurrentIdentity().getNetwork_id();

        WBNetWorkPreferences wbNetWorkPreferences = (WBNetWorkPreferences) MXCacheManager.getInstance().getNetWorkPreferences().get(String.valueOf(accountId) + String.valueOf(networkId));
        if (wbNetWorkPreferences == null)
            return false;
        return wbNetWorkPreferences.isSecretChatEnabled();
    }

    /**
     * Same preference key as isSecretChatEnabled. It returns false when the user, identity or
     * preferences are missing.
     */
    public boolean isNotDelSecretMsgByLocal() {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null)
            return false;
        int accountId = userAccount.getAccount_id();
        int networkId = userAccount.getCurrentIdentity().getNetwork_id();

        WBNetWorkPreferences wbNetWorkPreferences = (WBNetWorkPreferences) MXCacheManager.getInstance().getNetWorkPreferences().get(String.valueOf(accountId) + String.valueOf(networkId));

        if (wbNetWorkPreferences == null)
            return false;
        return wbNetWorkPreferences.isNotDelSecretMsgByLocal();
    }

    private TextView headerTitleView;

    public TextView getHeaderTitleView() {

        return headerTitleView;
    }

    public void setHeaderTitleView(TextView headerTitleView) {

        this.headerTitleView = headerTitleView;
    }

    private LinearLayout headerMsgSyncView;

    public LinearLayout getHeaderMsgSyncView() {

        return headerMsgSyncView;
    }

    public void setHeaderMsgSyncView(LinearLayout headerMsgSyncView) {

        this.headerMsgSyncView = headerMsgSyncView;
    }

    /**
     * Returns the network preference's revoke setting, or 3 when the user, identity or preferences
     * are missing.
     */
    public int getMessageRevokeTime() {

        final int default_revoke_time = 3;
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null)
            return default_revoke_time;
        int accountId = userAccount.getAccount_id();
        int networkId = userAccount.getCurrentIdentity().getNetwork_id();

        WBNetWorkPreferences wbNetWorkPreferences = (WBNetWorkPreferences) MXCacheManager.getInstance().getNetWorkPreferences().get(String.valueOf(accountId) + String.valueOf(networkId));

        if (wbNetWorkPreferences == null)
            return default_revoke_time;
        return wbNetWorkPreferences.getRevoke_setting();
    }

    /**
     * Reads the message by id for the given user directly from the database.
     */
    public ConversationMessage getConversationMessageById(Context context, String id, int currentUserId) {

        return DBStoreHelper.getInstance(context).queryMessageByID(id, currentUserId);
    }

    /**
     * Opens a conversation without user action. It returns early when there is no user or the
     * conversation is already current, and otherwise broadcasts a finish to the open conversation
     * screen unless the current id equals 999.
     */
    @SuppressWarnings("unused")
    public void autoEnterChat(final Context context, int conversationId) {

        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        if (userAccount == null || userAccount.getCurrentIdentity() == null)
            return;
        int currentConvId = MXContext.getInstance().getCurrentConversationID();
        if (currentConvId == conversationId)
            return;
        if (currentConvId != 999) {
            Intent intent = new Intent("com.welbefen.action.conversation.finish");
            context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());

        }
        // The id -999 skips opening entirely. The finish broadcast above has still been sent by
        // then.
        if (conversationId != -999) {
            final Conversation conversation = DBStoreHelper.getInstance(context).queryConversationByID(conversationId, userAccount.getCurrentIdentity().getId());
            if (conversation == null) {
                return;
            } else if (MXUIEngine.getInstance().getChatManager().isAppMessage(context, conversation)) {
                launchAppById(context, conversation);
            } else if (!TextUtils.isEmpty(conversation.getCustom_key()) && conversation.getCustom_key().startsWith("mxmail://")) {
                if (MXFeatureEngine.getInstance(context).isMailEnable()) {
                    UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                    if (currentUser == null || currentUser.getCurrentIdentity() == null) {
                        return;
                    }
                    NativeOperation operation = new NativeOperation();
                    operation.construct("launchApp://" + MXMail.getInstance().getMailAppID(context));
                    operation.getExtParamMap().put("authority", Uri.parse(conversation.getCustom_key()).getAuthority());
                    UrlAppLaunchHelper.getInstance().launch(context, operation, null);
                } else {
                    // When the mail feature is not enabled, the license toast is shown and nothing
                    // is launched.
                    WBSysUtils.toast(context, R.string.mx_license_content, 0);
                }

            } else {
                // When a popup is already showing, the chat screen is not opened.
                boolean isPopupShow = MXSharePreferenceEngine.isPopupShowed(context);
                if (isPopupShow)
                    return;
                // The activity is started on the main looper, so this method may be called from a
                // background thread.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        autoEnterConversation(context, conversation);
                    }
                });
            }
        }
    }

    /**
     * Finds the app id for the conversation's OCU id and user. last_msg_text must hold a JSON
     * object, and its "custom" field becomes the launch parameter.
     */
    protected void launchAppById(Context context, Conversation conversation) {

        String appId = new ConversationService().getLaunchAppId(context, conversation.getOcu_id(), conversation.getCurrent_user_id());
        String param = JSONObject.parseObject(conversation.getLast_msg_text()).getString("custom");
        MXAppInfo info = new MXAppInfo();
        info.setAppID(appId);
        MXAPI.getInstance(context).launchAppInfo(info, param, null);
    }

    @SuppressWarnings({
        "unchecked", "rawtypes"
    })
    private void autoEnterConversation(Context context, Conversation conversation) {

        if (conversation != null) {
            Intent intent = new Intent();
            if (conversation.isSecretChat()) {
                intent.setClass(context, ConversationSecretActivity.class);
                intent.putExtra("mxkit_from_secret_chat", true);
            } else {
                intent.setClass(context, ConversationActivity.class);
            }
            WBSysUtils.handleUnreadMessage(context, conversation, intent);
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-Activity context such as a service or application context.
            boolean back = context instanceof Activity;
            if (!back)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("conversation_object", conversation);
            if (!back)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("conversation_back", true);
            context.startActivity(intent);
        }
    }

    /**
     * Delegates to ChatController's check for the given preference key.
     */
    public boolean isSpeakerClosed(Context context, String key) {
        return com.welbefen.kit.ui.chat.internal.ChatController.getInstance().isSpeakerClosed(context,key);
        
    }

   
}

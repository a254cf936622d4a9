/*
 * Shows the user's conversation list and routes each tap to the right screen. loadConversationList
 * pulls conversations from ChatManager, clears stale unread counts, filters and sorts them, then
 * posts the result into displayConversationList, which ConversationListAdapter renders in an
 * XListView. Item clicks open catalog, mail, custom, app, secret or normal conversations, and long
 * presses offer delete and pin. A broadcast receiver reloads the list, toggles the offline banner
 * and auto-enters a conversation by id. The screen registers itself with ChatManager in onResume
 * and clears that registration in onPause, and onActivityResult turns contact-picker results into
 * one-to-one, group or secret conversations.
 */
package com.welbefen.kit.ui.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.PCOnlineStatus;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.search.CommonSearchActivity;
import com.welbefen.kit.internal.common.search.core.CommonSearchEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.ConversationCatalogActivity;
import com.welbefen.kit.internal.im.ConversationSecretActivity;
import com.welbefen.kit.internal.im.adapter.ConversationListAdapter;
import com.welbefen.kit.internal.im.assist.ConversationSynchronizer;
import com.welbefen.kit.internal.screenlock.PasswordEntryHelper;
import com.welbefen.kit.internal.screenlock.fingerprintidentify.FingerIdentifyDialog;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.ui.PCLoginStatusActivity;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IXListViewListener so the list's pull-to-refresh gesture reaches onRefresh;
 * onLoadMore stays empty because load-more is switched off in onCreate.
 */
public class MXChatActivity extends BaseActivity implements IXListViewListener {

    public static final String DISSOVE_MULTI_GROUP_ID = "dissove_id";
    /**
     * Request codes for the contact pickers and the secret chat screen, matched in
     * onActivityResult; REQUEST_CODE_NEW_SECRET_CHAT is also used when launching
     * MXSecretChatActivity from the header.
     */
    public static final int REQUEST_CODE_NEW_CONVERSATION = 0x3E9;
    public static final int REQUEST_CODE_NEW_SECRET_CONVERSATION = 0x3EA;
    public static final int REQUEST_CODE_NEW_SECRET_CHAT = 0x3EB;
    /**
     * Passed with the storage permission request that onStart sends through the parent activity.
     */
    public static final int REQUEST_CODE_WRITE_SD = 0x7D1;
    public static final int REQUEST_CODE_READ_PHONE_STATE = 0x7D2;
    /**
     * Cached account of the signed-in user. It is reloaded in onResume and netWorkChange and may
     * be null, or have no current identity, before login completes.
     */
    protected UserAccount currentUserInfo;
    /**
     * When true, onResume skips clearing the message cache. Within this class it is only ever set,
     * by a non-null result from the secret chat screen.
     */
    protected boolean isBackFromSecretChat;
    protected RelativeLayout headerContainer;
    protected XListView xlist;
    protected LinearLayout search_btn;
    protected ConversationListAdapter adapter;
    /**
     * Backing list shared with the adapter by reference. It is replaced inside runnables posted to
     * mHandler, so it changes on the main thread, and click handlers index into it by row id.
     */
    protected List<Conversation> displayConversationList = new ArrayList<>();
    protected RelativeLayout mRlPCLoginStatus;
    /**
     * Main-looper handler created in onCreate. loadConversationList and onLoad post to it, so they
     * must not run before onCreate has assigned it.
     */
    protected Handler mHandler = null;
    private ChatManager chatManager;
    private ImageView nodata;
    private RelativeLayout netWarningViewLayout = null;
    /**
     * Network id of the identity that the list was last loaded for. onResume compares it with the
     * current identity to detect a network switch.
     */
    private int currentNetId = 0;
    private BroadcastReceiver refreshBroadcastReceiver;
    /**
     * Cleared by invisibleOnScreen so that a manual onResume call does not register this screen as
     * ChatManager's chat activity.
     */
    private boolean needSetActivity = true;
    /**
     * Scratch list of adapter positions with unread messages, rebuilt on every scrollToFirstUnread
     * call.
     */
    private List<Integer> unReadConversationPosition = new ArrayList<>();
    /**
     * Index of the first visible row, copied from the scroll listener and used to choose which
     * unread row to jump to next.
     */
    private int firstVisibleItem =0;
    /**
     * True after any scroll callback. scrollToFirstUnread sets it to false once it jumps, so a
     * repeat call with no scroll in between returns to the first unread row.
     */
    private boolean isUnreadScroll = true;
    private ProgressBar firstloading;
    private TextView mTvPCLoginContent;
    private ImageButton backButton = null;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance with ChatManager before anything else so that ChatManager calls
        // made during setup can reach it.
        MXUIEngine.getInstance().getChatManager().setHardcodeChatActivity(this);
        chatManager = MXUIEngine.getInstance().getChatManager();
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        // Inflated with a null parent, which is why the InflateParams lint warning is suppressed.
        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.mx_tab_chat, null);
        setContentView(rl);
        headerContainer = (RelativeLayout) rl.findViewById(R.id.view_header);
        // A header view supplied by ChatManager replaces the default header. A view can have only
        // one parent, so it is detached from any earlier container first, or addView would throw.
        if (getHeaderView() != null) {
            headerContainer.removeAllViews();
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if ( getHeaderView().getParent() != null) {
                ((ViewGroup)getHeaderView().getParent()).removeView(getHeaderView());
            }
            headerContainer.addView(getHeaderView(), layoutParams);
        } else {
            // Without a custom header, tapping the default header scrolls the list back to the
            // top.
            headerContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    scrollToTop();
                }
            });
        }
        mHandler = new Handler(MXChatActivity.this.getMainLooper());

        backButton = (ImageButton) findViewById(R.id.title_left_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MXChatActivity.this.finish();
            }
        });
        // Starting a new chat is delegated to ChatManager; its picker results return through
        // onActivityResult.
        rl.findViewById(R.id.title_right_new_chat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chatManager.startNewChat(MXChatActivity.this);
            }
        });
        nodata = ((ImageView) rl.findViewById(R.id.nodata));

        firstloading = (ProgressBar) rl.findViewById(R.id.firstloading);

        netWarningViewLayout = (RelativeLayout) rl.findViewById(R.id.nwview);

        mRlPCLoginStatus = (RelativeLayout) rl.findViewById(R.id.rl_mx_tab_chat_pc_login);
        mTvPCLoginContent = (TextView) findViewById(R.id.tv_mx_tab_chat_pc_login_content);
        // Needs mRlPCLoginStatus and mTvPCLoginContent to be assigned, because it may call
        // updateLoginView right away.
        getOnlineStatus();

        if (currentUserInfo != null) {
            // Records the starting network id so that onResume can later detect an identity on a
            // different network.
            currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();
        }

        search_btn = (LinearLayout) rl.findViewById(R.id.search_btn);
        // Opens the shared search screen over contacts, messages, conversations, apps and
        // subscribed and unsubscribed OCUs, and sets the engine's result count to 3 before
        // launching.
        search_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MXChatActivity.this, CommonSearchActivity.class);
                ArrayList<String> list = new ArrayList<>();
                list.add(CommonSearchEngine.SEARCH_CONTACTS);
                list.add(CommonSearchEngine.SEARCH_CONVERSATION_MESSAGE);
                list.add(CommonSearchEngine.SEARCH_CONVERSATION);
                list.add(CommonSearchEngine.SEARCH_APPS);
                list.add(CommonSearchEngine.SEARCH_SUBSCRIBED_OCU);
                list.add(CommonSearchEngine.SEARCH_UNSUBSCRIBED_OCU);
                intent.putStringArrayListExtra("search_types", list);

                CommonSearchEngine.getInstance().setShowResultNum(3);

                startActivity(intent);

            }
        });

        // When the config flag puts search in the header, the in-list search button is hidden so
        // it does not appear twice.
        if (ResourceUtil.getConfBoolean(this, "mx_tab_search_show_header", false)) {
            search_btn.setVisibility(View.GONE);

        } else {
            search_btn.setVisibility(View.VISIBLE);
        }
        // Search triggered from ChatManager's header uses the same six search types and also
        // passes a hint text as tip_content.
        chatManager.setSearchClickListener(new ChatManager.OnSearchClickListener() {
            @Override
            public void onSearchClick() {
                Intent intent = new Intent(MXChatActivity.this, CommonSearchActivity.class);
                ArrayList<String> list = new ArrayList<>();
                list.add(CommonSearchEngine.SEARCH_CONTACTS);
                list.add(CommonSearchEngine.SEARCH_CONVERSATION_MESSAGE);
                list.add(CommonSearchEngine.SEARCH_CONVERSATION);
                list.add(CommonSearchEngine.SEARCH_APPS);
                list.add(CommonSearchEngine.SEARCH_SUBSCRIBED_OCU);
                list.add(CommonSearchEngine.SEARCH_UNSUBSCRIBED_OCU);
                intent.putStringArrayListExtra("search_types", list);

                CommonSearchEngine.getInstance().setShowResultNum(3);
                intent.putExtra("tip_content", MXChatActivity.this.getResources().getString(R.string.mx_common_search_tip_content_text));
                startActivity(intent);
            }
        });

        // If secret-chat password protection is on for this login name and a chat activity is
        // registered, the secret list opens only after the auth dialog succeeds, and a failure
        // does nothing. Otherwise it opens directly. Either way the launch uses
        // REQUEST_CODE_NEW_SECRET_CHAT, so a returning result sets isBackFromSecretChat.
        chatManager.setOnSecretClickListener(new ChatManager.OnSecretClickListener() {

            @Override
            public void onChatHeaderSecretClick() {
                MXCurrentUser mxCurrentUser = MXAPI.getInstance(MXChatActivity.this).currentUser();
                // loginName stays null when the API has no current user and is passed as null to
                // the preference lookup.
                String loginName = (mxCurrentUser != null) ? mxCurrentUser.getLoginName() : null;
                boolean isOpenSecretPwdDialog = MXSharePreferenceEngine.isOpenSecretPasswordProtection(MXChatActivity.this, loginName);
                if (isOpenSecretPwdDialog && (chatManager.getChatActivity() != null)) {
                    PasswordEntryHelper.getInstance().showCommonAuthPasswordEntry(chatManager.getChatActivity(), loginName,
                            MXConstants.MXScreenlock.PWD_SCREEN_MODE_CANCEL_ONLY, -1, FingerIdentifyDialog.DialogType.OPEN_SECRET_CHAT,
                            new AppCenterManager.AppAuthRequestListener() {

                                @Override
                                public void onSuccess() {
                                    Intent intent = new Intent(MXChatActivity.this, MXSecretChatActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE_NEW_SECRET_CHAT);
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                } else {
                    Intent intent = new Intent(MXChatActivity.this, MXSecretChatActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_NEW_SECRET_CHAT);
                }

            }
        });

        xlist = (XListView) rl.findViewById(R.id.lv_mx_tab_chat);
        // Load-more is disabled. Pull-to-refresh is enabled only when ChatManager has a refresh
        // listener, because onLoadFinish calls that listener directly.
        xlist.setPullLoadEnable(false);
        xlist.setHasMore(false);
        if (chatManager.getOnChatListRefreshListener() == null) {
            xlist.setPullRefreshEnable(false);
        } else {
            xlist.setPullRefreshEnable(true);
        }

        // The adapter wraps the same list instance, so clearing and refilling
        // displayConversationList and then calling notifyDataSetChanged is enough to redraw it.
        adapter = new ConversationListAdapter(MXChatActivity.this, displayConversationList);
        adapter.setCatalogConversation(false);

        xlist.stopRefresh();
        xlist.setAdapter(adapter);
        xlist.setXListViewListener(this);
        xlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                MXLog.i("injectHeader", "[onItemClick]");
                // The row id, not the position, indexes displayConversationList. An id equal to
                // the list size, for example 5 with five conversations, matches no entry and is
                // ignored.
                int pos = (int) id;
                if (pos == displayConversationList.size()) {
                    return;
                }
                final Conversation conversation = displayConversationList.get(pos);
                if (conversation == null) {
                    MXLog.log("mxdebug",
                            "[MXChatActivity][handleIntentData]conversation is null !!");
                    return;
                }
                // After a delay of 3000 ms, a daemon timer thread re-reads the conversation's
                // newest stored message. If its id differs from last_msg_id, both the database row
                // and the in-memory conversation get that message. This runs whichever branch
                // below is taken.
                new Timer(true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (null == currentUserInfo || null == currentUserInfo.getCurrentIdentity()) {
                            return;
                        }
                        com.welbefen.kit.internal.common.db.cipher.DBStoreHelper dbStoreHelper = com.welbefen.kit.internal.common.db.cipher.DBStoreHelper.getInstance(MXChatActivity.this);
                        ConversationMessage lastMessage = dbStoreHelper.queryLastMessageByConversation(conversation.getConversation_id(), currentUserInfo.getCurrentIdentity().getId());
                        MXLog.i("injectHeader", "[onItemClick]lastMessage");

                        if (lastMessage != null && lastMessage.getMessage_id() != conversation.getLast_msg_id()) {
                            dbStoreHelper.updateConversationLastMessage(lastMessage, conversation.getConversation_id(), currentUserInfo.getCurrentIdentity().getId());
                            conversation.updateLastMessage(lastMessage);
                            MXLog.i("injectHeader", "[onItemClick]updateLastMessage finished");
                        }
                    }
                }, 3000);


                // Catalog rows open the catalog screen with the catalog's id and name instead of a
                // chat.
                if ("catalog_conversation".equals(conversation.getType())) {
                    Intent intent = new Intent(MXChatActivity.this, ConversationCatalogActivity.class);
                    intent.putExtra("catalog_id", conversation.getCategory_id());
                    intent.putExtra("catalog_name", conversation.getConversation_name());
                    startActivity(intent);
                } else if ("custom_conversation".equals(conversation.getType())) {
                    String customKey = conversation.getCustom_key();
                    if (customKey != null
                            && !"".equals(customKey)) {
                        if (customKey.startsWith("mxmail://")) {
                            // Mail opens only when the mail feature is enabled; otherwise a
                            // license toast is shown.
                            if (MXFeatureEngine.getInstance(MXChatActivity.this).isMailEnable()) {
                                UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                                if (account == null || account.getCurrentIdentity() == null) {
                                    return;
                                }

                                String appID = MXMail.getInstance().getMailAppID(MXChatActivity.this);
                                MXLog.log("mxmail", "[MXChatActivity] onItemClick mail app id is {} ", appID);
                                NativeOperation operation = new NativeOperation();
                                operation.construct("launchApp://" + appID);


                                operation.getExtParamMap().put("authority", Uri.parse(customKey).getAuthority());
                                UrlAppLaunchHelper.getInstance().launch(MXChatActivity.this, operation, null);
                            } else {
                                WBSysUtils.toast(MXChatActivity.this, R.string.mx_license_content, Toast.LENGTH_SHORT);
                            }
                        } else {
                            ChatManager.CustomConversationClickListener clickListener = chatManager.getCustomConversationClickListener();
                            if (clickListener != null) {
                                clickListener.onClick(MXChatActivity.this, conversation.getCustom_key());
                            }
                        }
                    }
                } else {
                    // Finds the last message by the stored last_msg_id when it is positive, and
                    // falls back to the newest message stored for the conversation when that id is
                    // 0 or negative or the lookup finds nothing. The current identity must be
                    // non-null here.
                    int last_msg_id = conversation.getLast_msg_id();
                    ConversationMessage message = null;
                    if (last_msg_id > 0) {
                        message = DBStoreHelper.getInstance(MXChatActivity.this).queryMessageByID(String.valueOf(last_msg_id), currentUserInfo.getCurrentIdentity().getId());
                    }
                    if (message == null) {
                        message = DBStoreHelper.getInstance(MXChatActivity.this).queryLastMessageByConversation(conversation.getConversation_id(), currentUserInfo.getCurrentIdentity().getId());
                    }

					/*
					 * 应用号会话的判断标准：最后一条消息的 message_type 为 app_message
					 */
                    if (message != null && "app_message".equals(message.getMessage_type())) {
                        // launchAppById reads the app id from the conversation's OCU and a custom
                        // id from the JSON in last_msg_text.
                        launchAppById(conversation);
                    } else if (conversation.isSecretChat()) {
                        // The secret conversation message is created through ChatController before
                        // the secret screen opens. CLEAR_TOP reuses an existing
                        // ConversationSecretActivity in the task instead of stacking a second one.
                        ChatController.getInstance().createSecretConversationMessage(MXChatActivity.this, conversation);
                        Intent intent = new Intent(MXChatActivity.this, ConversationSecretActivity.class);
                        intent.putExtra("mxkit_from_secret_chat", true);
                        WBSysUtils.handleUnreadMessage(MXChatActivity.this, conversation, intent);
                        intent.putExtra("conversation_object", conversation);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        MXLog.i("injectHeader", "[onItemClick]to be start ConversationActivity");
                        Intent intent = new Intent(MXChatActivity.this, ConversationActivity.class);
                        // handleUnreadMessage runs before the conversation object is attached and
                        // the activity starts, so it can add its own extras to the intent.
                        WBSysUtils.handleUnreadMessage(MXChatActivity.this, conversation, intent);
                        MXLog.i("injectHeader", "[onItemClick]handleUnreadMessage finish!");
                        // Hides the row's unread count and unread marker at once, so the row looks
                        // read before the list is next reloaded.
                        View smsView = view.findViewById(R.id.sms_num);
                        if (smsView != null) {
                            smsView.setVisibility(View.GONE);
                        }
                        View unReadSmsView = view.findViewById(R.id.sms_unread_image);
                        if (unReadSmsView != null) {
                            unReadSmsView.setVisibility(View.GONE);
                        }
                        intent.putExtra("conversation_object", conversation);
                        MXLog.i("injectHeader", "[onItemClick]startActivity");
                        startActivity(intent);
                    }


                }
            }
        });
        xlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // Uses the same id-based indexing as item clicks. Returning true in every case
                // consumes the long press, so no item click follows it.
                int pos = (int) id;
                if (pos == displayConversationList.size()) {
                    return true;
                }
                final Conversation conversation = displayConversationList.get(pos);

                // A catalog row offers only delete, which removes every conversation in that
                // catalog through deleteItemDialog.
                if ("catalog_conversation".equals(conversation.getType())) {
                    MXDialog.Builder builder = new MXDialog.Builder(MXChatActivity.this);
                    builder.setTitle(getConversationName(conversation, view));
                    builder.setItems(new String[]{getString(R.string.mx_ask_delete_conversation)}, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteItemDialog(conversation);
                            dialog.dismiss();
                        }
                    });

                    builder.show();


                } else {
                    // Rows with a positive display order have a fixed place, so they get only a
                    // delete option. All other rows also get a pin or unpin option, with the label
                    // chosen by isTop.
                    boolean isEditDialog = conversation.getDisplay_order() > 0;

                    if (!isEditDialog) {
                        isEditDialog = true;
                    } else {
                        isEditDialog = false;// if setDisplayOrder ,don't edit conversation
                    }
                    MXDialog.Builder builder = new MXDialog.Builder(MXChatActivity.this);
                    builder.setTitle(getConversationName(conversation, view));
                    if (isEditDialog) {
                        builder.setItems(new String[]{getString(R.string.mx_ask_delete_conversation),
                                        (conversation.isTop() ? getString(R.string.mx_ask_untop_conversation) : getString(R.string.mx_ask_top_conversation))},
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        com.welbefen.kit.internal.common.db.cipher.DBStoreHelper dbHelper = com.welbefen.kit.internal.common.db.cipher.DBStoreHelper.getInstance(MXChatActivity.this);
                                        // Option 0 deletes. Option 1 calls updateConversationTopAt
                                        // for both the pin and the unpin label, then reloads
                                        // without scrolling so the new order shows.
                                        if (which == 0) {
                                            deleteItemDialog(conversation);
                                            dialog.dismiss();
                                        } else {
                                            dbHelper.updateConversationTopAt(conversation);
                                            loadConversationList(false);
                                            dialog.dismiss();
                                        }

                                    }
                                });
                    } else if (!isEditDialog) {
                        builder.setItems(new String[]{getString(R.string.mx_ask_delete_conversation)}, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteItemDialog(conversation);
                                dialog.dismiss();
                            }
                        });
                    }
                    builder.show();


                }
                return true;
            }
        });

        // Three local actions drive this screen: list refresh, network status change and
        // auto-entering a conversation.
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("com.welbefen.action.conversationList.refresh");
        refreshFilter.addAction("com.welbefen.action.network.status");
        refreshFilter.addAction("com.welbefen.conversation.autoenter");

        refreshBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                if ("com.welbefen.action.conversationList.refresh".equals(intent.getAction())) {
                    loadConversationList(false);
                } else if ("com.welbefen.action.network.status".equals(intent.getAction())) {
                    // When the network returns, the offline banner hides, failed screenshot
                    // messages are resent and pending read marks are sent. When it drops, the
                    // banner shows.
                    if (WBSysUtils.isNetworkConnected(MXChatActivity.this)) {
                        netWarningViewLayout.setVisibility(View.GONE);
                        checkAndReSendShotScreenMessage(arg0);
                        MessageReadMarker.getInstance().doMarkRead(MXChatActivity.this, false, null, false);
                    } else {
                        netWarningViewLayout.setVisibility(View.VISIBLE);
                    }

                } else if ("com.welbefen.conversation.autoenter".equals(intent.getAction())) {
                    // -999 is the "no id" default. Without a real chat_id the broadcast is
                    // ignored.
                    final int conversationID = intent.getIntExtra("chat_id", -999);
                    if (conversationID != -999) {
                        // The conversation is looked up in ChatManager's full list, so it can be
                        // found even when the displayed list filters it out.
                        Conversation conversation = getConversationById(conversationID);
                        if (conversation == null) {
                            return;
                        }
                        if (MXUIEngine.getInstance().getChatManager().isAppMessage(MXChatActivity.this, conversation)) {
                            launchAppById(conversation);
                        } else if (!TextUtils.isEmpty(conversation.getCustom_key()) && conversation.getCustom_key().startsWith("mxmail://")) {
                            if (MXFeatureEngine.getInstance(MXChatActivity.this).isMailEnable()) {
                                UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                                if (account == null || account.getCurrentIdentity() == null) {
                                    return;
                                }
                                NativeOperation operation = new NativeOperation();
                                operation.construct("launchApp://" + MXMail.getInstance().getMailAppID(MXChatActivity.this));
                                operation.getExtParamMap().put("authority", Uri.parse(conversation.getCustom_key()).getAuthority());
                                UrlAppLaunchHelper.getInstance().launch(MXChatActivity.this, operation, null);
                            } else {
                                WBSysUtils.toast(MXChatActivity.this, R.string.mx_license_content, Toast.LENGTH_SHORT);
                            }
                        } else {
                            // If the popup flag in preferences is set, the auto-enter is dropped
                            // rather than opening a conversation over it.
                            if (MXSharePreferenceEngine.isPopupShowed(getApplicationContext())) {
                                return;
                            }
                            // Entering is deferred to a main-thread post because it starts an
                            // activity and reloads the list, which touches the adapter.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    autoEnterConversation(MXChatActivity.this, conversationID);

                                }
                            });

                        }


                    }
                }
            }
        };
        // Registered with the app's signature permission, so only senders holding that permission
        // can deliver these actions. The receiver is unregistered in onDestroy.
        registerReceiver(refreshBroadcastReceiver, refreshFilter, MXKit.getInstance().getAppSignaturePermission(), null);
        // The first load runs only after the adapter and the receiver are in place, since it posts
        // adapter updates.
        loadConversationList(false);
        // Tracks the first visible row and re-arms unread jumping on every scroll callback, which
        // scrollToFirstUnread relies on.
        xlist.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                MXChatActivity.this.firstVisibleItem = firstVisibleItem;
                isUnreadScroll = true;
            }
        });
        // At startup, screenshot messages that failed earlier are resent, but only when a network
        // is available.
        if (WBSysUtils.isNetworkConnected(this)) {
            ChatController.getInstance().checkAndReSendFailScreenShotMessage(this);
        }

    }

    /**
     * Subclasses may override this. It returns ChatManager's header view or null, and null selects
     * the default header in onCreate and skips header work in onResume.
     */
    protected View getHeaderView() {
        return chatManager.getHeaderView();
    }


    // delete conversation
    private void deleteItemDialog(Conversation conversation) {
        // Catalog rows delete every conversation in the catalog, and other rows delete just
        // themselves. Both show a progress dialog, reload the list on success and toast on
        // failure.
        if ("catalog_conversation".equals(conversation.getType())) {
            List<Conversation> conversations = chatManager.getCatalogConversations(conversation.getCategory_id());
            new ConversationService().removeLocalConversations(MXChatActivity.this,
                    conversations, new WBViewCallBack(MXChatActivity.this, true,
                            getResources().getString(R.string.mx_warning_dialog_title),
                            getString(R.string.mx_dialog_delete_inprogress_please_wait)) {
                        @Override
                        public void success(Object state) {
                            loadConversationList(false);
                        }

                        @Override
                        public void failure(MXError error) {
                            WBSysUtils.toast(mContext, R.string.mx_conversation_delete_disable_alert, Toast.LENGTH_SHORT);
                        }
                    }
            );
        } else {
            new ConversationService().removeLocalConversation(MXChatActivity.this,
                    conversation, new WBViewCallBack(MXChatActivity.this, true,
                            getResources().getString(R.string.mx_warning_dialog_title),
                            getString(R.string.mx_dialog_delete_inprogress_please_wait)) {
                        @Override
                        public void success(Object state) {
                            loadConversationList(false);
                        }

                        @Override
                        public void failure(MXError error) {
                            WBSysUtils.toast(mContext, R.string.mx_conversation_delete_disable_alert, Toast.LENGTH_SHORT);
                        }
                    }
            );
        }
    }

    private void getOnlineStatus() {
        // A missing user maps to account id 0. Without cached PC status the method returns before
        // attaching the listener and the click handler, so the banner keeps its layout visibility.
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        int accountId = userAccount != null ? userAccount.getAccount_id() : 0;
        PCOnlineStatus pcOnlineStatus = MXCacheManager.getInstance().getPCOnlineStatus(accountId);
        if (pcOnlineStatus == null) {
            return;
        }
        updateLoginView(pcOnlineStatus.isMute_if_desktop_login());
        // Registered again on every call from onCreate and onResume, so mute changes pushed by
        // ChatManager keep updating the banner text.
        chatManager.setOnlineStatusChangeListener(new ChatManager.OnlineStatusChangeListener() {
            @Override
            public void muteNewMessageNotification(boolean isMute) {
                updateLoginView(isMute);
            }
        });

        mRlPCLoginStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(MXChatActivity.this, PCLoginStatusActivity.class);
                mIntent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_BOTTOM_TO_TOP);
                mIntent.putExtra("mxkit_pc_login_status", true);
                startActivity(mIntent);
            }
        });
    }

    /**
     * 状态栏
     *
     * @param isNotification 新消息通知是否已关闭
     */
    private void updateLoginView(boolean isNotification) {
        // The banner appears only when another session, PC or web, is online. Its text is
        // formatted with that side's name and the app name, and the closed-notifications notice is
        // appended after a full-width comma.
        if (getOtherLoginSideName() == null) {
            mRlPCLoginStatus.setVisibility(View.GONE);
        } else {
            mRlPCLoginStatus.setVisibility(View.VISIBLE);
            if (isNotification) {
                String pcOnline = String.format(getString(R.string.mx_pc_login_status_has_logged), getOtherLoginSideName(), ResourceUtil.getAppName(this));
                String closeForNoNotification = getString(R.string.mx_pc_login_status_notify_message_closed);
                mTvPCLoginContent.setText(pcOnline + "，" + closeForNoNotification);
            } else {
                String pcOnline = String.format(getString(R.string.mx_pc_login_status_has_logged), getOtherLoginSideName(), ResourceUtil.getAppName(this));
                mTvPCLoginContent.setText(pcOnline);
            }
        }
    }

    /**
     * 判断另一边登录情况
     *
     * @return mx_pc_login_status_other_login_side_pc pc端, mx_pc_login_status_other_login_side_web web端
     */
    private String getOtherLoginSideName() {
        UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
        int accountId = userAccount != null ? userAccount.getAccount_id() : 0;
        PCOnlineStatus pcOnlineStatus = MXCacheManager.getInstance().getPCOnlineStatus(accountId);
        if (pcOnlineStatus == null) {
            return null;
        }
        String otherSide = null;
        // PC takes precedence: when both PC and web are online, the PC label is returned. When
        // neither is online, or no status is cached, the result is null.
        if (pcOnlineStatus.isPc_online()) {
            otherSide = getString(R.string.mx_pc_login_status_other_login_side_pc);
        } else if (pcOnlineStatus.isWeb_online()) {
            otherSide = getString(R.string.mx_pc_login_status_other_login_side_web);
        }
        return otherSide;
    }

    private void checkAndReSendShotScreenMessage(Context context) {
        // Thin wrapper so that the broadcast receiver can trigger a resend with the context it was
        // given.
        ChatController.getInstance().checkAndReSendFailScreenShotMessage(context);
    }

    protected void launchAppById(Conversation conversation) {
        com.welbefen.kit.internal.core.service.ConversationService conversationService = new com.welbefen.kit.internal.core.service.ConversationService();
        // The app id is resolved from the conversation's OCU id and its owning user.
        String appId = conversationService.getLaunchAppId(this, conversation.getOcu_id(), conversation.getCurrent_user_id());
        // Expects last_msg_text to hold a JSON object; its "custom" field is passed to
        // launchAppInfo as the custom id.
        String customId = JSONObject.parseObject(conversation.getLast_msg_text()).getString("custom");

        MXAppInfo appInfo = new MXAppInfo();
        appInfo.setAppID(appId);
        MXAPI.getInstance(this).launchAppInfo(appInfo, customId, null);
    }

    protected String getConversationName(Conversation conversation, View view) {
        // Group titles are the group name, or a default label when the name is null, followed by a
        // member count. For example, interlocutor ids "3,7,9" give a count of 3. One-to-one titles
        // are copied from the row's rendered name view.
        if (conversation.isMultiUser()) {
            if (!(conversation.getConversation_name() == null)) {
                return conversation.getConversation_name()
                        + String.format(getString(R.string.mx_conversation_multi_title_detail),
                        conversation.getInterlocutor_user_ids().split(",").length);
            }
            return getString(R.string.mx_conversation_multi_title_label)
                    + String.format(getString(R.string.mx_conversation_multi_title_detail),
                    conversation.getInterlocutor_user_ids().split(",").length);

        } else {
            return ((TextView) view.findViewById(R.id.conversation_name)).getText().toString();
        }
    }

    protected void onLoad(final boolean scrollToTop) {
        // The empty-state image follows the list size at the moment onLoad runs, which is right
        // after the list was replaced on the main thread.
        if (displayConversationList != null && displayConversationList.size() > 0) {
            nodata.setVisibility(View.GONE);
        } else {
            nodata.setVisibility(View.VISIBLE);
        }
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Scrolling and the unread dispatch are posted, so they run after the adapter has
                // handled notifyDataSetChanged.
                if (scrollToTop) {
                    xlist.setSelection(0);
                }
                handleTotalUnreadCount();
            }
        });
    }

    private void handleTotalUnreadCount() {
        // Broadcasts the unseen total so that badges outside this screen can update.
        WBSysUtils.sendDispatchUnseen(this, false);
    }

    protected void loadConversationList(final boolean scrollToTop) {
        final List<Conversation> result = new ArrayList<>();
        // Queries and database writes run on the calling thread; only the list swap is posted to
        // the main thread.
        List<Conversation> conversationList = chatManager.queryConversationList(MXChatActivity.this);
        com.welbefen.kit.internal.core.service.ConversationService conversationService = new ConversationService();
        if (conversationList != null && conversationList.size() > 0) {
            for (Conversation conversation : conversationList) {
                ConversationMessage msg = conversationService.getLastMessageByConversationId(MXChatActivity.this, conversation.getConversation_id());
                // If the newest message was sent by the current user, any remaining unread count
                // is stale. It is reset to 0 in memory and in the database, so a conversation
                // whose last message is mine never shows a badge.
                if (msg != null && msg.getSender_id() == msg.getCurrent_user_id()
                        && conversation.getUnread_messages_count() > 0) {
                    conversation.setUnread_messages_count(0);
                    com.welbefen.kit.internal.common.db.cipher.DBStoreHelper.getInstance(MXChatActivity.this).updateConversationUnread(conversation, 0);
                }
                // Secret chats are left out of this list. Groups the current user created are
                // shown only while that user is still a member, and every other group and
                // one-to-one chat is shown.
                if (!conversation.isSecretChat()) {
                    if (conversation.isMultiUser()) {
                        if (conversation.currentUserIsCreator()) {
                            if (conversation.isCurrentUserInGroupChat()) {
                                result.add(conversation);
                            }
                        } else {
                            result.add(conversation);
                        }
                    } else {
                        result.add(conversation);
                    }
                }
            }
        }

        if (!result.isEmpty()) {
            // Sorted by Conversation's natural ordering before display.
            Collections.sort(result);
            // A non-empty result is applied only when an identity exists; otherwise nothing is
            // posted and the previous list stays on screen. An empty result always clears the
            // list.
            if (currentUserInfo != null && currentUserInfo.getCurrentIdentity() != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayConversationList.clear();
                        displayConversationList.addAll(result);
                        adapter.notifyDataSetChanged();
                        onLoad(scrollToTop);
                    }
                });
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    displayConversationList.clear();
                    adapter.notifyDataSetChanged();
                    onLoad(scrollToTop);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header is re-attached on every resume because ChatManager's view may have been moved
        // into another container while this screen was away.
        if (getHeaderView() != null) {
            headerContainer.removeAllViews();
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if ( getHeaderView().getParent() != null) {
                ((ViewGroup)getHeaderView().getParent()).removeView(getHeaderView());
            }
            headerContainer.addView(getHeaderView(), layoutParams);
            changeHeadBySyncStatus();
        }

        // The message cache is cleared on each resume unless the user has come back from the
        // secret chat screen.
        if (!isBackFromSecretChat) {
            clearConversationCache();
        }

        if (chatManager != null) {
            // Registers this screen with ChatManager as the visible chat activity unless
            // invisibleOnScreen suppressed it. The network switch listener is set on every resume
            // and cleared in onPause.
            if (needSetActivity) {
                chatManager.setChatActivity(this);
                chatManager.setHardcodeChatActivity(MXChatActivity.this);
            }
            chatManager.setNetworkSwitchListener(new MXUIEngine.NetworkSwitchListener() {

                @Override
                public void switchNetwork(int netId) {
                    netWorkChange(netId);
                }
            });
        }

        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        // Without a current identity, the rest of the resume work is skipped: reload, banner,
        // online status and intent handling.
        if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
            return;
        }

        // A changed network id means the identity moved to another network, so the list is rebuilt
        // for it and scrolled to the top.
        if (currentNetId != currentUserInfo.getCurrentIdentity().getNetwork_id()) {
            netWorkChange(currentNetId);
        }

        // The refresh mark is set elsewhere, for example after a group is created in
        // onActivityResult. It is consumed here so that the reload happens once.
        if (MXContext.getInstance().checkConversationRefreshMark()) {
            loadConversationList(false);
            MXContext.getInstance().clearConversationRefreshMark();
        }
        if (WBSysUtils.isNetworkConnected(this)) {
            netWarningViewLayout.setVisibility(View.GONE);
        } else {
            netWarningViewLayout.setVisibility(View.VISIBLE);
        }

        getOnlineStatus();
        // handle the intent
        final int conversationID = getIntent().getIntExtra("chat_id", -999);
        // Handles a chat_id passed in the launching intent the same way as the auto-enter
        // broadcast, but without the mail or popup checks.
        if (conversationID != -999) {
            Conversation conversation = getConversationById(conversationID);
            if (conversation == null) {
                return;
            }

            if (MXUIEngine.getInstance().getChatManager().isAppMessage(this, conversation)) {
                launchAppById(conversation);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        autoEnterConversation(MXChatActivity.this, conversationID);
                    }
                });
            }
            // 跳入之后移除
            getIntent().removeExtra("chat_id");
        }
    }

    private void changeHeadBySyncStatus() {
        // Both views come from ChatManager. Without either one there is nothing to swap, so the
        // sync indicator is not set up.
        final TextView head = MXUIEngine.getInstance().getChatManager().getHeaderTitleView();
        final LinearLayout syncHead = MXUIEngine.getInstance().getChatManager().getHeaderMsgSyncView();
        if (head == null || syncHead == null) {
            return;
        }

        MXUIEngine.getInstance().getChatManager().setHistoryMessageSyncListener(new ChatManager.OnHistoryMessageSyncListener() {
            @Override
            public void onSyncStart() {
                // Sync callbacks may arrive off the main thread, so every view change is posted to
                // the main looper.
                new Handler(MXChatActivity.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        head.setVisibility(View.GONE);
                        syncHead.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onSyncComplete() {
                new Handler(MXChatActivity.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        head.setVisibility(View.VISIBLE);
                        syncHead.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Applies the current sync state right away, since a sync already in progress will not
        // call onSyncStart again.
        if (ConversationSynchronizer.getInstance().historyMesaageSyncing) {
            head.setVisibility(View.GONE);
            syncHead.setVisibility(View.VISIBLE);
        }
    }

    public void clearConversationCache() {
        // Drops all cached conversation messages so that conversations reopened later load fresh
        // from storage.
        ConversationMessageCache.getInstance().clearAllCache();
    }

    private Conversation getConversationById(int conversation_id) {
        // Scans ChatManager's unfiltered list, including secret chats, and returns the first
        // conversation with a matching id or null.
        List<Conversation> conversationList = chatManager.getOrgConversationList(this);
        if (conversationList == null) {
            return null;
        }
        Conversation conversation = null;
        for (int i = 0; i < conversationList.size(); i++) {
            conversation = conversationList.get(i);
            if (conversation != null && conversation.getConversation_id() == conversation_id) {
                return conversation;
            }
        }
        return null;
    }

    private void autoEnterConversation(final Context context, int conversation_id) {
        // Secret chats get their secret message created and the secret flag set before the intent
        // starts. Other chats open the normal conversation screen. The list is then reloaded so
        // unread counts refresh, and the loop stops at the first match.
        List<Conversation> conversationList = chatManager.getOrgConversationList(MXChatActivity.this);
        if (conversationList == null) {
            return;
        }
        for (int i = 0; i < conversationList.size(); i++) {
            Conversation conversation = conversationList.get(i);
            if (conversation != null && conversation.getConversation_id() == conversation_id) {
                Intent intent = new Intent();

                if (conversation.isSecretChat()) {
                    ChatController.getInstance().createSecretConversationMessage(context, conversation);
                    intent.setClass(context, ConversationSecretActivity.class);
                    intent.putExtra("mxkit_from_secret_chat", true);
                } else {
                    intent.setClass(context, ConversationActivity.class);
                }
                WBSysUtils.handleUnreadMessage(context, conversation, intent);
                intent.putExtra("conversation_object", conversation);
                // Started through the given context, which callers pass as this activity.
                context.startActivity(intent);
                loadConversationList(false);
                break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // With no network the refresh still finishes and notifies the listener, but the list is
        // not scrolled.
        if (!WBSysUtils.isNetworkConnected(this)) {
            onLoadFinish();
            return;
        }
        xlist.setPullRefreshEnable(true);
        xlist.setSelection(0);
        onLoadFinish();
    }

    @Override
    public void onLoadMore() {

    }

    private void onLoadFinish() {
        // Called without a null check; onCreate enables pull-to-refresh only when this listener
        // exists.
        chatManager.getOnChatListRefreshListener().onChatListRefresh();
        xlist.stopRefresh();
        // The last-refresh label uses the format from mx_refresh_format_m_d and the current time.
        String currentTimeStr = WBSysUtils.getNowTime(getString(R.string.mx_refresh_format_m_d));
        xlist.setRefreshTime(currentTimeStr);
    }

    @Override
    protected void onPause() {
        // Clears ChatManager's references to this screen and its network listener before pausing,
        // so callbacks do not target a screen that is not in front.
        if (chatManager != null) {
            chatManager.clearChatActivity();
            chatManager.clearHardcodeChatActivity();
            chatManager.setNetworkSwitchListener(null);
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The storage permission is requested through the parent activity, so nothing is requested
        // when this activity has no parent.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            if (getParent() != null) {
                getParent().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_SD);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored entirely, including secret-chat returns, which then
        // leave isBackFromSecretChat unchanged.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 0:
                // Request code 0 marks the circle feed for refresh and stores an unread mark keyed
                // by the current identity id.
                MXContext.getInstance().saveCircleRefreshMark();
                MXPreferenceEngine.getInstance(this).saveCircleTotalUnreadMark(String.valueOf(
                        MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId()));
                break;
            case REQUEST_CODE_NEW_CONVERSATION:
                Intent intent = new Intent(MXChatActivity.this, ConversationActivity.class);
                ContactsResult contactsResult = (ContactsResult) data.getSerializableExtra("result_for_choice");

                // isOneToOne is true for one selected person, or for two when one of them is the
                // current user, who is then removed.
                boolean isOneToOne = false;
                int personsNum = contactsResult.getPersonResult().size();
                if (personsNum == 1) {
                    isOneToOne = true;
                } else if (personsNum == 2) {
                    List<WBPersonPO> personPOList = contactsResult.getPersonResult();
                    // For example, with a picked list of [42, 17] and a current identity of 42,
                    // entry 0 is removed and the chat is with 17.
                    if (personPOList.get(0).getId() == currentUserInfo.getCurrentIdentity().getId()) {
                        contactsResult.getPersonResult().remove(0);
                        isOneToOne = true;
                    } else if (personPOList.get(1).getId() == currentUserInfo.getCurrentIdentity().getId()) {
                        contactsResult.getPersonResult().remove(1);
                        isOneToOne = true;
                    }
                }

                // A single person with no departments reuses the existing one-to-one conversation
                // with that person, if the database has one.
                if (isOneToOne && (contactsResult.getDepartmentResult() == null || contactsResult.getDepartmentResult().isEmpty())) {
                    WBPersonPO p = contactsResult.getPersonResult().get(0);
                    com.welbefen.kit.internal.common.db.cipher.DBStoreHelper dbHelper = DBStoreHelper.getInstance(MXChatActivity.this);
                    Conversation conversation = dbHelper.queryConversationByInterlocutor(p.getId(), currentUserInfo.getCurrentIdentity().getId(), null, false);
                    if (conversation != null) {
                        intent.putExtra("conversation_object", conversation);
                        WBSysUtils.handleUnreadMessage(MXChatActivity.this, conversation, intent);
                    } else {
                        // Otherwise a local draft conversation is built: not multi-user, unpinned,
                        // updated now and owned by the current identity.
                        conversation = new Conversation();
                        conversation.setMulti_user("false");
                        conversation.setInterlocutor_user_ids(String.valueOf(p.getId()));
                        conversation.setCreator_id(currentUserInfo.getCurrentIdentity().getId());
                        conversation.setTop_at("");
                        conversation.setUpdate_at(String.valueOf(System.currentTimeMillis()));
                        conversation.setDraft("true");
                        conversation.setCurrent_user_id(currentUserInfo.getCurrentIdentity().getId());
                        // Uses the object's hashCode as a temporary local id for the unsaved
                        // conversation.
                        conversation.setConversation_id(conversation.hashCode());
                        intent.putExtra("conversation_object", conversation);
                    }
                    MXChatActivity.this.startActivity(intent);
                } else {
                    // Group creation needs the network, so the picker result is dropped with a
                    // toast when offline.
                    if (!WBSysUtils.isNetworkConnected(MXChatActivity.this)) {
                        WBSysUtils.toast(MXChatActivity.this, getString(R.string.mx_toast_network_unavaliable_pls_try_later), Toast.LENGTH_SHORT);
                        return;
                    }
                    String users = null;
                    String deparments = null;
                    if (contactsResult != null) {
                        users = contactsResult.getUseridSB().toString();
                        deparments = contactsResult.getDeptidSB().toString();
                    }
                    firstloading.setVisibility(View.VISIBLE);
                    // Sends the picked user and department ids as strings, with a spinner shown
                    // until the callback runs. The created conversation opens with the intent
                    // prepared at the start of this case.
                    new ConversationService().createNewMultiConversation(users,
                            deparments, new WBViewCallBack(MXChatActivity.this) {
                                @Override
                                public void success(Object response) {
                                    super.success(response);
                                    if (response != null) {
                                        firstloading.setVisibility(View.GONE);
                                        // Sets the refresh mark so the next onResume reloads the
                                        // list and shows the new group.
                                        MXContext.getInstance().saveConversationRefreshMark();
                                        Conversation created = (Conversation) response;
                                        intent.putExtra("conversation_object", created);
                                        MXChatActivity.this.startActivity(intent);
                                    } else {
                                        firstloading.setVisibility(View.GONE);
                                        WBSysUtils.toast(MXChatActivity.this, getString(R.string.mx_toast_conversation_creat_fail),
                                                Toast.LENGTH_SHORT);
                                    }
                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                    firstloading.setVisibility(View.GONE);
                                }
                            });
                }
                break;
            case REQUEST_CODE_NEW_SECRET_CHAT:
                // Suppresses the message-cache clear in the following onResume calls.
                isBackFromSecretChat = true;
                break;
            case REQUEST_CODE_NEW_SECRET_CONVERSATION:
                contactsResult = (ContactsResult) data.getSerializableExtra("result_for_choice");
                // Only the first picked person is used for a secret chat.
                WBPersonPO myContacts = contactsResult.getPersonResult().get(0);

                // An existing secret chat with that person is reopened from the database.
                // Otherwise its info is fetched from the server, and the secret screen opens once
                // the fetch succeeds.
                if (checkExitConversation(myContacts.getId()) != -1) {
                    UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                    DBStoreHelper dbHelper = DBStoreHelper.getInstance(MXChatActivity.this);
                    Conversation conversation = dbHelper.queryConversationByID(
                            checkExitConversation(myContacts.getId()), account.getCurrentIdentity().getId());
                    if (conversation != null) {
                        ChatController.getInstance().createSecretConversationMessage(MXChatActivity.this, conversation);
                        Intent in = new Intent();
                        in.putExtra("mxkit_from_secret_chat", true);
                        in.setClass(MXChatActivity.this, ConversationSecretActivity.class);
                        in.putExtra("conversation_object", conversation);
                        WBSysUtils.handleUnreadMessage(MXChatActivity.this, conversation, in);
                        startActivity(in);
                    }
                    return;
                }
                new ConversationService().getSecretConversationInfo(MXChatActivity.this,
                        String.valueOf(myContacts.getId()), new WBViewCallBack(MXChatActivity.this) {
                            @Override
                            public void success(Object response) {
                                super.success(response);
                                Conversation conversation = (Conversation) response;
                                ChatController.getInstance().createSecretConversationMessage(MXChatActivity.this, conversation);
                                Intent in = new Intent(MXChatActivity.this,
                                        ConversationSecretActivity.class);
                                WBSysUtils.handleUnreadMessage(MXChatActivity.this, conversation, in);
                                in.putExtra("mxkit_from_secret_chat", true);
                                in.putExtra("conversation_object", conversation);
                                startActivity(in);
                            }

                            @Override
                            public void failure(MXError error) {
                                super.failure(error);
                            }
                        });
        }
    }

    /**
     * Returns the id of the first secret chat whose comma-separated interlocutor ids include
     * inter_id as a whole entry, or -1. An id of 12 does not match "112".
     */
    private int checkExitConversation(int inter_id) {
        int result = -1;
        // Searches ChatManager's full list rather than the displayed one, because the displayed
        // list leaves out secret chats.
        List<Conversation> conversations = MXUIEngine.getInstance().getChatManager().queryConversationList(MXChatActivity.this);
        for (Conversation conversation : conversations) {
            if (conversation.isSecretChat()
                    && containsInterlocutorId(conversation.getInterlocutor_user_ids(), inter_id)) {
                return conversation.getConversation_id();
            }
        }
        return result;
    }

    private static boolean containsInterlocutorId(String ids, int id) {
        // Splits the ids on commas and trims each entry, so " 5, 12" matches 12 and 5 but not 1.
        String target = String.valueOf(id);
        for (String part : ids.split(",")) {
            if (target.equals(part.trim())) {
                return true;
            }
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(refreshBroadcastReceiver);
        super.onDestroy();
    }

    private void netWorkChange(int netid) {

        // The new network id is read from the cached user's identity. Without an identity nothing
        // changes.
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
            return;
        }
        // The empty image is hidden until the reload's onLoad decides whether to show it again.
        nodata.setVisibility(View.GONE);
        currentNetId = currentUserInfo.getCurrentIdentity().getNetwork_id();
        loadConversationList(true);
    }

    /**
     * Annotated for API 11 because smoothScrollToPositionFromTop requires it. Posting keeps the
     * scroll on the main thread for callers on other threads.
     */
    @TargetApi(11)
    public void scrollToTop() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    xlist.smoothScrollToPositionFromTop(0, 0);
                }
            });
        }
    }

    @TargetApi(11)
    public void scrollToFirstUnread() {
        //确定第一条未读会话位置
        synchronized (displayConversationList){
            // Collects the adapter positions of rows with a non-zero unread count. With none, the
            // list scrolls to the top.
            unReadConversationPosition.clear();
            for(int i  = 0 ;i <displayConversationList.size();i++){
                if(displayConversationList.get(i).getUnread_messages_count()!=0)
                    unReadConversationPosition.add(i);
            }
            //循环比对,何时滚动已经不可见区域的未读会话
            if(unReadConversationPosition.isEmpty()){
                xlist.smoothScrollToPositionFromTop(0,0);
            }else {
                // Jumps to the first unread row below the first visible one. For example, with
                // unread rows at 2 and 8 and row 0 on top it goes to 2, and with row 3 on top it
                // goes to 8. With row 9 on top it wraps to the top.
                for(int i = 0;i<unReadConversationPosition.size();i++){
                    // While isUnreadScroll is false, meaning no scroll callback has arrived since
                    // the last jump, the list goes back to the first unread row.
                    if(!isUnreadScroll){
                        xlist.smoothScrollToPositionFromTop(unReadConversationPosition.get(0),0);
                        break;
                    }
                    if(unReadConversationPosition.get(i) > firstVisibleItem){
                        isUnreadScroll = false;
                        xlist.smoothScrollToPositionFromTop(unReadConversationPosition.get(i),0);
                        break;
                    }else if(i == unReadConversationPosition.size()-1){
                        xlist.smoothScrollToPositionFromTop(0,0);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void invisibleOnScreen() {
        // Lets a host run the resume logic without this screen claiming ChatManager's chat
        // activity slot. The flag is not set back to true in this class.
        needSetActivity = false;
        onResume();
    }

    public void goneOnScreen() {
        // Runs the pause logic directly, which clears this screen's ChatManager registrations.
        onPause();
    }

    public void fakeOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets other code feed a result into this screen's result handling, for example when the
        // result reached another activity.
        onActivityResult(requestCode, resultCode, data);
    }
}

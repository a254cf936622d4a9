/*
 * Shows and edits the settings of one chat conversation: the member grid, VIP contacts, name,
 * announcement, QR code, topics, pin and notification switches, and leaving the group.
 * handleIntentData builds the member and VIP lists from the Conversation passed in the intent and
 * the person cache, then initView binds the rows whose visibility depends on group or private
 * chat, read-only mode and whether the current user is the creator. Edits either write straight to
 * the local database and ConversationService, or open a sub-screen whose result onActivityResult
 * merges back into mConversation and the shared lists. The isNeedRefresh flag records that
 * something changed, so leaving through the title button or the back key refreshes the chat list
 * before returning the conversation. A receiver registered in onCreate and removed in onDestroy
 * copies conversation updates broadcast by other components into this screen.
 */
package com.welbefen.kit.internal.im;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.ConversationSettingGridView;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationSettingPeopleGridAdapter;
import com.welbefen.kit.ui.chat.MXConversationTopicsActivity;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.MXVariableTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 会话设置页
 */
@SuppressLint("UseSparseArrays")
public class ConversationSettingActivity extends BaseActivity {

    // 请求代码
    private static final int REQUEST_CODE_INVITE_NEW_PEOPLE = 1006;
    /**
     * Each sub-screen is started with its own request code so onActivityResult can route its
     * result. The values run from 1006 to 1012 and must stay distinct from each other and from any
     * other code this activity starts with.
     */
    private static final int REQUEST_CODE_CHANGE_CONVERSATION_NAME = 1007;
    private static final int REQUEST_CODE_ADD_VIP = 1008;
    private static final int REQUEST_CODE_SHOW_ALL_USER = 1009;
    private static final int REQUEST_CODE_CHANGE_CONVERSATION_ANNOUNCE = 1010;
    private static final int REQUEST_CODE_SETTING_VIP = 1011;
    private static final int REQUEST_CODE_CHANGE_CONVERSATION_MANAGEMENT = 1012;
    // 会话成员（网格布局）
    private ConversationSettingGridView gridView = null;
    // 界面标题
    private TextView systemTitleName = null;
    // 会话所有成员
    private LinearLayout conversatin_alluser_layout = null;
    // 会话所有成员文字
    private TextView conversatin_alluser_label = null;
    // 会话成员 + 按钮
    public static int CONVERSATION_SETTING_PEOPLE_ADD_BUTTON = -10001;
    // 会话成员 - 按钮
    public static int CONVERSATION_SETTING_PEOPLE_DEL_BUTTON = -10002;
    // VIP联系人 + 按钮
    public static int CONVERSATION_SETTING_VIP_ADD_BUTTON = -10003;
    // VIP联系人 - 按钮
    public static int CONVERSATION_SETTING_VIP_DEL_BUTTON = -10004;
    // mx 聊天群 VIP联系人设置
    private LinearLayout conversatin_vip_setting_layout = null;

    // 会话名称修改
    private LinearLayout conversatin_name_change_layout = null;
    /**
     * Bound only for editable group chats, so it stays null otherwise; the update receiver checks
     * for null before writing to it.
     */
    private TextView conversatin_name = null;
    // 会话二维码
    private LinearLayout conversatin_qrcode_layout = null;
    // 群组公告
    private RelativeLayout mRlConversationAnnounce = null;
    /**
     * Holds the announcement body and is hidden when there is none. Its text also serves as the
     * test for whether an announcement exists when the announcement row is tapped, and it is what
     * gets passed to the announcement screen.
     */
    private MXVariableTextView mTvConversationAnnounce = null;
    /**
     * Shows the "not set" string when the announcement is empty, and is cleared once a non-empty
     * announcement comes back from the editor.
     */
    private MXVariableTextView mTvConversationAnnounceNone = null;
    // 设置置顶
    private LinearLayout conversatin_top_layout = null;
    /**
     * Bound only outside read-only mode. Its listener is attached after the initial state is set,
     * so that first setChecked writes nothing.
     */
    private Switch conversatin_top_check = null;
    // 关闭提醒
    private LinearLayout conversatin_notify_layout = null;
    /**
     * Null in read-only mode; the update receiver checks for null before syncing its state from a
     * broadcast conversation.
     */
    private Switch conversatin_notify_check = null;
    // 退出群聊
    private LinearLayout exit_btn_layout = null;
    /**
     * exit_btn exists only for editable group chats, and enter_group_conversation only in
     * read-only mode; the two modes never bind both.
     */
    private TextView exit_btn = null;
    private Button enter_group_conversation = null;

    // 业务数据List
    private List<ContactPeople> peopleData = new LinkedList<>();
    /**
     * Every member that could be resolved from the person cache, in the order of the
     * conversation's ID string. It stays null when that string is empty. peopleData is a window
     * over at most 40 of these plus the button placeholders.
     */
    private List<ContactPeople> orgPeopleData = null;
    /**
     * String IDs of all resolved members. It preselects people in the contact picker, filters out
     * existing members from picker results, sets the count in the title, and decides which VIPs
     * are still valid.
     */
    private List<String> orgPeopleID = new ArrayList<>();
    // VIP数据列表
    private List<ContactPeople> vipData = new ArrayList<>();
    /**
     * The VIP list read from the intent, minus anyone who is no longer a member. It is replaced
     * wholesale when the VIP screen returns.
     */
    private List<ContactPeople> orgVipData = null;
    /**
     * IDs of VIPs who are still members, kept in step with orgVipData and joined into the
     * conversation's vip_ids whenever a VIP is dropped.
     */
    private List<String> orgVipID = new ArrayList<>();
    // Adapter
    private ConversationSettingPeopleGridAdapter adapter = null;
    // 会话服务类
    private ConversationService service = null;
    // 是否为仅读会话
    private boolean isReadOnly = false;
    // 会话数据是否改变
    private boolean isNeedRefresh = false;
    // 会话对象
    private Conversation mConversation = null;
    // 当前人员ID
    private int currentUserID = -999;
    // 返回结果
    private int resultCode = RESULT_CANCELED;
    /**
     * One Intent is reused each time a result is set, always carrying the conversation under the
     * conversation_object key.
     */
    private Intent resultIntent = new Intent();
    // 分割线
    private FrameLayout line_file_img_bellow = null;
    /**
     * Dividers hidden in one-to-one chats, where the rows they separate are not shown.
     */
    private FrameLayout line_new_message_notice_bellow = null;

    // 会话设置：普通人员
    public static final String CONVERSATION_SETTING_BODY = "body";
    /**
     * Together with body and notice_id, this key names a field read from the announcement JSON
     * that getConversationAnnounce returns.
     */
    public static final String CONVERSATION_SETTING_UPDATED_AT = "updated_at";
    public static final String CONVERSATION_SETTING_NOTICE_ID = "notice_id";
    /**
     * Intent extra keys for the conversation object, the read-only flag and the member ID list.
     * They are shared with the screens that launch this one and with the screens it launches.
     */
    public static final String CONVERSATION_SETTING_ORG_CONVERSATION = "setting_org_conversation";
    public static final String CONVERSATION_SETTING_READ_ONLY = "setting_readonly";
    public static final String CONVERSATION_SETTING_ORG_PEOPLEID = "org_peopleid";
    public static final String CONVERSATION_SETTING_ORG_PEOPLES = "setting_org_peoples";
    // 会话设置：VIP人员
    public static final String CONVERSATION_SETTING_VIP_PEOPLES = "setting_vip_peoples";
    // VIP传递数据
    public static final String CONVERSATION_SETTING_VIPDATA = "setting_vipdata";
    /**
     * The VIP screen receives its state under these keys and returns it under the same keys, and
     * the REQUEST_CODE_SETTING_VIP branch reads it back.
     */
    public static final String CONVERSATION_SETTING_ORG_VIPDATA = "setting_org_vipdata";
    public static final String CONVERSATION_SETTING_ORG_VIPID = "org_vipid";
    /**
     * Carries isNeedRefresh to the VIP screen and back, so a change recorded before or during that
     * screen is not lost.
     */
    public static final String CONVERSATION_SETTING_NEEDREFRESH = "setting_refresh";

    // 话题入口与查找聊天记录Layout
    private LinearLayout conversation_chat_topic_layout;
    /**
     * The search row is always shown and only needs the conversation ID.
     */
    private LinearLayout conversation_search_chat_record;
    /**
     * handleIntentData must run before initView, because initView reads mConversation,
     * orgPeopleID, isReadOnly and the button placeholders. The adapter is created after both, so
     * its first draw already holds the placeholders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initView because initView uses it right away to fetch the group
        // announcement.
        service = new ConversationService();
        handleIntentData();
        initView();
        // The adapter holds the same peopleData instance. Every later change therefore mutates
        // that list in place and then calls notifyDataSetChanged, except for the explicit setData
        // in refreshGroupMemberOrder.
        adapter = new ConversationSettingPeopleGridAdapter(
                ConversationSettingActivity.this, peopleData);
        // The handler receives grid taps: what 0 opens the contact picker, 1 shows a person's
        // details, and 2 asks to remove a member.
        adapter.setHandler(new SettingPeopleGridHandler());
        gridView.setAdapter(adapter);
        // sortPeople is given the creator's ID, and it is called again after each rebuild of
        // peopleData so the grid keeps the same ordering rule.
        adapter.sortPeople(mConversation.getCreator_id());
        adapter.notifyDataSetChanged();
        MXContext.getInstance().saveConversationRefreshMark();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.welbefen.action.conversation.update");
        // Replaces mConversation with the broadcast copy and mirrors its add-contact, notify and
        // name values into the controls. Calling setChecked with a different value runs the switch
        // listeners, which can in turn write to the database and server.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Only the conversation-update action is in the filter, so other actions never
                // reach this branch.
                if (action.equals("com.welbefen.action.conversation.update")) {
                    Conversation conversation = (Conversation) intent
                            .getSerializableExtra("updatedConversation");
                    if (conversation != null) {
                        mConversation = conversation;
                        // Both switches are bound only for certain conversation kinds and modes,
                        // so each is checked for null before use.
                        if (conversatin_add_contact_check != null) {
                            // A state above 1 counts as enabled, matching the values 3 and 1 that
                            // the add-contact listener writes.
                            conversatin_add_contact_check.setChecked(mConversation.getState() > 1);
                        }
                        if (conversatin_notify_check != null) {
                            conversatin_notify_check.setChecked(mConversation.isNotify());
                        }
                        // An empty broadcast name leaves the current label untouched rather than
                        // blanking it.
                        if (conversatin_name != null && !TextUtils.isEmpty(mConversation.getConversation_name())) {
                            conversatin_name.setText(mConversation.getConversation_name());
                        }
                        boolean conversationCreatorChange = intent
                                .getBooleanExtra("conversationCreatorChange",
                                        false);

                        // When the broadcast marks a creator change, the new creator is moved to
                        // the front of both member lists and the new ID order is saved.
                        if (conversationCreatorChange) {
                            refreshGroupMemberOrder(mConversation
                                    .getCreator_id());
                        }
                    }
                }

            }
        };

        // Only senders holding the permission returned by getAppSignaturePermission can deliver to
        // this receiver. The null handler means onReceive runs on the main thread, so it can touch
        // views directly.
        registerReceiver(mReceiver, intentFilter, MXKit.getInstance().getAppSignaturePermission(),
                null);
    }

    /**
     * The early returns matter: with no resolvable members, isReadOnly stays false and neither the
     * VIP lists nor the grid placeholders are built. With no VIP extra, the placeholders are
     * skipped as well.
     */
    private void handleIntentData() {
        // When there is no current user or identity, currentUserID stays at -999. Every creator
        // comparison then fails, so creator-only controls stay hidden.
        if (MXCacheManager.getInstance().getCurrentUser() != null
                && MXCacheManager.getInstance().getCurrentUser()
                .getCurrentIdentity() != null) {
            currentUserID = MXCacheManager.getInstance().getCurrentUser()
                    .getCurrentIdentity().getId();
        }
        // 获取传递的会话对象
        mConversation = (Conversation) getIntent().getSerializableExtra(
                ConversationSettingActivity.CONVERSATION_SETTING_ORG_CONVERSATION);

        // The ID string is comma-separated; for example "12,34,56" gives three cache lookups.
        String originalInterlocutorIds = mConversation
                .getInterlocutor_user_ids();
        if (originalInterlocutorIds != null
                && !"".equals(originalInterlocutorIds)) {
            orgPeopleData = new ArrayList<ContactPeople>();
            String[] ids = originalInterlocutorIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                CachePerson cachePerson = MXPersonCacheHolder.getInstance()
                        .getCachePersonByID(this, ids[i]);
                // IDs missing from the person cache are skipped, so orgPeopleData and orgPeopleID
                // can be shorter than the ID string.
                if (cachePerson != null) {
                    ContactPeople contactPeople = new ContactPeople(
                            IContact.ContactType.PEOPLE);
                    contactPeople.setPerson_id(cachePerson.getPersonID());
                    contactPeople.setPerson_name(cachePerson.getName());
                    contactPeople.setLogin_name(cachePerson.getLogin_name());
                    contactPeople.setAvatar_url(cachePerson.getAvatarUrlForDB());
                    contactPeople.setPinyin(cachePerson.getPinyin());
                    contactPeople.setShort_pinyin(cachePerson.getShort_pinyin());
                    orgPeopleData.add(contactPeople);
                }
            }
        }

        if (orgPeopleData == null) {
            return;
        }
        // orgPeopleID is filled from the resolved people, not from the raw ID string.
        for (int i = 0; i < orgPeopleData.size(); i++) {
            ContactPeople people = orgPeopleData.get(i);
            if (people != null) {
                orgPeopleID.add(String.valueOf(people.getPerson_id()));
            }
        }
        // The grid starts with at most 40 members; for example, 55 members show the first 40.
        // peopleDataAddAndDeleteButton then trims entries so the buttons fit within 40 slots.
        if (orgPeopleData.size() >= 40) {
            peopleData.addAll(orgPeopleData.subList(0, 40));
        } else {
            peopleData.addAll(orgPeopleData);
        }


        // Read only after members were found, because the earlier return skips this line.
        isReadOnly = getIntent().getBooleanExtra(CONVERSATION_SETTING_READ_ONLY,
                false);
        if (!isReadOnly) {
            // 比较VIP成员
            List<ContactPeople> tempVipData = new ArrayList<ContactPeople>();
            orgVipData = (List<ContactPeople>) getIntent()
                    .getSerializableExtra(CONVERSATION_SETTING_VIP_PEOPLES);
            if (orgVipData == null) {
                return;
            }
            boolean isChanged = false;
            // For example, VIPs 5 and 9 with members 5 and 7: 5 goes into orgVipID, while 9 goes
            // into tempVipData and sets isChanged.
            for (int i = 0; i < orgVipData.size(); i++) {
                ContactPeople people = orgVipData.get(i);
                if (people != null) {
                    if (orgPeopleID.contains(String.valueOf(people
                            .getPerson_id()))) {
                        orgVipID.add(String.valueOf(people.getPerson_id()));
                    } else {
                        tempVipData.add(people);
                        isChanged = true;
                    }
                }
            }
            // removeAll matches entries through ContactPeople.equals, using the same instances
            // collected above.
            orgVipData.removeAll(tempVipData);
            vipData.addAll(orgVipData);
            // 成员与VIP列表添加按钮
            peopleDataAddAndDeleteButton();
            vipPeopleDataAddAndDeleteButton();
            // VIP ID列表修复
            if (isChanged) {
                isNeedRefresh = true;
                String[] ids = (String[]) orgVipID
                        .toArray(new String[orgVipID.size()]);
                mConversation.setVip_ids(handleDeleteVip(ids, -1));
                DBStoreHelper.getInstance(ConversationSettingActivity.this)
                        .updateConversation(mConversation, false);
            }
        }
    }

    /**
     * Binds every row and attaches its listener. Which rows appear depends on group versus private
     * chat, read-only mode, the creator check and kit configuration flags, and these branches
     * decide which fields stay null.
     */
    @TargetApi(14)
    private void initView() {
        setContentView(R.layout.mx_conversation_message_setting);
        mTvConversationAnnounce = (MXVariableTextView) findViewById(R.id.ll_mx_group_settings_announce_detail);
        mTvConversationAnnounceNone = (MXVariableTextView) findViewById(R.id.ll_mx_group_settings_announce_none);

        // 网格
        gridView = (ConversationSettingGridView) findViewById(R.id.mx_gridview);
        // 返回按钮
        ImageButton leftButton = (ImageButton) findViewById(R.id.title_left_button);
        // 照片与文件
        line_file_img_bellow = (FrameLayout) findViewById(R.id.mx_line_file_image_bellow);
        line_new_message_notice_bellow = (FrameLayout) findViewById(R.id.mx_line__new_message_notice_bellow);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving with pending changes goes through startConversationMessage, which also
                // refreshes the chat list; otherwise only the result is set. The back key follows
                // the same rule.
                if (isNeedRefresh) {
                    startConversationMessage(mConversation);
                } else {
                    resultCode = RESULT_OK;
                    resultIntent.putExtra(
                            "conversation_object",
                            mConversation);
                    setResult(resultCode, resultIntent);
                    finish();
                }
            }
        });

        systemTitleName = (TextView) findViewById(R.id.title_name);
        conversatin_alluser_layout = (LinearLayout) findViewById(R.id.conversatin_alluser_layout);
        conversatin_alluser_label = (TextView) findViewById(R.id.conversatin_alluser_label);

        // 设置VIP联系人成员
        if (mConversation.isMultiUser() && MXKit.getInstance().getKitConfiguration().isChatSettingsShowContactVip()) {
            conversatin_vip_setting_layout = (LinearLayout) findViewById(R.id.conversating_vip_setting_layout);
            conversatin_vip_setting_layout.setVisibility(View.VISIBLE);
            conversatin_vip_setting_layout.setSelected(true);
            conversatin_vip_setting_layout
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The VIP screen receives the full VIP and member state. The ArrayList
                            // casts hold because orgVipID and orgPeopleID are ArrayList instances,
                            // either from their initialisers or from getStringArrayListExtra.
                            Intent intent = new Intent(
                                    ConversationSettingActivity.this,
                                    ConversationVipSettingActivity.class);
                            intent.putExtra(
                                    CONVERSATION_SETTING_ORG_CONVERSATION,
                                    mConversation);
                            intent.putExtra(CONVERSATION_SETTING_VIPDATA,
                                    (Serializable) vipData);
                            intent.putExtra(CONVERSATION_SETTING_ORG_VIPDATA,
                                    (Serializable) orgVipData);
                            intent.putStringArrayListExtra(
                                    CONVERSATION_SETTING_ORG_VIPID,
                                    (ArrayList<String>) orgVipID);
                            intent.putStringArrayListExtra(
                                    CONVERSATION_SETTING_ORG_PEOPLEID,
                                    (ArrayList<String>) orgPeopleID);
                            intent.putExtra(CONVERSATION_SETTING_NEEDREFRESH,
                                    isNeedRefresh);
                            startActivityForResult(intent,
                                    REQUEST_CODE_SETTING_VIP);
                        }
                    });
        }

        // 文件与图片
        LinearLayout conversatin_file_image_layout = (LinearLayout) findViewById(R.id.conversatin_file_image_layout);
        // The files and images row is shown for every conversation kind and only needs the
        // conversation ID.
        conversatin_file_image_layout.setVisibility(View.VISIBLE);
        conversatin_file_image_layout.setSelected(true);
        conversatin_file_image_layout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                ConversationSettingActivity.this,
                                ConversationFileAndImageActivity.class);
                        intent.putExtra("Conversation_id",
                                mConversation.getConversation_id());
                        startActivity(intent);
                    }
                });

        // 查找聊天记录按钮
        conversation_search_chat_record
                = (LinearLayout) findViewById(R.id.conversation_search_chat_record_layout);
        conversation_search_chat_record.setVisibility(View.VISIBLE);
        conversation_search_chat_record.setSelected(true);
        conversation_search_chat_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =
                        new Intent(ConversationSettingActivity.this, ConversationSearchChatRecordActivity.class);
                intent.putExtra("Conversation_id",mConversation.getConversation_id());
                startActivity(intent);
            }
        });
        // The group-management divider and the two setting separators appear only in group chats.
        int vis;
        if (!mConversation.isMultiUser()) {
            vis = View.GONE;
        } else {
            vis = View.VISIBLE;
        }
        findViewById(R.id.mx_line_group_mangagement_bellow)
                .setVisibility(vis);
        findViewById(R.id.mx_view_conversation_setting_one)
                .setVisibility(vis);
        findViewById(R.id.mx_view_conversation_setting_two)
                .setVisibility(vis);

        if (mConversation.isMultiUser()) {
            // For a group the title shows the member count; 12 resolved members give the title
            // string followed by "(12)", and the all-members label is formatted with the same 12.
            systemTitleName.setText(getString(R.string.mx_message_setting_title)
                    + "(" + orgPeopleID.size() + ")");
            conversatin_alluser_label.setText(String.format(
                    getString(R.string.mx_message_setting_alluser_label),
                    orgPeopleID.size()));
            conversatin_alluser_layout.setSelected(true);
            conversatin_alluser_layout.setVisibility(View.VISIBLE);
            conversatin_alluser_layout
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(
                                    ConversationSettingActivity.this,
                                    ConversationSettingAllUserActivity.class);
                            intent.putExtra("conversation_key",
                                    mConversation);
                            // The all-members screen is told whether the current user is the
                            // creator, which acts as the admin flag there.
                            intent.putExtra(
                                    "conversation_is_admin",
                                    mConversation.getCreator_id() == currentUserID ? true
                                            : false);
                            startActivityForResult(intent,
                                    REQUEST_CODE_SHOW_ALL_USER);

                        }
                    });
            // The announcement is fetched asynchronously. Its callback stores the ID, update time
            // and body on mConversation and switches between the body text and the "not set" text.
            service.getConversationAnnounce(
                    mConversation.getConversation_id(),
                    new WBViewCallBack(ConversationSettingActivity.this, false,
                            null, null) {

                        @Override
                        public void success(Object restData) {
                            super.success(restData);
                            JSONObject json = (JSONObject) restData;
                            String id = json
                                    .getString(CONVERSATION_SETTING_NOTICE_ID);
                            // The notice ID arrives as a string. When it is absent the previous ID
                            // is kept, and a value that is not a decimal integer makes parseInt
                            // throw NumberFormatException.
                            if (id != null) {
                                mConversation.setmConversationAnnounceId(Integer
                                        .parseInt(id));
                            }
                            String updated_at = json
                                    .getString(CONVERSATION_SETTING_UPDATED_AT);
                            mConversation
                                    .setmStrConversationUpdatedAt(updated_at);
                            String body = json
                                    .getString(CONVERSATION_SETTING_BODY);
                            mConversation.setmStrConversationAnnounce(body);
                            // A null or empty body hides the body view and shows the "not set"
                            // string instead.
                            if (body != null && !"".equals(body)) {
                                mTvConversationAnnounce.setVisibility(View.VISIBLE);
                                mTvConversationAnnounce.setText(body);
                            }else{
                                mTvConversationAnnounce.setVisibility(View.GONE);
                                mTvConversationAnnounceNone.setText(R.string.mx_conversation_announce_unsettled);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                        }
                    });
        } else {
            // Private chats use their own title with no count, and hide the all-members row and
            // its dividers.
            systemTitleName
                    .setText(R.string.mx_message_setting_title_private);
            conversatin_alluser_layout.setVisibility(View.GONE);
            line_file_img_bellow.setVisibility(View.GONE);
            line_new_message_notice_bellow.setVisibility(View.GONE);
        }

        // The QR row is visible for every group, but it only gets a click listener in the editable
        // branch below, so in read-only mode it does nothing when tapped.
        conversatin_qrcode_layout = (LinearLayout) findViewById(R.id.conversatin_qrcode_layout);
        conversatin_qrcode_layout
                .setVisibility(mConversation.isMultiUser() ? View.VISIBLE : View.GONE);
        // The rename, QR code, announcement, management and exit rows are wired up only for group
        // chats that are not read-only.
        if (mConversation.isMultiUser() && !isReadOnly) {
            conversatin_name_change_layout = (LinearLayout) findViewById(R.id.conversatin_name_change_layout);
            conversatin_name_change_layout.setSelected(true);
            conversatin_name_change_layout.setVisibility(View.VISIBLE);
            conversatin_name = (TextView) findViewById(R.id.conversatin_name);
            // A missing name shows the "unnamed" string; the conversation itself is not changed.
            if (mConversation.getConversation_name() != null) {
                conversatin_name
                        .setText(mConversation.getConversation_name());
            } else {
                conversatin_name.setText(getString(R.string.mx_work_circle_setting_unname));
            }
            conversatin_name_change_layout
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Taps on a fixed group's name row are ignored without any message.
                            if (isConversationFixed()) {// 固定群聊不可修改名称
                                return;
                            }
                            // When only the admin may rename, the creator gets the editor and
                            // everyone else gets a toast. When anyone may rename, the same editor
                            // opens unconditionally.
                            if (mConversation.isOnlyAdminChangeName()) {
                                if (mConversation.getCreator_id() == currentUserID) {
                                    Intent intent = new Intent(
                                            ConversationSettingActivity.this,
                                            ConversationSettingChangeNameActivity.class);
                                    if (mConversation.getConversation_name() != null) {
                                        intent.putExtra("Conversation_name",
                                                mConversation.getConversation_name());
                                    }
                                    intent.putExtra("Conversation_id",
                                            mConversation.getConversation_id());

                                    startActivityForResult(intent,
                                            REQUEST_CODE_CHANGE_CONVERSATION_NAME);

                                } else {
                                    Toast.makeText(ConversationSettingActivity.this, R.string.mx_label_group_management_conversation_modify_by_admin, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Intent intent = new Intent(
                                        ConversationSettingActivity.this,
                                        ConversationSettingChangeNameActivity.class);
                                if (mConversation.getConversation_name() != null) {
                                    intent.putExtra("Conversation_name",
                                            mConversation.getConversation_name());
                                }
                                intent.putExtra("Conversation_id",
                                        mConversation.getConversation_id());

                                startActivityForResult(intent,
                                        REQUEST_CODE_CHANGE_CONVERSATION_NAME);
                            }
                        }
                    });


            conversatin_qrcode_layout.setSelected(true);
            conversatin_qrcode_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            ConversationSettingActivity.this,
                            ConversationSettingQRCodeActivity.class);
                    // The QR screen gets the group name, or the interlocutor user name when the
                    // group has none, plus the avatar and ID.
                    intent.putExtra("conversation", mConversation);
                    if (mConversation.getConversation_name() != null) {
                        intent.putExtra("Conversation_name",
                                mConversation.getConversation_name());
                    } else {
                        intent.putExtra("Conversation_name",
                                mConversation.getInterlocutor_user_name());
                    }
                    intent.putExtra("Conversation_avatar",
                            mConversation.getAvatar_url());
                    intent.putExtra("Conversation_id",
                            mConversation.getConversation_id());
                    startActivity(intent);
                }
            });


            mRlConversationAnnounce = (RelativeLayout) findViewById(R.id.rl_mx_conversation_messagae_setting_announce);
            mRlConversationAnnounce.setSelected(true);
            mRlConversationAnnounce.setVisibility(View.VISIBLE);
            mRlConversationAnnounce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A non-creator is stopped with a toast only while no announcement text is
                    // shown. The creator can always open the screen, and anyone can open it to
                    // view an existing announcement.
                    if (TextUtils.isEmpty(mTvConversationAnnounce
                            .getText())
                            && mConversation.getCreator_id() != currentUserID) {
                        Toast.makeText(
                                ConversationSettingActivity.this,
                                R.string.mx_conversation_announce_modify_permission,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The stored update time is an ISO 8601 string, converted here to the
                        // yyyy.MM.dd HH:mm display form.
                        String updated_time = SystemDateUtils
                                .iso8601ToCustomerDate(
                                        mConversation
                                                .getmStrConversationUpdatedAt(),
                                        "yyyy.MM.dd HH:mm");
                        Intent intent = new Intent(
                                ConversationSettingActivity.this,
                                ConversationAnnounceActivity.class);
                        intent.putExtra("Conversation_id",
                                mConversation.getConversation_id());
                        intent.putExtra("Conversation_creator_id",
                                mConversation.getCreator_id());
                        intent.putExtra("Conversation_updated_at",
                                updated_time);
                        // The current announcement text travels under the Conversation_name key,
                        // and the announcement screen reads it from there.
                        intent.putExtra("Conversation_name",
                                mTvConversationAnnounce.getText());
                        startActivityForResult(intent,
                                REQUEST_CODE_CHANGE_CONVERSATION_ANNOUNCE);
                    }
                }
            });

            // The management row becomes visible only for the creator, but the listener is
            // attached either way. Its visibility is worked out again when the management screen
            // returns.
            mRlConversationMangagement = (LinearLayout) findViewById(R.id.ll_mx_conversation_messagae_setting_group_mangagement);
            mRlConversationMangagement.setSelected(true);
            if (mConversation.getCreator_id() == currentUserID) {
                mRlConversationMangagement.setVisibility(View.VISIBLE);
            }

            mRlConversationMangagement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            ConversationSettingActivity.this,
                            ConversationManagementActivity.class);
                    intent.putExtra("conversation",
                            mConversation);
                    startActivityForResult(intent,
                            REQUEST_CODE_CHANGE_CONVERSATION_MANAGEMENT);
                }
            });
            // 退出群聊按钮
            exit_btn_layout = (LinearLayout) findViewById(R.id.exit_btn_layout);

            // The exit row is hidden when leaving is forbidden or the group is fixed, and shown in
            // every other case.
            if (mConversation.isForbid_exit()) {
                exit_btn_layout.setVisibility(View.GONE);
            } else {
                //固定群聊不允许退出
                if (isConversationFixed()) {
                    exit_btn_layout.setVisibility(View.GONE);
                } else {
                    exit_btn_layout.setVisibility(View.VISIBLE);
                }
            }
            exit_btn = (TextView) findViewById(R.id.exit_btn);
            exit_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startMutiConversationExitDialog();
                }
            });
        }
        // Read-only mode replaces the pin, notify, topics and add-contact controls with a single
        // button that enters the chat.
        if (isReadOnly) {
            enter_group_conversation = (Button) findViewById(R.id.enter_group_conversation);
            LinearLayout ll_enter_chat = (LinearLayout) findViewById(R.id.ll_enter_chat);
            ll_enter_chat.setVisibility(View.VISIBLE);
            enter_group_conversation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startNewConversationMessage(mConversation);
                }
            });
        } else {
            // Editable mode wires up the pin and notify switches, plus the topics and add-contact
            // rows for group chats.
            conversatin_top_layout = (LinearLayout) findViewById(R.id.conversatin_top_layout);
            conversatin_notify_layout = (LinearLayout) findViewById(R.id.conversatin_notify_layout);
            conversatin_top_layout.setVisibility(View.VISIBLE);
            conversatin_top_check = (Switch) findViewById(R.id.conversatin_top_check);
            // 设置置顶状态
            if (mConversation.isTop()) {
                conversatin_top_check.setChecked(true);
            } else {
                conversatin_top_check.setChecked(false);
            }
            //设置置顶
            conversatin_top_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // A draft one-to-one chat does not exist on the server yet, so it is created
                    // first. The returned conversation, with an empty text last message, replaces
                    // mConversation before the pin state is stored and the chat list is refreshed.
                    if (!mConversation.isMultiUser() && mConversation.isDraft() ) {
                        new ConversationService().createNewConversationWithOutMessage(
                            mConversation.getInterlocutor_user_ids(),
                            new WBViewCallBack(ConversationSettingActivity.this) {
                                @Override
                                public void success(Object restData) {
                                    super.success(restData);
                                    if (restData == null) {
                                        return;
                                    }

                                    Conversation temp = (Conversation) restData;
                                    DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(ConversationSettingActivity.this);
                                    // The new conversation gets an empty text last message so it
                                    // can be listed before any real message exists.
                                    temp.setLast_msg_att_catalog("text_message");
                                    temp.setLast_msg_text("");
                                    dbStoreHelper.updateConversation(temp, true);
                                    mConversation = temp;
                                    isNeedRefresh = true;
                                    DBStoreHelper.getInstance(ConversationSettingActivity.this).updateConversationTopAt(mConversation);
                                    ChatController.getInstance().refreshChatList(context);
                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                }
                            });
                    }else{
                        // For an existing conversation, the pin change is stored locally through
                        // the database helper and the screen is marked for refresh; nothing is
                        // sent to the server here.
                        isNeedRefresh = true;
                        DBStoreHelper.getInstance(ConversationSettingActivity.this).updateConversationTopAt(mConversation);
                    }
                }
            });

            //开启或者关闭消息提醒
            conversatin_notify_layout.setVisibility(View.VISIBLE);
            conversatin_notify_check = (Switch) findViewById(R.id.conversatin_notify_check);
            // The initial notify state is set before the listener is attached, so it is not
            // written back.
            conversatin_notify_check.setChecked(mConversation.isNotify());
            conversatin_notify_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // A draft one-to-one chat is created on the server first. The notify change is
                    // applied only when the device is online after creation, but mConversation has
                    // already been replaced by then.
                    if (!mConversation.isMultiUser() && mConversation.isDraft()) {
                        new ConversationService()
                                .createNewConversationWithOutMessage(
                                        mConversation
                                                .getInterlocutor_user_ids(),
                                        new WBViewCallBack(
                                                ConversationSettingActivity.this) {
                                            @Override
                                            public void success(
                                                    Object restData) {
                                                super.success(restData);
                                                if (restData == null) {
                                                    return;
                                                }

                                                Conversation temp = (Conversation) restData;
                                                DBStoreHelper dbStoreHelper = DBStoreHelper
                                                        .getInstance(ConversationSettingActivity.this);
                                                temp.setLast_msg_att_catalog("text_message");
                                                temp.setLast_msg_text("");
                                                dbStoreHelper.updateConversation(
                                                        temp, true);

                                                mConversation = temp;
                                                if (!WBSysUtils
                                                        .isNetworkConnected(ConversationSettingActivity.this)) {
                                                    WBSysUtils.toast(ConversationSettingActivity.this,
                                                            R.string.mx_error_no_network, Toast.LENGTH_SHORT);
                                                    return;
                                                }
                                                isNeedRefresh = true;
                                                // Notify is stored as the string "true" or "false",
                                                // taken from the switch's state at the moment the
                                                // change is applied.
                                                String notify = String.valueOf(conversatin_notify_check.isChecked());
                                                mConversation.setNotify(notify);
                                                DBStoreHelper.getInstance(ConversationSettingActivity.this)
                                                        .updateConversationNotify(mConversation);
                                                MXContext.getInstance().saveConversationRefreshMark();
                                                ConversationSettingActivity.this.service.syncConversationNotifyToServer(notify,
                                                        mConversation.getConversation_id(), new WBViewCallBack(
                                                                ConversationSettingActivity.this));
                                                ChatController.getInstance().refreshChatList(context);

                                            }

                                            @Override
                                            public void failure(
                                                    MXError error) {
                                                super.failure(error);
                                            }

                                        });
                    } else {
                        // Offline, only a toast is shown and nothing is stored or sent, while the
                        // switch keeps its new position.
                        if (!WBSysUtils
                                .isNetworkConnected(ConversationSettingActivity.this)) {
                            WBSysUtils.toast(ConversationSettingActivity.this,
                                    R.string.mx_error_no_network, Toast.LENGTH_SHORT);
                            return;
                        }
                        isNeedRefresh = true;
                        String notify = String.valueOf(conversatin_notify_check.isChecked());
                        mConversation.setNotify(notify);
                        DBStoreHelper.getInstance(ConversationSettingActivity.this)
                                .updateConversationNotify(mConversation);
                        MXContext.getInstance().saveConversationRefreshMark();
                        // The local database is written before the server call, whose callback
                        // only does the default WBViewCallBack handling.
                        service.syncConversationNotifyToServer(notify,
                                mConversation.getConversation_id(), new WBViewCallBack(
                                        ConversationSettingActivity.this));
                    }
                }
            });
            // The topics row exists only for groups, and its visibility comes from the chat panel
            // configuration arrays.
            if (mConversation.isMultiUser()) {
                // 话题讨论群聊
                conversation_chat_topic_layout = (LinearLayout) findViewById(R.id.conversation_chat_topic_layout);
                if (isShowConversationTopics()) {
                    conversation_chat_topic_layout.setVisibility(View.VISIBLE);
                } else {
                    conversation_chat_topic_layout.setVisibility(View.GONE);
                }
                conversation_chat_topic_layout
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent in = new Intent(ConversationSettingActivity.this, MXConversationTopicsActivity.class);
                                in.putExtra("conversation_id", mConversation.getConversation_id());
                                startActivity(in);
                            }
                        });
            }
            // 添加通信录为有效人员
            if ((mConversation.isMultiUser()
                    && MXKit.getInstance().getKitConfiguration().isContactMultiChat())) {
                // The add-contact row appears for group chats only when the kit configuration
                // enables contact group chats.
                conversatin_add_contact_layout = (LinearLayout) findViewById(R.id.conversatin_add_contact_layout);
                conversatin_add_contact_layout.setVisibility(View.VISIBLE);
                conversatin_add_contact_check = (Switch) findViewById(R.id.conversatin_add_contact_check);
                conversatin_add_contact_check
                        .setChecked((mConversation.getState() > 1) ? true : false);
                conversatin_add_contact_check
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                // Offline, the switch change is dropped before any state, server
                                // or database write.
                                if (!WBSysUtils.isNetworkConnected(ConversationSettingActivity.this)) {
                                    WBSysUtils.toast(ConversationSettingActivity.this,
                                            R.string.mx_error_no_network,
                                            Toast.LENGTH_SHORT);
                                    return;
                                }
                                isNeedRefresh = true;
                                if (isChecked) {
                                    // Enabling sets state 3 and disabling sets state 1; both are
                                    // sent to the server, and the new state is saved locally after
                                    // either branch.
                                    mConversation.setState(3);
                                    service.syncMultiConversationToServer(true,
                                            mConversation
                                                    .getConversation_id(),
                                            new WBViewCallBack(
                                                    ConversationSettingActivity.this));
                                } else {
                                    mConversation.setState(1);
                                    service.syncMultiConversationToServer(false,
                                            mConversation
                                                    .getConversation_id(),
                                            new WBViewCallBack(
                                                    ConversationSettingActivity.this));
                                }
                                //修改会话属性
                                DBStoreHelper.getInstance(ConversationSettingActivity.this)
                                        .updateConversationState(mConversation);
                            }
                        });
            }
        }
    }

    /**
     * 根据聊天面板配置判断是否显示创建话题入口
     *
     * @return true 显示话题入口，false 不显示
     */
    private boolean isShowConversationTopics() {
        // Picks a panel configuration array by conversation kind: chat with self, secret chat, OCU
        // conversation, or any other kind. Each entry names another array resource, and the method
        // returns true once a visible entry's action is create_a_topic.
        String[] comment_visibles = null;
        if (isBaseConversation()) {
            comment_visibles = getResources().getStringArray(R.array.chat_panel_comment_base_visible);
        } else {
            if (mConversation.isSecretChat()) {
                comment_visibles = getResources().getStringArray(R.array.chat_panel_comment_secret_chat_visible);
            } else if (mConversation.isOCUConversation()) {
                comment_visibles = getResources().getStringArray(R.array.chat_panel_comment_ocu_visible);
            } else {
                comment_visibles = getResources().getStringArray(R.array.chat_panel_comment_visible);
            }
        }
        if (comment_visibles == null) {
            return false;
        }
        for (int j = 0; j < comment_visibles.length; j++) {
            String comment_visible = comment_visibles[j];
            // Each configured name must match an array resource in this package; otherwise
            // getIdentifier returns 0 and obtainTypedArray throws.
            int id = getResources().getIdentifier(comment_visible,
                    "array", getPackageName());
            TypedArray comment = getResources().obtainTypedArray(id);
            // Only four-item entries count. Index 2 holds the visibility flag and index 1 holds
            // the action name; entries of any other length are skipped.
            if (comment.length() != 4) {
                continue;
            }
            boolean visible = comment.getBoolean(2, false);
            if (!visible) {
                continue;
            }
            ConversationMenuInfo menuInfo = new ConversationMenuInfo();

            if ("create_a_topic".equals(comment.getString(1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a one-to-one chat whose single interlocutor ID is non-zero and equals the
     * current user's ID; for example "42" with current user 42 gives true. The ID string must be a
     * single integer for parseInt to succeed.
     */
    private boolean isBaseConversation() {
        if (mConversation == null) {
            return false;
        }

        if (mConversation.isMultiUser()) {
            return false;
        }
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        if (user != null && user.getCurrentIdentity() != null) {
            return Integer.parseInt(mConversation.getInterlocutor_user_ids()) != 0
                    && Integer.parseInt(mConversation.getInterlocutor_user_ids()) == MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        }
        return false;
    }

    /**
     * Asks for confirmation, then deletes the conversation on the server while a progress dialog
     * shows. Success switches to the main screen; failure still deletes the conversation from the
     * local database.
     */
    private void startMutiConversationExitDialog() {
        MXDialog.Builder builder = new MXDialog.Builder(
                ConversationSettingActivity.this);
        builder.setMessage(getResources().getString(
                R.string.mx_conversation_muti_exit));
        builder.setPositiveButton(getResources()
                .getString(R.string.mx_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                        service.deleteConversation(
                                mConversation,
                                new WBViewCallBack(
                                        ConversationSettingActivity.this,
                                        true,
                                        getResources().getString(
                                                R.string.mx_warning_dialog_title),
                                        getResources()
                                                .getString(
                                                        R.string.mx_warning_dialog_in_progress)) {
                                    @Override
                                    public void success(Object result) {
                                        MXKit.getInstance().switchToMainScreen(mContext);
                                    }

                                    @Override
                                    public void failure(MXError error) {
                                        super.failure(error);

                                        DBStoreHelper
                                                .getInstance(context)
                                                .deleteConversation(
                                                        mConversation);
                                    }
                                });
            }
        });
        builder.setNegativeButton(getResources().getString(
                R.string.mx_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * These views are bound in initView. mRlConversationMangagement is non-null only for editable
     * group chats, and the management result branch in onActivityResult uses it.
     */
    private LinearLayout conversatin_add_contact_layout;
    private LinearLayout mRlConversationMangagement;
    private Switch conversatin_add_contact_check;

    /**
     * Sets the conversation as the OK result, refreshes the chat list, then finishes; this is the
     * exit path whenever isNeedRefresh is set.
     */
    private void startConversationMessage(Conversation conversation) {
        resultCode = RESULT_OK;
        resultIntent.putExtra("conversation_object",
                conversation);
        setResult(resultCode, resultIntent);

            ChatController.getInstance().refreshChatList(this);

        finish();
    }

    /**
     * Opens the chat screen for the given conversation with FLAG_ACTIVITY_CLEAR_TOP and a
     * conversation_back flag. handleUnreadMessage works on the intent before the extras are added.
     */
    private void startNewConversationMessage(Conversation conversation) {
        Intent intent = new Intent(ConversationSettingActivity.this,
                ConversationActivity.class);
        WBSysUtils.handleUnreadMessage(this, conversation, intent);

        intent.putExtra("conversation_object", conversation);
        Bundle bundle = new Bundle();
        bundle.putBoolean("conversation_back", true);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Runs on the main thread for messages the grid adapter sends. Messages 1 and 2 carry the
     * person ID as a string in obj, and message 0 carries nothing.
     */
    private class SettingPeopleGridHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // The picker opens in mode 101 with the current members preselected, IM
                    // permission checks on, and whole departments selectable including their
                    // sub-departments.
                    ContactsParams params = new ContactsParams.Builder()

                            .setMode(101)

                            // Default check items's id
                            .setSelectedPersons(orgPeopleID)

                            .setJudgeImPermission(true)
                            .setSelectDeptContainChild(true)
                            .setDeptSelectAble(true)
                            .build(ConversationSettingActivity.this);

                    // When a contact adapter supplies a launcher for this picker, the conversation
                    // ID and type are appended as query parameters; for example, ID 88 and type 2
                    // add "?conversation_id=88&type=2".
                    ContactManager contactManager = MXUIEngine.getInstance().getContactManager();
                    if (contactManager.getContactAdapterListener() != null) {
                        ContactManager.ConfigurationContactListener adapter =contactManager.getContactAdapterListener().getAdapter();
                        if (adapter != null) {
                            String launcher = adapter.getMultiContactLauncher(params);
                            if (!TextUtils.isEmpty(launcher)) {
                                contactManager.setContactLauncher(launcher + "?conversation_id=" + mConversation.getConversation_id() + "&type=" + mConversation.getType());
                            }
                        }
                    }
                    ContactIntentAdapter.getInstance().startContactActivityForResult(ConversationSettingActivity.this, params,REQUEST_CODE_INVITE_NEW_PEOPLE);
                    break;

                case 1:// query people
                    String _id = (String) message.obj;
                    int id = Integer.parseInt(_id);
                    loadPersonDetail(id);
                    break;

                case 2:// delete people from conversation
                    final String sId = (String) message.obj;
                    final int deletePersonID = Integer.parseInt(sId);
                    // The current user cannot remove themselves from the grid; a toast is shown
                    // and no dialog opens.
                    if (deletePersonID == currentUserID) {
                        WBSysUtils
                                .toast(ConversationSettingActivity.this,
                                        getString(R.string.mx_toast_cannot_remove_self),
                                        Toast.LENGTH_SHORT);
                        return;
                    }
                    MXDialog.Builder builder = new MXDialog.Builder(
                            ConversationSettingActivity.this);
                    builder.setMessage(R.string.mx_message_setting_alluser_ask_delete);
                    builder.setPositiveButton(R.string.mx_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {


                                            // The member is removed on the server first. Only the
                                            // success callback updates the ID string, lists,
                                            // title, grid and VIP data.
                                            service.deletePeople(
                                                    mConversation
                                                            .getConversation_id(),
                                                    deletePersonID,
                                                    new WBViewCallBack(
                                                            ConversationSettingActivity.this,
                                                            true,
                                                            getString(R.string.mx_warning_dialog_title),
                                                            getString(R.string.mx_warning_dialog_in_progress)) {
                                                        @Override
                                                        public void success(
                                                                Object restData) {
                                                            isNeedRefresh = true;
                                                            // handleDeletePerson also removes the person from
                                                            // orgPeopleData and returns the remaining IDs; for
                                                            // example "3,7,9" with 7 removed becomes "3,9".
                                                            String originalInterlocutorIds = mConversation
                                                                    .getInterlocutor_user_ids();
                                                            String[] ids = originalInterlocutorIds
                                                                    .split(",");

                                                            orgPeopleID.remove(String
                                                                    .valueOf(deletePersonID));
                                                            mConversation
                                                                    .setInterlocutor_user_ids(handleDeletePerson(
                                                                            ids,
                                                                            deletePersonID));
                                                            mConversation.convertInterlocutor_user_name(mContext);
                                                            updateTittle(orgPeopleID
                                                                    .size());
                                                            peopleData
                                                                    .clear();
                                                            // The window is rebuilt with at most 39 members
                                                            // because the add button takes the 40th slot. For a
                                                            // creator with 39 members, slot 38 is then dropped
                                                            // to make room for the delete button, which keeps
                                                            // the grid at 40.
                                                            if (orgPeopleData
                                                                    .size() >= 39) {

                                                                peopleData
                                                                        .addAll(orgPeopleData
                                                                                .subList(0,
                                                                                        39));
                                                            } else {
                                                                peopleData
                                                                        .addAll(orgPeopleData);
                                                            }
                                                            peopleDataAddAndDeleteButton();
                                                            adapter.sortPeople(mConversation.getCreator_id());
                                                            adapter.notifyDataSetChanged();
                                                            // The group avatar URL's image cache entry is
                                                            // cleared so the next load does not reuse the old
                                                            // picture.
                                                            WBSysUtils.clearImageLoaderCache(MXKit.getInstance().getKitConfiguration().getServerHost()
                                                                    + mConversation.getAvatar_url());
                                                            // When the removed member was a VIP, the person
                                                            // leaves the VIP ID list, vip_ids, orgVipData and
                                                            // vipData; the VIP placeholders are rebuilt and the
                                                            // conversation is saved.
                                                            if (orgVipID
                                                                    .contains(String
                                                                            .valueOf(deletePersonID))) {
                                                                orgVipID.remove(String
                                                                        .valueOf(deletePersonID));
                                                                String[] vipIds = (String[]) orgVipID
                                                                        .toArray(new String[orgVipID
                                                                                .size()]);
                                                                mConversation
                                                                        .setVip_ids(handleDeleteVip(
                                                                                vipIds,
                                                                                deletePersonID));
                                                                ContactPeople people = new ContactPeople(
                                                                        IContact.ContactType.PEOPLE);
                                                                people.setPerson_id(deletePersonID);
                                                                orgVipData
                                                                        .remove(people);
                                                                vipData.clear();
                                                                vipData.addAll(orgVipData);
                                                                vipPeopleDataAddAndDeleteButton();
                                                                DBStoreHelper
                                                                        .getInstance(
                                                                                mContext)
                                                                        .updateConversation(
                                                                                mConversation,
                                                                                false);
                                                            }
                                                        }

                                                        @Override
                                                        public void failure(
                                                                MXError error) {
                                                            super
                                                                    .failure(error);
                                                        }
                                                    });
                                    // The dialog closes as soon as the request starts, and the
                                    // result arrives later through the callback.
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(R.string.mx_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                    break;
                default:
                    break;
            }
        }
    }

    private BroadcastReceiver mReceiver;

    /**
     * Unregisters the receiver that onCreate always registers, pairing the two lifecycle calls.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    private void loadPersonDetail(int personID) {
        WBSysUtils.viewPersonInfo(this, personID);
    }

    /**
     * Removes the first member with deleteID from orgPeopleData, then joins the remaining IDs with
     * commas; for example ["3","7","9"] with 7 gives "3,9". Every ID must parse as an integer.
     */
    private String handleDeletePerson(String[] ids, int deleteID) {
        for (int i = 0; i < orgPeopleData.size(); i++) {
            if (orgPeopleData.get(i).getPerson_id() == deleteID) {
                orgPeopleData.remove(i);
                break;
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            if (deleteID != Integer.parseInt(ids[i])) {
                sb.append(ids[i]).append(",");
            }
        }
        String temp = sb.toString();
        // A trailing comma exists only when at least one ID was kept, so an empty result stays "".
        if (temp.indexOf(",") != -1) {
            temp = temp.substring(0, temp.length() - 1);
        }
        return temp;
    }

    /**
     * Same as handleDeletePerson, but it removes from orgVipData. With deleteID -1 no entry
     * matches, so every ID is kept and only joined.
     */
    private String handleDeleteVip(String[] ids, int deleteID) {
        for (int i = 0; i < orgVipData.size(); i++) {
            if (orgVipData.get(i).getPerson_id() == deleteID) {
                orgVipData.remove(i);
                break;
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            if (deleteID != Integer.parseInt(ids[i])) {
                sb.append(ids[i]).append(",");
            }
        }
        String temp = sb.toString();
        if (temp.indexOf(",") != -1) {
            temp = temp.substring(0, temp.length() - 1);
        }
        return temp;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent is ignored for every request code, including cancelled screens.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_INVITE_NEW_PEOPLE: {
                // Picked people who are already members are dropped, while every picked department
                // is passed on; with nothing new, nothing happens.
                ContactsResult result = (ContactsResult) data.getSerializableExtra("result_for_choice");
                List<WBPersonPO> selectedPersons = result.getPersonResult();
                List<ContactDepartment> selectedDeparts = result.getDepartmentResult();
                final List<String> selection = new ArrayList<String>();
                for (int index = 0; index < selectedPersons.size(); index++) {
                    String sId = String.valueOf(selectedPersons.get(index).getId());
                    if (!orgPeopleID.contains(sId)) {
                        selection.add(sId);
                    }
                }
                final List<String> departIds = new ArrayList<>();
                for (int index = 0; index < selectedDeparts.size(); index++) {
                    departIds.add(String.valueOf(selectedDeparts.get(index).getDept_id()));
                }
                if (selection.isEmpty() && departIds.isEmpty()) {
                    return;
                }
                // A draft conversation becomes a new group: the current user first, then the new
                // picks, then the existing members. For example, current user 1, members ["2"] and
                // pick ["5"] give "1,5,2".
                if (mConversation.isDraft()) {
                    selection.addAll(orgPeopleID);
                    StringBuffer userIds = new StringBuffer(String.valueOf(currentUserID));
                    for (String id : selection) {
                        userIds.append(",").append(id);
                    }
                    service.createNewMultiConversation(userIds.toString(), null, new WBViewCallBack(this, true, getString(R.string.mx_warning_dialog_title),
                            getString(R.string.mx_dialog_group_chat_creating)) {
                        @Override
                        public void success(Object restData) {
                            if (restData == null) {
                                WBSysUtils.toast(ConversationSettingActivity.this, getString(R.string.mx_dialog_group_chat_creat_fail_warnning), Toast.LENGTH_SHORT);
                                return;
                            }
                            Conversation temp = (Conversation) restData;
                            // A conversation with a different ID is saved and opened in its place;
                            // this screen is not updated.
                            if (temp.getConversation_id() != mConversation.getConversation_id()) {
                                DBStoreHelper.getInstance(mContext).updateConversation(temp, true);
                                startNewConversationMessage(temp);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                        }
                    });
                } else {
                    // An existing conversation invites the new people and departments on the
                    // server, and the success callback merges the returned conversation.
                    service.inviteNewPeople(mConversation.getConversation_id(),
                            selection, departIds, new WBViewCallBack(ConversationSettingActivity.this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources()
                            .getString(R.string.mx_warning_dialog_in_progress)) {
                        @Override
                        public void success(Object restData) {
                            if (restData == null) {
                                return;
                            }
                            // Invite-mode groups show a different added message to non-creators;
                            // every other case uses the standard message.
                            if (mConversation.isInvite()){
                                if (mConversation.getCreator_id() == currentUserID) {
                                    WBSysUtils.toast(ConversationSettingActivity.this,
                                            getString(R.string.mx_toast_have_been_added), Toast.LENGTH_LONG);
                                } else {
                                    WBSysUtils.toast(ConversationSettingActivity.this,
                                            getString(R.string.mx_toast_have_been_added_not_creator), Toast.LENGTH_LONG);
                                }
                            }else{
                                WBSysUtils
                                        .toast(ConversationSettingActivity.this,
                                                getString(R.string.mx_toast_have_been_added), Toast.LENGTH_LONG);
                            }
                            Conversation temp = (Conversation) restData;
                            // When the server returns a different conversation, it is opened
                            // instead. Otherwise the local notify, pin and state values are copied
                            // onto the returned object before it replaces mConversation.
                            if (temp.getConversation_id() != mConversation.getConversation_id()) {
                                DBStoreHelper.getInstance(mContext).updateConversation(temp, true);
                                startNewConversationMessage(temp);
                            } else {
                                isNeedRefresh = true;
                                temp.setNotify(mConversation.getNotify());
                                temp.setTop_at(mConversation.getTop_at());
                                temp.setState(mConversation.getState());
                                mConversation = temp;
                                // covertInterlocutorIDs skips uncached people and returns an
                                // empty list for an empty ID string.
                                List<ContactPeople> tempPeoples = covertInterlocutorIDs(mConversation
                                        .getInterlocutor_user_ids());
                                orgPeopleData.clear();
                                orgPeopleData.addAll(tempPeoples);
                                peopleData.clear();
                                // 39 again leaves room for the add button, as in the delete path.
                                if (orgPeopleData.size() >= 39) {
                                    peopleData.addAll(orgPeopleData.subList(0, 39));
                                } else {
                                    peopleData.addAll(orgPeopleData);
                                }
                                peopleDataAddAndDeleteButton();
                                adapter.sortPeople(mConversation.getCreator_id());
                                adapter.notifyDataSetChanged();
                                if (mConversation.isMultiUser()) {
                                    updateTittle(tempPeoples.size());
                                }
                                // Only the individually picked IDs are appended; people added
                                // through departments do not reach orgPeopleID here.
                                orgPeopleID.addAll(selection);
                                // A non-creator inviting into an invite-mode group gets a local
                                // system message built from the mx_label_group_wait_audit string
                                // and the invited names.
                                if (mConversation.isInvite()) {
                                    if (mConversation.getCreator_id() != currentUserID) {
                                        insertInviteMessage(mConversation,
                                                selectedPersons);
                                    }
                                }
                            }
                            WBSysUtils.clearImageLoaderCache(MXKit.getInstance().getKitConfiguration().getServerHost()
                                    + mConversation.getAvatar_url());
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                        }
                    });
                }

            }
            break;
            case REQUEST_CODE_CHANGE_CONVERSATION_NAME: {

                String name = data.getStringExtra("Conversation_name");
                // An empty or missing name leaves the label and the conversation unchanged.
                if (name != null && !"".equals(name)) {
                    conversatin_name.setText(name);
                    isNeedRefresh = true;
                    mConversation.setConversation_name(name);
                }
                break;
            }
            case REQUEST_CODE_SHOW_ALL_USER:
                // Only an OK result is applied. The returned conversation replaces mConversation
                // when present, and both member lists and orgPeopleID are rebuilt from the person
                // cache.
                if (resultCode == RESULT_OK) {
                    isNeedRefresh = true;
                    Serializable serializable = data.getSerializableExtra("conversation_result_key");
                    if (serializable != null) {
                        mConversation = (Conversation) serializable;
                    }
                    List<ContactPeople> tempPeoples = covertInterlocutorIDs(mConversation
                            .getInterlocutor_user_ids());
                    orgPeopleData.clear();
                    orgPeopleData.addAll(tempPeoples);
                    peopleData.clear();
                    if (orgPeopleData.size() >= 39) {
                        peopleData.addAll(orgPeopleData.subList(0, 39));
                    } else {
                        peopleData.addAll(orgPeopleData);
                    }
                    // orgPeopleID is rebuilt from scratch here, so people the cache could not
                    // resolve drop out of the count.
                    orgPeopleID.clear();
                    for (int i = 0; i < orgPeopleData.size(); i++) {
                        ContactPeople people = orgPeopleData.get(i);
                        if (people != null) {
                            orgPeopleID.add(String.valueOf(people
                                    .getPerson_id()));
                        }
                    }
                    peopleDataAddAndDeleteButton();
                    adapter.sortPeople(mConversation.getCreator_id());
                    adapter.notifyDataSetChanged();
                    if (mConversation.isMultiUser()) {
                        updateTittle(tempPeoples.size());
                    }
                }
                break;
            case REQUEST_CODE_CHANGE_CONVERSATION_ANNOUNCE: {

                String announce = data.getStringExtra("Conversation_announce");
                String update_time = data
                        .getStringExtra("Conversation_update_time");

                // A non-empty announcement is shown, stored with its update time, and announced
                // through a message-refresh broadcast. An empty one only restores the "not set"
                // view and leaves the conversation's stored text unchanged.
                if (announce != null && !"".equals(announce)) {
                    mTvConversationAnnounce.setText(announce);
                    isNeedRefresh = true;
                    mConversation.setmStrConversationAnnounce(announce);
                    mConversation.setmStrConversationUpdatedAt(update_time);
                    mTvConversationAnnounce.setVisibility(View.VISIBLE);
                    mTvConversationAnnounceNone.setText("");

                    //通知刷新会话信息列表消息
                    sendBroadcast(new Intent("com.welbefen.action.message.refresh"));
                } else {
                    mTvConversationAnnounce.setVisibility(View.GONE);
                    mTvConversationAnnounce.setText("");
                    mTvConversationAnnounceNone.setText(R.string.mx_conversation_announce_unsettled);
                }
                break;
            }
            // The VIP screen's returned state replaces the conversation, both ID lists, both VIP
            // lists and the refresh flag outright; the member grid is not redrawn here.
            case REQUEST_CODE_SETTING_VIP:
                mConversation = (Conversation) data
                        .getSerializableExtra(CONVERSATION_SETTING_ORG_CONVERSATION);
                orgVipID = data
                        .getStringArrayListExtra(CONVERSATION_SETTING_ORG_VIPID);
                orgPeopleID = data
                        .getStringArrayListExtra(CONVERSATION_SETTING_ORG_PEOPLEID);
                vipData = (List<ContactPeople>) data
                        .getSerializableExtra(CONVERSATION_SETTING_VIPDATA);
                orgVipData = (List<ContactPeople>) data
                        .getSerializableExtra(CONVERSATION_SETTING_ORG_VIPDATA);
                isNeedRefresh = data.getBooleanExtra(
                        CONVERSATION_SETTING_NEEDREFRESH, false);
                break;
            case REQUEST_CODE_CHANGE_CONVERSATION_MANAGEMENT: {
                // dissove_id defaults to -1. Any value of 0 or more forwards the returned data
                // unchanged as this screen's OK result and finishes.
                int contact_user_id, conversation_id, dissove_id;
                conversation_id = data.getIntExtra("conversation_id", 0);
                contact_user_id = data.getIntExtra("contact_user_id", 0);
                dissove_id = data.getIntExtra("dissove_id", -1);

                if (dissove_id >= 0) {
                    Intent intent = new Intent();
                    intent.putExtra("dissove_id", dissove_id);
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
                // The conversation is re-read from the database, and the management row's
                // visibility is recomputed in case the creator changed.
                mConversation = DBStoreHelper.getInstance(this).queryConversationByID(conversation_id, currentUserID);
                if (mConversation.getCreator_id() == currentUserID) {
                    mRlConversationMangagement.setVisibility(View.VISIBLE);
                } else {
                    mRlConversationMangagement.setVisibility(View.GONE);
                }
                // A contact_user_id of 0 means no new creator was chosen, so nothing is reordered.
                if (contact_user_id == 0) {
                    return;
                }
                // Delete-button placeholders are removed from the grid before the new creator is
                // moved to the front.
                for (int i = 0; i < peopleData.size(); i++) {
                    int person_id = peopleData.get(i).getPerson_id();
                    if (person_id == CONVERSATION_SETTING_PEOPLE_DEL_BUTTON || person_id == CONVERSATION_SETTING_VIP_DEL_BUTTON) {
                        peopleData.remove(i);
                    }
                }
                refreshGroupMemberOrder(contact_user_id);
            }
            default:
                break;
        }
    }

    // update conversatin Title
    private void updateTittle(int count) {
        StringBuffer sb = new StringBuffer();
        if (mConversation.isMultiUser()) {
            sb.append(getString(R.string.mx_message_setting_title));
        } else {
            sb.append(getString(R.string.mx_message_setting_title_private));
        }
        sb.append("(").append(count).append(")");
        systemTitleName.setText(sb.toString());
        conversatin_alluser_label.setText(String.format(
                getString(R.string.mx_message_setting_alluser_label), count));
    }

    /**
     * Moves the given creator to slot 0 of both the grid and the full list, then saves the full
     * list's positive IDs as the new interlocutor ID string and marks the screen for refresh.
     */
    private void refreshGroupMemberOrder(int creatorId) {
        int index = 0;
        // index stays 0 when the creator is not among the resolved members.
        for (int i = 0; i < orgPeopleData.size(); i++) {
            if (orgPeopleData.get(i).getPerson_id() == creatorId) {
                index = i;
                break;
            }
        }
        int gridIndex = -1;
        for (int i = 0; i < peopleData.size(); i++) {
            if (peopleData.get(i).getPerson_id() == creatorId) {
                gridIndex = i;
                break;
            }
        }
        // 群主不在当前显示的成员中时，替换第一个成员
        if (gridIndex < 0 && index < orgPeopleData.size()
                && orgPeopleData.get(index).getPerson_id() == creatorId) {
            ContactPeople creator = orgPeopleData.get(index);
            peopleData.remove(0);
            peopleData.add(0, creator);
        } else if (gridIndex >= 0) {
            // For example, grid [3,7,9,add] with creator 9 gives gridIndex 2, and the swap yields
            // [9,7,3,add].
            Collections.swap(peopleData, 0, gridIndex);
        }
        adapter.setData(peopleData);
        adapter.notifyDataSetChanged();
        // When the creator was not found, index is 0 and this swap changes nothing.
        Collections.swap(orgPeopleData, 0, index);
        List<Integer> tempUserIds = new ArrayList<Integer>();
        for (ContactPeople p : orgPeopleData) {
            // Only positive IDs are kept, which drops the negative button placeholders; the result
            // is joined by StringUtils.listToString.
            if (p.getPerson_id() > 0) {
                tempUserIds.add(p.getPerson_id());
            }
        }

        mConversation.setInterlocutor_user_ids(StringUtils
                .listToString(tempUserIds));
        DBStoreHelper.getInstance(this).updateConversationInterlocutorUserId(
                mConversation);
        isNeedRefresh = true;
    }

    /**
     * Builds the system message, inserts it into the local database, gives it the row ID returned
     * by the insert, makes it the conversation's last message, adds it to the message cache and
     * sets the refresh mark.
     */
    private void insertInviteMessage(Conversation conversation,
                                     List<WBPersonPO> persons) {
        ConversationMessage waitAuditInvite = MXUIEngine.getInstance().getChatManager().createSystemMessage(this, conversation, String.format(
                getString(R.string.mx_label_group_wait_audit), getInvitedUserNames(persons)));

        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(this);
        int main_id = dbStoreHelper.insertLocalMessage(waitAuditInvite);
        waitAuditInvite.setId(main_id);
        dbStoreHelper.updateConversationLastMessage(waitAuditInvite,
                waitAuditInvite.getConversation_id(), currentUserID);
        ConversationMessageCache.getInstance().addConversationMessage(
                waitAuditInvite);
        MXContext.getInstance().saveConversationRefreshMark();
    }

    /**
     * A null list gives null. Otherwise each person's name is collected in order and joined by
     * StringUtils.listToString.
     */
    private String getInvitedUserNames(List<WBPersonPO> persons) {
        if (persons == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (WBPersonPO person : persons) {
            names.add(person.getName());
        }
        return StringUtils.listToString(names);
    }

    /**
     * 将逗号分隔的成员ID转换为联系人列表，缓存中查不到的成员被跳过
     */
    private List<ContactPeople> covertInterlocutorIDs(String interlocutorUserIds) {
        if (interlocutorUserIds != null && !"".equals(interlocutorUserIds)) {
            List<ContactPeople> peoples = new ArrayList<>();
            String[] ids = interlocutorUserIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                CachePerson person = MXPersonCacheHolder.getInstance()
                        .getCachePersonByID(this, ids[i]);
                ContactPeople contactPeople = null;
                if (person != null) {
                    contactPeople = new ContactPeople(
                            IContact.ContactType.PEOPLE);
                    // Only the avatar, ID and name are copied here, while handleIntentData also
                    // copies the login name and pinyin fields.
                    contactPeople.setAvatar_url(person.getAvatarUrlForDB());
                    contactPeople.setPerson_id(person.getPersonID());
                    contactPeople.setPerson_name(person.getName());
                    peoples.add(contactPeople);
                }
            }
            return peoples;
        }
        // A null or empty ID string gives a new empty list, so callers can call clear and addAll
        // without a null check.
        return new ArrayList<>();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed and follows the same rule as the title back button: pending
                // changes also refresh the chat list.
                if (isNeedRefresh) {
                    startConversationMessage(mConversation);
                } else {
                    resultCode = RESULT_OK;
                    resultIntent.putExtra(
                            "conversation_object",
                            mConversation);
                    setResult(resultCode, resultIntent);
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 修改会话置顶
     */
    @TargetApi(14)
    private void updateConversationTop() {
        // Marks the screen for refresh, stores the pin state, then inverts the switch. Inverting
        // it runs the switch listener when one is attached.
        isNeedRefresh = true;
        DBStoreHelper.getInstance(this).updateConversationTopAt(mConversation);
        conversatin_top_check.setChecked(!conversatin_top_check.isChecked());
    }

    /**
     * Only a non-null group conversation can be fixed; null and one-to-one conversations give
     * false.
     */
    private  boolean isConversationFixed(){
        if(mConversation== null){
            return false;
        }
        if(!mConversation.isMultiUser()){
            return false;
        }
        return mConversation.isFixed();
    }

    /**
     * Fixed groups get no grid buttons. With a full window, slot 39 gives way to the add button,
     * and for a creator slot 38 gives way to the delete button, keeping the total at 40. For
     * example, 3 members with the current user as creator end as [a,b,c,add,del].
     */
    private void peopleDataAddAndDeleteButton() {
        if(isConversationFixed()){
            return;
        }
        if (peopleData == null || mConversation == null) {
            return;
        }
        final ContactPeople addPeople = new ContactPeople(
                IContact.ContactType.PEOPLE);
        addPeople.setPerson_id(CONVERSATION_SETTING_PEOPLE_ADD_BUTTON);
        if (peopleData.size() == 40) {
            peopleData.remove(39);
        }
        peopleData.add(addPeople);
        // 如果人员数量大于2个，Creator = 当前用户，显示删除按钮
        if (peopleData.size() > 2 && mConversation.getCreator_id() == currentUserID) {
            if (peopleData.size() == 40) {
                peopleData.remove(38);
            }
            ContactPeople removePeople = new ContactPeople(
                    IContact.ContactType.PEOPLE);
            removePeople.setPerson_id(CONVERSATION_SETTING_PEOPLE_DEL_BUTTON);
            peopleData.add(removePeople);
        }
    }

    /**
     * The add button is always appended. The delete button follows only when at least one VIP
     * already exists; for example, an empty list becomes [add] and one VIP becomes [v,add,del].
     */
    private void vipPeopleDataAddAndDeleteButton() {
        if (vipData == null) {
            return;
        }
        ContactPeople contactPeople = new ContactPeople(
                IContact.ContactType.PEOPLE);
        contactPeople.setPerson_id(CONVERSATION_SETTING_VIP_ADD_BUTTON);
        vipData.add(contactPeople);
        if (vipData.size() > 1) {
            ContactPeople delVIP = new ContactPeople(
                    IContact.ContactType.PEOPLE);
            delVIP.setPerson_id(CONVERSATION_SETTING_VIP_DEL_BUTTON);
            vipData.add(delVIP);
        }
    }
}

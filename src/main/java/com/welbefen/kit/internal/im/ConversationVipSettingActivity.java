/*
 * Lets the user view and edit the VIP members of a conversation, then hands the edited state back
 * to the caller. The caller passes in the conversation, the current VIP IDs (orgVipID), the VIP
 * people (orgVipData) and the grid list (vipData) as intent extras; vipData mirrors orgVipData
 * followed by entries for the add and delete buttons. The grid adapter reports presses through
 * SettingPeopleGridHandler. An add press opens a multi-select picker whose result flows through
 * onActivityResult into addVip, and a delete press calls the server directly. After each server
 * success the lists and the conversation's VIP IDs are updated, the conversation is saved locally,
 * isNeedRefresh is set, and finishSettingVip returns everything with RESULT_OK.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.ConversationSettingGridView;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationSettingPeopleGridAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConversationVipSettingActivity extends BaseActivity {

    public static final String CONVERSATION_SETTING_ORG_CONVERSATION = "setting_org_conversation";

    public static final String CONVERSATION_SETTING_ORG_VIPID = "org_vipid";

    public static final String CONVERSATION_SETTING_ORG_PEOPLEID = "org_peopleid";

    /**
     * vipData is what the grid shows: the VIP people followed by button entries. orgVipData holds
     * only the real VIP people, and every rebuild of vipData starts from it.
     */
    public static final String CONVERSATION_SETTING_VIPDATA = "setting_vipdata";

    public static final String CONVERSATION_SETTING_ORG_VIPDATA = "setting_org_vipdata";

    public static final String CONVERSATION_SETTING_ORG_PEOPLES = "setting_org_peoples";

    /**
     * Boolean extra read from the caller and sent back; it becomes true after each successful add
     * or delete.
     */
    public static final String CONVERSATION_SETTING_NEEDREFRESH = "setting_refresh";

    private ConversationSettingGridView vip_grid = null;

    private TextView vip_grid_label = null;

    private ConversationSettingPeopleGridAdapter vipAdapter = null;

    private List<ContactPeople> vipData = new ArrayList<ContactPeople>();

    private List<ContactPeople> orgPeopleData = null;

    private List<ContactPeople> orgVipData = null;

    /**
     * Replaced in onCreate by the current identity's ID and compared against delete requests so
     * users cannot remove themselves.
     */
    private int currentUserID = -999;

    /**
     * Person IDs given to the entries appended to vipData for the add and delete buttons.
     */
    public static int CONVERSATION_SETTING_VIP_ADD_BUTTON = -10003;

    public static int CONVERSATION_SETTING_VIP_DEL_BUTTON = -10004;

    private static final int REQUEST_CODE_ADD_VIP = 1008;

    private static final int REQUEST_CODE_ADD_VIPS = 1009;

    private ImageButton leftbutton;

    /**
     * String form of each VIP person ID, kept in step with orgVipData and passed to the picker
     * under contact_vip_data_id.
     */
    private ArrayList<String> orgVipID = new ArrayList<String>();

    private ConversationService service = null;

    private TextView titlename;

    private Conversation mConversation = null;

    private Boolean isNeedRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_conversation_message_vipsetting);
        service = new ConversationService();
        currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();

        // Intent data must be loaded before initView, because the grid adapter is built on
        // vipData.
        handleIntentData();
        initView();
        MXContext.getInstance().saveConversationRefreshMark();
    }

    private void handleIntentData() {
        mConversation = (Conversation) getIntent().getSerializableExtra(CONVERSATION_SETTING_ORG_CONVERSATION);
        orgVipID = getIntent().getStringArrayListExtra(CONVERSATION_SETTING_ORG_VIPID);
        vipData = (List<ContactPeople>) getIntent().getSerializableExtra(CONVERSATION_SETTING_VIPDATA);
        orgVipData = (List<ContactPeople>) getIntent().getSerializableExtra(CONVERSATION_SETTING_ORG_VIPDATA);

        isNeedRefresh = getIntent().getBooleanExtra(CONVERSATION_SETTING_NEEDREFRESH, false);
        // Interlocutor IDs form a comma-separated string. Each ID found in the person cache
        // becomes a ContactPeople in orgPeopleData, and IDs missing from the cache are skipped;
        // for "5,7" with only 5 cached, orgPeopleData gets one entry.
        String orgPeoplesIDs = mConversation.getInterlocutor_user_ids();
        if (orgPeoplesIDs != null && !"".equals(orgPeoplesIDs)) {
            orgPeopleData = new ArrayList<ContactPeople>();
            String[] peopleIDsStr = orgPeoplesIDs.split(",");
            CachePerson cachePerson = null;
            for (int i = 0; i < peopleIDsStr.length; i++) {
                cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(this, peopleIDsStr[i]);
                if (cachePerson != null) {
                    ContactPeople contactPeople = new ContactPeople(IContact.ContactType.PEOPLE);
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
    }

    private void initView() {
        vip_grid = (ConversationSettingGridView) findViewById(R.id.vip_grid);
        vip_grid_label = (TextView) findViewById(R.id.vip_grid_label);
        vipAdapter = new ConversationSettingPeopleGridAdapter(this, vipData);
        // Button presses in the grid arrive as messages on SettingPeopleGridHandler.
        vipAdapter.setHandler(new SettingPeopleGridHandler());
        vipAdapter.setForVipSetting(true);
        vip_grid.setAdapter(vipAdapter);
        vipAdapter.notifyDataSetChanged();

        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finishSettingVip();
            }
        });

        titlename = (TextView) findViewById(R.id.title_name);
        titlename.setText(getResources().getString(R.string.mx_message_setting_vip));
    }

    /**
     * what 3 opens the person picker for adding VIPs; what 4 deletes the person whose ID comes in
     * msg.obj as a decimal String; other codes are ignored.
     */
    private class SettingPeopleGridHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 3:
                Intent intent = new Intent(ConversationVipSettingActivity.this, ConversationAtPersonActivity.class);
                intent.putExtra("conversation_at_conversation", mConversation);
                intent.putExtra("contact_peoples_title", getString(R.string.mx_title_add_attention));
                intent.putExtra("choice_mode_multiple", true);
                // The picker receives the current VIP IDs, and its selection comes back to
                // onActivityResult under REQUEST_CODE_ADD_VIP.
                intent.putStringArrayListExtra("contact_vip_data_id", orgVipID);
                startActivityForResult(intent, REQUEST_CODE_ADD_VIP);
                break;
            case 4:
                // parseInt throws if msg.obj is not a numeric String, so the adapter must send the
                // ID as text.
                final int delID = Integer.parseInt((String) msg.obj);
                if (delID == currentUserID) {// 不能删除自己
                    WBSysUtils.toast(ConversationVipSettingActivity.this, getString(R.string.mx_toast_cannot_remove_self), Toast.LENGTH_SHORT);
                    return;
                }
                // The server call comes first, and the local lists change only in success; after a
                // failed delete only the base failure handling of WBViewCallBack runs.
                service.deleteConversationVip(mConversation.getConversation_id(), delID, new WBViewCallBack(ConversationVipSettingActivity.this, true, getString(R.string.mx_warning_dialog_title), getString(R.string.mx_warning_dialog_in_progress)) {
                    @Override
                    public void success(Object obj) {
                        isNeedRefresh = true;
                        String orgVips[] = orgVipID.toArray(new String[orgVipID.size()]);// 修改之前的vips，需要在修改完人员后再添加
                        // remove(Object) drops the matching ID string rather than an index,
                        // because the argument is a String.
                        orgVipID.remove(String.valueOf(delID));
                        // handleDeleteVip also removes the person from orgVipData, so vipData has
                        // to be rebuilt after this call.
                        mConversation.setVip_ids(handleDeleteVip(orgVips, delID));
                        vipData.clear();
                        vipData.addAll(orgVipData);
                        ContactPeople contactPeopleVipBtn = new ContactPeople(IContact.ContactType.PEOPLE);
                        contactPeopleVipBtn.setPerson_id(CONVERSATION_SETTING_VIP_ADD_BUTTON);
                        vipData.add(contactPeopleVipBtn);
                        // The delete button is added only when at least one real VIP remains. With
                        // two VIPs, vipData becomes 2 people + add = 3 entries, then gets the
                        // delete entry; with none left, it holds only the add button.
                        if (vipData.size() > 1) {
                            contactPeopleVipBtn = new ContactPeople(IContact.ContactType.PEOPLE);
                            contactPeopleVipBtn.setPerson_id(CONVERSATION_SETTING_VIP_DEL_BUTTON);
                            vipData.add(contactPeopleVipBtn);
                        }
                        vipAdapter.notifyDataSetChanged();
                        // Saves the changed vip_ids so the local conversation record matches the
                        // server.
                        DBStoreHelper.getInstance(mContext).updateConversation(mConversation, false);
                    };

                    @Override
                    public void failure(com.welbefen.kit.api.bean.MXError error) {
                        super.failure(error);
                    };
                });
                break;
            }
        }
    }

    /**
     * Both the title back button and the back key exit through here, so every such exit returns
     * RESULT_OK with the current lists, IDs, conversation and refresh flag, even when nothing
     * changed.
     */
    private void finishSettingVip() {
        Intent resultData = new Intent();
        resultData.putExtra(CONVERSATION_SETTING_ORG_CONVERSATION, mConversation);
        resultData.putExtra(CONVERSATION_SETTING_VIPDATA, (Serializable) vipData);
        resultData.putExtra(CONVERSATION_SETTING_ORG_VIPDATA, (Serializable) orgVipData);

        resultData.putStringArrayListExtra(CONVERSATION_SETTING_ORG_VIPID, orgVipID);
        resultData.putExtra(CONVERSATION_SETTING_NEEDREFRESH, isNeedRefresh);
        setResult(RESULT_OK, resultData);
        finish();
    }

    /**
     * Only people not already in orgVipID are sent to the server, and only those people are added
     * to orgVipData in the callback.
     */
    private void addVip(final List<ContactPeople> selectList) {
        // Example: orgVipID ["3","5"] and a selection of people 5 and 8 give addVipIDs ["8"].
        final List<String> addVipIDs = new ArrayList<String>();
        for (ContactPeople people : selectList) {
            if (orgVipID.contains(String.valueOf(people.getPerson_id()))) {
                continue;
            } else {
                addVipIDs.add(String.valueOf(people.getPerson_id()));
            }
        }
        // StringUtils.listToString turns addVipIDs into the single ID parameter of the request.
        service.addConversationVip(mConversation.getConversation_id(), StringUtils.listToString(addVipIDs), new WBViewCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {
            @Override
            public void success(Object obj) {
                for (ContactPeople people : selectList) {
                    if (addVipIDs.contains(String.valueOf(people.getPerson_id()))) {
                        orgVipData.add(people);
                    }
                }
                vipData.clear();
                vipData.addAll(orgVipData);
                // Both button entries are appended here without the size check the delete path
                // uses.
                ContactPeople contactPeopleVipBtn = new ContactPeople(IContact.ContactType.PEOPLE);
                contactPeopleVipBtn.setPerson_id(CONVERSATION_SETTING_VIP_ADD_BUTTON);
                vipData.add(contactPeopleVipBtn);
                contactPeopleVipBtn = new ContactPeople(IContact.ContactType.PEOPLE);
                contactPeopleVipBtn.setPerson_id(CONVERSATION_SETTING_VIP_DEL_BUTTON);
                vipData.add(contactPeopleVipBtn);
                // orgVipID, orgVipData and the conversation's VIP list are all extended with the
                // same new IDs so they stay in step.
                orgVipID.addAll(addVipIDs);
                isNeedRefresh = true;
                for (String id : addVipIDs) {
                    mConversation.addVip(id);
                }
                vipAdapter.notifyDataSetChanged();
                DBStoreHelper.getInstance(mContext).updateConversation(mConversation, false);
            }

            @Override
            public void failure(com.welbefen.kit.api.bean.MXError error) {
                super.failure(error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker that returns no Intent is ignored, as is any request code other than
        // REQUEST_CODE_ADD_VIP.
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_ADD_VIP) {
            List<ContactPeople> peoples = (List<ContactPeople>) data.getSerializableExtra("conversation_people_result");
            if (peoples != null && !peoples.isEmpty()) {
                addVip(peoples);
            }
        }
    }

    /**
     * Removes the first orgVipData entry whose person ID equals deleteElement, then joins every
     * orgID entry that differs from it with commas; each entry must parse as an int. Example:
     * {"12","34","56"} with 34 builds "12,56,", which is trimmed to "12,56".
     */
    private String handleDeleteVip(String[] orgID, int deleteElement) {
        int index = 0;
        for (index = 0; index < orgVipData.size(); index++) {
            if (orgVipData.get(index).getPerson_id() == deleteElement) {
                orgVipData.remove(index);
                break;
            }
        }
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < orgID.length; i++) {
            if (deleteElement != Integer.parseInt(orgID[i])) {
                buff.append(orgID[i]);
                buff.append(",");
            }

        }
        String resultID = buff.toString();
        // Trims only when something was appended, since every appended ID is followed by a comma.
        if (resultID.indexOf(",") != -1) {
            resultID = resultID.substring(0, resultID.length() - 1);
        }
        return resultID;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back hands the edited state to the caller through finishSettingVip before the
            // default key handling runs.
            finishSettingVip();
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
}

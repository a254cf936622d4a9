/*
 * Shows the members of one group in two grids, people and departments, and lets the user manage
 * the group from the same screen. onCreate reads the intent, builds the views and adapters, and
 * calls load, which fetches the members through WBGroupService. The callback fills the lists the
 * adapters share, appends add and delete tiles to the people list, and wires the exit, rename and
 * delete-group buttons from the admin, free-leave and public flags. Taps in the people grid come
 * back as messages to SettingPeopleGridHandler, and picker and rename results arrive in
 * onActivityResult. Every change is recorded in the one resultIntent and handed to setResult.
 */
package com.welbefen.kit.internal.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.WorkcircleSettingChangeNameActivity;
import com.welbefen.kit.internal.common.adapter.GroupMemberAdapter;
import com.welbefen.kit.internal.common.adapter.GroupMemberDeptAdapter;
import com.welbefen.kit.internal.common.bean.GroupMember;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.contact.IContact.ContactType;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.ConversationSettingGridView;
import com.welbefen.kit.internal.core.service.WBGroupService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationSettingActivity;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersActivity extends BaseActivity {
    /**
     * These request codes tell onActivityResult whether a result came from the contact picker or
     * from the rename screen.
     */
    private static final int REQUEST_CODE_INVITE_NEW_PEOPLE = 1106;
    private static final int REQUEST_CODE_CHANGE_GROUP_NAME = 1107;

    private TextView people_gridview_label = null;
    private ConversationSettingGridView people_gridview = null;
    private TextView dept_gridview_label = null;
    private ConversationSettingGridView dept_gridview = null;


    private LinearLayout group_name_change_layout = null;
    private TextView group_name = null;
    private LinearLayout exit_btn_layout = null;
    private TextView exit_btn = null;
    private LinearLayout delete_btn_layout = null;
    private TextView delete_btn = null;

    /**
     * Real members come first, followed by any add or delete tiles, which are marked by sentinel
     * person ids. The adapter was given this same list instance, so the code changes the list in
     * place and then calls notifyDataSetChanged to redraw the grid.
     */
    private List<ContactPeople> peopleData = new ArrayList<>();
    private List<ContactDepartment> deptData = new ArrayList<>();

    /**
     * Holds the string ids of real members only, with no tiles. Its size is the count shown in the
     * people label. It is also passed to the picker as the preselected set, and it filters out
     * people who are already members.
     */
    private List<String> orgPersonID = new ArrayList<>();

    private GroupMemberAdapter peopleAdapter;
    private GroupMemberDeptAdapter deptAdapter;
    private String groupName = null;
    /**
     * -999 means the intent carried no group id. load returns at once in that case, so nothing is
     * fetched and no buttons are wired.
     */
    private int groupID = -999;
    private boolean isAdmin = false;
    private boolean isFreeLeave = false;
    private boolean isPublic = false;
    private int currentUserID = -999;
    /**
     * One intent is reused for the whole screen, so extras build up. For example, if a member is
     * removed and the group is then renamed, need_reload stays true in the result.
     */
    private Intent resultIntent = new Intent();

    private ProgressBar firstloading;
    private ImageButton leftButton;
    private TextView titeName;

    private WBGroupService service;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = new WBGroupService();

        // This must run before initView, because initView uses groupName to set the title.
        handleIntentData();

        initView();

        // The adapters are created after initView because the grids are found there. They wrap the
        // lists that load fills later.
        peopleAdapter = new GroupMemberAdapter(this, peopleData);
        peopleAdapter.setHandler(new SettingPeopleGridHandler());
        people_gridview.setAdapter(peopleAdapter);

        deptAdapter = new GroupMemberDeptAdapter(this, deptData);

        dept_gridview.setAdapter(deptAdapter);

        load();

    }

    private void handleIntentData() {
        Intent intent = getIntent();
        groupName = intent.getStringExtra("group_name");
        groupID = intent.getIntExtra("group_id", -999);
        isPublic = intent.getBooleanExtra("is_public", false);
        // The current identity's id is kept so that the remove action can refuse to remove the
        // user's own entry.
        currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();;
    }

    private void initView() {
        setContentView(R.layout.mx_workcircle_group_setting);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);

        people_gridview_label = (TextView) findViewById(R.id.people_gridview_label);


        people_gridview = (ConversationSettingGridView) findViewById(R.id.people_gridview);
        dept_gridview_label = (TextView) findViewById(R.id.dept_gridview_label);


        dept_gridview = (ConversationSettingGridView) findViewById(R.id.dept_gridview);
        leftButton = (ImageButton) findViewById(R.id.title_left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titeName = (TextView) findViewById(R.id.title_name);
        // A missing or empty name shows a placeholder title instead of a blank one.
        if (groupName == null || "".equals(groupName)) {
            titeName.setText(R.string.mx_work_circle_setting_unname);
        } else {
            titeName.setText(groupName);
        }
        exit_btn_layout = (LinearLayout) findViewById(R.id.exit_btn_layout);
        exit_btn = (TextView) findViewById(R.id.exit_btn);
        delete_btn_layout = (LinearLayout) findViewById(R.id.delete_btn_layout);
        delete_btn = (TextView) findViewById(R.id.delete_btn);

        group_name_change_layout = (LinearLayout) findViewById(R.id.group_name_change_layout);
        group_name = (TextView) findViewById(R.id.group_name);
    }

    /**
     * Fetches the members asynchronously, with the spinner visible until either callback runs. The
     * buttons are wired in success only, so before the fetch, or after a failed one, they keep
     * their layout state.
     */
    public void load() {
        if (this.groupID == -999) {
            return;
        }

        firstloading.setVisibility(View.VISIBLE);
        service.getGroupMembers(this.groupID, new WBViewCallBack(this) {

            @Override
            public void success(Object data) {
                firstloading.setVisibility(View.GONE);

                GroupMember groupMember = (GroupMember) data;

                // A null result stops here with the spinner already hidden. The lists stay empty
                // and none of the buttons are wired.
                if (groupMember == null) {
                    return;
                }

                GroupMembersActivity.this.isAdmin = groupMember.isAdmin();
                GroupMembersActivity.this.isFreeLeave = groupMember.isFreeLeave();

                List<IContact> list = groupMember.getMemberData();

                // Splits the members by contact type. Entries that are neither people nor
                // departments are dropped.
                if (list != null && !list.isEmpty()) {
                    for (IContact contact : list) {
                        if (contact.getContactType() == ContactType.PEOPLE) {

                            GroupMembersActivity.this.orgPersonID.add(String.valueOf(((ContactPeople) contact).getPerson_id()));
                            GroupMembersActivity.this.peopleData.add((ContactPeople) contact);
                        } else if (contact.getContactType() == ContactType.DEPARTMENT) {
                            GroupMembersActivity.this.deptData.add((ContactDepartment) contact);
                        }
                    }

                    if (!GroupMembersActivity.this.peopleData.isEmpty()) {
                        // The count comes from orgPersonID and is taken before any tiles are
                        // added. For example, an admin with 3 members sees 3 in the label even
                        // though the grid shows 5 cells.
                        GroupMembersActivity.this.people_gridview_label.setText(getString(R.string.mx_work_circle_setting_people_label, GroupMembersActivity.this.orgPersonID.size()));
                        GroupMembersActivity.this.people_gridview_label.setVisibility(View.VISIBLE);

                        // Admins get an add tile and a delete tile. The people list is already
                        // non-empty here, so after the add tile its size is at least 2 and the
                        // size check passes. For example, 1 member plus add gives 2, which is more
                        // than 1.
                        if (GroupMembersActivity.this.isAdmin) {
                            ContactPeople addButton = new ContactPeople(ContactType.PEOPLE);
                            addButton.setPerson_id(ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_ADD_BUTTON);
                            GroupMembersActivity.this.peopleData.add(addButton);

                            if (GroupMembersActivity.this.peopleData.size() > 1) {
                                ContactPeople deleteButton = new ContactPeople(ContactType.PEOPLE);
                                deleteButton.setPerson_id(ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_DEL_BUTTON);
                                GroupMembersActivity.this.peopleData.add(deleteButton);
                            }

                        } else if (!GroupMembersActivity.this.isAdmin && GroupMembersActivity.this.isPublic) {
                            ContactPeople addButton = new ContactPeople(ContactType.PEOPLE);
                            addButton.setPerson_id(ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_ADD_BUTTON);
                            GroupMembersActivity.this.peopleData.add(addButton);

                        }

                        GroupMembersActivity.this.people_gridview.setVisibility(View.VISIBLE);
                        GroupMembersActivity.this.peopleAdapter.notifyDataSetChanged();
                    }

                    if (!GroupMembersActivity.this.deptData.isEmpty()) {
                        GroupMembersActivity.this.dept_gridview_label.setText(getString(R.string.mx_work_circle_setting_dept_label, GroupMembersActivity.this.deptData.size()));
                        GroupMembersActivity.this.dept_gridview_label.setVisibility(View.VISIBLE);
                        GroupMembersActivity.this.dept_gridview.setVisibility(View.VISIBLE);
                        GroupMembersActivity.this.deptAdapter.notifyDataSetChanged();
                    }

                }

                // Free-leave groups show an exit button. It calls joinGroup with false and the
                // dialog-style callback.
                if (GroupMembersActivity.this.isFreeLeave) {
                    exit_btn_layout.setVisibility(View.VISIBLE);
                    exit_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            service.joinGroup(String.valueOf(GroupMembersActivity.this.groupID), false, new WBViewCallBack(GroupMembersActivity.this, true, mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                                @Override
                                public void success(Object data) {
                                    GroupPO groupPO = (GroupPO) data;
                                    if (groupPO != null) {
                                        // If the server still reports the user as joined, the
                                        // caller gets RESULT_CANCELED. Otherwise it gets RESULT_OK
                                        // with need_reload and group_id. The screen closes in both
                                        // cases, and on failure it stays open.
                                        if ("true".equals(groupPO.getHas_joined_by())) {
                                            GroupMembersActivity.this.setResult(RESULT_CANCELED);
                                        } else {
                                            resultIntent.putExtra("need_reload", true);
                                            resultIntent.putExtra("group_id", GroupMembersActivity.this.groupID);
                                            GroupMembersActivity.this.setResult(RESULT_OK, GroupMembersActivity.this.resultIntent);
                                        }

                                    } else {
                                        GroupMembersActivity.this.setResult(RESULT_CANCELED);
                                    }

                                    GroupMembersActivity.this.finish();
                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                }
                            });
                        }
                    });

                } else {
                    exit_btn_layout.setVisibility(View.GONE);
                }


                // The rename row is shown only to admins of free-leave groups. The null check
                // covers a layout without that row, but the click wiring below only checks the
                // same flags.
                if (GroupMembersActivity.this.group_name_change_layout != null) {
                    if (GroupMembersActivity.this.isAdmin && GroupMembersActivity.this.isFreeLeave) {
                        GroupMembersActivity.this.group_name_change_layout.setVisibility(View.VISIBLE);
                    }
                }


                if (isAdmin && isFreeLeave) {
                    GroupMembersActivity.this.group_name.setText(GroupMembersActivity.this.groupName);
                    GroupMembersActivity.this.group_name_change_layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(GroupMembersActivity.this, WorkcircleSettingChangeNameActivity.class);
                            // The current name goes to the rename screen only when there is one.
                            // The group id is always sent, and the reply arrives under
                            // REQUEST_CODE_CHANGE_GROUP_NAME.
                            if (GroupMembersActivity.this.groupName != null) {
                                intent.putExtra("group_name", GroupMembersActivity.this.groupName);
                            }
                            intent.putExtra("group_id", GroupMembersActivity.this.groupID);
                            startActivityForResult(intent, REQUEST_CODE_CHANGE_GROUP_NAME);
                        }
                    });
                }

                // Only admins see the delete-group button. It asks for confirmation before calling
                // the service.
                if (GroupMembersActivity.this.isAdmin) {
                    delete_btn_layout.setVisibility(View.VISIBLE);
                    delete_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            MXDialog.Builder builder = new MXDialog.Builder(GroupMembersActivity.this);
                            builder.setTitle(mContext.getResources().getString(R.string.mx_warning_dialog_title));
                            builder.setMessage(R.string.mx_work_circle_setting_delete_alert);
                            builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // deleteGroup is asynchronous. The confirmation dialog is
                                    // dismissed right after the call, and the screen finishes
                                    // later, in success, with need_reload and group_id set.
                                    GroupMembersActivity.this.service.deleteGroup(GroupMembersActivity.this.groupID, new WBViewCallBack(GroupMembersActivity.this, true, mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {


                                        @Override
                                        public void success(Object data) {
                                            resultIntent.putExtra("need_reload", true);
                                            resultIntent.putExtra("group_id", GroupMembersActivity.this.groupID);
                                            GroupMembersActivity.this.setResult(RESULT_OK, resultIntent);
                                            GroupMembersActivity.this.finish();
                                        }


                                        @Override
                                        public void failure(MXError error) {
                                            super.failure(error);
                                        }
                                    });

                                    dialog.dismiss();
                                }

                            });

                            builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            Dialog alert = builder.create();
                            alert.setCancelable(true);
                            alert.show();
                        }
                    });
                }

            }

            // Hides the spinner before the base callback handles the error, so the screen does not
            // stay in the loading state.
            @Override
            public void failure(MXError error) {
                firstloading.setVisibility(View.GONE);
                super.failure(error);
            }
        });
    }


    private void loadPersonDetail(int person_id) {
        WBSysUtils.viewPersonInfo(this, person_id);
    }


    /**
     * Receives taps forwarded by GroupMemberAdapter. Message 0 is the add tile, 1 opens a person,
     * and 2 removes a person. For 1 and 2, msg.obj is the person id as a string.
     */
    private class SettingPeopleGridHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Mode 101 is passed to the picker unchanged, together with the current member
                    // ids as preselected people.
                    ContactsParams params = new ContactsParams.Builder().setMode(101).setSelectedPersons(orgPersonID).build(GroupMembersActivity.this);
                    ContactIntentAdapter.getInstance().startContactActivityForResult(GroupMembersActivity.this, params, REQUEST_CODE_INVITE_NEW_PEOPLE);
                    break;
                case 1:
                    int person_id = Integer.parseInt((String) msg.obj);
                    loadPersonDetail(person_id);
                    break;
                case 2:
                    final int deletePersonID = Integer.parseInt((String) msg.obj);
                    // Removing yourself is refused with a toast, and no request is sent.
                    if (deletePersonID == GroupMembersActivity.this.currentUserID) {
                        WBSysUtils.toast(GroupMembersActivity.this, getString(R.string.mx_toast_cannot_remove_self), Toast.LENGTH_SHORT);
                        return;
                    }

                    service.deleteGroupMember(GroupMembersActivity.this.groupID, deletePersonID, new WBViewCallBack(GroupMembersActivity.this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                        @Override
                        public void success(Object data) {
                            // Removes the first people entry with a matching id, so tiles and
                            // other members stay in place.
                            for (int i = 0; i < peopleData.size(); i++) {
                                if (peopleData.get(i).getPerson_id() == deletePersonID) {
                                    peopleData.remove(i);
                                    // Passing a String selects List.remove(Object), so the id is
                                    // removed by value and not by position.
                                    orgPersonID.remove(String.valueOf(deletePersonID));
                                    break;
                                }
                            }
                            // The label and the grid are refreshed from the updated id list. The
                            // result is marked for reload, but the screen stays open.
                            people_gridview_label.setText(getString(R.string.mx_work_circle_setting_people_label, orgPersonID.size()));
                            peopleAdapter.notifyDataSetChanged();
                            resultIntent.putExtra("need_reload", true);
                            GroupMembersActivity.this.setResult(RESULT_OK, resultIntent);
                        }


                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                        }
                    });

                default:
                    break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data intent, for example when a child screen is backed out, is ignored
        // for both request codes.
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_INVITE_NEW_PEOPLE:
                // The picker returns a ContactsResult under result_for_choice. Only its person
                // selections are used here.
                ContactsResult result = (ContactsResult) data.getSerializableExtra("result_for_choice");

                List<WBPersonPO> results = result.getPersonResult();
                final List<WBPersonPO> newPersons = new ArrayList<>();

                // Keeps only the people who are not yet members. For example, with members
                // {"5","7"} and picks 5 and 9, only 9 is sent.
                for (int i = 0; i < results.size(); i++) {
                    String person_id = String.valueOf(results.get(i).getId());
                    if (!orgPersonID.contains(person_id)) {
                        newPersons.add(results.get(i));
                    }
                }

                // If every pick is already a member, no request is made.
                if (newPersons.isEmpty()) {
                    return;
                }

                // New ids go to the server as one comma-joined string built by
                // handleNewGroupUsers. The local lists change only after success.
                service.addGroupMember(String.valueOf(this.groupID), handleNewGroupUsers(newPersons), new WBViewCallBack(this, true, this.getResources().getString(R.string.mx_warning_dialog_title), this.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                    @Override
                    public void success(Object data) {
                        for (WBPersonPO po : newPersons) {
                            ContactPeople people = new ContactPeople(ContactType.PEOPLE);
                            cloneWBPersonToContact(po, people);
                            orgPersonID.add(String.valueOf(po.getId()));

                            // Each new person is inserted before the first tile so the tiles stay
                            // at the end. For example, [A, B, add, del] becomes [A, B, C, add,
                            // del].
                            int lastPeopleIndex = getLastPeopleIndex(peopleData);
                            peopleData.add(lastPeopleIndex, people);
                        }
                        people_gridview_label.setText(getString(R.string.mx_work_circle_setting_people_label, GroupMembersActivity.this.orgPersonID.size()));
                        peopleAdapter.notifyDataSetChanged();
                        resultIntent.putExtra("need_reload", true);
                        GroupMembersActivity.this.setResult(RESULT_OK, resultIntent);
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                    }
                });
                return;
            case REQUEST_CODE_CHANGE_GROUP_NAME:
                // Only a non-empty name is applied. It updates the rename row, the title and the
                // result. The people label is set again with the same count.
                String newGroupName = data.getStringExtra("group_name");
                if (newGroupName != null && !"".equals(newGroupName)) {
                    groupName = newGroupName;
                    group_name.setText(this.groupName);
                    titeName.setText(this.groupName);
                    people_gridview_label.setText(getString(R.string.mx_work_circle_setting_people_label, this.orgPersonID.size()));
                    this.resultIntent.putExtra("need_reload", true);
                    GroupMembersActivity.this.setResult(RESULT_OK, resultIntent);
                }

                return;
            default:
                return;
        }
    }

    /**
     * Returns the index of the first add or delete tile. With no tile it returns size minus one,
     * so [A, B] gives 1 and an insert lands before B. An empty list gives -1.
     */
    protected int getLastPeopleIndex(List<ContactPeople> peopleData) {
        for (ContactPeople p : peopleData) {
            if (p.getPerson_id() == ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_ADD_BUTTON || p.getPerson_id() == ConversationSettingActivity.CONVERSATION_SETTING_PEOPLE_DEL_BUTTON) {
                return peopleData.indexOf(p);
            }
        }

        return peopleData.size() - 1;
    }

    /**
     * Joins the ids with commas and trims the trailing one. For example, ids 9 and 12 give "9,12,"
     * and then "9,12". A null or empty list gives null.
     */
    private String handleNewGroupUsers(List<WBPersonPO> newPersons) {
        if (newPersons == null || newPersons.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (WBPersonPO po : newPersons) {
            sb.append(po.getId());
            sb.append(",");
        }
        String result = sb.toString();
        if (result.indexOf(",") != -1) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }


    /**
     * Copies the fields the member grid needs from a picked person into a new people contact, so
     * it can be shown alongside the loaded members.
     */
    private void cloneWBPersonToContact(WBPersonPO wb, ContactPeople people) {
        people.setPerson_id(wb.getId());
        people.setPerson_name(wb.getName());
        people.setAvatar_url(wb.getAvatar_urlForDB());
        people.setPinyin(wb.getPinyin());
        people.setRole_code(wb.getRole_code());
        people.setShort_pinyin(wb.getShort_pinyin());
    }

}

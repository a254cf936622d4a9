/*
 * Runs a contact picker where a tap on an allowed person immediately returns that one person
 * through stateChangeListener.selectConfirm, while tapped departments, company and group options
 * open further levels of the list. In department-only mode, the adapter reports picks through
 * OnSelectedItemListener instead, and handleSelectedView keeps selectedContactsMap,
 * selectedViewsMap and the avatar strip in step under the same string keys. The confirm button
 * then sends every entry at once. initView must run first, because it builds selectedListener and
 * the click handlers, and refreshCurrentData then hands that listener to the adapter on each
 * refresh.
 */
package com.welbefen.kit.internal.contact.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactOptionDeptGroup;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录选人视图
 *
 */
public class SingleChoiceContactView extends BaseContactView {
    /**
     * Created in addListener, so it is still null until initView has run; refreshCurrentData
     * passes it to the adapter on every refresh.
     */
    private OnSelectedItemListener selectedListener;
    /**
     * Holds the same keys as selectedContactsMap, each mapped to its avatar view in the strip, so
     * that a removal can find and detach the matching view.
     */
    private Map<String, View> selectedViewsMap = new HashMap<String, View>();
    /**
     * Taken from ContactsDataHelper's getSelectedContactsMap when the view is built; this view
     * reads and writes selections only through that reference.
     */
    private Map<String, IContact> selectedContactsMap = ContactsDataHelper.getInstance().getSelectedContactsMap();
    public SingleChoiceContactView(Context context) {
        super(context);

    }

    public SingleChoiceContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleChoiceContactView(Context context, EditText searchBar) {
        super(context, searchBar);

    }

    /**
     * 初始化视图
     */
    @Override
    public void initView() {
        super.initView();
        // The strip starts hidden; handleSelectedView shows it on the first add and hides it again
        // once the map is empty.
        selectedParent.setVisibility(GONE);
        // Sets the count label and the enabled state before anything is picked, so an empty
        // selection already obeys isAllowSelectNoPerson.
        refreshContactSelectedButton();
        addListener();
    }

    @Override
    protected void refreshCurrentData(boolean needCheckBoxMoveToLast) {
        super.refreshCurrentData(needCheckBoxMoveToLast);
        if (adapter != null) { //初始化的时候调用父类的refreshCurrentData，adapter可能此时为空的
            adapter.setSingleListener(selectedListener);
        }

    }

    /**
     * 刷新顶部已选择的控件
     */
    private void refreshContactSelectedButton() {
        // With no selections, the button is enabled only if params allow confirming an empty pick.
        // For example, a count of 0 with that option off shows 0 and stays disabled, and any count
        // above 0 enables it.
        int oldSize = selectedContactsMap.size();
        selectedConfirm.setText(String.format(mContext.getString(R.string.mx_common_ok_number), selectedContactsMap.size() ));
        if(oldSize == 0){
            if(params.isAllowSelectNoPerson()){
                selectedConfirm.setEnabled(true);
            }else{
                selectedConfirm.setEnabled(false);
            }
        } else{
            selectedConfirm.setEnabled(true);
        }

    }

    private void addListener() {
        contactLitView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // List positions include header rows, so subtracting them gives the index into the
                // list on top of contactStack; with one header, a tap at position 3 reads index 2.
                position -= contactLitView.getHeaderViewsCount();
                List<IContact> list = contactStack.peek().getList();
                switch (list.get(position).getContactType()) {
                    case DEPARTMENT: //跳入下一级部门
                        ContactDepartment dep = (ContactDepartment) list.get(position);
                        // In department-only mode, a department that is already selected cannot be
                        // entered; a dialog is shown and navigation stops.
                        if(params.isOnlySelectDeptments()){
                            if(selectedContactsMap.keySet().contains("department" + String.valueOf(dep.getDept_id()))){
                                WBSysUtils.showSystemOnlyOkDialog(mContext,  mContext.getString(R.string.mx_contact_select_not_allow_into_dept_title), mContext.getString(R.string.mx_contact_select_not_allow_into_dept_tip), null, false);
                                return;
                            }
                        }
                        int deptId = dep.getDept_id();
                        prepareNewData(deptId, dep.getFull_name());
                        // The title is shown and set only for ids other than -1 and 0; for those
                        // two ids it is left as it was.
                        if (deptId != -1 && deptId != 0) {
                            deptTitle.setVisibility(VISIBLE);
                            deptTitle.setText(dep.getFull_name());
                        }
                        break;
                    case PEOPLE: //选中这个人
                        ContactPeople people = (ContactPeople) list.get(position);
                        // Each failed check returns silently, so the tap does nothing: picking
                        // oneself when that is not allowed, or lacking a required permission bit.
                        if(!params.isAllowSelectSelf() && people.getPerson_id() == currentUserID){
                            return;
                        }
                        if(params.isJudgeImPermission()){
                            // The person's permission value must have bit 2 set here, and bit 4 in
                            // the mail check below; a value of 6 passes both, and 4 fails this
                            // one.
                            if((people.getPermission() & 2) != 2){
                                return;
                            }
                        }
                        if(params.isJudgeMailPermission()){
                            if((people.getPermission() & 4) != 4){
                                return;
                            }
                        }
                        // A single tap on a person who passes the checks ends the selection at
                        // once, without using the confirm button.
                        sendSingleResult(people);
                        break;
                    case OPTION_COMPANY:

                        // The custom activity class name comes from configuration. If the helper
                        // reports that it launched that activity, the result arrives later under
                        // CUSTOM_DEPT_ACTIVITY_REQUEST_CODE; otherwise department 0 is loaded in
                        // place.
                        String activityClazz = ResourceUtil.getConfString(SingleChoiceContactView.this.mContext, "mx_contact_activity_custom");
                        boolean isCustomed = isSingleStartCustomActivityForResult(SingleChoiceContactView.this.mContext, activityClazz, MXContactsActivity.CUSTOM_DEPT_ACTIVITY_REQUEST_CODE);
                        if (!isCustomed) {
                            prepareNewData(0);
                        }
                        break;
                    case OPTION_MINE_DEPT: // 我的部门

                        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                        // Does nothing when no current user or identity is cached; otherwise it
                        // loads the department of the current identity.
                        if(account != null && account.getCurrentIdentity() != null
                                ) {
                            int default_dept_id = account.getCurrentIdentity().getDept_id();
                            prepareNewData(default_dept_id);
                        }

                        break;
                    case OPTION_DEPT_GROUP:
                        ContactOptionDeptGroup deptGroup = (ContactOptionDeptGroup) list.get(position);
                        if(deptGroup == null){
                            return;
                        }
                        String groupId = deptGroup.getCustomKey();
                        // Loads the group by its custom key, passing the fixed values -99 and -1
                        // for the other two arguments.
                        requestCustomTypeDeptData(-99, -1, groupId);

                        break;
                    default:
                        break;
                }
            }
        });
        // The adapter calls these methods when an item is checked or unchecked; each updates the
        // strip and the map, then refreshes the list so the check states follow the map.
        selectedListener = new OnSelectedItemListener() {
            @Override
            public void addItem( IContact contact) {
                handleSelectedView(true, contact);
                refreshCurrentData(false);
            }

            @Override
            public void reduceItem( IContact contact) {
                handleSelectedView(false, contact);
                refreshCurrentData(false);
            }
        };
        // Only department-only mode wires the confirm button; in other modes a person is returned
        // by a direct tap.
        if (params.isOnlySelectDeptments()){
            selectedConfirm.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendSingleDeptResult(selectedContactsMap);
                }
            });

        }

    }

    /**
     * 处理顶部已经选择的头像
     *
     * @param isAdd 添加还是移除
     * @param contact 对应的联系人或部门
     */
    private void handleSelectedView(boolean isAdd, final IContact contact) {
        // Made visible on both add and remove; the remove branch hides it again when nothing is
        // left.
        selectedParent.setVisibility(VISIBLE);
        if (isAdd) {
            final LinearLayout linearLayout = (LinearLayout) View.inflate(mContext, R.layout.mx_contact_list_selected_item, null);
            ImageView header = (ImageView) linearLayout.findViewById(R.id.seleced_avatar);
            TextView nameText = (TextView) linearLayout.findViewById(R.id.seleced_name);
            if (contact instanceof ContactPeople) {
                ImageLoader.getInstance().displayImage(((ContactPeople) contact).getAvatar_url(), header, MXKit.getInstance().getAvatarDisplayImageOptions());
                nameText.setText(((ContactPeople) contact).getPerson_name());
                // Keys follow atMost. When it is 0, the key is "user" plus the id. Otherwise the
                // key is "user" plus the id, a dash and the dept id, so person 15 in dept 3
                // becomes "user15-3", and the same person under another dept gets a separate
                // entry. Removal must use the same rule, so atMost must not change between an add
                // and its remove.
                if(params.getAtMost() == 0){
                    if (selectedViewsMap.keySet().contains("user" + String.valueOf(((ContactPeople) contact).getPerson_id()))) {
                        // A duplicate returns before the view is attached and skips
                        // refreshContactSelectedButton.
                        return;
                    }
                    // Inserting at getChildCount() - 1 keeps the layout's existing last child at
                    // the end, after every avatar.
                    selectedAvatarLayout.addView(linearLayout, selectedAvatarLayout.getChildCount() -1);
                    selectedContactsMap.put("user" + String.valueOf(((ContactPeople) contact).getPerson_id()), contact);
                    selectedViewsMap.put("user" + String.valueOf(((ContactPeople) contact).getPerson_id()), linearLayout);

                } else{
                    if (selectedViewsMap.keySet().contains("user" + String.valueOf(((ContactPeople) contact).getPerson_id()) + "-" + ((ContactPeople) contact).getDept_id()) ) {
                        return;
                    }
                    selectedAvatarLayout.addView(linearLayout, selectedAvatarLayout.getChildCount() -1);
                    selectedContactsMap.put("user" + String.valueOf(((ContactPeople) contact).getPerson_id() + "-" + ((ContactPeople) contact).getDept_id()), contact);
                    selectedViewsMap.put("user" + String.valueOf(((ContactPeople) contact).getPerson_id() + "-" + ((ContactPeople) contact).getDept_id()), linearLayout);
                }

            } else if (contact instanceof ContactDepartment) {
                // Departments get a fixed icon and the key "department" plus the dept id, for
                // example "department12".
                ImageLoader.getInstance().displayImage(R.drawable.mx_icon_department, header, MXKit.getInstance().getAvatarDisplayImageOptions());
                nameText.setText(((ContactDepartment) contact).getShort_name());
                if (selectedViewsMap.keySet().contains("department" + String.valueOf(((ContactDepartment) contact).getDept_id()))) {
                    return;
                }
                selectedAvatarLayout.addView(linearLayout, selectedAvatarLayout.getChildCount() -1);
                selectedContactsMap.put("department" + String.valueOf(((ContactDepartment) contact).getDept_id()), contact);
                selectedViewsMap.put("department" + String.valueOf(((ContactDepartment) contact).getDept_id()), linearLayout);
            }

            // Tapping an avatar has the same effect as the adapter's reduceItem: the item is
            // removed and the list is refreshed.
            linearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSelectedView(false, contact);
                    refreshCurrentData(false);
                }
            });
            // After an add, the strip scrolls so that the newest avatar, placed just before the
            // last child, comes into view.
            scrollToEnd();

        } else {

            if (contact instanceof ContactPeople) {
                if(params.getAtMost() == 0){
                    // The data entry is removed even when no view is registered under the key, so
                    // the two maps cannot keep a stale selection.
                    selectedContactsMap.remove("user" + String.valueOf(((ContactPeople) contact).getPerson_id()));
                    View removeView = selectedViewsMap.get("user" + String.valueOf(((ContactPeople) contact).getPerson_id()));
                    if(removeView != null){
                        selectedAvatarLayout.removeView(removeView);
                        selectedViewsMap.remove("user" + ((ContactPeople) contact).getPerson_id());
                    }

                } else{
                    selectedContactsMap.remove("user" + String.valueOf(((ContactPeople) contact).getPerson_id()) + "-" + ((ContactPeople) contact).getDept_id());
                    View removeView = selectedViewsMap.get("user" + String.valueOf(((ContactPeople) contact).getPerson_id()+ "-" + ((ContactPeople) contact).getDept_id()));
                    if(removeView != null){
                        selectedAvatarLayout.removeView(removeView);
                        selectedViewsMap.remove("user" + ((ContactPeople) contact).getPerson_id()+ "-" + ((ContactPeople) contact).getDept_id());
                    }
                }
            } else if (contact instanceof ContactDepartment) {
                selectedContactsMap.remove("department" + String.valueOf(((ContactDepartment) contact).getDept_id()));
                View removeView = selectedViewsMap.get("department" + String.valueOf(((ContactDepartment) contact).getDept_id()));
                if(removeView != null){
                    selectedAvatarLayout.removeView(removeView);
                    selectedViewsMap.remove("department" + String.valueOf(((ContactDepartment) contact).getDept_id()));
                }
            }
            if(selectedContactsMap.isEmpty()){
                selectedParent.setVisibility(GONE);
            }
        }
        // Runs after every add or remove that reaches this point, so the count and enabled state
        // follow the map's new size.
        refreshContactSelectedButton();
    }

    /**
     * 滚动到尾部
     */
    private void scrollToEnd() {
        // The scroll runs on a Handler of the calling thread after a 10 ms delay rather than at
        // once, so the widths are read after the current call returns.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try{
                    // The offset is the content width minus the visible width: below 0 it becomes
                    // 0, and above 0 it gets 25 added. With 500 and 320, the scroll goes to 205.
                    int width = selectedAvatarLayout.getMeasuredWidth() - addresSelectdScroll.getWidth();
                    if(width < 0){
                        width = 0;
                    }else if(width > 0){
                        width = width + 25;
                    }
                    addresSelectdScroll.smoothScrollTo(width, 0);
                } catch (Exception e) {
                    // Any exception while scrolling is only printed; the selection itself is not
                    // affected.
                    e.printStackTrace();
                }
            }

        }, 10);
    }


    /**
     * 返回单个选中的联系人或部门
     *
     * @param contact 选中的联系人或部门
     */
    private void sendSingleResult(IContact contact) {
        // Builds a ContactsResult holding exactly one person or one department and sends it
        // through stateChangeListener.
        List<WBPersonPO> peopleList = new ArrayList<WBPersonPO>();
        List<ContactDepartment> depList = new ArrayList<ContactDepartment>();
        // The user id string always starts with the current user's id. If user 7 picks person 42,
        // it reads "7,42"; if user 7 picks department 12, it stays "7" and the dept string becomes
        // "12," with a trailing comma.
        StringBuffer useridSB = new StringBuffer(String.valueOf(currentUserID));
        StringBuffer deptidSB = new StringBuffer();
        if (contact instanceof ContactPeople) {
            WBPersonPO wbPeo = new WBPersonPO();
            ContactPeople peo = (ContactPeople) contact;
            cloneContactToWBPerson(peo, wbPeo);
            peopleList.add(wbPeo);
            useridSB.append(",");
            useridSB.append(wbPeo.getId());
            // The chosen person is written to the cache engine before the result is sent.
            MXCacheEngine.getInstance(mContext).saveCachePerson(peo);
        } else if (contact instanceof ContactDepartment) {
            ContactDepartment dep = (ContactDepartment) contact;
            depList.add(dep);
            deptidSB.append(dep.getDept_id());
            deptidSB.append(",");
        }
        ContactsResult result = new ContactsResult();
        result.setDepartmentResult(depList);
        result.setPersonResult(peopleList);
        result.setDeptidSB(deptidSB);
        result.setUseridSB(useridSB);
        stateChangeListener.selectConfirm(result);

    }
    /**
     * 返回所有已选中的联系人和部门
     *
     * @param selectedContactsMap 已选中的联系人和部门
     */
    private void sendSingleDeptResult(Map<String, IContact> selectedContactsMap) {
        // Same format as sendSingleResult, but over every selected entry; entries whose type is
        // neither PEOPLE nor DEPARTMENT are skipped. Departments 12 and 30 with user 7 give "7"
        // and a dept string holding "12," and "30," in the map's iteration order.
        List<WBPersonPO> peopleList = new ArrayList<WBPersonPO>();
        List<ContactDepartment> depList = new ArrayList<ContactDepartment>();
        StringBuffer useridSB = new StringBuffer(String.valueOf(currentUserID));
        StringBuffer deptidSB = new StringBuffer();
        // With an empty map, the result has empty lists, the user string holds only the current
        // id, and the dept string is empty.
        for (Map.Entry<String, IContact> entry : selectedContactsMap.entrySet()) {
            IContact con = entry.getValue();
            if (con.getContactType() == IContact.ContactType.PEOPLE) {
                ContactPeople peo = (ContactPeople) con;
                WBPersonPO wbPeo = new WBPersonPO();
                cloneContactToWBPerson(peo, wbPeo);
                peopleList.add(wbPeo);
                useridSB.append(",");
                useridSB.append(wbPeo.getId());
                MXCacheEngine.getInstance(mContext).saveCachePerson(peo);
            } else if (con.getContactType() == IContact.ContactType.DEPARTMENT) {
                ContactDepartment dep = (ContactDepartment) con;
                depList.add(dep);
                deptidSB.append(dep.getDept_id());
                deptidSB.append(",");
            }
        }
        ContactsResult result = new ContactsResult();
        result.setDepartmentResult(depList);
        result.setPersonResult(peopleList);
        result.setDeptidSB(deptidSB);
        result.setUseridSB(useridSB);
        stateChangeListener.selectConfirm(result);

    }

    /**
     * Implemented by selectedListener and handed to the adapter, which calls addItem on a check
     * and reduceItem on an uncheck.
     */
    public interface OnSelectedItemListener {
        public void addItem(IContact contact);

        public void reduceItem(IContact contact);
    }

}

/*
 * Implements the multi-select contact picker. Tapping a row either opens a department or option
 * page, or toggles a person. Each selection is kept in selectedContactsMap, and its chip view in
 * selectedViewsMap; both maps use the same keys. handleSelectedView is the one place that adds or
 * removes an entry together with its chip. Row taps, chip taps, adapter callbacks,
 * fillSelectedBottom, select-all and cancel-all all go through it. Select-all and cancel-all
 * rebuild the top page of the inherited contactStack, first fetching the whole department when the
 * page is not one of the special IDs. The confirm button turns the selection into a ContactsResult
 * for stateChangeListener.
 */
package com.welbefen.kit.internal.contact.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactOptionDeptGroup;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 多选选择人界面
 */
public class MultiChoiceContactView extends BaseContactView {

    /**
     * Chip views in the bottom strip, keyed like selectedContactsMap: "department" plus dept ID,
     * and for people "user" plus person ID, with "-" plus dept ID added when params.getAtMost() is
     * not 0. handleSelectedView checks duplicates against this map, not against the selection
     * itself.
     */
    private Map<String, View> selectedViewsMap = new HashMap<String, View>();

    public MultiChoiceContactView(Context context, EditText editText) {
        super(context, editText);
    }

    public MultiChoiceContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiChoiceContactView(Context context) {
        super(context);
    }

    /**
     * 已选择的人和部门
     */
    private Map<String, IContact> selectedContactsMap = ContactsDataHelper.getInstance().getSelectedContactsMap();

    @Override
    public void initView() {
        super.initView();

        // Shown first so that refreshContactSelectedButton makes the final call: it hides the
        // strip again when nothing is selected and an empty selection is not allowed.
        selectedParent.setVisibility(VISIBLE);
        refreshContactSelectedButton();

        addListener();

    }
    @Override
    protected void refreshCurrentData(boolean isFromSearch) {
        super.refreshCurrentData(isFromSearch);

        // Reattached after every base refresh so whichever adapter is in place reports row
        // add/remove through selectedListener; before addListener has run, the value passed is
        // still null.
        if (adapter != null)
            adapter.setListener(selectedListener);
    }
    private OnSelectedItemListener selectedListener;

    private void addListener() {

        contactLitView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int index, long id) {
                // Positions from the ListView count header rows, so they are subtracted to index
                // the list of the page on top of contactStack.
                index -= contactLitView.getHeaderViewsCount();
                List<IContact> tempList = contactStack.peek().getList();
                // OPTION_MINE_DEPT,OPTION_DEPT_GROUP,OPTION_COMPANY
                switch (tempList.get(index).getContactType()) {
                    case OPTION_MINE_DEPT:
                        // Without a current user or current identity the tap is ignored and
                        // nothing is loaded.
                        UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                        if (account == null || account.getCurrentIdentity() == null)
                            return;
                        // 当前身份下的主部门ID
                        prepareNewData(account.getCurrentIdentity().getDept_id());

                        break;
                    case OPTION_COMPANY:
                        // 企业主部门
                        String customActivity = ResourceUtil.getConfString(mContext, "mx_contact_activity_custom");

                        // When no custom department activity is started for the configured name,
                        // department 0 is loaded in place instead.
                        if (!isMultiStartCustomActivityForResult(mContext, customActivity, MXContactsActivity.CUSTOM_DEPT_ACTIVITY_REQUEST_CODE))
                            prepareNewData(0);

                        break;
                    case OPTION_DEPT_GROUP:
                        ContactOptionDeptGroup deptGroup = (ContactOptionDeptGroup) tempList.get(index);
                        if (deptGroup == null)
                            return;
                        String customKey = deptGroup.getCustomKey();
                        requestCustomTypeDeptData(-99, -1, customKey);
                        break;
                    case PEOPLE:
                        ContactPeople tempPeople = (ContactPeople) tempList.get(index);
                        // 这里考虑是否可以选择
                        if (!allowPeopleSelected(tempPeople))
                            return;

                        // Each permission check tests one bit of getPermission: the value 2 when
                        // IM permission is judged, 4 when mail permission is judged. A person
                        // missing the bit cannot be toggled, and no message is shown.
                        if (params.isJudgeImPermission() && (tempPeople.getPermission() & 2) != 2)
                            return;

                        if (params.isJudgeMailPermission() && (tempPeople.getPermission() & 4) != 4)
                            return;

                        // 若校验邮箱，则校验联系人邮箱是否为空
                        if (params.isJudgeMailPermission() && (tempPeople.getEmail() == null || "".equals(tempPeople.getEmail()) || !StringUtils.checkEmail(tempPeople.getEmail()))) {
                            WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_contact_selected_not_set_mail_address_pls_set), Toast.LENGTH_SHORT);
                            return;
                        }

                        // Tapping yourself does nothing when selecting self is disallowed.
                        if (!params.isAllowSelectSelf() && tempPeople.getPerson_id() == currentUserID)
                            return;

                        ImageView selectIcon = (ImageView) view.findViewById(R.id.selectIcon);

                        // Uses the same key scheme as handleSelectedView. With atMost 0, person 42
                        // reached through departments 7 and 9 is one selection, "user42". With a
                        // limit, the keys are "user42-7" and "user42-9", so each department
                        // membership is a separate selection.
                        boolean selected = params.getAtMost() == 0 ? selectedContactsMap.keySet().contains("user" + tempPeople.getPerson_id()) : selectedContactsMap.keySet().contains("user" + tempPeople.getPerson_id() + "-" + tempPeople.getDept_id());
                        // The checkbox is changed directly on the tapped row view, so it updates
                        // without reloading the list.
                        if (selected) {
                            selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
                            handleSelectedView(false, tempPeople);
                        } else {
                            // The per-department limit is checked only when adding; removing is
                            // always allowed.
                            if (filterAtMost(tempPeople)) {
                                WBSysUtils.toast(mContext, mContext.getString(R.string.mx_contact_dept_at_most_limit_tip, params.getAtMost()), Toast.LENGTH_SHORT);
                                return;
                            }
                            selectIcon.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
                            handleSelectedView(true, tempPeople);
                        }
                        break;
                    case DEPARTMENT:
                        ContactDepartment tempDept = (ContactDepartment) tempList.get(index);
                        // 判断部门时，如果可选择子部门提示不能进入
                        if (params.isSelectDeptContainChild() && (selectedContactsMap.keySet().contains("department" + tempDept.getDept_id()))) {
                            WBSysUtils.showSystemOnlyOkDialog(mContext, mContext.getString(R.string.mx_contact_select_not_allow_into_dept_title), mContext.getString(R.string.mx_contact_select_not_allow_into_dept_tip), null, false);
                            return;
                        }
                        int deptID = tempDept.getDept_id();
                        // 点击进入部门
                        prepareNewData(deptID, tempDept.getFull_name());
                        // Department IDs 0 and -1 get no title bar.
                        if (deptID != -1 && deptID != 0) {
                            deptTitle.setVisibility(VISIBLE);
                            deptTitle.setText(tempDept.getFull_name());
                        }

                        break;

                    default:
                        break;
                }
            }
        });
        selectedConfirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the whole current selection, including entries added on other pages or
                // restored by fillSelectedBottom.
                sendMultiResult(selectedContactsMap);
            }
        });

        // Adapter-side add and remove. Unlike a row tap, these reload the list afterwards so every
        // row's checkbox follows the maps.
        selectedListener = new OnSelectedItemListener() {

            @Override
            public void reduceItem(IContact item) {
                handleSelectedView(false, item);
                refreshCurrentData(false);
            }

            @Override
            public void addItem(IContact item) {
                handleSelectedView(true, item);
                refreshCurrentData(false);

            }
        };
    }

    /**
     * Returns true when the candidate's department already holds atMost selected people, so one
     * more would go over the limit. Selected departments and people of other departments are not
     * counted. Example: with atMost 2 and two people from department 7 selected, a third from
     * department 7 reaches count 2 and is refused, while one from department 8 is accepted. atMost
     * 0 means no limit.
     */
    private boolean filterAtMost(ContactPeople tempPeople) {

        int atMostValue = params.getAtMost();
        if (atMostValue == 0)
            return false;

        int deptID = tempPeople.getDept_id();

        int filterCount = 0;
        Collection<IContact> collection = selectedContactsMap.values();
        for (IContact temp : collection) {
            if (temp instanceof ContactPeople) {

                if (deptID == ((ContactPeople) temp).getDept_id()) {
                    filterCount += 1;
                    if (filterCount >= atMostValue)
                        return true;
                }
            }
        }
        return false;

    }

    /**
     * 第一次初始化选择的联系人列表
     */
    public void fillSelectedBottom() {

        // Both branches rebuild the strip from scratch. They remove all chips, clear the view map
        // and add one placeholder item. That item stays last, because handleSelectedView inserts
        // every chip at getChildCount() - 1, just before it.
        if (selectedContactsMap.isEmpty()) {

            selectedAvatarLayout.removeAllViews();
            selectedViewsMap.clear();
            //仅加图标
            LinearLayout linearLayout = (LinearLayout) View
                    .inflate(mContext, R.layout.mx_contact_list_selected_item,
                            null);
            selectedAvatarLayout.addView(linearLayout);
            selectedParent.setVisibility(GONE);
            // Called after hiding, so the strip comes back when an empty selection is allowed.
            refreshContactSelectedButton();

        } else {
            selectedParent.setVisibility(VISIBLE);
            selectedViewsMap.clear();
            selectedAvatarLayout.removeAllViews();
            //仅加图标
            LinearLayout linearLayout = (LinearLayout) View
                    .inflate(mContext, R.layout.mx_contact_list_selected_item,
                            null);
            selectedAvatarLayout.addView(linearLayout);
            Set<Entry<String, IContact>> temSet = selectedContactsMap.entrySet();
            for (Entry<String, IContact> temp : temSet) {
                // Re-creates a chip for every entry. This works because selectedViewsMap was just
                // cleared, and handleSelectedView looks for duplicates there rather than in
                // selectedContactsMap.
                handleSelectedView(true, temp.getValue());
            }

        }
    }

    /**
     * 添加或移除已选择的联系人
     */
    private void handleSelectedView(boolean isAdd,
                                    final IContact contact) {

        // Made visible for removals too; it is hidden again below once the last entry is gone.
        selectedParent.setVisibility(VISIBLE);
        //添加姓名到底部
        if (isAdd) {
            // The item is inflated before the duplicate check. On a duplicate the method returns
            // early, so the click listener, the scroll and the button refresh are all skipped for
            // that call.
            final LinearLayout linearLayout = (LinearLayout) View
                    .inflate(mContext, R.layout.mx_contact_list_selected_item,
                            null);
            ImageView avatar = (ImageView) linearLayout
                    .findViewById(R.id.seleced_avatar);
            TextView textName = (TextView) linearLayout
                    .findViewById(R.id.seleced_name);

            if (contact instanceof ContactPeople) {

                ImageLoader.getInstance().displayImage(((ContactPeople) contact).getAvatar_url(),
                        avatar, MXKit.getInstance().getAvatarDisplayImageOptions());

                textName.setText(((ContactPeople) contact).getPerson_name());
                if (params.getAtMost() == 0) {
                    if (selectedViewsMap.keySet().contains("user" + ((ContactPeople) contact).getPerson_id())) {
                        return;
                    }
                    // Inserted before the trailing placeholder so the placeholder stays the last
                    // child.
                    selectedAvatarLayout.addView(linearLayout,
                            selectedAvatarLayout.getChildCount() - 1);
                    selectedContactsMap.put("user" + ((ContactPeople) contact).getPerson_id(), contact);
                    selectedViewsMap.put("user" + ((ContactPeople) contact).getPerson_id(), linearLayout);
                } else {
                    if (selectedViewsMap.keySet().contains("user" + ((ContactPeople) contact).getPerson_id() + "-" + ((ContactPeople) contact).getDept_id())) {
                        return;
                    }
                    selectedAvatarLayout.addView(linearLayout,
                            selectedAvatarLayout.getChildCount() - 1);
                    selectedContactsMap.put("user" + ((ContactPeople) contact).getPerson_id() + "-" + ((ContactPeople) contact).getDept_id(), contact);
                    selectedViewsMap.put("user" + ((ContactPeople) contact).getPerson_id() + "-" + ((ContactPeople) contact).getDept_id(), linearLayout);
                }

            } else if (contact instanceof ContactDepartment) {

                ImageLoader.getInstance().displayImage(R.drawable.mx_icon_department,
                        avatar, MXKit.getInstance().getAvatarDisplayImageOptions());

                textName.setText(((ContactDepartment) contact)
                        .getShort_name());

                if (selectedViewsMap.keySet().contains("department" + ((ContactDepartment) contact).getDept_id())) {
                    return;
                }
                selectedAvatarLayout.addView(linearLayout,
                        selectedAvatarLayout.getChildCount() - 1);
                selectedContactsMap.put("department" + ((ContactDepartment) contact).getDept_id(), contact);
                selectedViewsMap.put("department" + ((ContactDepartment) contact).getDept_id(), linearLayout);

            }
            // Tapping a chip deselects its contact and reloads the list so the matching row's
            // checkbox clears as well.
            linearLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleSelectedView(false, contact);
                    refreshCurrentData(false);

                }

            });
            scrollToEnd();
            // 移除已选择的联系人
        } else {
            // Removal works from the key alone. The selection entry is dropped even if no chip
            // exists, and a missing chip is tolerated. The key is rebuilt with the current atMost
            // scheme, so it must match the scheme used when the entry was added, or nothing is
            // removed.
            if (contact instanceof ContactPeople) {
                if (params.getAtMost() == 0) {
                    selectedContactsMap.remove("user" + ((ContactPeople) contact)
                            .getPerson_id());
                    View linearLayout = selectedViewsMap.get("user" + ((ContactPeople) contact)
                            .getPerson_id());
                    if (linearLayout != null) {
                        selectedAvatarLayout.removeView(linearLayout);
                        selectedViewsMap.remove("user" + ((ContactPeople) contact).getPerson_id());
                    }
                } else {
                    selectedContactsMap.remove("user" + ((ContactPeople) contact)
                            .getPerson_id() + "-" + ((ContactPeople) contact)
                            .getDept_id());
                    View linearLayout = selectedViewsMap.get("user" + ((ContactPeople) contact)
                            .getPerson_id() + "-" + ((ContactPeople) contact)
                            .getDept_id());
                    if (linearLayout != null) {
                        selectedAvatarLayout.removeView(linearLayout);
                        selectedViewsMap.remove("user" + ((ContactPeople) contact).getPerson_id() + "-" + ((ContactPeople) contact).getDept_id());
                    }
                }
            } else if (contact instanceof ContactDepartment) {
                selectedContactsMap.remove("department" + ((ContactDepartment) contact)
                        .getDept_id());
                View linearLayout = selectedViewsMap.get("department" + ((ContactDepartment) contact)
                        .getDept_id());
                if (linearLayout != null) {
                    selectedAvatarLayout.removeView(linearLayout);
                    selectedViewsMap.remove("department" + ((ContactDepartment) contact).getDept_id());
                }

            }

            // Hidden only once the selection is empty; refreshContactSelectedButton below may show
            // it again when an empty selection is allowed.
            if (selectedContactsMap.isEmpty()) {
                selectedParent.setVisibility(GONE);
            }
        }
        refreshContactSelectedButton();
    }

    /**
     * 刷新确定按钮的状态
     */
    private void refreshContactSelectedButton() {
        // The button label shows the selection size; three entries put 3 into mx_common_ok_number.
        // With zero entries, the button and strip are enabled and shown only if params allow an
        // empty selection; otherwise the button is disabled and the strip hidden. Any non-empty
        // selection enables the button.
        int i = selectedContactsMap.size();
        selectedConfirm.setText(String.format(mContext.getString(R.string.mx_common_ok_number), selectedContactsMap.size()));
        if (i == 0) {
            if (params.isAllowSelectNoPerson()) {
                selectedParent.setVisibility(VISIBLE);
                selectedConfirm.setEnabled(true);
            } else {
                selectedParent.setVisibility(GONE);
                selectedConfirm.setEnabled(false);
            }
        } else {
            selectedConfirm.setEnabled(true);
        }
    }

    /**
     * 底部选择的人员左右滑动
     */
    private void scrollToEnd() {
        // Posted with a 10 ms delay so the strip has laid out the new chip before its measured
        // width is read. The Handler binds to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {

                    // The offset is content width minus visible width, clamped at 0, plus 25 px
                    // when positive. Example: 900 px of chips in a 600 px scroll view scrolls to
                    // 325; 500 px of chips stays at 0.
                    int scrollXPX = selectedAvatarLayout.getMeasuredWidth()
                            - addresSelectdScroll.getWidth();
                    if (scrollXPX < 0) {
                        scrollXPX = 0;
                    } else if (scrollXPX > 0) {
                        scrollXPX = scrollXPX + 25;
                    }
                    addresSelectdScroll.smoothScrollTo(
                            scrollXPX, 0);
                } catch (Exception e) {
                    // Errors while scrolling are only logged; the selection is unaffected.
                    MXLog.e("mx_app_warning", e);
                }
            }
        }, 10);

    }

    /**
     * 发送多选结果
     */
    private void sendMultiResult(Map<String, IContact> map) {
        // Splits the selection by contact type; entries that are neither people nor departments
        // are not included in the result.
        ContactsResult contactsResult = new ContactsResult();
        List<WBPersonPO> persons = new ArrayList<WBPersonPO>();
        List<ContactDepartment> depts = new ArrayList<ContactDepartment>();
        // The user ID list starts with the current user, and each person appends "," plus an ID.
        // Current user 5 with persons 8 and 9 gives "5,8,9". Department IDs are each followed by a
        // comma instead, so departments 3 and 4 give "3,4,". Order follows HashMap iteration, not
        // the order of selection.
        StringBuffer userIDSB = new StringBuffer(String.valueOf(currentUserID));
        StringBuffer deptIDSB = new StringBuffer();
        Set<Entry<String, IContact>> temSet = map.entrySet();
        for (Entry<String, IContact> temp : temSet) {
            IContact contactTemp = temp.getValue();
            if (contactTemp
                    .getContactType() == IContact.ContactType.PEOPLE) {
                ContactPeople tempPeople = (ContactPeople) contactTemp;
                WBPersonPO wbPreson = new WBPersonPO();
                // The result holds a WBPersonPO copy of each person, and the ID appended above is
                // read from that copy.
                cloneContactToWBPerson(tempPeople, wbPreson);
                persons.add(wbPreson);
                userIDSB.append(",").append(wbPreson.getId());
                // 将选中的添加到缓存
                MXCacheEngine.getInstance(mContext).saveCachePerson(tempPeople);
            } else if (contactTemp.getContactType() == IContact.ContactType.DEPARTMENT) {
                ContactDepartment tempDept = (ContactDepartment) contactTemp;
                depts.add(tempDept);
                deptIDSB.append(tempDept.getDept_id()).append(",");
            }
        }

        contactsResult.setDepartmentResult(depts);
        contactsResult.setPersonResult(persons);
        contactsResult.setDeptidSB(deptIDSB);
        contactsResult.setUseridSB(userIDSB);
        // stateChangeListener is inherited and receives the finished result; nothing here clears
        // the selection afterwards.
        stateChangeListener.selectConfirm(contactsResult);
    }

    /**
     * Returns false for people listed in params.getSelectedPersons. IDs are compared as decimal
     * strings, so a person ID 42 matches "42". A null list lets everyone through.
     */
    private boolean allowPeopleSelected(ContactPeople tempPeople) {

        List<String> temp = params.getSelectedPersons();
        if (temp != null) {
            for (String personID : temp) {
                if (TextUtils.equals(personID, String.valueOf(tempPeople.getPerson_id())))
                    return false;
            }
        }
        return true;
    }

    /**
     * 全选
     */
    public void selectAll() {
        // Pops the current page and pushes a rebuilt one in handleSelectAllData or
        // handleCancelAllData. In the remote branches the page is put back until the success
        // callback replaces it, so a failure or a null result leaves the stack as it was. The special
        // IDs -2 and -3 for custom departments, and -1 otherwise, are pages whose list is used as
        // is without a reload.
        ContactsPO tempPO = contactStack.pop();
        int deptID = tempPO.getDepartID();
        String maxNumber = String.valueOf(Integer.MAX_VALUE);
        if (params.isCustomDept()) {
            if (deptID == -2) {
                handleSelectAllData(tempPO.getList(), deptID);

            } else if (deptID == -3) {
                handleSelectAllData(tempPO.getList(), deptID);
            } else {
                contactStack.push(tempPO);
                customGetAllDeptData(deptID, maxNumber, false);
            }

        } else {
            if (deptID == -1) {
                handleSelectAllData(tempPO.getList(), deptID);
            } else {
                contactStack.push(tempPO);
                defalutGetAllDeptData(deptID, maxNumber, false);
            }
        }

    }

    /**
     * 全不选
     */
    public void cancelAll() {
        // Same stack handling and special IDs as selectAll. The difference is that the rebuilt
        // page is flagged as not all-selected and its entries are deselected.
        ContactsPO tempPO = contactStack.pop();
        int deptID = tempPO.getDepartID();
        String maxNumber = String.valueOf(Integer.MAX_VALUE);
        if (params.isCustomDept()) {
            if (deptID == -2) {
                handleCancelAllData(tempPO.getList(), deptID);

            } else if (deptID == -3) {
                handleCancelAllData(tempPO.getList(), deptID);
            } else {
                contactStack.push(tempPO);
                customGetAllDeptData(deptID, maxNumber, true);
            }

        } else {
            if (deptID == -1) {
                handleCancelAllData(tempPO.getList(), deptID);
            } else {
                contactStack.push(tempPO);
                defalutGetAllDeptData(deptID, maxNumber, true);
            }
        }

    }

    /**
     * 加载自定义部门数据后全选或全不选
     */
    private void customGetAllDeptData(final int deptID, String maxNumber, final boolean isCancel) {
        // The loading indicator is shown here and hidden on both success and failure. On success
        // the caller's page is still on top, so it is popped before the handler pushes the rebuilt
        // page. A null result returns before the pop, leaving the stack as it was.
        firstLoading.setVisibility(View.VISIBLE);
        ContactsDataHelper.getInstance().loadCustomDeptPeopleData(deptID, maxNumber, params.isAllDept(), false, new WBViewCallBack(mContext) {
            @Override
            public void success(Object result) {
                super.success(result);
                firstLoading.setVisibility(View.GONE);
                if (result == null)
                    return;
                contactStack.pop();
                // Unchecked cast; the handlers iterate the list as IContact elements.
                List<IContact> peopleData = (List<IContact>) result;
                if (isCancel) {
                    handleCancelAllData(peopleData, deptID);
                } else {
                    handleSelectAllData(peopleData, deptID);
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
     * 加载默认部门数据后全选或全不选
     */
    private void defalutGetAllDeptData(final int deptID, String maxNumber, final boolean isCancel) {
        // Same flow as customGetAllDeptData, but loaded through getServerDepartData, which is also
        // told whether only departments are selectable.
        firstLoading.setVisibility(View.VISIBLE);
        ContactsDataHelper.getInstance().getServerDepartData(deptID, params.isAllDept(), params.isOnlySelectDeptments(), maxNumber, new WBViewCallBack(mContext) {
            @Override
            public void success(Object result) {
                super.success(result);
                firstLoading.setVisibility(View.GONE);
                if (result == null)
                    return;
                contactStack.pop();
                List<IContact> peopleData = (List<IContact>) result;
                if (isCancel) {
                    handleCancelAllData(peopleData, deptID);
                } else {
                    handleSelectAllData(peopleData, deptID);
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
     * 全选数据
     */
    @SuppressWarnings("unchecked")
    private void handleSelectAllData(List<IContact> peopleData, int deptID) {
        // The loaded list becomes the new top page, flagged all-selected, so the refresh at the
        // end shows this page.
        ContactsPO contactsPO = new ContactsPO(deptID, peopleData);
        contactsPO.setAllSelected(true);
        contactStack.push(contactsPO);
        // A person is skipped when already selected under the current key scheme, when it is the
        // user and self is disallowed, when it lacks the IM or mail bit or a valid email while
        // these are judged, or when it is preset. A department is added only if departments are
        // selectable and it is neither selected nor listed in getSelectedDeptIds.
        for (IContact temp : peopleData) {
            if (temp instanceof ContactPeople) {
                if (params.getAtMost() == 0) {
                    if (selectedContactsMap.keySet().contains("user" + ((ContactPeople) temp).getPerson_id()))
                        continue;
                } else {
                    if (selectedContactsMap.keySet().contains("user" + ((ContactPeople) temp).getPerson_id() + "-" + ((ContactPeople) temp).getDept_id()))
                        continue;
                }

                // 不允许选择自己时跳过自己
                if (!params.isAllowSelectSelf()
                        && ((ContactPeople) temp).getPerson_id() == currentUserID)
                    continue;

                // 过滤可以发im的人员
                if (params.isJudgeImPermission() && (((ContactPeople) temp).getPermission() & 2) != 2)
                    continue;

                // 过滤带有邮箱的人员
                if (params.isJudgeMailPermission() && (((ContactPeople) temp).getPermission() & 4) != 4)
                    continue;

                // 若校验邮箱，则校验联系人邮箱是否为空
                if (params.isJudgeMailPermission() && (((ContactPeople) temp).getEmail() == null || "".equals(((ContactPeople) temp).getEmail()) || !StringUtils.checkEmail(((ContactPeople) temp).getEmail())))
                    continue;

                if (params.getSelectedPersons() != null && params.getSelectedPersons().contains(String.valueOf(((ContactPeople) temp).getPerson_id())))
                    continue;

            } else if (temp instanceof ContactDepartment) {

                if (!params.isDeptSelectAble())
                    continue;

                if (selectedContactsMap.keySet().contains("department" + ((ContactDepartment) temp).getDept_id()))
                    continue;

                if (params.getSelectedDeptIds() != null && params.getSelectedDeptIds().contains(String.valueOf(((ContactDepartment) temp).getDept_id())))
                    continue;

            }

            handleSelectedView(true, temp);
        }
        // One list refresh after the loop instead of one per added contact.
        refreshCurrentData(false);

    }

    /**
     * 全不选数据
     */
    private void handleCancelAllData(List<IContact> peopleData, int deptID) {
        ContactsPO contactsPO = new ContactsPO(deptID, peopleData);
        contactsPO.setAllSelected(false);
        contactStack.push(contactsPO);
        // Every entry of the page is passed to handleSelectedView(false). The selection entry is
        // removed here first; that call then removes the chip, hides the strip once the map is
        // empty and refreshes the button. Entries that were not selected pass through with no
        // effect.
        for (IContact temp : peopleData) {
            if (temp instanceof ContactPeople) {

                if (params.getAtMost() == 0) {
                    if (selectedContactsMap.keySet().contains("user" + ((ContactPeople) temp).getPerson_id()))
                        selectedContactsMap.remove("user" + ((ContactPeople) temp).getPerson_id());
                } else {
                    if (selectedContactsMap.keySet().contains("user" + ((ContactPeople) temp).getPerson_id() + "-" + ((ContactPeople) temp).getDept_id()))
                        selectedContactsMap.remove("user" + ((ContactPeople) temp).getPerson_id() + "-" + ((ContactPeople) temp).getDept_id());
                }
            } else if (temp instanceof ContactDepartment) {
                if (selectedContactsMap.keySet().contains("department" + ((ContactDepartment) temp).getDept_id()))
                    selectedContactsMap.remove("department" + ((ContactDepartment) temp).getDept_id());

            }

            handleSelectedView(false, temp);
        }
        // Reloads the list once so the rows' checkboxes reflect the cleared selection.
        refreshCurrentData(false);

    }

    /**
     * Implemented by selectedListener in addListener and handed to the adapter on each
     * refreshCurrentData; both callbacks go through handleSelectedView and then reload the list.
     */
    public interface OnSelectedItemListener {
        void reduceItem(IContact item);

        void addItem(IContact item);
    }
}

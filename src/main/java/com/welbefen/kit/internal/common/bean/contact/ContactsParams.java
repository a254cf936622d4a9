/*
 * Carries the settings for a contact screen as one Serializable object that can only be made
 * through its nested Builder. A caller chains the Builder setters and then calls build(Context).
 * build fills a missing option list and header title from ContactsDataHelper and string resources,
 * and then the private constructor copies every Builder field across. The built object exposes
 * getters only, so its own methods cannot change its settings. The static constants hold the mode
 * codes, person-info codes and start department IDs that these settings are compared against.
 */
package com.welbefen.kit.internal.common.bean.contact;

import android.content.Context;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactsParams implements Serializable {

    /**
     * The initial values on these instance fields never reach a built object, because the
     * constructor overwrites every one of them from the Builder. Only the Builder defaults count:
     * for example, judgeImPermission ends up true unless it is set otherwise, even though this
     * field starts false.
     */
    private int mode = CONTACT_NORMAL_MODE;
    private boolean needSearch;
    private int startDeptID = DEFLAUT_START_DEPT_ID;
    private boolean customDept;
    private boolean selectDeptContainChild = false;//选择部门的时候是否选择部门下所有的人员

    private boolean customPersonalContactEnable;//判断是否开启企业通讯录权限
    private boolean isAllDept;//false为个人通讯录，true为企业通讯录
    private int personInfo = CONTACT_PERSON_PHONE;
    private boolean deptSelectAble;//部门是否可选

    /**
     * selectedPersons, customUserIDs and selectedDeptIds stay null unless they are set on the
     * Builder, since build supplies no default for them.
     */
    private List<String> selectedPersons;
    private boolean judgeImPermission;//is judge IM permission
    private boolean judgeMailPermission;

    private String headTitle;

    private String customDeptIDs;
    private List<String> customUserIDs;

    private List<ContactOption> optionList;
    /**
     * Unlike optionList, build never fills this list, so it is null unless setOptionDeptGroupList
     * was called.
     */
    private List<ContactOptionDeptGroup> optionDeptGroupList;
    private String callbackIndex;
    private boolean hiddenPhone;

    private boolean allowSelectSelf = true;//是否允许选中自己

    private String outCustomParam = null;//如果部门构造时需要额外的参数请在此加上

    private boolean allowSelectNoPerson = false;

    private int atMost = 0;//选择联系人上限

    private boolean onlySelectDeptments = false;//强制只能选部门

    private List<String> selectedDeptIds;

    /**
     * Private, so instances come only from Builder.build. Lists are assigned by reference, not
     * copied, so later changes a caller makes to a list it passed in show through this object's
     * getters.
     */
    private ContactsParams(Builder builder) {
        this.mode = builder.mode;
        this.needSearch = builder.needSearch;
        this.startDeptID = builder.startDeptID;
        this.customDept = builder.customDept;
        this.customPersonalContactEnable = builder.customPersonalContactEnable;
        this.isAllDept = builder.isAllDept;
        this.personInfo = builder.personInfo;
        this.deptSelectAble = builder.deptSelectAble;
        this.selectedPersons = builder.selectedPersons;

        this.judgeImPermission = builder.judgeImPermission;
        this.judgeMailPermission = builder.judgeMailPermission;

        this.headTitle = builder.headTitle;

        this.customDeptIDs = builder.customDeptIDs;
        this.optionList = builder.optionList;
        this.optionDeptGroupList = builder.optionDeptGroupList;
        this.callbackIndex = builder.callbackIndex;
        this.hiddenPhone = builder.isHiddenPhone;
        this.allowSelectSelf = builder.allowSelectSelf;
        this.allowSelectNoPerson = builder.allowSelectNoPerson;

        this.atMost = builder.atMost;
        this.selectDeptContainChild = builder.selectDeptContainChild;

        this.customUserIDs = builder.customUserIDs;
        this.outCustomParam = builder.outCustomParam;
        this.onlySelectDeptments = builder.onlySelectDeptments;

        this.selectedDeptIds =builder.selectedDeptIds;
    }

    public boolean isSelectDeptContainChild() {
        return selectDeptContainChild;
    }

    public int getMode() {
        return mode;
    }

    public boolean isNeedSearch() {
        return needSearch;
    }

    /**
     * Returns -1 (DEFLAUT_START_DEPT_ID) unless setStartDeptID was called; this value, together
     * with mode, decides how build assembles the option list.
     */
    public int getStartDeptID() {
        return startDeptID;
    }

    public boolean isCustomDept() {
        return customDept;
    }

    public boolean isCustomPersonalContactEnable() {
        return customPersonalContactEnable;
    }

    public boolean isAllDept() {
        return isAllDept;
    }

    public int getPersonInfo() {
        return personInfo;
    }

    public boolean isDeptSelectAble() {
        return deptSelectAble;
    }

    public List<String> getSelectedPersons() {
        return selectedPersons;
    }

    public boolean isJudgeImPermission() {
        return judgeImPermission;
    }

    public boolean isJudgeMailPermission() {
        return judgeMailPermission;
    }

    public String getHeadTitle() {
        return headTitle;
    }

    public String getCustomDeptIDs() {
        return customDeptIDs;
    }

    /**
     * Returns either the caller's list or the one build assembled, as the same list object, so
     * changes made through it affect this object.
     */
    public List<ContactOption> getOptionList() {
        return optionList;
    }

    public List<ContactOptionDeptGroup> getOptionDeptGroupList() {
        return optionDeptGroupList;
    }

    public String getCallbackIndex() {
        return this.callbackIndex;
    }

    /**
     * Boxes the primitive flag, so the result is never null; it is false unless
     * setHiddenPhone(true) was called.
     */
    public Boolean getStateHiddenPhone(){ return this.hiddenPhone;  }

    public boolean isAllowSelectSelf(){
        return this.allowSelectSelf;
    }

    public boolean isAllowSelectNoPerson(){
        return this.allowSelectNoPerson;
    }

    public int getAtMost() {
        return this.atMost;
    }

    public String getOutCustomParam(){
        return this.outCustomParam;
    }

    public List<String> getCustomUserIDs() {
        return customUserIDs;
    }

    public boolean isOnlySelectDeptments() {
        return onlySelectDeptments;
    }

    public List<String> getSelectedDeptIds() {
        return selectedDeptIds;
    }

    /**
     * Collects settings through setters that each return this for chaining, and nothing is checked
     * before build. A Builder can be built more than once, and each later build reuses the option
     * list and header title that the earlier build filled in.
     */
    public static class Builder {
        private int mode = CONTACT_NORMAL_MODE;
        private boolean needSearch;
        private int startDeptID = DEFLAUT_START_DEPT_ID;
        private boolean customDept;
        private boolean customPersonalContactEnable;//判断是否开启企业通讯录权限
        private boolean isAllDept;//false为个人通讯录，true为企业通讯录
        private boolean selectDeptContainChild = false;//选择部门是否选中它下面的所有人员,默认不选中

        private int personInfo = CONTACT_PERSON_PHONE;
        private boolean deptSelectAble;//初始化时部门是否可选

        private List<String> selectedDeptIds;
        private List<String> selectedPersons;
        private List<String> customUserIDs;


        /**
         * Defaults to true here, and that is the value a built object gets when the setter is not
         * called.
         */
        private boolean judgeImPermission = true;//is judge IM permission
        private boolean judgeMailPermission = false;
        private String headTitle;
        // custom dept ids is to limit the main list of contacts
        private String customDeptIDs;

        private List<ContactOption> optionList;
        private List<ContactOptionDeptGroup> optionDeptGroupList;
        private String callbackIndex;
        private boolean isHiddenPhone = false;//是否隐藏手机,默认不隐藏
        private boolean allowSelectSelf = true;//是否允许选中自己,默认可以选中
        private boolean allowSelectNoPerson = false;

        /**
         * Stays 0 when not set; build passes the value through unchanged without checking or
         * adjusting it.
         */
        private int atMost = 0;//选择联系人上限
        private String outCustomParam;
        private boolean onlySelectDeptments = false;

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setNeedSearch(boolean needSearch) {
            this.needSearch = needSearch;
            return this;
        }

        public Builder setStartDeptID(int startDeptID) {
            this.startDeptID = startDeptID;
            return this;
        }

        //强制选择部门
        public Builder setOnlySelectDeptments(boolean onlySelectDeptments) {
            this.onlySelectDeptments = onlySelectDeptments;
            return this;
        }

        public Builder setCustomDept(boolean customDept) {
            this.customDept = customDept;
            return this;
        }

        public Builder setAllDept(boolean isAllDept) {
            this.isAllDept = isAllDept;
            return this;
        }

        // 是否隐藏手机
        public Builder setHiddenPhone(boolean isHiddenPhone) {
            this.isHiddenPhone = isHiddenPhone;
            return this;
        }

        public Builder setCustomPersonalContactEnable(boolean customPersonalContactEnable) {
            this.customPersonalContactEnable = customPersonalContactEnable;
            return this;
        }

        public Builder setDeptSelectAble(boolean deptSelectAble) {
            this.deptSelectAble = deptSelectAble;
            return this;
        }

        public Builder setHeadTitle(String headTitle) {
            this.headTitle = headTitle;
            return this;
        }

        public Builder setJudgeImPermission(boolean judgeImPermission) {
            this.judgeImPermission = judgeImPermission;
            return this;
        }

        public Builder setJudgeMailPermission(boolean judgeMailPermission) {
            this.judgeMailPermission = judgeMailPermission;
            return this;
        }

        public Builder setPersonInfo(int personInfo) {
            this.personInfo = personInfo;
            return this;
        }

        public Builder setSelectedPersons(List<String> selectedPersons) {
            this.selectedPersons = selectedPersons;
            return this;
        }

        public Builder setCustomDeptIDs(String customDeptIDs) {
            this.customDeptIDs = customDeptIDs;
            return this;
        }

        public Builder setOptionList(List<ContactOption> optionList) {
            this.optionList = optionList;
            return this;
        }

        public Builder setOptionDeptGroupList(List<ContactOptionDeptGroup> optionDeptGroupList) {
            this.optionDeptGroupList = optionDeptGroupList;
            return this;
        }

        public Builder setCallbackIndex(String callbackIndex) {
            this.callbackIndex = callbackIndex;
            return this;
        }

        public Builder setAllowSelectSelf(boolean allowSelectSelf){
            this.allowSelectSelf = allowSelectSelf;
            return this;
        }

        public Builder setAllowSelectNoPerson(boolean allowSelectNoPerson){
            this.allowSelectNoPerson = allowSelectNoPerson;
            return this;
        }

        public Builder setAtMost(int atMost){
            this.atMost = atMost;
            return this;
        }

        public Builder setOutCustomParam(String outCustomParam){
            this.outCustomParam = outCustomParam;
            return this;
        }

        //选择部门的时候是否选择部门下所有的人员
        public Builder setSelectDeptContainChild(boolean selectDeptContainChild){
            this.selectDeptContainChild = selectDeptContainChild;
            return this;
        }

        public Builder setCustomUserIDs(List<String> customUserIDs){
            this.customUserIDs = customUserIDs;
            return this;
        }
        /**
         * Fills selectedDeptIds, which is read back through getSelectedDeptIds, even though the
         * setter name differs from the field name.
         */
        public Builder setSelectedDepts(List<String> selectedDeptIds){
            this.selectedDeptIds = selectedDeptIds;
            return this;
        }

        /**
         * Needs a Context because the defaults read string resources and go through
         * ContactsDataHelper. The defaults are written into this Builder itself before the
         * constructor copies them.
         */
        public ContactsParams build(Context context) {
            initEmptyFieldsWithDefaultValues(context);
            return new ContactsParams(this);
        }

        /**
         * Fills only fields that are still null, so an option list or header title set by the
         * caller is kept as given, even an empty list or an empty string.
         */
        private void initEmptyFieldsWithDefaultValues(Context context) {
            if (optionList == null) {
                optionList = new ArrayList<>();
                // Only the default start department (-1) in normal mode (100) takes the helper's
                // full option list, replacing the empty ArrayList just created. Any other
                // combination builds the list here, for example startDeptID 0 with mode 100, or
                // mode 101 with startDeptID -1. The order is department groups first, then the
                // company option, then the getMineDeptOption entry, and each is skipped when the
                // helper returns null or nothing.
                if (startDeptID == DEFLAUT_START_DEPT_ID && mode == CONTACT_NORMAL_MODE) {
                    optionList = ContactsDataHelper.getInstance().getOptions(context);
                } else {
                    // A list of ContactOptionDeptGroup can be added to the List<ContactOption>
                    // because the group class extends ContactOption.
                    List<ContactOptionDeptGroup> tempOptions = ContactsDataHelper.getInstance().getOptionDeptGroup(context);
                    if(null != tempOptions && !tempOptions.isEmpty()){
                        optionList.addAll(tempOptions);
                    }

                    ContactOption contactOptionCompany = ContactsDataHelper.getInstance().getCompanyOption(context);
                    if (contactOptionCompany != null){
                        optionList.add(contactOptionCompany);
                    }

                    ContactOption contactOptionMyDept = ContactsDataHelper.getInstance().getMineDeptOption(context);
                    if (contactOptionMyDept != null){
                        optionList.add(contactOptionMyDept);
                    }
                }
            }

            // Mode 100 gets the mx_contact_dept_header string. Any other mode value, including
            // 101, 102 or an undefined code, gets mx_contact_choice.
            if(headTitle == null && mode == CONTACT_NORMAL_MODE){
                headTitle = context.getString(R.string.mx_contact_dept_header);
            } else
            if(headTitle == null && mode != CONTACT_NORMAL_MODE) {
                headTitle = context.getString(R.string.mx_contact_choice);
            }
        }
    }

    //普通通讯录
    public final static int CONTACT_NORMAL_MODE         = 100;
    //多人选择通讯录
    public final static int CONTACT_MULTI_COHICE_MODE   = 101;
    //单人选择通讯录
    public final static int CONTACT_SINGLE_CHOICE_MODE  = 102;

    //显示人员手机号
    public final static int CONTACT_PERSON_PHONE        = 200;
    //显示部门
    public final static int CONTACT_PERSON_DEPART       = 201;
    //显示手机和部门
    public final static int CONTACT_PERSON_MALL         = 202;

    //默认的开始查询的部门ID
    public final static int DEFLAUT_START_DEPT_ID       = -1;
    //公司级别的起始节点，等于HeaderNodeID
    public final static int COMPANY_START_DEPT_ID       = 0;
    //私有部门
    public final static int CUSTOM_START_DEPT_ID        = -2;
    //私有部门
    public final static int CUSTOM_TYPE_DEPT_ID         = -99;

    public final static int CUSTOM_START_USER_ID        = -3;

    /**
     * Static and non-final, so it is one value shared by every ContactsParams in the process, can
     * be changed by any code, and is not written out when an instance is serialized.
     */
    public static boolean selectDeptContainChildTip = true;


}

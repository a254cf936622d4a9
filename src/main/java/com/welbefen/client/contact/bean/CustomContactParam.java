/*
 * Holds the settings for a contact picker: the display mode, the starting department, which extra
 * person detail to show, preselected people, and several permission and selection flags. Every
 * field has a plain getter and setter. parseParams fills either a given instance or a new one from
 * a JSON object string. Required keys are read in a fixed order, so the first missing or mistyped
 * one stops parsing and leaves every later field as it was. Optional strings and the two person
 * arrays are read inside their own try blocks, so a problem there only skips that one value.
 */
package com.welbefen.client.contact.bean;

import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomContactParam implements Serializable {



    /**
     *   展示模式 标准模式 默认
     */
    public static final int CONTACT_NORMAL_MODE = 100;
    /**
     *   展示模式 支持多选
     */
    public static final int CONTACT_MULTI_COHICE_MODE = 101;

    /**
     *   展示模式 支持单选
     */
    public static final int CONTACT_SINGLE_CHOICE_MODE = 102;

    /**
     *   额外信息展示 手机号码
     */
    public static final int CONTACT_PERSON_PHONE = 200;

    /**
     *   额外信息展示 部门
     */
    public static final int CONTACT_PERSON_DEPART = 201;

    /**
     *   额外信息展示 邮箱
     */
    public static final int CONTACT_PERSON_MALL = 202;

    /**
     *   额外信息展示 职务
     */
    public static final int CONTACT_PERSON_DUTY = 203;

    /**
     *   根部门id
     */
    public static final int COMPANY_START_DEPT_ID = 0;

    /**
     *   自定义根部门id
     */
    public static final int CUSTOM_START_DEPT_ID  = -2;

    /**
     *   当前身份根部门起始ID
     */
    public static final int DEFLAUT_START_DEPT_ID = -1;


    /**
     *
     * CONTACT_NORMAL_MODE
     * CONTACT_MULTI_COHICE_MODE
     * CONTACT_SINGLE_CHOICE_MODE
     */
    private  int mode = CONTACT_NORMAL_MODE;


    /**
     *   起始的根部门 id
     */
    private  int startDeptID  = COMPANY_START_DEPT_ID;



    /**
     *   自定义根部门
     */
    private  boolean customDept;

    /**
     *   自定义查询
     */
    private  boolean customPersonalContactEnable;

    /**
     *   自定义根部门的ID
     */
    private String customDeptIDs;

    /**
     *   是否是查询全公司
     */
    private  boolean isAllDept;

    /**
     *   部门下面的人是否可选择
     */
    private  boolean deptSelectAble;


    /**
     *   CONTACT_PERSON_PHONE 手机号码
     *   CONTACT_PERSON_DEPART 部门
     *   CONTACT_PERSON_MALL 邮箱
     *   CONTACT_PERSON_DUTY 职务
     */
    private  int  personInfo  = CONTACT_PERSON_DUTY;


    /**
     *   默认已经选择的人群
     */
    private List<String>  selectedPersons;


    /**
     *   判断是否有IM 权限
     */
    private boolean  judgeImPermission;

    /**
     *   是否有邮件权限
     */
    private  boolean judgeMailPermission;

    /**
     *   页面title
     */
    private   String   headTitle;

    /**
     *   组织架构中是否可以选择自己
     */
    private  boolean allowSelectSelf = false;

    /**
     *   是否允许不选择人员
     */
    private  boolean allowSelectNoPerson = false;

    /**
     *   选择好人员后，进行回调的index
     */
    private   String   callbackIndex;

    /**
     *   是否隐藏人员手机号码
     */
    private  boolean   hiddenPhone;

    /**
     * Not read from JSON; parseParams resets it to true once every required key has been read.
     */
    private boolean showSysHeader = true;


    /**
     * Starts as an empty list, but the setter can replace it with null.
     */
    private List<String> newSelectedPerson = new ArrayList<>();


    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStartDeptID(int startDeptID) {
        this.startDeptID = startDeptID;
    }

    public void setCustomDept(boolean customDept) {
        this.customDept = customDept;
    }

    public void setCustomPersonalContactEnable(boolean customPersonalContactEnable) {
        this.customPersonalContactEnable = customPersonalContactEnable;
    }

    public void setCustomDeptIDs(String customDeptIDs) {
        this.customDeptIDs = customDeptIDs;
    }

    public void setAllDept(boolean isAllDept) {
        this.isAllDept = isAllDept;
    }

    public void setPersonInfo(int personInfo) {
        this.personInfo = personInfo;
    }

    public void setDeptSelectAble(boolean deptSelectAble) {
        this.deptSelectAble = deptSelectAble;
    }

    /**
     * Stores the caller's list object itself, so later changes to that list show through
     * getSelectedPersons.
     */
    public void setSelectedPersons(List<String> selectedPersons) {
        this.selectedPersons = selectedPersons;
    }

    public void setJudgeImPermission(boolean judgeImPermission) {
        this.judgeImPermission = judgeImPermission;
    }

    public void setJudgeMailPermission(boolean judgeMailPermission) {
        this.judgeMailPermission = judgeMailPermission;
    }

    public void setHeadTitle(String headTitle) {
        this.headTitle = headTitle;
    }

    public void setHiddenPhone(boolean hiddenPhone) {
        this.hiddenPhone = hiddenPhone;
    }

    public void setCallbackIndex(String callbackIndex) {
        this.callbackIndex = callbackIndex;
    }

    public void setAllowSelectSelf(boolean allowSelectSelf) {
        this.allowSelectSelf = allowSelectSelf;
    }

    public void setAllowSelectNoPerson(boolean allowSelectNoPerson) {
        this.allowSelectNoPerson = allowSelectNoPerson;
    }

    public int getMode() {
        return mode;
    }

    public int getStartDeptID() {
        return startDeptID;
    }

    public boolean isCustomDept() {
        return customDept;
    }

    public boolean isCustomPersonalContactEnable() {
        return customPersonalContactEnable;
    }

    public String getCustomDeptIDs() {
        return customDeptIDs;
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

    /**
     * Returns null until a list is set, because the field has no initial value.
     */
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

    public boolean isHiddenPhone() {
        return hiddenPhone;
    }

    public String getCallbackIndex() {
        return callbackIndex;
    }

    public boolean isAllowSelectSelf() {
        return allowSelectSelf;
    }

    public boolean isAllowSelectNoPerson() {
        return allowSelectNoPerson;
    }

    public void setShowSysHeader(boolean showSysHeader) {
        this.showSysHeader = showSysHeader;
    }

    public boolean isShowSysHeader() {
        return showSysHeader;
    }

    public void setNewSelectedPerson(List<String> newSelectedPerson) {
        this.newSelectedPerson = newSelectedPerson;
    }

    public List<String> getNewSelectedPerson() {
        return newSelectedPerson;
    }

    /**
     * Returns the same bean it was given, or a new one if given null, even when parsing fails part
     * way. Example: if "personInfo" is missing, mode through isAllDept are set and every field
     * after it keeps its old value. On a fresh bean that means personInfo stays
     * CONTACT_PERSON_DUTY, selectedPersons stays null and showSysHeader stays true.
     */
    public static CustomContactParam parseParams(String jsonStr,CustomContactParam bean) {
        if (bean == null) {
            bean = new CustomContactParam();
        }

        try {
            // Text that is not a JSON object throws here, and the outer catch returns the bean
            // untouched.
            JSONObject json = new JSONObject(jsonStr);
            // getInt and getBoolean throw on a missing key, which jumps to the outer catch and
            // skips every later assignment.
            bean.setMode(json.getInt("mode"));
            bean.setStartDeptID(json.getInt("startDeptID"));
            bean.setCustomDept(json.getBoolean("customDept"));
            bean.setCustomPersonalContactEnable(json.getBoolean("customPersonalContactEnable"));
            // Optional key: if it is absent, the error is logged and any earlier customDeptIDs
            // value is kept.
            try{
                bean.setCustomDeptIDs(json.getString("customDeptIDs"));
            }catch(Exception e){
                MXLog.e("mx_app_warning",e);
            }

            // The JSON key keeps its "is" prefix while the setter drops it.
            bean.setAllDept(json.getBoolean("isAllDept"));
            bean.setPersonInfo(json.getInt("personInfo"));
            bean.setDeptSelectAble(json.getBoolean("deptSelectAble"));
            bean.setJudgeImPermission(json.getBoolean("judgeImPermission"));
            bean.setJudgeMailPermission(json.getBoolean("judgeMailPermission"));
            // headTitle and callbackIndex are optional in the same way as customDeptIDs.
            try{
                bean.setHeadTitle(json.getString("headTitle"));
            }catch(Exception e){
                MXLog.e("mx_app_warning",e);
            }
            try{
                bean.setCallbackIndex(json.getString("callbackIndex"));
            }catch(Exception e){
                MXLog.e("mx_app_warning",e);
            }

            bean.setHiddenPhone(json.getBoolean("hiddenPhone"));
            bean.setAllowSelectSelf(json.getBoolean("allowSelectSelf"));
            bean.setAllowSelectNoPerson(json.getBoolean("allowSelectNoPerson"));

            // Forced to true whatever the bean held before, but only when all the required keys
            // above were read.
            bean.setShowSysHeader(true);
            // A fresh list is built every time, so a missing array gives an empty list rather than
            // keeping the old one. An element that fails part way leaves only the elements read
            // before it.
            List<String> selectedPersons = new ArrayList<>();
            try{
                JSONArray selectedH5Array  = json.getJSONArray("selectedPersons");

                for (int i = 0; i < selectedH5Array.length(); i++){
                    selectedPersons.add(selectedH5Array.getString(i));
                }
            }catch(Exception e){
                MXLog.e("mx_app_warning",e);
            }
            // Set even when the array was absent, so after a full parse the getter returns a list,
            // not null.
            bean.setSelectedPersons(selectedPersons);

            List<String> newSelectedPersons = new ArrayList<>();
            try{
                // Read under the key "newSelectedPersons" but stored through setNewSelectedPerson;
                // it uses the same empty-on-missing rule as selectedPersons.
                JSONArray selectedH5Array  = json.getJSONArray("newSelectedPersons");
                for (int i = 0; i < selectedH5Array.length(); i++){
                    newSelectedPersons.add(selectedH5Array.getString(i));
                }
            }catch(Exception e){
                MXLog.e("mx_app_warning",e);
            }
            bean.setNewSelectedPerson(newSelectedPersons);

        } catch (Exception e) {
            MXLog.e("mx_app_warning",e);
        }

        return  bean;
    }


}

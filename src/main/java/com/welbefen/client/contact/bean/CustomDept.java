/*
 * Represents one department entry in the contact list and builds a list of such entries from a
 * JSON array string. Each parsed entry is tagged with the DEPARTMENT contact type, and its
 * select-all flag is left at false.
 */
package com.welbefen.client.contact.bean;

import android.text.TextUtils;

import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomDept implements ICustomContact {

    /**
     *   部门id
     */
    private int dept_id;
    /**
     *   部门code
     */
    private String dept_code;
    /**
     * 部门名称
     */
    private String short_name;

    /**
     * 部门汉字转换拼音
     */
    private String short_pinyin;


    /**
     * 记录ContactType
     */
    private  ContactType contactType;

    /**
     *   是否是选择的全部
     */
    private boolean isSelectAll;


    public ContactType getContactType() {
        return contactType;
    }

    public int getDept_id() {
        return dept_id;
    }

    public String getDept_code() {
        return dept_code;
    }

    public String getShort_name() {
        return short_name;
    }

    public String getShort_pinyin() {
        return short_pinyin;
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }

    public void setDept_id(int dept_id) {
        this.dept_id = dept_id;
    }

    public void setDept_code(String dept_code) {
        this.dept_code = dept_code;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public void setShort_pinyin(String short_pinyin) {
        this.short_pinyin = short_pinyin;
    }




    /**
     * Gives null for a null or empty string, an empty list for text that is not a JSON array, and
     * otherwise one entry per element. An element that lacks a key stops the loop, and the entries
     * read before it are kept.
     */
    public static List<ICustomContact> parse(String jsonStr) {
        List<ICustomContact> contactBeanList = new ArrayList<>();

        // Callers must handle null here as well as an empty list; the two cases mean different
        // inputs.
        if(TextUtils.isEmpty(jsonStr)){
            return  null;
        }

        try{
            JSONArray  personArray  = new JSONArray(jsonStr);
            for (int i = 0; i  < personArray.length(); i++){
                CustomDept   departBean  = new CustomDept();
                JSONObject item = personArray.getJSONObject(i);
                // The JSON key "id" fills dept_id.
                departBean.setDept_id(item.getInt("id"));
                departBean.setDept_code(item.getString("dept_code"));
                departBean.setShort_name(item.getString("short_name"));
                departBean.setShort_pinyin(item.getString("short_pinyin"));
                departBean.setContactType(ContactType.DEPARTMENT);
                contactBeanList.add(departBean);
            }
        }catch(Exception e){
            MXLog.e("mx_app_warning",e);
        }
        return  contactBeanList;
    }


    /**
     * parse never sets this flag, so it stays false until a caller sets it.
     */
    public void setSelectAll(boolean selectAll) {
        isSelectAll = selectAll;
    }

    public boolean isSelectAll() {
        return isSelectAll;
    }


}

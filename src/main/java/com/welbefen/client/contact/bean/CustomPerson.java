/*
 * Represents one person entry in the contact list and builds lists of them from two sources:
 * fastjson data, given either as an array or as an object holding an "items" array, or a list of
 * ContactPeople. getAvatar_url turns a stored relative path into a full address on the configured
 * server host. The JSON parser tags each person with the PEOPLE type and fills duty from "title".
 * The ContactPeople copy sets neither of those, so for its entries getContactType returns null.
 */
package com.welbefen.client.contact.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomPerson implements ICustomContact{


    public static final String ONLINE_STATUS_OFFLINE = "offline";
    public static final String ONLINE_STATUS_WEB = "web";
    public static final String ONLINE_STATUS_MOBILE = "mobile";

    private  int    person_id;
    private int   account_id;
    /**
     * 用户名
     */
    private String person_name ;
    /**
     * 拼音
     */
    private String  pinyin ;

    private String mobile_number;
    private String dept_name;
    private String dept_code;
    private int dept_id;
    /**
     * Neither parse method sets this field, so it stays 0 unless setHidden is called.
     */
    private  int  hidden  ;

    /**
     *   邮箱
     */
    private String email;

    /**
     *   存储的工号
     */
    private String emp_code ;

    private  int permission;

    /**
     *   登录名
     */
    private  String login_name;
    private  int role_code;
    private  String avatar_url;
    private  String online;

    /**
     * 记录ContactType
     */
    private  ContactType mContactType;


    /**
     * Filled from the JSON key "title" by parse(Object) only.
     */
    private String duty;


    public ContactType getContactType() {
        return mContactType;
    }

    public int getPerson_id() {
        return person_id;
    }

    public int getAccount_id() {
        return account_id;
    }

    public String getPerson_name() {
        return person_name;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public String getPinyin() {
        return pinyin;
    }

    public int getRole_code() {
        return role_code;
    }

    /**
     * Null or empty gives null. A value starting with "http" (which includes "https") is returned
     * as it is. Any other value gets the server host in front, with File.separator inserted only
     * when the path lacks a leading one. Example: "img/a.png" becomes host + "/img/a.png", and
     * "/img/a.png" becomes host + "/img/a.png", with no doubled separator.
     */
    public String getAvatar_url() {
        if(this.avatar_url != null && !"".equals(this.avatar_url)){
            if(this.avatar_url.startsWith("http")){
                return this.avatar_url;
            }else {
                if(!this.avatar_url.startsWith(File.separator)){
                    return MXKit.getInstance().getKitConfiguration().getServerHost() + File.separator + this.avatar_url;
                }else {
                    return MXKit.getInstance().getKitConfiguration().getServerHost() + this.avatar_url;
                }
            }
        }else{
            return  null;
        }
    }

    public String getDept_name() {
        return dept_name;
    }

    public int getDept_id() {
        return dept_id;
    }

    public String getDept_code() {
        return dept_code;
    }

    public int getHidden() {
        return hidden;
    }

    public String getEmail() {
        return email;
    }

    public String getEmp_code() {
        return emp_code;
    }

    public String getLogin_name() {
        return login_name;
    }

    public int getPermission() {
        return permission;
    }

    public String getOnline() {
        return online;
    }

    public String getDuty() {
        return duty;
    }

    public void setmContactType(ContactType mContactType) {
        this.mContactType = mContactType;
    }

    public void setPerson_id(int person_id) {
        this.person_id = person_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }
    public void setPerson_name(String person_name) {
        this.person_name = person_name;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setRole_code(int role_code) {
        this.role_code = role_code;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }



    public void setDept_id(int dept_id) {
        this.dept_id = dept_id;
    }

    public void setDept_code(String dept_code) {
        this.dept_code = dept_code;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmp_code(String emp_code) {
        this.emp_code = emp_code;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    /**
     * Any other argument type gives null. For a JSONObject, the value under "items" must be a
     * JSONArray or absent; it is cast before any error handling.
     */
    public static List<ICustomContact> parse(Object personJsons){

        if(personJsons  ==  null){
            return null;
        }

        JSONArray  personArray  =  null;

        if(personJsons instanceof  JSONArray){
            personArray = (JSONArray) personJsons;
        }else if(personJsons  instanceof  JSONObject){
            personArray =  (JSONArray)((JSONObject)personJsons).get("items");
        }

        // Reached when the argument was neither accepted type or when "items" was missing.
        if(personArray  == null){
            return  null;
        }

        List<ICustomContact> contactBeanList = new ArrayList<>();
        try{
            // An element that throws ends the whole loop without logging, and the list keeps the
            // persons parsed before it.
            for (int i = 0; i  < personArray.size(); i++){
                JSONObject  peopleItem = personArray.getJSONObject(i);

                CustomPerson    personBean = new CustomPerson();
                personBean.setmContactType(ContactType.PEOPLE);
                // fastjson's getIntValue gives 0 for a missing number and getString gives null for
                // a missing string, so absent keys become defaults rather than errors.
                personBean.setPerson_id(peopleItem.getIntValue("id"));
                personBean.setPerson_name(peopleItem.getString("name"));
                personBean.setAccount_id(peopleItem.getIntValue("account_id"));
                personBean.setRole_code(peopleItem.getIntValue("role_code"));
                personBean.setAvatar_url(peopleItem.getString("avatar_url"));
                personBean.setPinyin(peopleItem.getString("pinyin"));
                // The phone number comes from the key "call_phones".
                personBean.setMobile_number(peopleItem.getString("call_phones"));
                personBean.setDept_name(peopleItem.getString("dept_name"));
                personBean.setEmail(peopleItem.getString("email"));
                personBean.setLogin_name(peopleItem.getString("login_name"));
                personBean.setPermission(peopleItem.getIntValue("permission"));
                personBean.setDept_code(peopleItem.getString("dept_code"));
                personBean.setEmp_code(peopleItem.getString("emp_code"));
                // A dept_id that cannot be read as an int is logged and left at 0, and the rest of
                // this person is still parsed.
                try{
                    personBean.setDept_id(peopleItem.getIntValue("dept_id"));
                }catch(Exception e){
                    MXLog.e("mx_app_warning",e);
                }

                personBean.setOnline(peopleItem.getString("online"));

                personBean.setDuty(peopleItem.getString("title"));
                contactBeanList.add(personBean);
            }
        }catch(Exception e){

        }


        return  contactBeanList;

    }

    /**
     * Unlike the other overload, null or empty input gives an empty list, never null. Contact
     * type, duty, emp_code and hidden are not copied, so they keep their defaults.
     */
    public static List<ICustomContact> parse(List<ContactPeople> contactPeoples){

        List<ICustomContact> contactPeopleList = new ArrayList<>();
        if (contactPeoples == null || contactPeoples.isEmpty()){
            return contactPeopleList;
        }

        for (ContactPeople people:contactPeoples){

            CustomPerson    personBean = new CustomPerson();
            personBean.setPerson_id(people.getPerson_id());
            personBean.setPerson_name(people.getPerson_name());
            personBean.setAccount_id(people.getAccount_id());
            personBean.setRole_code(people.getRole_code());
            personBean.setAvatar_url(people.getAvatar_url());
            personBean.setPinyin(people.getPinyin());
            personBean.setMobile_number(people.getMobile_number());
            personBean.setDept_name(people.getDept_name());
            personBean.setDept_code(people.getDept_code());
            personBean.setEmail(people.getEmail());
            personBean.setLogin_name(people.getLogin_name());
            personBean.setPermission(people.getPermission());
            personBean.setDept_id(people.getDept_id());
            personBean.setOnline(people.getOnline());
            contactPeopleList.add(personBean);

        }

        return contactPeopleList;

    }



}

/*
 * Converts contact directory JSON into a list of IContact. Elements whose type is "department"
 * become ContactDepartment, and all others become ContactPeople. A parentId of -999 means no
 * override; any other value is written into each person's dept_id after the JSON value is read.
 * The JSONObject overload only takes the "items" array and passes it on.
 */
package com.welbefen.kit.internal.common.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactParser {

    public List<IContact> parseContactList(JSONObject jobj, int parentId) {
        if (jobj == null) {
            return null;
        }
        // A missing "items" key leads to a null result from the array overload.
        return parseContactList((JSONArray) jobj.get("items"), parentId);
    }

    public List<IContact> parseContactList(JSONArray arr, int parentId) {
        List<IContact> contacts = new ArrayList<IContact>();
        // A null array returns null, not an empty list.
        if (arr == null) {
            return null;
        }
        Iterator<Object> it = arr.iterator();
        while (it.hasNext()) {
            // Each element must be a JSONObject, or the cast throws ClassCastException.
            JSONObject rc = (JSONObject) it.next();
            // Any type other than "department", including a missing type, is parsed as a person.
            if ("department".equals(rc.getString("type"))) {
                ContactDepartment dp = new ContactDepartment(IContact.ContactType.DEPARTMENT);
                dp.setDept_id(rc.getIntValue("id"));
                dp.setShort_name(rc.getString("short_name"));
                dp.setFull_name(rc.getString("full_name"));
                if (parentId != -999) {
                    dp.setParent_dept_id(parentId);
                }
                dp.setDept_code(rc.getString("dept_code"));
                dp.setParent_dept_code(rc.getString("parent_dept_code"));
                dp.setParent_dept_id(rc.getIntValue("parent_dept_id"));
                dp.setUsers_count(rc.getIntValue("users_count"));
                contacts.add(dp);
            } else {
                ContactPeople cp = new ContactPeople(IContact.ContactType.PEOPLE);
                cp.setPerson_id(rc.getIntValue("id"));
                cp.setPerson_name(rc.getString("name"));
                cp.setAccount_id(rc.getIntValue("account_id"));
                cp.setRole_code(rc.getIntValue("role_code"));
                cp.setAvatar_url(rc.getString("avatar_url"));
                cp.setShort_pinyin(rc.getString("short_pinyin"));
                cp.setPinyin(rc.getString("pinyin"));
                // The mobile and work numbers come from the "cellvoice1" and "workvoice" keys.
                cp.setMobile_number(rc.getString("cellvoice1"));
                cp.setWork_number(rc.getString("workvoice"));
                cp.setDept_name(rc.getString("dept_name"));
                cp.setEmail(rc.getString("email"));
                cp.setLogin_name(rc.getString("login_name"));
                cp.setCall_phones(rc.getString("call_phones"));
                cp.setEmail_exts(rc.getString("email_exts"));
                cp.setAdmin(rc.getBooleanValue("admin"));
                cp.setPermission(rc.getIntValue("permission"));
                cp.setDept_code(rc.getString("dept_code"));
                cp.setTitle(rc.getString("title"));
                // dept_id is read as a nullable Integer. An exception while reading or setting it
                // is logged, and the contact is still added.
                try {
                    cp.setDept_id(rc.getInteger("dept_id"));
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
                // online is set only when the key is present, so a missing key keeps the bean's
                // default.
                if (rc.containsKey("online"))
                    cp.setOnline(rc.getString("online"));

                // A parentId other than -999 replaces the dept_id read above, e.g. parentId 5 with
                // JSON dept_id 9 gives 5.
                if (parentId != -999) {
                    cp.setDept_id(parentId);
                }
                contacts.add(cp);
            }
        }
        return contacts;
    }
}

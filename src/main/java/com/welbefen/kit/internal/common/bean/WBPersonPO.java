/*
 * Person record from the server, used to build contact list entries. Fields are read and written
 * directly except the avatar. getAvatar_url turns a relative stored path into an absolute address
 * on the configured server host, while getAvatar_urlForDB hands back the stored value untouched.
 * updateValue merges a partial JSON change into six fields. The static parse copies a list of
 * records into ContactPeople objects using the resolved avatar address.
 */
package com.welbefen.kit.internal.common.bean;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WBPersonPO extends AbstractPO {

    /**
     * Fixed so serialized records stay readable across compatible class changes.
     */
    private static final long serialVersionUID = -3373373928218745169L;

    private int id;

    private String name;

    private String web_url;

    /**
     * Stored as given, which may be a full URL or a path relative to the server host.
     */
    private String avatar_url;

    private String pinyin;

    private String short_pinyin;

    private int role_code;

    private int display_order;

    private int account_id;

    private boolean hidden;

    private boolean actived;

    private String cellvoice1;

    private String api_url;

    private String email;

    private String login_name;

    private int dept_id;

    private String dept_code;

    private String dept_name;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWeb_url() {
        return web_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    /**
     * Null or "" gives null, and anything starting with "http" (so "https" too) is returned as is.
     * Otherwise the server host from MXKit's configuration is prefixed, with File.separator
     * inserted only when the path lacks a leading one. With host H and separator "/", "img/a.png"
     * and "/img/a.png" both become H + "/img/a.png".
     */
    public String getAvatar_url() {
        if (avatar_url != null && !"".equals(avatar_url)) {
            if (avatar_url.startsWith("http")) {
                return avatar_url;
            } else {
                if (!avatar_url.startsWith(File.separator)) {
                    return MXKit.getInstance().getKitConfiguration().getServerHost() + File.separator + avatar_url;
                } else {
                    return MXKit.getInstance().getKitConfiguration().getServerHost() + avatar_url;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Unlike getAvatar_url, returns the stored value unresolved, including null or empty, without
     * reading MXKit configuration.
     */
    public String getAvatar_urlForDB() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getShort_pinyin() {
        return short_pinyin;
    }

    public void setShort_pinyin(String short_pinyin) {
        this.short_pinyin = short_pinyin;
    }

    public int getRole_code() {
        return role_code;
    }

    public void setRole_code(int role_code) {
        this.role_code = role_code;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isActived() {
        return actived;
    }

    public void setActived(boolean actived) {
        this.actived = actived;
    }

    public String getCellvoice1() {
        return cellvoice1;
    }

    public void setCellvoice1(String cellvoice1) {
        this.cellvoice1 = cellvoice1;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public int getDisplay_order() {
        return display_order;
    }

    public void setDisplay_order(int display_order) {
        this.display_order = display_order;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    public int getDept_id() {
        return dept_id;
    }

    public void setDept_id(int dept_id) {
        this.dept_id = dept_id;
    }

    public String getDept_code() {
        return dept_code;
    }

    public void setDept_code(String dept_code) {
        this.dept_code = dept_code;
    }

    /**
     * Only name, pinyin, short_pinyin, cellvoice1, avatar_url and login_name are considered. Each
     * is copied only when its key is present and non-empty, so a missing key or "" leaves the
     * field as it was and none can be cleared this way. Example: {"name":"A","pinyin":""} changes
     * name to A and keeps pinyin. jsonChange must not be null.
     */
    public void updateValue(com.alibaba.fastjson.JSONObject jsonChange) {
        if (jsonChange.getString("name") != null && !"".equals(jsonChange.getString("name"))) {
            this.name = jsonChange.getString("name");
        }

        if (jsonChange.getString("pinyin") != null && !"".equals(jsonChange.getString("pinyin"))) {
            this.pinyin = jsonChange.getString("pinyin");
        }

        if (jsonChange.getString("short_pinyin") != null && !"".equals(jsonChange.getString("short_pinyin"))) {
            this.short_pinyin = jsonChange.getString("short_pinyin");
        }

        if (jsonChange.getString("cellvoice1") != null && !"".equals(jsonChange.getString("cellvoice1"))) {
            this.cellvoice1 = jsonChange.getString("cellvoice1");
        }

        if (jsonChange.getString("avatar_url") != null && !"".equals(jsonChange.getString("avatar_url"))) {
            this.avatar_url = jsonChange.getString("avatar_url");
        }

        if (jsonChange.getString("login_name") != null && !"".equals(jsonChange.getString("login_name"))) {
            this.login_name = jsonChange.getString("login_name");
        }

    }

    /**
     * Produces one ContactPeople per record, in input order; the list and its elements must not be
     * null. Fields such as web_url, api_url, hidden, actived, short_pinyin, display_order and
     * account_id are not carried over.
     */
    public static List<IContact> parse(List<WBPersonPO> personPOs) {
        List<IContact> contactPlaces = new ArrayList<IContact>();
        for (WBPersonPO personPO : personPOs) {
            MXLog.e("Tag", "!!!!!!!!!!!!!"+personPO.getAvatar_url());
            ContactPeople contactPeople = new ContactPeople(IContact.ContactType.PEOPLE);
            contactPeople.setPerson_id(personPO.getId());
            contactPeople.setPerson_name(personPO.getName());
            // Takes the resolved address, so relative paths are prefixed with the configured
            // server host at this point.
            contactPeople.setAvatar_url(personPO.getAvatar_url());
            contactPeople.setPinyin(personPO.getPinyin());
            contactPeople.setRole_code(personPO.getRole_code());
            contactPeople.setEmail(personPO.getEmail());
            contactPeople.setLogin_name(personPO.getLogin_name());
            contactPeople.setDept_id(personPO.getDept_id());
            contactPeople.setDept_code(personPO.getDept_code());
            contactPeople.setDept_name(personPO.getDept_name());
            // cellvoice1 becomes the contact's mobile number.
            contactPeople.setMobile_number(personPO.getCellvoice1());
            contactPlaces.add(contactPeople);
        }
        return contactPlaces;
    }
}

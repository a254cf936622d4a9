/*
 * Holds one person of the contacts: ids, names with their pinyin forms, phones, mail, department
 * and flags, all filled by setters. Through IContact it sits in the same lists as departments, and
 * getParentDeptID returns the person's department id so the person can be placed under that
 * department. The avatar is stored as received and has two readers: one resolves it through
 * MXUrlUtils on each call for display, and the other returns the raw value for writing back to the
 * tables.
 */
package com.welbefen.kit.internal.common.bean.contact;

import com.welbefen.kit.internal.common.util.MXUrlUtils;

import java.io.Serializable;

/**
 * A person in the contacts: as the server lists it (ContactParser) and as the personal and VIP
 * contact tables keep it.
 */
public class ContactPeople implements IContact, Serializable {

    private int id;
    private int person_id;
    private int account_id;
    private String person_name;
    private String pinyin;
    private String short_pinyin;
    private int role_code;
    /**
     * Kept exactly as set. Only getAvatar_url rewrites it, and it does so on each read without
     * storing the result.
     */
    private String avatar_url;
    private String mobile_number;
    private String preferred_mobile;
    private String work_number;
    private String call_phones;
    private String email;
    private String email_exts;
    private String login_name;
    private int permission;
    /**
     * Read both by getDept_id and by getParentDeptID, so moving a person to another department
     * needs only this one setter.
     */
    private int dept_id;
    private String dept_code;
    private String dept_name;
    private String title;
    /**
     * A String rather than a boolean, kept as text with no parsing here.
     */
    private String online;
    private boolean admin;
    private boolean checked;

    /**
     * Fixed at construction; there is no setter.
     */
    private final ContactType contactType;

    /**
     * Every other field starts at zero, false or null until its setter runs.
     */
    public ContactPeople(ContactType contactType) {
        this.contactType = contactType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPerson_id() {
        return person_id;
    }

    public void setPerson_id(int person_id) {
        this.person_id = person_id;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public String getPerson_name() {
        return person_name;
    }

    public void setPerson_name(String person_name) {
        this.person_name = person_name;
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

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public String getPreferred_mobile() {
        return preferred_mobile;
    }

    public void setPreferred_mobile(String preferred_mobile) {
        this.preferred_mobile = preferred_mobile;
    }

    public String getWork_number() {
        return work_number;
    }

    public void setWork_number(String work_number) {
        this.work_number = work_number;
    }

    public String getCall_phones() {
        return call_phones;
    }

    public void setCall_phones(String call_phones) {
        this.call_phones = call_phones;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail_exts() {
        return email_exts;
    }

    public void setEmail_exts(String email_exts) {
        this.email_exts = email_exts;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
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

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOnline() {
        return online;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public ContactType getContactType() {
        return contactType;
    }

    /**
     * A person's parent department is the department the person is in.
     */
    @Override
    public int getParentDeptID() {
        // Returns the same field as getDept_id. A person with no department set gives 0 here, not
        // the -999 that options use.
        return dept_id;
    }

    /**
     * The avatar as a full address: a relative path is put under the server host.
     */
    public String getAvatar_url() {
        // Computed afresh on every call and not cached. Saving this value instead of
        // getAvatar_urlForDB would store the rewritten address rather than the one received.
        return MXUrlUtils.inspectUrl(avatar_url);
    }

    /**
     * The avatar as received, to be stored as it was.
     */
    public String getAvatar_urlForDB() {
        // Use this reader when writing to the tables, so the stored value stays the one received
        // and the display form is rebuilt on each read.
        return avatar_url;
    }
}

/*
 * Adds to WBPersonPO the extra contact fields, permission, id number type, two scores, a large
 * avatar and the detail lines, all through plain getters and setters. merge is the only logic: it
 * writes into this object, never into the other one, and it can fill or overwrite a field but
 * never clear one. Because both scores start at -1, a merge from an instance whose scores were
 * never set leaves the current scores alone.
 */
package com.welbefen.kit.internal.common.bean;

import java.util.List;

/**
 * A person's full detail as the personal-info answer gives it: the contact fields, the lines to
 * show (user_show), points and score. The nested user_info is merged on top of the top-level
 * fields.
 */
public class WBPersonExtension extends WBPersonPO {

    private static final long serialVersionUID = 1862947353360914725L;

    private String preferred_mobile;
    private String workvoice;
    private String department;
    private String call_phones;
    private String email_exts;
    /**
     * merge treats 0 as unset, so a permission of 0 from the other instance cannot replace a
     * non-zero one here.
     */
    private int permission;
    private String title;
    private int id_number_type;
    /**
     * -1 marks the score as not given; merit_score below follows the same rule.
     */
    private int integral = -1;
    private int merit_score = -1;
    private String largeAvatar_url;
    private List<UserDetailShow> userShow;

    public String getPreferred_mobile() {
        return preferred_mobile;
    }

    public void setPreferred_mobile(String preferred_mobile) {
        this.preferred_mobile = preferred_mobile;
    }

    public String getWorkvoice() {
        return workvoice;
    }

    public void setWorkvoice(String workvoice) {
        this.workvoice = workvoice;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCall_phones() {
        return call_phones;
    }

    public void setCall_phones(String call_phones) {
        this.call_phones = call_phones;
    }

    public String getEmail_exts() {
        return email_exts;
    }

    public void setEmail_exts(String email_exts) {
        this.email_exts = email_exts;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId_number_type() {
        return id_number_type;
    }

    public void setId_number_type(int id_number_type) {
        this.id_number_type = id_number_type;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public int getMerit_score() {
        return merit_score;
    }

    public void setMerit_score(int merit_score) {
        this.merit_score = merit_score;
    }

    public String getLargeAvatar_url() {
        return largeAvatar_url;
    }

    public void setLargeAvatar_url(String largeAvatar_url) {
        this.largeAvatar_url = largeAvatar_url;
    }

    public List<UserDetailShow> getUserShow() {
        return userShow;
    }

    public void setUserShow(List<UserDetailShow> userShow) {
        this.userShow = userShow;
    }

    /**
     * Copies onto this person what the other one has: text that is set, numbers that are set
     * (not 0, or not -1 for integral and merit score) and the detail lines.
     */
    public void merge(WBPersonExtension other) {
        // A null other does nothing and raises no error.
        if (other == null) {
            return;
        }
        // An id of 0 counts as missing, so it never overwrites an existing id.
        if (other.getId() != 0) setId(other.getId());
        if (other.getName() != null) setName(other.getName());
        if (other.getAvatar_urlForDB() != null) setAvatar_url(other.getAvatar_urlForDB());
        if (other.getPinyin() != null) setPinyin(other.getPinyin());
        if (other.getShort_pinyin() != null) setShort_pinyin(other.getShort_pinyin());
        if (other.getCellvoice1() != null) setCellvoice1(other.getCellvoice1());
        if (other.getEmail() != null) setEmail(other.getEmail());
        if (other.getLogin_name() != null) setLogin_name(other.getLogin_name());
        if (other.getDept_name() != null) setDept_name(other.getDept_name());
        if (other.getDept_code() != null) setDept_code(other.getDept_code());
        if (other.getDept_id() != 0) setDept_id(other.getDept_id());
        if (other.getRole_code() != 0) setRole_code(other.getRole_code());
        // Only true is copied, so a person already marked active stays active even if the other
        // says false.
        if (other.isActived()) setActived(true);
        // Private fields of other are read directly, which the language allows because both
        // objects are of this class.
        if (other.preferred_mobile != null) preferred_mobile = other.preferred_mobile;
        if (other.workvoice != null) workvoice = other.workvoice;
        if (other.department != null) department = other.department;
        if (other.call_phones != null) call_phones = other.call_phones;
        if (other.email_exts != null) email_exts = other.email_exts;
        if (other.permission != 0) permission = other.permission;
        if (other.title != null) title = other.title;
        if (other.id_number_type != 0) id_number_type = other.id_number_type;
        // Only -1 is skipped, so a real 0 still overrides. If this holds 50 and other holds 0, the
        // result is 0; if other holds -1, it stays 50.
        if (other.integral != -1) integral = other.integral;
        if (other.merit_score != -1) merit_score = other.merit_score;
        if (other.largeAvatar_url != null) largeAvatar_url = other.largeAvatar_url;
        // The reference is taken, not copied, so after the merge both persons share one list.
        if (other.userShow != null) userShow = other.userShow;
    }
}

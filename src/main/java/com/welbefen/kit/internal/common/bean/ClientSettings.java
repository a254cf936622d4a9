/*
 * Holds client feature switches and limits as a serializable bean. Its fields use snake_case
 * names, and each setter is named set plus the field name, so AbstractPO.mapToBean, given this
 * class, would look up keys equal to the field names. Booleans are read through "is" getters and
 * the two ints through "get" getters. There is no logic beyond storing values: every field keeps
 * its initial value until its setter is called.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class ClientSettings implements Serializable {

    /**
     * Fixed so serialized instances stay readable after fields are added, as long as existing
     * fields keep their types.
     */
    private static final long serialVersionUID = -2268431324387552363L;

    /**
     * Fields without an initializer start as false, so these flags are off until set.
     */
    private boolean allow_create_topic;

    private boolean allow_others_add_topic;

    private boolean allow_copy_message;

    private boolean create_group_action;

    private boolean disable_user_contact_add_action;

    private boolean disable_user_contact_delete_action;

    /**
     * The three button flags start off and are only turned on by their setters.
     */
    private boolean show_button_share = false;
    private boolean show_button_topic = false;
    private boolean show_button_report = false;

    /**
     * Starts false, like the other report-related and group flags below it.
     */
    private boolean display_after_reported = false;

    private boolean private_group_allow_at_all = false;

    // 是否允许管理员将工作消息中其它人的消息进行撤回。
    private boolean admin_recall_any_message = false;

    // 是否允许进行截屏操作
    private boolean allow_screenshot = true;

    /**
     * No initializer, so it starts false.
     */
    private boolean show_contacts;

    /**
     * Starts true, so file download is on unless set to false.
     */
    private boolean file_download = true;
    private boolean message_receipt_enable = false;
    /**
     * Starts at -1 rather than 0 when never set.
     */
    private int max_circle_words = -1;
    private boolean friends_system = false;

    /**
     * Starts at 50 when never set; the unit is not defined in this class.
     */
    private int uploaded_file_max_size = 50;

    /**
     * Getter and setter names must keep the set/is plus field-name form, because reflection-based
     * converters match properties through the method names.
     */
    public boolean isAllow_create_topic() {
        return allow_create_topic;
    }

    public void setAllow_create_topic(boolean allow_create_topic) {
        this.allow_create_topic = allow_create_topic;
    }

    public boolean isAllow_others_add_topic() {
        return allow_others_add_topic;
    }

    public void setAllow_others_add_topic(boolean allow_others_add_topic) {
        this.allow_others_add_topic = allow_others_add_topic;
    }

    public boolean isAllow_copy_message() {
        return allow_copy_message;
    }

    public void setAllow_copy_message(boolean allow_copy_message) {
        this.allow_copy_message = allow_copy_message;
    }

    public boolean isCreate_group_action() {
        return create_group_action;
    }

    public void setCreate_group_action(boolean create_group_action) {
        this.create_group_action = create_group_action;
    }

    public boolean isDisable_user_contact_add_action() {
        return disable_user_contact_add_action;
    }

    public void setDisable_user_contact_add_action(
            boolean disable_user_contact_add_action) {
        this.disable_user_contact_add_action = disable_user_contact_add_action;
    }

    public boolean isDisable_user_contact_delete_action() {
        return disable_user_contact_delete_action;
    }

    public void setDisable_user_contact_delete_action(
            boolean disable_user_contact_delete_action) {
        this.disable_user_contact_delete_action = disable_user_contact_delete_action;
    }

    public boolean isShow_contacts() {
        return show_contacts;
    }

    public void setShow_contacts(boolean show_contacts) {
        this.show_contacts = show_contacts;
    }

    public boolean isShow_button_share() {
        return show_button_share;
    }

    public boolean isShow_button_topic() {
        return show_button_topic;
    }

    public boolean isShow_button_report() {
        return show_button_report;
    }

    public void setShow_button_share(boolean show_button_share) {
        this.show_button_share = show_button_share;
    }

    public void setShow_button_topic(boolean show_button_topic) {
        this.show_button_topic = show_button_topic;
    }

    public void setShow_button_report(boolean show_button_report) {
        this.show_button_report = show_button_report;
    }

    public void setDisplay_after_reported(boolean display_after_reported) {
        this.display_after_reported = display_after_reported;
    }

    public boolean isDisplay_after_reported() {
        return this.display_after_reported;
    }

    public boolean isPrivate_group_allow_at_all() {
        return private_group_allow_at_all;
    }

    public void setPrivate_group_allow_at_all(boolean private_group_allow_at_all) {
        this.private_group_allow_at_all = private_group_allow_at_all;
    }

    public boolean isAdmin_recall_any_message() {
        return admin_recall_any_message;
    }

    public void setAdmin_recall_any_message(boolean admin_recall_any_message) {
        this.admin_recall_any_message = admin_recall_any_message;
    }

    public boolean isAllow_screenshot() {
        return allow_screenshot;
    }

    public void setAllow_screenshot(boolean allow_screenshot) {
        this.allow_screenshot = allow_screenshot;
    }

    public boolean isFile_download() {
        return file_download;
    }

    public void setFile_download(boolean file_download) {
        this.file_download = file_download;
    }

    public boolean isMessage_receipt_enable() {
        return message_receipt_enable;
    }

    public void setMessage_receipt_enable(boolean message_receipt_enable) {
        this.message_receipt_enable = message_receipt_enable;
    }

    /**
     * The two int properties use get instead of is.
     */
    public int getMax_circle_words() {
        return max_circle_words;
    }

    public void setMax_circle_words(int max_circle_words) {
        this.max_circle_words = max_circle_words;
    }

    public boolean isFriends_system() {
        return friends_system;
    }

    public void setFriends_system(boolean friends_system) {
        this.friends_system = friends_system;
    }

    public int getUploaded_file_max_size() {
        return uploaded_file_max_size;
    }

    public void setUploaded_file_max_size(int uploaded_file_max_size) {
        this.uploaded_file_max_size = uploaded_file_max_size;
    }
}

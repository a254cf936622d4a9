/*
 * Per-network permission and display settings, carried as a serializable bean. Most settings are
 * plain booleans whose starting values are set at declaration. Screenshots and file download start
 * true; the share, topic and report buttons, reported display, at-all, admin recall and both
 * watermark flags start false; revoke_setting starts at 3. Secret chat, message receipt and the
 * local-delete setting are kept as strings, each with a raw getter and setter plus a boolean
 * reader that parses the string. Apart from those readers, every method only reads or writes one
 * field.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class WBNetWorkPreferences implements Serializable {

    /**
     * secret_chat_enabled : 允许私聊
     */
    private String secret_chat_enabled;

    /**
     * Kept as a string; nothing here checks that it is numeric.
     */
    private String network_id;

    /**
     * This and the following fields through show_contacts have no initializer, so they start false
     * until set.
     */
    private boolean allow_create_topic;

    private boolean allow_others_add_topic;

    private boolean allow_copy_message;

    private boolean create_group_action;

    private boolean disable_user_contact_add_action;

    private boolean disable_user_contact_delete_action;

    private boolean show_contacts ;

    /**
     * Starts false, as do the flags declared after it up to admin_recall_any_message.
     */
    private boolean show_button_share = false;

    private boolean show_button_topic = false;

    private boolean show_button_report = false;

    private boolean display_after_reported = false;

    private boolean private_group_allow_at_all = false;

    private boolean admin_recall_any_message = false;

    // 允许截屏
    private boolean allow_screenshot = true;

    // 允许下载文件
    private boolean file_download = true;

    /**
     * Raw value as received; isMessageReceiptEnable gives its boolean reading.
     */
    private String message_receipt_enable;

    /**
     * Raw value; isNotDelSecretMsgByLocal gives its boolean reading.
     */
    private String not_del_secret_msg_by_local;

    /**
     * Starts at 3; the setter stores any int without a range check, and this class attaches no
     * meaning to the value.
     */
    private int revoke_setting = 3;

    /**
     * The enabled and exist watermark flags are separate, each changed only through its own
     * setter.
     */
    private boolean water_mark_enabled = false;

    private boolean water_mark_exist = false;

    public String getSecret_chat_enabled() {
        return secret_chat_enabled;
    }

    /**
     * Stores the string as given; a value such as "True" still reads as true through
     * isSecretChatEnabled.
     */
    public void setSecret_chat_enabled(String secret_chat_enabled) {
        this.secret_chat_enabled = secret_chat_enabled;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; null, "", "1" or "yes"
     * all give false, so an unset value reads as disabled.
     */
    public boolean isSecretChatEnabled() {
        return Boolean.parseBoolean(secret_chat_enabled);
    }

    public String getNetwork_id() {
        return network_id;
    }

    public void setNetwork_id(String network_id) {
        this.network_id = network_id;
    }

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

    public void setDisable_user_contact_add_action(boolean disable_user_contact_add_action) {
        this.disable_user_contact_add_action = disable_user_contact_add_action;
    }

    public boolean isDisable_user_contact_delete_action() {
        return disable_user_contact_delete_action;
    }

    public void setDisable_user_contact_delete_action(boolean disable_user_contact_delete_action) {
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

    public void setShow_button_share(boolean show_button_share) {
        this.show_button_share = show_button_share;
    }

    public boolean isShow_button_topic() {
        return show_button_topic;
    }

    public void setShow_button_topic(boolean show_button_topic) {
        this.show_button_topic = show_button_topic;
    }

    public boolean isShow_button_report() {
        return show_button_report;
    }

    public void setShow_button_report(boolean show_button_report) {
        this.show_button_report = show_button_report;
    }

    public boolean isDisplay_after_reported() {
        return display_after_reported;
    }

    public void setDisplay_after_reported(boolean display_after_reported) {
        this.display_after_reported = display_after_reported;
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

    public String getMessage_receipt_enable() {
        return message_receipt_enable;
    }

    public void setMessage_receipt_enable(String message_receipt_enable) {
        this.message_receipt_enable = message_receipt_enable;
    }

    /**
     * Same parsing as isSecretChatEnabled: only "true", case ignored, counts as enabled.
     */
    public boolean isMessageReceiptEnable() {
        return Boolean.parseBoolean(message_receipt_enable);
    }

    public String getNot_del_secret_msg_by_local() {
        return not_del_secret_msg_by_local;
    }

    public void setNot_del_secret_msg_by_local(String not_del_secret_msg_by_local) {
        this.not_del_secret_msg_by_local = not_del_secret_msg_by_local;
    }

    /**
     * Returns false when the string is null or anything but "true" ignoring case.
     */
    public boolean isNotDelSecretMsgByLocal() {
        return Boolean.parseBoolean(not_del_secret_msg_by_local);
    }

    public void setRevoke_setting(int revoke_setting) {
        this.revoke_setting = revoke_setting;
    }

    public int getRevoke_setting() {
        return revoke_setting;
    }

    public boolean isWater_mark_enabled() {
        return water_mark_enabled;
    }

    public void setWater_mark_enabled(boolean water_mark_enabled) {
        this.water_mark_enabled = water_mark_enabled;
    }

    public boolean isWater_mark_exist() {
        return water_mark_exist;
    }

    public void setWater_mark_exist(boolean water_mark_exist) {
        this.water_mark_exist = water_mark_exist;
    }
}

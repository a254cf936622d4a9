/*
 * Plain holder for one conversation, with a getter and a setter per field and no logic of its own.
 * Because it is handed to pages as JSON, each getter's name likely fixes a key; getAvatar_url, for
 * example, yields "avatar_url". Renaming a getter or field would then change what the page
 * receives.
 */
package com.welbefen.kit.plugin.web.model;

import java.util.List;

/**
 * A chat as handed to a web page (as JSON): its kind (ocu, multi, custom, single), the people in
 * it and who created it.
 */
public class MXConversation {

    private int chatID;
    private String name;
    /**
     * The kind is free text; nothing here checks it against the listed kinds.
     */
    private String type;
    private String avatar_url;
    /**
     * This flag is set on its own, and nothing keeps it consistent with type or with the size of
     * persons.
     */
    private boolean multiUser;
    /**
     * draft and draftText are set separately, so draft can be true while the text is null or
     * empty.
     */
    private boolean draft;
    private String draftText;
    private int display_order;
    private boolean top;
    private boolean notify;
    private String last_msg_text;
    private String last_msg_att_catalog;
    private String last_msg_article_title;
    private int unread_messages_count;
    /**
     * The update time stays an unparsed string, so its format is whatever the code filling this
     * object supplies.
     */
    private String update_at;
    /**
     * These user ids are held as one string rather than a list; this class neither splits nor
     * checks them.
     */
    private String interlocutor_user_ids;
    /**
     * The setter stores the caller's list itself, not a copy, so later changes to that list show
     * through here.
     */
    private List<MXPerson> persons;
    /**
     * The administrator is a separate object, and nothing ensures that it also appears in persons.
     */
    private MXPerson administrator;

    public int getChatID() {
        return chatID;
    }

    public void setChatID(int chatID) {
        this.chatID = chatID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public boolean isMultiUser() {
        return multiUser;
    }

    public void setMultiUser(boolean multiUser) {
        this.multiUser = multiUser;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public String getDraftText() {
        return draftText;
    }

    public void setDraftText(String draftText) {
        this.draftText = draftText;
    }

    public int getDisplay_order() {
        return display_order;
    }

    public void setDisplay_order(int display_order) {
        this.display_order = display_order;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public String getLast_msg_text() {
        return last_msg_text;
    }

    public void setLast_msg_text(String last_msg_text) {
        this.last_msg_text = last_msg_text;
    }

    public String getLast_msg_att_catalog() {
        return last_msg_att_catalog;
    }

    public void setLast_msg_att_catalog(String last_msg_att_catalog) {
        this.last_msg_att_catalog = last_msg_att_catalog;
    }

    public String getLast_msg_article_title() {
        return last_msg_article_title;
    }

    public void setLast_msg_article_title(String last_msg_article_title) {
        this.last_msg_article_title = last_msg_article_title;
    }

    public int getUnread_messages_count() {
        return unread_messages_count;
    }

    public void setUnread_messages_count(int unread_messages_count) {
        this.unread_messages_count = unread_messages_count;
    }

    public String getUpdate_at() {
        return update_at;
    }

    public void setUpdate_at(String update_at) {
        this.update_at = update_at;
    }

    public String getInterlocutor_user_ids() {
        return interlocutor_user_ids;
    }

    public void setInterlocutor_user_ids(String interlocutor_user_ids) {
        this.interlocutor_user_ids = interlocutor_user_ids;
    }

    public List<MXPerson> getPersons() {
        return persons;
    }

    public void setPersons(List<MXPerson> persons) {
        this.persons = persons;
    }

    public MXPerson getAdministrator() {
        return administrator;
    }

    public void setAdministrator(MXPerson administrator) {
        this.administrator = administrator;
    }
}

/*
 * Holds one message of a person's record as plain fields filled by setters: sender name and
 * avatar, body text, content and message types, send time and link name. Everything except the
 * numeric id is kept as text; sendTime in particular is stored as given with no parsing, so its
 * format is whatever the code filling it supplies.
 */
package com.welbefen.kit.internal.common.bean.im;

/**
 * A message of one person, as the per-person message record lists it.
 */
public class PersonalMessageData {

    /**
     * Stays 0 until setMessageID runs, so 0 cannot tell an unset id apart from a real id of 0.
     */
    private int messageID;
    private String name;
    private String personalAvatarUrl;
    private String bodyText;
    /**
     * Has a setter but no getter in this class.
     */
    private String contentType;
    private String messageType;
    private String sendTime;
    private String linkName;

    public int getMessageID() {
        return messageID;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersonalAvatarUrl() {
        return personalAvatarUrl;
    }

    public void setPersonalAvatarUrl(String personalAvatarUrl) {
        this.personalAvatarUrl = personalAvatarUrl;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }
}

package com.welbefen.kit.api.bean;

/**
 * A chat message as the kit hands it to the host app's notification listener.
 */
public class ChatMessage {

    private int chatID;
    private String name;
    private String content;
    private long createdTime;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}

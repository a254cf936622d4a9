/*
 * Serializable pair of a client identifier string and the video chat details.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class LicenseMeta implements Serializable {

    private String cidentifier;
    /**
     * Nested bean, so serializing this object also serializes it.
     */
    private VideoChatInfo video_chat;

    public String getCidentifier() {
        return cidentifier;
    }

    public void setCidentifier(String cidentifier) {
        this.cidentifier = cidentifier;
    }

    public VideoChatInfo getVideo_chat() {
        return video_chat;
    }

    public void setVideo_chat(VideoChatInfo video_chat) {
        this.video_chat = video_chat;
    }
}

/*
 * Serializable holder for a single count, video_chat_connections, read and written through its
 * getter and setter.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class VideoChatInfo implements Serializable {

    private int video_chat_connections;

    public int getVideo_chat_connections() {
        return video_chat_connections;
    }

    public void setVideo_chat_connections(int video_chat_connections) {
        this.video_chat_connections = video_chat_connections;
    }
}

package com.welbefen.kit.internal.common.bean.im;

/**
 * A smiley of the input panel: the code it stands for in text and its picture.
 */
public class ConversationSmiley {

    private String key;
    /**
     * The picture's id; key is the text that stands for it in a message body.
     */
    private int imageID;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getImageID() {
        return imageID;
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }
}

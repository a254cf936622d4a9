package com.welbefen.kit.internal.common.bean.im;

/**
 * The body of a shared-document message, as its JSON reads.
 */
public class DocShareMessage {

    /**
     * Field names follow the JSON keys of the message body; creator_id and message_string have
     * only getters.
     */
    private String creator_id;
    private String doc_URL;
    private String message_string;

    public String getCreator_id() {
        return creator_id;
    }

    public String getDoc_URL() {
        return doc_URL;
    }

    public void setDoc_URL(String doc_URL) {
        this.doc_URL = doc_URL;
    }

    public String getMessage_string() {
        return message_string;
    }
}

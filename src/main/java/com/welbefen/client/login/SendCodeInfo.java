package com.welbefen.client.login;

/**
 * The server's answer to an auth-code request: a status code (200 is success) and a text to show.
 */
public class SendCodeInfo {

    /**
     * 200 is success; any other value comes with desc to show.
     */
    private int status;
    private String desc;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}

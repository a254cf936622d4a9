package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

/**
 * Whether the user is also logged in on a PC or the web, and whether the phone then stays silent.
 */
public class PCOnlineStatus implements Serializable {

    /**
     * All three flags read false until set, so a status never filled means online nowhere and not
     * muted.
     */
    private boolean pc_online;
    private boolean web_online;
    private boolean mute_if_desktop_login;

    /**
     * isPc_online maps to the bean property pc_online, the field's name.
     */
    public boolean isPc_online() {
        return pc_online;
    }

    public void setPc_online(boolean pc_online) {
        this.pc_online = pc_online;
    }

    public boolean isWeb_online() {
        return web_online;
    }

    public void setWeb_online(boolean web_online) {
        this.web_online = web_online;
    }

    public boolean isMute_if_desktop_login() {
        return mute_if_desktop_login;
    }

    public void setMute_if_desktop_login(boolean mute_if_desktop_login) {
        this.mute_if_desktop_login = mute_if_desktop_login;
    }
}

/*
 * Holds the seven string fields of a red packet body and offers only getters. Nothing in this
 * class assigns the fields, so each one reads null unless the object was filled from its JSON.
 */
package com.welbefen.kit.internal.common.bean.im;

/**
 * The body of a red packet message, as its JSON reads: texts, pictures and the address it opens.
 */
public class RedPacketMessage {

    private String red_packet_title;
    private String red_packet_description;
    private String red_packet_trademark;
    private String red_packet_icon_url;
    private String red_packet_bg_normal_url;
    /**
     * Paired with the normal background: this field holds the picture for the selected state.
     */
    private String red_packet_bg_selected_url;
    /**
     * The address the packet opens, kept apart from the picture fields.
     */
    private String launch_url;

    public String getRed_packet_title() {
        return red_packet_title;
    }

    public String getRed_packet_description() {
        return red_packet_description;
    }

    public String getRed_packet_trademark() {
        return red_packet_trademark;
    }

    public String getRed_packet_icon_url() {
        return red_packet_icon_url;
    }

    public String getRed_packet_bg_normal_url() {
        return red_packet_bg_normal_url;
    }

    public String getRed_packet_bg_selected_url() {
        return red_packet_bg_selected_url;
    }

    public String getLaunch_url() {
        return launch_url;
    }
}

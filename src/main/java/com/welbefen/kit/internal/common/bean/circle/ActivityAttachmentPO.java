/*
 * Event attachment bean: the title, the start, end and reply-deadline texts, the location, the
 * description, an API address, and the yes/no/maybe answers. The answers can be given either as a
 * raw fastjson object, which is turned into an ActivityResponsePO, or as a ready bean. The time
 * texts are stored and returned exactly as they were set.
 */
package com.welbefen.kit.internal.common.bean.circle;

import android.content.Context;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * Event attachment parsed from an "mmodule" attachment when app_type is "event". Times are ISO
 * 8601 text as the server sends them.
 */
public class ActivityAttachmentPO extends AbstractPO {

    /**
     * Fixed so that instances serialized earlier still deserialize after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 4217803569160417207L;

    private String title;
    private String start;
    private String end;
    private String confirm_end_time;
    private String location;
    private String description;
    private String api_url;
    /**
     * Stays null until setResponses receives an accepted value.
     */
    private ActivityResponsePO responses;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setConfirm_end_time(String confirm_end_time) {
        this.confirm_end_time = confirm_end_time;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public ActivityResponsePO getResponses() {
        return responses;
    }

    /**
     * The context-taking getters are the ones the views call; they hand back the stored text as is.
     */
    public String getStart(Context context) {
        return start;
    }

    public String getEnd(Context context) {
        return end;
    }

    public String getConfirm_end_time(Context context) {
        return confirm_end_time;
    }

    public String getLocation(Context context) {
        return location;
    }

    public String getDescription(Context context) {
        return description;
    }

    /**
     * Takes a JSONObject or an ActivityResponsePO. Any other argument, null included, leaves the
     * current answers unchanged.
     */
    public void setResponses(Object object) {
        if (object instanceof JSONObject) {
            // A fresh ActivityResponsePO maps the JSON through mapToBean. The cast assumes that
            // the result is that same ActivityResponsePO type.
            this.responses = (ActivityResponsePO) new ActivityResponsePO().mapToBean(object);
        } else if (object instanceof ActivityResponsePO) {
            this.responses = (ActivityResponsePO) object;
        }
    }
}

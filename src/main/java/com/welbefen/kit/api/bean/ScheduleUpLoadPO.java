package com.welbefen.kit.api.bean;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * A position to upload, as the request parameters (longitude, latitude) to post.
 */
public class ScheduleUpLoadPO {

    private List<NameValuePair> params;

    public List<NameValuePair> getParams() {
        return params;
    }

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }
}

package com.welbefen.kit.api;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * A request described by a caller of MXAPI.invokeRequest: method name ("GET", "POST", ...), URL
 * (a path on the server host or a full URL), form fields or a raw body, headers and local files
 * to upload. Silent requests show no error to the user; ajax requests get status, body and
 * headers back as JSON.
 */
public class MXHttpRequestInfo {
    private String method;
    private String requestUrl;
    private List<NameValuePair> params;
    private String paramsStr;
    private String contentType;
    private Map<String, String> headers;
    private List<String> fileUrls;
    private boolean silent;
    private boolean ajax;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    public String getParamsStr() {
        return paramsStr;
    }

    public void setParamsStr(String paramsStr) {
        this.paramsStr = paramsStr;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public List<String> getFileUrls() {
        return fileUrls;
    }

    public void setFileUrls(List<String> fileUrls) {
        this.fileUrls = fileUrls;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isAjax() {
        return ajax;
    }

    public void setAjax(boolean ajax) {
        this.ajax = ajax;
    }
}

package com.welbefen.kit.internal.core;

import com.welbefen.kit.internal.common.bean.UploadFile;

import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

/**
 * What one request to the server carries: method, interface path (or a full URL), headers, form
 * fields, files and the flags MXHttpClient reads. A network id of -999 means "the current user's
 * network".
 */
public class RequestParams {
    private MXMethod requestType = MXMethod.GET;
    private MXInterface wbinterface = MXInterface.NO_OPERATION;
    private String formatFace;
    private String httpUrl;
    /**
     * A TreeMap, so the headers are kept sorted by name.
     */
    private TreeMap<String, String> headers;
    private List<NameValuePair> params;
    private List<UploadFile> files;
    private String contentType;
    private String parameters;
    /**
     * There is no setter in this class, so this stays null unless set from within it.
     */
    private String boundary;
    private boolean ajax;
    private boolean silent;
    private boolean gzipEnable;
    /**
     * -999 stands for the current user's network until a caller sets another.
     */
    private int requestNetWorkID = -999;

    public MXMethod getRequestType() {
        return requestType;
    }

    public void setRequestType(MXMethod requestType) {
        this.requestType = requestType;
    }

    public MXInterface getWbinterface() {
        return wbinterface;
    }

    public void setWbinterface(MXInterface wbinterface) {
        this.wbinterface = wbinterface;
        // The path built by insertParam on this thread is kept with the request, as the request
        // runs on another thread.
        this.formatFace = wbinterface != null ? wbinterface.getFormatFace() : null;
    }

    /** The interface path as it was when setWbinterface was called. */
    public String getFormatFace() {
        // The path captured in setWbinterface wins. The interface's current path is read only when
        // nothing was captured and an interface is set.
        return formatFace != null || wbinterface == null ? formatFace : wbinterface.getFormatFace();
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public TreeMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(TreeMap<String, String> headers) {
        // The map is stored as given, not copied, so later changes by the caller show in the
        // request.
        this.headers = headers;
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    public void setParams(List<NameValuePair> params) {
        // Stored as given, like the headers; the caller's list is the request's list.
        this.params = params;
    }

    public List<UploadFile> getFiles() {
        return files;
    }

    public void setFiles(List<UploadFile> files) {
        this.files = files;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** The raw body sent as is for ajax requests with a JSON or text content type. */
    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getBoundary() {
        return boundary;
    }

    public boolean isAjax() {
        return ajax;
    }

    public void setAjax(boolean ajax) {
        this.ajax = ajax;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isGzipEnable() {
        return gzipEnable;
    }

    public void setGzipEnable(boolean gzipEnable) {
        this.gzipEnable = gzipEnable;
    }

    public int getRequestNetWorkID() {
        return requestNetWorkID;
    }

    public void setRequestNetWorkID(int requestNetWorkID) {
        this.requestNetWorkID = requestNetWorkID;
    }
}

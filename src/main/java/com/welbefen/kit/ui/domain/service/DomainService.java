/*
 * Wraps five domain endpoints as asynchronous HTTP calls and keeps no state between them. Each
 * public method fills a RequestParams with a verb, an MXInterface endpoint and at most one form
 * parameter. It then builds an anonymous MXHttpCallBack, attaches the caller's WBViewCallBack with
 * setViewCallBack and starts a new MXHttpClientAsync. The joined, search and recommend calls turn
 * the response into a List of Domain before passing it to mCallBack.success. Join and exit forward
 * the raw data unchanged. In all five, errors pass straight to mCallBack.failure.
 */
package com.welbefen.kit.ui.domain.service;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.Domain;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DomainService {

    /**
     * Requests DOMAINS_JOINED_DOMAINS with no parameters and delivers a List of Domain on success.
     */
    public void getJoinedDomains(WBViewCallBack callback) {
        RequestParams param = new RequestParams();

        param.setRequestType(MXMethod.GET);
        param.setWbinterface(MXInterface.DOMAINS_JOINED_DOMAINS);
        // This GET sends no query parameters, headers or files.
        param.setParams(null);
        param.setHeaders(null);
        param.setFiles(null);

        MXHttpCallBack mxCallBack = new MXHttpCallBack() {
            @Override
            public void success(Object data) {
                // A null payload ends the callback without calling mCallBack, so in that case the
                // view receives neither success nor failure.
                if (data == null) return;
                List<Domain> domains = new ArrayList<>();
                // The payload must be a fastjson JSONArray, or this cast throws
                // ClassCastException. The raw double cast below lets its elements be iterated as
                // JSONObjects, so an element that is not an object throws ClassCastException in
                // the loop.
                JSONArray current_domains_array = (JSONArray) data;
                for (JSONObject current_domain_json : (Iterable<JSONObject>) (Iterable) current_domains_array) {
                    // getIntValue turns missing numeric keys into 0, getBooleanValue turns a
                    // missing can_exit into false, and missing string keys become null. For
                    // example, {"id":7,"name":"A"} gives id 7, network_id 0, parent_id 0, can_exit
                    // false and a null description.
                    Domain ndomain = new Domain();
                    ndomain.setId(current_domain_json.getIntValue("id"));
                    ndomain.setName(current_domain_json.getString("name"));
                    ndomain.setNetwork_id(current_domain_json.getIntValue("network_id"));
                    ndomain.setDomain_type(current_domain_json.getString("domain_type"));
                    ndomain.setParent_id(current_domain_json.getIntValue("parent_id"));
                    ndomain.setSerial_number(current_domain_json.getString("serial_number"));
                    ndomain.setCustom_number(current_domain_json.getString("custom_number"));
                    ndomain.setDescription(current_domain_json
                            .getString("description"));
                    ndomain.setPhoto_url(current_domain_json.getString("photo_url"));
                    ndomain.setCan_exit(current_domain_json
                            .getBooleanValue("can_exit"));
                    domains.add(ndomain);
                }
                // An empty array still reaches success, as an empty list.
                mCallBack.success(domains);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The caller's callback is attached before execute, so it is in place before any response
        // can be handled.
        mxCallBack.setViewCallBack(callback);

        MXHttpClientAsync mxHttpCall = new MXHttpClientAsync(mxCallBack);
        mxHttpCall.execute(param);
    }

    /**
     * Sends a POST to DOMAINS_JOIN_DOMAIN with the given id as the form field domain_id.
     */
    public void joineDomain(final Context context, String domain_id, WBViewCallBack callback) {
        RequestParams param = new RequestParams();

        param.setRequestType(MXMethod.POST);
        param.setWbinterface(MXInterface.DOMAINS_JOIN_DOMAIN);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The id is passed through as given; a null id becomes a pair with a null value and is not
        // rejected here.
        params.add(new BasicNameValuePair("domain_id", domain_id));
        param.setParams(params);
        param.setHeaders(null);
        param.setFiles(null);

        MXHttpCallBack mxCallBack = new MXHttpCallBack() {
            @Override
            public void success(Object data) {
                // Unlike the list calls, there is no null check or parsing here: data, even null,
                // goes straight to the view.
                mCallBack.success(data);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxCallBack.setViewCallBack(callback);

        MXHttpClientAsync mxHttpCall = new MXHttpClientAsync(mxCallBack);
        mxHttpCall.execute(param);
    }

    /**
     * Has the same request shape as joineDomain but targets DOMAINS_LEAVE_DOMAINS; the response is
     * forwarded unparsed.
     */
    public void exitDomain(final Context context, String domain_id,
                           WBViewCallBack callback) {
        RequestParams param = new RequestParams();

        param.setRequestType(MXMethod.POST);
        param.setWbinterface(MXInterface.DOMAINS_LEAVE_DOMAINS);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("domain_id", domain_id));
        param.setParams(params);
        param.setHeaders(null);
        param.setFiles(null);

        MXHttpCallBack mxCallBack = new MXHttpCallBack() {
            @Override
            public void success(Object data) {
                mCallBack.success(data);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxCallBack.setViewCallBack(callback);

        MXHttpClientAsync mxHttpCall = new MXHttpClientAsync(mxCallBack);
        mxHttpCall.execute(param);
    }

    /**
     * Sends a GET to DOMAINS_SEARCH with the keyword as its only parameter and parses the response
     * into Domain objects exactly as getJoinedDomains does, so the same null and missing-key rules
     * apply.
     */
    public void searchDomain(final Context context, String keyword,
                             WBViewCallBack callback) {
        RequestParams param = new RequestParams();

        param.setRequestType(MXMethod.GET);
        param.setWbinterface(MXInterface.DOMAINS_SEARCH);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Nothing here trims or checks the keyword, so an empty keyword is still sent.
        params.add(new BasicNameValuePair("keyword", keyword));
        param.setParams(params);
        param.setHeaders(null);
        param.setFiles(null);

        MXHttpCallBack mxCallBack = new MXHttpCallBack() {
            @Override
            public void success(Object data) {
                if (data == null) return;
                List<Domain> domains = new ArrayList<>();
                JSONArray current_domains_array = (JSONArray) data;
                for (JSONObject current_domain_json : (Iterable<JSONObject>) (Iterable) current_domains_array) {
                    Domain ndomain = new Domain();
                    ndomain.setId(current_domain_json.getIntValue("id"));
                    ndomain.setName(current_domain_json.getString("name"));
                    ndomain.setNetwork_id(current_domain_json.getIntValue("network_id"));
                    ndomain.setDomain_type(current_domain_json.getString("domain_type"));
                    ndomain.setParent_id(current_domain_json.getIntValue("parent_id"));
                    ndomain.setSerial_number(current_domain_json.getString("serial_number"));
                    ndomain.setCustom_number(current_domain_json.getString("custom_number"));
                    ndomain.setDescription(current_domain_json
                            .getString("description"));
                    ndomain.setPhoto_url(current_domain_json.getString("photo_url"));
                    ndomain.setCan_exit(current_domain_json
                            .getBooleanValue("can_exit"));
                    domains.add(ndomain);
                }
                mCallBack.success(domains);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxCallBack.setViewCallBack(callback);

        MXHttpClientAsync mxHttpCall = new MXHttpClientAsync(mxCallBack);
        mxHttpCall.execute(param);
    }

    /**
     * Sends a parameterless GET to DOMAINS_RECOMMEND and parses the result into a List of Domain
     * with the same field mapping as the other list calls.
     */
    public void recommendDomain(final Context context, WBViewCallBack callback) {
        RequestParams param = new RequestParams();

        param.setRequestType(MXMethod.GET);
        param.setWbinterface(MXInterface.DOMAINS_RECOMMEND);
        param.setParams(null);
        param.setHeaders(null);
        param.setFiles(null);

        MXHttpCallBack mxCallBack = new MXHttpCallBack() {
            @Override
            public void success(Object data) {
                if (data == null) return;
                List<Domain> domains = new ArrayList<>();
                JSONArray current_domains_array = (JSONArray) data;
                // This loop matches the ones in getJoinedDomains and searchDomain field for field,
                // so any change to the Domain mapping has to be made in all three.
                for (JSONObject current_domain_json : (Iterable<JSONObject>) (Iterable) current_domains_array) {
                    Domain ndomain = new Domain();
                    ndomain.setId(current_domain_json.getIntValue("id"));
                    ndomain.setName(current_domain_json.getString("name"));
                    ndomain.setNetwork_id(current_domain_json.getIntValue("network_id"));
                    ndomain.setDomain_type(current_domain_json.getString("domain_type"));
                    ndomain.setParent_id(current_domain_json.getIntValue("parent_id"));
                    ndomain.setSerial_number(current_domain_json.getString("serial_number"));
                    ndomain.setCustom_number(current_domain_json.getString("custom_number"));
                    ndomain.setDescription(current_domain_json
                            .getString("description"));
                    ndomain.setPhoto_url(current_domain_json.getString("photo_url"));
                    ndomain.setCan_exit(current_domain_json
                            .getBooleanValue("can_exit"));
                    domains.add(ndomain);
                }
                mCallBack.success(domains);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxCallBack.setViewCallBack(callback);

        MXHttpClientAsync mxHttpCall = new MXHttpClientAsync(mxCallBack);
        mxHttpCall.execute(param);
    }

}

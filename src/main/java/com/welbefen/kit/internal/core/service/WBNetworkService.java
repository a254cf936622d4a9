/*
 * Reads network lists and joins or leaves a network through the server API. Both methods build a
 * RequestParams, attach an MXHttpCallBack that turns the response into ExternalNetworkPO objects
 * and passes them to mCallBack, and then run the request through MXHttpClientAsync. No cache is
 * written; the current user is only read to supply the has_joined_by filter when listing.
 */
package com.welbefen.kit.internal.core.service;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ExternalNetworkPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.NetworkListType;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WBNetworkService {

    /**
     * Picks the endpoint from the list type and always sends the current identity's id as
     * has_joined_by. Like getAllGroups, it needs a cached current user with a current identity.
     */
    public void getNetworks(NetworkListType type, final WBViewCallBack viewCallBack) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("has_joined_by", String.valueOf(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId())));
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestType(MXMethod.GET);

        // Each of the three listed types maps to its own endpoint: ours, related and mine.
        switch (type) {
            case NETWORK_OURS:
                requestParams.setWbinterface(MXInterface.OUR_NETWORKS);
                break;

            case NETWORK_RELETAVE:
                requestParams.setWbinterface(MXInterface.RELATED_NETWORKS);
                break;

            case NETWORK_MINE:
                requestParams.setWbinterface(MXInterface.MY_NETWORKS);
                break;
        }

        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setParams(params);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {
                // Unlike the group list, the network list response is treated as a top-level array
                // and is converted directly into ExternalNetworkPO objects.
                ArrayList<ExternalNetworkPO> result = (ArrayList<ExternalNetworkPO>) new ExternalNetworkPO().collectionConvert((ArrayList<Object>) returnValue,
                        ExternalNetworkPO.class);
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
        httpClient.execute(requestParams);
    }

    /**
     * isJoin true sends POST and false sends DELETE to the same OPERATE_NETWORKS path with the
     * network id, without form parameters.
     */
    public void joinNetwork(String id, boolean isJoin, WBViewCallBack viewCallBack) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        RequestParams requestParams = new RequestParams();
        if (isJoin) {
            requestParams.setRequestType(MXMethod.POST);
        } else {
            requestParams.setRequestType(MXMethod.DELETE);
        }

        requestParams.setWbinterface(MXInterface.OPERATE_NETWORKS.insertParam(id));
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setParams(params);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {
                HashMap<String, Object> resulstMap = (HashMap<String, Object>) returnValue;
                // The affected network is taken from the "network" entry inside the response's
                // "meta" object.
                JSONObject meta = (JSONObject) resulstMap.get("meta");
                ExternalNetworkPO network_po = (ExternalNetworkPO) new ExternalNetworkPO().mapToBean(meta.get("network"));
                mCallBack.success(network_po);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallBack);

        MXHttpClientAsync httpClient = new MXHttpClientAsync(callBack);
        httpClient.execute(requestParams);
    }
}

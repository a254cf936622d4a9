/*
 * Wraps notification-related server calls: unread counts, approving or rejecting requests,
 * clearing an unread message and registering the device for push. Every method builds a
 * RequestParams with null headers and files, attaches an MXHttpCallBack that forwards to
 * mCallBack, and executes it through MXHttpClientAsync. Only the unread-count call does extra
 * work: it copies the returned counts onto the current user's joined networks before reporting the
 * list.
 */
package com.welbefen.kit.internal.core.service;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBNetworkPO;
import com.welbefen.kit.internal.common.bean.WBUnreadNetworkNotfiPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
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

public class WBNotificationService {

    /**
     * Fetches unread counts for every network and copies them onto the matching joined networks of
     * the cached current user.
     */
    public void getNetworkUnreadCount(final WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setRequestType(MXMethod.GET);
        requestParams.setParams(new ArrayList<NameValuePair>());
        requestParams.setWbinterface(MXInterface.GET_UNREAD_COUNT);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {
                ArrayList<WBUnreadNetworkNotfiPO> result = (ArrayList<WBUnreadNetworkNotfiPO>) new WBUnreadNetworkNotfiPO().collectionConvert(returnValue, WBUnreadNetworkNotfiPO.class);
                // Indexes the results by network id as a string. A duplicated id keeps the later
                // entry, so with ids 5, 5 the second record is the one merged.
                HashMap<String, WBUnreadNetworkNotfiPO> resultHashMap = new HashMap<String, WBUnreadNetworkNotfiPO>();
                for (WBUnreadNetworkNotfiPO po : result) {
                    resultHashMap.put(String.valueOf(po.getId()), po);
                }
                UserAccount account = MXCacheManager.getInstance().getCurrentUser();
                List<WBNetworkPO> joinedNetworks = account.getJoined_networks();
                // Each joined network whose id appears in the response gets four counts
                // overwritten. A joined network missing from the response keeps its previous
                // counts.
                for (WBNetworkPO po : joinedNetworks) {

                    WBUnreadNetworkNotfiPO unreadPO = resultHashMap.get(String.valueOf(po.getId()));
                    if (unreadPO != null) {
                        po.setUnseen_notification_count(unreadPO.getUnseen_notification_count());
                        po.setUnseen_private_messages_count(unreadPO.getUnseen_private_messages_count());
                        po.setPending_requests_count(unreadPO.getPending_requests_count());
                        // The server's following-feed unseen count is stored in the network's
                        // following-feed count field.
                        po.setFollowing_feed_count(unreadPO.getFollowing_feed_unseen_count());
                    }

                }
                // The caller receives the converted list itself, not the id map built above.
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
     * Approves a pending request by POSTing to APPLY_REQUEST with the request id in the path.
     */
    public void applyRequest(int requestId, int messageID, WBViewCallBack viewCallBack) {

        RequestParams requestParams = new RequestParams();
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setRequestType(MXMethod.POST);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // message_id is sent only when positive; 0 or any negative value leaves the form empty.
        if (messageID > 0) {
            params.add(new BasicNameValuePair("message_id", String.valueOf(messageID)));
        }
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.APPLY_REQUEST.insertParam(requestId));
        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {
                mCallBack.success(returnValue);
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
     * Rejects a pending request. It mirrors applyRequest but uses the REJECT_REQUEST endpoint, and
     * message_id is again omitted unless it is positive.
     */
    public void rejectRequest(int requestId, int messageID, WBViewCallBack viewCallBack) {

        RequestParams requestParams = new RequestParams();
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setRequestType(MXMethod.POST);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (messageID > 0) {
            params.add(new BasicNameValuePair("message_id", String.valueOf(messageID)));
        }
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.REJECT_REQUEST.insertParam(requestId));
        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {
                mCallBack.success(returnValue);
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
     * Marks a message as read. Both ids are always sent as decimal strings, even when zero.
     */
    public void clearUnradMessage(int message_id, int feed_id, WBViewCallBack viewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setRequestType(MXMethod.POST);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("message_id", String.valueOf(message_id)));
        params.add(new BasicNameValuePair("feed_id", String.valueOf(feed_id)));
        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.CLEAR_UNREAD_MESSAGE);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {
                mCallBack.success(returnValue);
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
     * Registers the device for notifications by posting all seven device values as form fields,
     * and the raw server response is passed on.
     */
    public void registerCurrentDevice(String device_uuid, String apn_token, String device_sn, String device_os_version, String device_fingerprint,
            String device_name, String client_version, WBViewCallBack viewCallBack) {

        RequestParams requestParams = new RequestParams();
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setRequestType(MXMethod.POST);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The fields are sent in this order, starting with apn_token, not in the order of the
        // method arguments.
        params.add(new BasicNameValuePair("apn_token", apn_token));
        params.add(new BasicNameValuePair("device_uuid", device_uuid));
        params.add(new BasicNameValuePair("device_sn", device_sn));
        params.add(new BasicNameValuePair("device_os_version", device_os_version));
        params.add(new BasicNameValuePair("device_fingerprint", device_fingerprint));
        params.add(new BasicNameValuePair("device_name", device_name));
        params.add(new BasicNameValuePair("client_version", client_version));

        requestParams.setParams(params);
        requestParams.setWbinterface(MXInterface.REGIST_NOTIFICATION);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object returnValue) {
                mCallBack.success(returnValue);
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

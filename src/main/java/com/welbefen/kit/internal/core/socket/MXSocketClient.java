/*
 * Sends one request over the bound push service and arms a 45-second timeout for its reply. The
 * constructor registers the callback in the shared callback host and keeps the returned key.
 * execute builds a JSON envelope that carries that key as ext.rid, hands it to the request
 * publisher, then schedules a timer task that pops the same key. Popping removes the entry. The
 * timeout therefore reaches the callback, as a "TimeOut!" failure on the main thread, only if
 * nothing else has removed the key first.
 */
package com.welbefen.kit.internal.core.socket;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

public class MXSocketClient {

    /**
     * Bound to the main looper so the timeout failure, raised on a Timer thread, is delivered on
     * the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Key of this client's callback in the callback host, also sent as ext.rid so a reply can be
     * matched to it; null when the host refused the callback.
     */
    private String callBackKey;

    public MXSocketClient(MXSocketCallBack callBack){
        this.callBackKey = SocketCallBackHost.getInstance().putCallback(callBack);
    }
    public void execute(RequestParams params) {
        // Without a key nothing is published and no timer is armed, so the callback is never
        // invoked.
        if( this.callBackKey == null || "".equals(this.callBackKey) ) return;
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // popCallback removes the entry, so this path can fire the callback at most once;
                // null means the key was already taken.
                MXSocketCallBack cb = SocketCallBackHost.getInstance().popCallback(callBackKey);
                if( cb != null ){
                    final MXSocketCallBack callBack = cb;
                    final MXError error = new MXError();
                    error.setMessage("TimeOut!");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //UI Thread work here
                            callBack.failure(error);
                        }
                    });
                }
            }
        };
        // The request goes out before the timer starts; if the publisher is not bound, publish
        // drops the message and only the timeout will answer.
        MXSocketRequestPublisher.getInstance()
                .publish(generateRequest(params));
        //45s后若仍未收到响应，则回调超时
        Timer timer = new Timer();
        timer.schedule(timerTask, 45000);
    }

    /**
     * Builds the envelope: method, url (with a query string for GET), an optional header array, a
     * Base64 body for POST and PUT, and ext.rid. For example, GET on /p with a=1 and b="x y" gives
     * url "/p?a=1&b=x%20y".
     */
    private String generateRequest(RequestParams params) {
        JSONObject requestJson = new JSONObject();
        MXMethod requestType = params.getRequestType();
        requestJson.put("method", requestType.getMethod());
        List<NameValuePair> parameter = params.getParams();
        String url = params.getFormatFace();
        String requestUrl = url;
        if (requestType == MXMethod.GET) {
            if (parameter != null) {
                StringBuilder stringBuilder = new StringBuilder(url + "?");
                for (NameValuePair nameValuePair : parameter) {
                    // Values are URL encoded before they are joined; names are joined as they are.
                    stringBuilder.append(nameValuePair.getName()
                            + "=" + Uri.encode(nameValuePair.getValue()) + "&");
                }
                // Removes the trailing '&', so "/p?a=1&b=2&" becomes "/p?a=1&b=2"; with an empty
                // list it removes the '?' and leaves the bare url.
                requestUrl = stringBuilder.deleteCharAt(
                        stringBuilder.length() - 1).toString();
            }
        }
        requestJson.put("url", requestUrl);


        JSONArray headers = null;
        // TreeMap iterates in key order, so the header array lists extra headers sorted by name.
        TreeMap<String, String> extraHeader = params.getHeaders();
        if (extraHeader != null && extraHeader.size() > 0) {
            headers = new JSONArray();
            Set<Map.Entry<String, String>> entrySet = extraHeader.entrySet();
            for (Iterator<Map.Entry<String, String>> iterator = entrySet
                    .iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> entry = iterator
                        .next();
                String name = entry.getKey();
                String value = entry.getValue();
                JSONObject header = new JSONObject();
                header.put("key", name);
                header.put("value", value);
                headers.add(header);
            }
        }
        MXCacheManager cacheManager = MXCacheManager.getInstance();
        // No NETWORK-ID header is added when the url ends with the user-identify path or contains
        // the message-sync path anywhere.
        if (!requestUrl.endsWith(MXInterface.USER_IDENTIFY.getFormatFace())
                && !(requestUrl.indexOf(MXInterface.CONVERSATION_MESSAGE_SYNC
                .getFormatFace()) != -1)) {
            int nid = params.getRequestNetWorkID();
            // -999 means no explicit network id; the current user's identity then supplies one,
            // and with no current user no NETWORK-ID header is added.
            if(nid!= -999 ) {

                if (headers == null) {
                    headers = new JSONArray();
                }
                JSONObject header = new JSONObject();
                header.put("key", "NETWORK-ID");
                header.put("value", String.valueOf(nid));
                headers.add(header);

            }else{
                UserAccount userAccount = cacheManager.getCurrentUser();
                if (userAccount != null) {
                    if (headers == null) {
                        headers = new JSONArray();
                    }
                    JSONObject header = new JSONObject();
                    header.put("key", "NETWORK-ID");
                    header.put("value", String.valueOf(userAccount
                            .getCurrentIdentity().getNetwork_id()));

                    headers.add(header);
                }
            }


        }

        if (headers != null) {
            requestJson.put("header", headers);
        }

        JSONObject body = null;
        // POST and PUT always carry a body, "{}" when there are no params; other methods never do.
        if (requestType == MXMethod.POST || requestType == MXMethod.PUT) {
        	body = new JSONObject();
            if (parameter != null) {
                for (NameValuePair nameValuePair : parameter) {
                    body.put(nameValuePair.getName(),
                            nameValuePair.getValue());
                }
            }
        }
        if( body != null ){
            // NO_WRAP keeps the Base64 text on one line so it sits in a single JSON string value.
            byte[] entityMessage = Base64.encode(body.toJSONString().getBytes(),
                    Base64.DEFAULT | Base64.NO_WRAP);
            requestJson.put("body", new String(entityMessage));
        }
        // The rid lets a response be routed back through the callback host to the callback
        // registered for this client.
        if( this.callBackKey != null && ! "".equals(this.callBackKey) ) {
            //Tag
            JSONObject ext = new JSONObject();
            ext.put("rid", this.callBackKey);
            requestJson.put("ext", ext);
        }
        return requestJson.toJSONString();
    }
}

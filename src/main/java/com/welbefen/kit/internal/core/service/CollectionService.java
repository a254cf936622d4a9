/*
 * Wraps the collection (收藏) endpoints as asynchronous HTTP calls. Each public method fills a
 * RequestParams with a method, body pairs and an MXInterface target. It then wraps the caller's
 * WBViewCallBack in an anonymous MXHttpCallBack and hands both to a new MXHttpClientAsync. The
 * methods share no state. Only the list call reshapes its response: it caches user references and
 * parses items into CollectionObject values before answering the view callback. The add and delete
 * calls pass the raw response through unchanged.
 */
package com.welbefen.kit.internal.core.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.parser.CollectionObjectParser;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CollectionService {

    /**
     * 获取收藏列表
     *
     * @param q         查询条件
     * @param timestamp 时间戳
     * @param callBack
     */
    public void getCollectionList(String q, int timestamp, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        List<NameValuePair> lst = new ArrayList<NameValuePair>();
        // A null or empty query sends no q pair, so no filter reaches the server.
        if (q != null && !"".equals(q)) {
            lst.add(new BasicNameValuePair("q", q));
        }
        // -1 means no paging cursor. For example, getCollectionList(null, -1, cb) sends only
        // limit=20, while ("doc", 1500, cb) sends q=doc, older_than=1500 and limit=20.
        if (timestamp != -1) {
            lst.add(new BasicNameValuePair("older_than", String.valueOf(timestamp)));
        }
        // The page size is fixed at 20 for every request, and callers have no parameter to change
        // it.
        lst.add(new BasicNameValuePair("limit", String.valueOf(20)));
        params.setParams(lst);
        params.setWbinterface(MXInterface.COLLECTION_LIST);
        MXHttpCallBack mxCallBack = new MXHttpCallBack() {
            @Override
            public void success(Object obj) {
                JSONObject jsonMax = (JSONObject) obj;
                // A null body is answered with success(null), not an empty list, so callers must
                // handle both.
                if (jsonMax == null) {
                    mCallBack.success(null);
                    return;
                }
                // User entries among the references are cached through MXCacheEngine before any
                // item is parsed. Entries of other types, and users without an id, are skipped.
                JSONArray jsonReferences = (JSONArray) jsonMax.get("references");
                for (Object objref : jsonReferences) {
                    JSONObject jsonMember = (JSONObject) objref;
                    if ("user".equals(jsonMember.getString("type")) && jsonMember.getString("id") != null) {
                        CachePerson cp = (new CachePerson()).parseJson(jsonMember);
                        MXCacheEngine.getInstance(mContext).saveCachePerson(cp);
                    }
                }
                List<CollectionObject> lstDepartment = new ArrayList<CollectionObject>();
                JSONArray items = jsonMax.getJSONArray("items");
                // A missing or empty items array yields an empty list rather than null.
                if (items == null || items.isEmpty()) {
                    mCallBack.success(lstDepartment);
                    return;
                }
                CollectionObjectParser parser = new CollectionObjectParser();
                for (int i = 0; i < items.size(); i++) {
                    CollectionObject co = parser.parseCollection(items.getJSONObject(i));
                    // Items the parser returns as null are dropped, so the list can be shorter
                    // than the items array.
                    if (co != null)
                        lstDepartment.add(co);
                }
                mCallBack.success(lstDepartment);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The caller's callback is attached before execute starts the request.
        mxCallBack.setViewCallBack(callBack);
        new MXHttpClientAsync(mxCallBack).execute(params);
    }

    /**
     * 新增一条收藏
     *
     * @param messageId 消息ID
     * @param callBack
     */
    public void addCollectionForConversation(int messageId, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // Only the message id is sent, and success passes the raw response object through
        // unchanged.
        list.add(new BasicNameValuePair("message_id", String.valueOf(messageId)));
        params.setParams(list);
        params.setWbinterface(MXInterface.COLLECTION_ADD);
        MXHttpCallBack mxCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object object) {
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxCallBack.setViewCallBack(callBack);
        new MXHttpClientAsync(mxCallBack).execute(params);
    }

    /**
     * 新增一条收藏(沟通圈)
     *
     * @param message_id
     * @param title
     * @param app_url
     * @param callBack
     */
    public void addCollectionForCircle(int message_id, String title, String url, String app_url, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // A message_id of 0 leaves that pair out. title, url and app_url are always added, even
        // when null.
        if (message_id != 0)
            list.add(new BasicNameValuePair("message_id", String.valueOf(message_id)));
        list.add(new BasicNameValuePair("title", title));
        list.add(new BasicNameValuePair("url", url));
        list.add(new BasicNameValuePair("app_url", app_url));
        params.setParams(list);
        params.setWbinterface(MXInterface.COLLECTION_ADD);
        MXHttpCallBack mxCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object object) {
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxCallBack.setViewCallBack(callBack);
        new MXHttpClientAsync(mxCallBack).execute(params);
    }

    /**
     * 新增一条收藏
     *
     * @param sl       ShareLink 实体
     * @param callBack
     */
    public void addCollectionForBrowser(ShareLink sl, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.POST);
        params.setHeaders(null);
        params.setFiles(null);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // sl must be non-null, since each of its getters is read here. All four pairs go to the
        // same COLLECTION_ADD endpoint that the other add methods use.
        list.add(new BasicNameValuePair("title", sl.getTitle()));
        list.add(new BasicNameValuePair("url", sl.getUrl()));
        list.add(new BasicNameValuePair("source_id", sl.getSource_id()));
        list.add(new BasicNameValuePair("source_type", sl.getSource_type()));
        params.setParams(list);
        params.setWbinterface(MXInterface.COLLECTION_ADD);
        MXHttpCallBack mxCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object object) {
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxCallBack.setViewCallBack(callBack);
        new MXHttpClientAsync(mxCallBack).execute(params);
    }

    /**
     * 删除收藏
     *
     * @param collection_id 收藏 ID
     * @param callBack
     */
    public void deleteCollectiion(int collection_id, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.DELETE);
        params.setHeaders(null);
        params.setFiles(null);
        // The collection id travels in the path filled in by insertParam, so the DELETE carries no
        // body pairs.
        params.setParams(null);
        params.setWbinterface(MXInterface.COLLECTION_DELETE.insertParam(collection_id));
        MXHttpCallBack mxCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object object) {
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxCallBack.setViewCallBack(callBack);
        new MXHttpClientAsync(mxCallBack).execute(params);
    }

}

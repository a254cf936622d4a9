/*
 * Builds query parameters for news, discovery, hot-article and topic requests and sends them as
 * GET requests along two request paths. geteNewsRsult, geteDiscoverRsult and getTopicActivityData
 * pass a name/value list and a path to MXInternalService, and relay its outcome to the caller's
 * MXRequestCallBack. getHotArticles and getTopicActivities fill a RequestParams with an
 * MXInterface value, run it on an MXHttpClientAsync, and relay the result through the supplied
 * WBViewCallBack. Optional paging values are sent only when in range, so callers pass -1 or 0 to
 * leave them out.
 */
package com.welbefen.kit.ui.news.Uitls.PreferenceUtils;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.api.internal.MXInternalService;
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

public class NewsHttpUtils {
    /**
     * Relative paths passed unchanged to the request layer; geteNewsRsult falls back to
     * newsHomeUrl and getTopicActivityData always uses topicRequstUrl.
     */
    public static String newsHomeUrl = "/api/v2/news/home";
    public static String requstUrl = "/api/v2/news/newApi";
    public static String topicRequstUrl= "/api/v2/news/newContentList";

    /**
     * Created lazily by getInstance, which keeps the first Context it receives for every later
     * call and ignores contexts passed afterwards.
     */
    private static NewsHttpUtils instance;
    private Context context;
    /**
     * Shared by the three MXInternalService calls only; the RequestParams-based methods set
     * MXMethod.GET themselves.
     */
    private String requstMethod = "GET";

    public NewsHttpUtils(){};

    public NewsHttpUtils(Context context) {
        super();
        this.context = context;
    }

    public static NewsHttpUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NewsHttpUtils(context);
        }
        return instance;
    }

    /**
     * The qid value is chosen in order: groupId, then qid, then the fallback "News". limit is sent
     * only when pageSize > 0 and page only when page >= 0. Example: groupId "", qid "A", pageSize
     * 0, page 0 sends qid=A and page=0 with no limit. An empty url falls back to newsHomeUrl.
     */
    public void geteNewsRsult(String qid,String url,String cate,String orderby,String groupId,int pageSize,int page,final MXRequestCallBack mxRequestCallBack){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (!TextUtils.isEmpty(groupId)){
            params.add(new BasicNameValuePair("qid", groupId));
        }else if (!TextUtils.isEmpty(qid)){
            params.add(new BasicNameValuePair("qid", qid));
        }else{
            params.add(new BasicNameValuePair("qid", "News"));
        }
        if (!TextUtils.isEmpty(cate))
            params.add(new BasicNameValuePair("cate", cate));

        if (pageSize>0)
            params.add(new BasicNameValuePair("limit",String.valueOf(pageSize)));
        if (page>=0)
            params.add(new BasicNameValuePair("page",String.valueOf(page)));
        if (!TextUtils.isEmpty(orderby)) {
            params.add(new BasicNameValuePair("q", orderby));
        }
        if (TextUtils.isEmpty(url)){
            url = newsHomeUrl;
        }
         // The wrapper, built with the stored context, forwards success and failure unchanged to
         // the caller's callback.
         MXInternalService.getInstance(context).invokeRequest(requstMethod, url, params,null,null,new MXRequestCallBack(context){
             @Override
             public void onSuccess(String response) {
                 mxRequestCallBack.onSuccess(response);
             }
             @Override
             public void onFailure(MXError error) {
                 mxRequestCallBack.onFailure(error);
             }
        });
    }

    /**
     * Uses the same paging rules as geteNewsRsult, but qid falls back to "Discover", and url is
     * passed on without a default, so the caller must supply it.
     */
    public void geteDiscoverRsult(String qid,String url,String cate,String orderby,int pageSize,int page,final MXRequestCallBack mxRequestCallBack){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (!TextUtils.isEmpty(qid))
            params.add(new BasicNameValuePair("qid",qid));
        else
            params.add(new BasicNameValuePair("qid", "Discover"));

        if (pageSize>0)
            params.add(new BasicNameValuePair("limit",String.valueOf(pageSize)));
        if (page>=0)
            params.add(new BasicNameValuePair("page",String.valueOf(page)));
        if (!TextUtils.isEmpty(orderby))
            params.add(new BasicNameValuePair("q", orderby));

        MXInternalService.getInstance(context).invokeRequest(requstMethod, url, params,null,null,new MXRequestCallBack(context){
            @Override
            public void onSuccess(String response) {
                mxRequestCallBack.onSuccess(response);
            }
            @Override
            public void onFailure(MXError error) {
                mxRequestCallBack.onFailure(error);
            }
        });
    }

    /**
     * Unlike the other requests, page and size are always sent, including zero or negative values.
     * The endpoint is chosen by MXInterface.HOT_ARTICLES rather than by a path.
     */
    public void getHotArticles(int page,int pageSize,final WBViewCallBack wbViewCallBack){
        RequestParams requestParams = new RequestParams();
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setRequestType(MXMethod.GET);
        requestParams.setWbinterface(MXInterface.HOT_ARTICLES);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("page",String.valueOf(page)));
        params.add(new BasicNameValuePair("size",String.valueOf(pageSize)));
        requestParams.setParams(params);

        // mCallBack is a member inherited from MXHttpCallBack and is not declared here; the view
        // callback is attached on the following step, before execute runs the request.
        MXHttpCallBack mxHttpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object obj) {
                mCallBack.success(obj);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxHttpCallBack.setViewCallBack(wbViewCallBack);
        MXHttpClientAsync httpClientAsync = new MXHttpClientAsync(mxHttpCallBack);
        httpClientAsync.execute(requestParams);
    }

    /**
     * channelId is always sent. size is sent only when pageSize > 0 and page only when page >= 0,
     * and the request goes to topicRequstUrl.
     */
    public void getTopicActivityData(int channelId,int pageSize,int page,final MXRequestCallBack requestCallBack){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("channelId",String.valueOf(channelId)));
        if (pageSize>0)
            params.add(new BasicNameValuePair("size",String.valueOf(pageSize)));
        if (page>=0)
            params.add(new BasicNameValuePair("page",String.valueOf(page)));
        MXInternalService.getInstance(context).invokeRequest(requstMethod, topicRequstUrl, params,null,null,new MXRequestCallBack(context){
            @Override
            public void onSuccess(String response) {
                requestCallBack.onSuccess(response);
            }

            @Override
            public void onFailure(MXError error) {
                requestCallBack.onFailure(error);
            }
        });
    }

    /**
     * Sends no query parameters; the request is selected by MXInterface.TOPIC_ACTIVITIES alone.
     */
    public void getTopicActivities(final WBViewCallBack wbViewCallBack) {
        RequestParams requestParams = new RequestParams();
        requestParams.setHeaders(null);
        requestParams.setFiles(null);
        requestParams.setRequestType(MXMethod.GET);
        requestParams.setWbinterface(MXInterface.TOPIC_ACTIVITIES);

        requestParams.setParams(null);

        MXHttpCallBack mxHttpCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object obj) {
                mCallBack.success(obj);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxHttpCallBack.setViewCallBack(wbViewCallBack);
        MXHttpClientAsync httpClientAsync = new MXHttpClientAsync(mxHttpCallBack);
        httpClientAsync.execute(requestParams);
    }

}

/*
 * Wraps the backlog (memo/task) HTTP endpoints for calendar marks, listing, detail, create,
 * update, delete, completion, categories and badges. Each public method follows the same path: it
 * builds a RequestParams with an HTTP method, an MXInterface endpoint and, where needed, a list of
 * name-value parameters. It then creates an anonymous MXHttpCallBack that turns the fastjson
 * response into beans, attaches the caller's WBViewCallBack and runs MXHttpClientAsync. Task
 * objects from the list, detail, add and update responses all go through parseTask. Errors pass
 * through unchanged as MXError to the view callback's failure method.
 */
package com.welbefen.kit.internal.backlog.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.backlog.bean.BackLogBadgeBean;
import com.welbefen.kit.internal.backlog.bean.BackLogBean;
import com.welbefen.kit.internal.backlog.bean.BackLogCategory;
import com.welbefen.kit.internal.backlog.bean.BackLogPermission;
import com.welbefen.kit.internal.backlog.bean.BackLogTask;
import com.welbefen.kit.internal.backlog.bean.SimpleBackLogCategory;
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

/**
 * Holds no instance fields: each call builds its own request, parameter list and handler, so
 * nothing carries over from one request to the next.
 */
public class BackLogService {

    public static boolean NEED_REFRESH;
    /**
     * 获取日历标记
     *
     * @param year
     * @param month
     * @param callBack
     */
    public void queryCalendarStatus(String year,String month,final WBViewCallBack callBack){

        RequestParams requestParams = new RequestParams();

        requestParams.setHeaders(null);
        requestParams.setRequestType(MXMethod.GET);
        // Year and month are inserted into the QUERY_DATE_STATUS endpoint itself rather than sent
        // as query parameters, which is why this request sets no parameter list.
        MXInterface url = MXInterface.QUERY_DATE_STATUS.insertParam(year, month);
        requestParams.setWbinterface(url);
        MXHttpCallBack mxCallback = new MXHttpCallBack() {
            @Override
            public void success(Object response) {
                // A null response is reported as a success with a null result, not as a failure,
                // so view callbacks must be ready to receive null here.
                if(response == null){
                    mCallBack.success(null);
                    return;
                }
                List<String> newMsg = new ArrayList<String>();
                JSONObject obj = (JSONObject) response;
                // Each element of the data array is read with getString, giving a list of strings
                // in server order; no date parsing is done on them.
                JSONArray array = obj.getJSONArray("data");
                for (int i = 0; i < array.size(); i++) {
                    newMsg.add(array.getString(i));
                }

                mCallBack.success(newMsg);
            }

            @Override
            public void failure(MXError e) {
                mCallBack.failure(e);
            }
        };

        // The view callback is attached before execute, so the handler already has somewhere to
        // forward results when the asynchronous response comes back.
        mxCallback.setViewCallBack(callBack);
        MXHttpClientAsync mxHttpClientAsync = new MXHttpClientAsync(mxCallback);
        mxHttpClientAsync.execute(requestParams);
    }

    /**
     * 获取某天的备忘录列表
     *
     * @param categoryId 分类ID
     * @param completed 状态
     * @param date 指定日期 格式：yyyy-MM-dd
     * @param userId 指定用户ID
     * @param page 指定返回条目的第几页
     * @param column 表示每页多少行数
     * @param key 查询的关键字
     * @param callBack
     */
    public void queryBackLogList(String categoryId,Boolean completed,String date,String userId,int page,int column,String key,final WBViewCallBack callBack){

        RequestParams requestParams = new RequestParams();

        requestParams.setHeaders(null);
        requestParams.setRequestType(MXMethod.GET);
        MXInterface url = MXInterface.QUERY_BACKLOG_LIST;
        requestParams.setWbinterface(url);

        // Only filters with a value are sent: a null or empty string, a null completed flag, or a
        // page or column of zero or less leaves that parameter out. Example: completed true, page
        // 2, column 20 and every string empty sends completed=1, page=2 and limit=20.
        List<NameValuePair> parmas = new ArrayList<NameValuePair>();
        if(!TextUtils.isEmpty(categoryId)){
            parmas.add(new BasicNameValuePair("categoryId",categoryId));
        }

        // Boolean rather than boolean lets null mean "no completion filter"; true is sent as 1 and
        // false as 0.
        if(completed!=null){
            if(completed){
                parmas.add(new BasicNameValuePair("completed",String.valueOf(1)));
            }else{
                parmas.add(new BasicNameValuePair("completed",String.valueOf(0)));
            }
        }


        if(!TextUtils.isEmpty(date)){
            parmas.add(new BasicNameValuePair("date",date));
        }

        if(!TextUtils.isEmpty(userId)) {
            parmas.add(new BasicNameValuePair("userId",userId));
        }

        if(page>0){
            parmas.add(new BasicNameValuePair("page",String.valueOf(page)));
        }

        // The page size from column goes out under the name limit.
        if(column>0){
            parmas.add(new BasicNameValuePair("limit",String.valueOf(column)));
        }

        if(!TextUtils.isEmpty(key)){
            parmas.add(new BasicNameValuePair("key",key));
        }
        requestParams.setParams(parmas);


        MXHttpCallBack mxCallback = new MXHttpCallBack() {
            @Override
            public void success(Object response) {
                // A null response and a response without a data object both end in success(null)
                // rather than a BackLogBean.
                if(response == null){
                    mCallBack.success(null);
                    return;
                }
                JSONObject responseJson = (JSONObject) response;
                JSONObject data = responseJson.getJSONObject("data");
                if(data == null){
                    mCallBack.success(null);
                    return;
                }
                JSONArray categoiresArray = data.getJSONArray("categories");
                JSONArray tasksArray = data.getJSONArray("tasks");

                List<BackLogCategory> categories = new ArrayList<BackLogCategory>();
                List<BackLogTask> tasks = new ArrayList<BackLogTask>();

                // A missing categories or tasks array leaves the matching list empty rather than
                // null, so the bean always carries both lists.
                if(categoiresArray!=null) {
                    for(int i=0;i<categoiresArray.size();i++){
                        JSONObject object = categoiresArray.getJSONObject(i);
                        BackLogCategory category = new BackLogCategory();
                        // With fastjson, getIntValue and getLongValue give 0 for a missing key,
                        // while getString and getBoolean give null, so absent numeric fields
                        // become 0 and absent text becomes null.
                        category.setBelongCategoryId(object.getIntValue("belongCategoryId"));
                        category.setCode(object.getString("code"));
                        category.setCreateAt(object.getLongValue("createAt"));
                        category.setDefault(object.getBoolean("isDefault"));
                        category.setDeleted(object.getIntValue("deleted"));
                        category.setId(object.getLongValue("id"));
                        category.setDisplayOrder(object.getIntValue("displayOrder"));
                        category.setName(object.getString("name"));
                        category.setUpdateAt(object.getLongValue("updateAt"));
                        categories.add(category);
                    }
                }

                if(tasksArray!=null) {
                    for(int i=0;i<tasksArray.size();i++){
                        JSONObject object = tasksArray.getJSONObject(i);
                        // Each task goes through parseTask, the same mapping the detail, add and
                        // update handlers use, so a change there affects all four.
                        tasks.add(parseTask(object));
                    }
                }

                // Permission is read from the top level of the response, beside data, not from
                // inside the data object.
                JSONObject permission = responseJson.getJSONObject("permission");
                BackLogPermission backLogPermission = new BackLogPermission();
                backLogPermission.setPublicity(permission.getBoolean("publicity"));
                backLogPermission.setRead(permission.getBoolean("read"));
                backLogPermission.setWrite(permission.getBoolean("write"));

                // The result combines permission, categories and tasks; queryBackLogDetail returns
                // the same BackLogBean shape, so one view can handle both.
                BackLogBean backLogBean = new BackLogBean();
                backLogBean.setPermission(backLogPermission);
                backLogBean.setCategories(categories);
                backLogBean.setTasks(tasks);

                mCallBack.success(backLogBean);
            }

            @Override
            public void failure(MXError e) {
                mCallBack.failure(e);
            }
        };

        mxCallback.setViewCallBack(callBack);
        MXHttpClientAsync mxHttpClientAsync = new MXHttpClientAsync(mxCallback);
        mxHttpClientAsync.execute(requestParams);
    }

    /**
     * Overload without a search keyword: it passes null as key, which the isEmpty check leaves out
     * of the query.
     */
    public void queryBackLogList(String categoryId,Boolean completed,String date,String userId,int page,int column,final WBViewCallBack callBack){
        queryBackLogList(categoryId,completed,date,userId,page,column,null,callBack);
    }

    /**
     * 查询备忘详情
     *
     * @param backlogId	事务ID
     * @param callBack
     */
    public void queryBackLogDetail(String backlogId, final WBViewCallBack callBack){

        RequestParams requestParams = new RequestParams();

        requestParams.setHeaders(null);
        requestParams.setRequestType(MXMethod.GET);
        // The backlog ID is inserted into the endpoint path; no query parameters are sent.
        MXInterface url = MXInterface.QUERY_BACKLOG_DETAIL.insertParam(backlogId);
        requestParams.setWbinterface(url);

        MXHttpCallBack mxCallback = new MXHttpCallBack() {
            @Override
            public void success(Object response) {
                if(response == null){
                    mCallBack.success(null);
                    return;
                }
                JSONObject responseJson = (JSONObject) response;
                JSONObject data = responseJson.getJSONObject("data");

                if(data == null){
                    mCallBack.success(null);
                    return;
                }
                JSONArray categoiresArray = data.getJSONArray("categories");
                // Detail returns a single task object rather than an array.
                JSONObject taskObject = data.getJSONObject("task");

                List<BackLogCategory> categories = new ArrayList<BackLogCategory>();
                List<BackLogTask> tasks = new ArrayList<BackLogTask>();

                if(categoiresArray!=null) {
                    for(int i=0;i<categoiresArray.size();i++){
                    JSONObject object = categoiresArray.getJSONObject(i);
                    BackLogCategory category = new BackLogCategory();
                    category.setBelongCategoryId(object.getIntValue("belongCategoryId"));
                        category.setCode(object.getString("code"));
                        category.setCreateAt(object.getLongValue("createAt"));
                        category.setDefault(object.getBoolean("isDefault"));
                        category.setDeleted(object.getIntValue("deleted"));
                        category.setId(object.getIntValue("id"));
                        category.setDisplayOrder(object.getIntValue("displayOrder"));
                        category.setName(object.getString("name"));
                        category.setUpdateAt(object.getLongValue("updateAt"));
                        categories.add(category);
                    }
                }

                // The single task is wrapped in a list so callers read detail and list results the
                // same way; without a task object the list stays empty.
                if(taskObject!=null) {
                        tasks.add(parseTask(taskObject));
                }

                // As in the list handler, permission comes from the top level of the response,
                // beside data.
                JSONObject permission = responseJson.getJSONObject("permission");
                BackLogPermission backLogPermission = new BackLogPermission();
                backLogPermission.setPublicity(permission.getBoolean("publicity"));
                backLogPermission.setRead(permission.getBoolean("read"));
                backLogPermission.setWrite(permission.getBoolean("write"));

                BackLogBean backLogBean = new BackLogBean();
                backLogBean.setPermission(backLogPermission);
                backLogBean.setCategories(categories);
                backLogBean.setTasks(tasks);

                mCallBack.success(backLogBean);
            }

            @Override
            public void failure(MXError e) {
                mCallBack.failure(e);
            }
        };

        mxCallback.setViewCallBack(callBack);
        MXHttpClientAsync mxHttpClientAsync = new MXHttpClientAsync(mxCallback);
        mxHttpClientAsync.execute(requestParams);
    }

    /**
     * 新建备忘
     *
     * @param title 名称
     * @param startAt 格式：yyyy-MM-dd
     * @param endAt 格式：yyyy-MM-dd
     * @param remindTime 格式：yyyy-MM-dd HH:mm
     * @param remark
     * @param userId 指定事务的执行人
     * @param isPublic 0：私密， 1：公开
     * @param callBack
     */
    public void addBackLog(String title,String startAt,String endAt,String remindTime,String remark,String userId,Boolean isPublic,final WBViewCallBack callBack){

        RequestParams requestParams = new RequestParams();

        requestParams.setHeaders(null);
        requestParams.setRequestType(MXMethod.POST);
        MXInterface url = MXInterface.ADD_BACKLOG;
        requestParams.setWbinterface(url);

        List<NameValuePair> parmas = new ArrayList<NameValuePair>();

        // title and startAt are always added, even when null or empty, while endAt, remindTime,
        // remark and userId are added only when non-empty.
        parmas.add(new BasicNameValuePair("title",title));
        parmas.add(new BasicNameValuePair("startAt",startAt));
        if(!TextUtils.isEmpty(endAt)) {
            parmas.add(new BasicNameValuePair("endAt",endAt));
        }
        if(!TextUtils.isEmpty(remindTime)) {
            parmas.add(new BasicNameValuePair("remindTime",remindTime));
        }
        if(!TextUtils.isEmpty(remark)) {
            parmas.add(new BasicNameValuePair("remark",remark));
        }

        // isPublic follows the documented 0/1 scheme: true sends 1 (public), false sends 0
        // (private), and null leaves the field out.
        if(isPublic!=null){
            if(isPublic) {
                parmas.add(new BasicNameValuePair("isPublic",String.valueOf(1)));
            }else{
                parmas.add(new BasicNameValuePair("isPublic",String.valueOf(0)));
            }
        }

        if(!TextUtils.isEmpty(userId)) {
            parmas.add(new BasicNameValuePair("userId",userId));
        }

        requestParams.setParams(parmas);


        MXHttpCallBack mxCallback = new MXHttpCallBack() {
            @Override
            public void success(Object response) {
                if(response == null){
                    mCallBack.success(null);
                    return;
                }
                JSONObject responseJson = (JSONObject) response;
                // The created task is read from data.task and mapped by parseTask; this handler
                // passes a single BackLogTask on, not a BackLogBean.
                JSONObject data = responseJson.getJSONObject("data");

                JSONObject taskJson = data.getJSONObject("task");
                BackLogTask task = parseTask(taskJson);
                mCallBack.success(task);
            }

            @Override
            public void failure(MXError e) {
                mCallBack.failure(e);
            }
        };

        mxCallback.setViewCallBack(callBack);
        MXHttpClientAsync mxHttpClientAsync = new MXHttpClientAsync(mxCallback);
        mxHttpClientAsync.execute(requestParams);

    }

    /**
     * 修改备忘录
     *
     * @param backlogId  备忘ID
     * @param title 名称
     * @param startAt 格式：yyyy-MM-dd
     * @param endAt 格式：yyyy-MM-dd
     * @param remindTime 格式：yyyy-MM-dd HH:mm
     * @param remark
     * @param userId 指定事务的执行人
     * @param isPublic 0：私密， 1：公开
     * @param callBack
     */
    public void updateBackLog(String backlogId,String title,String startAt,String endAt,String remindTime,String remark,String userId,Boolean isPublic,final WBViewCallBack callBack) {
        RequestParams requestParams = new RequestParams();

        requestParams.setHeaders(null);
        requestParams.setRequestType(MXMethod.PUT);
        // The ID goes into the endpoint path for the PUT and is also sent in the body as id.
        MXInterface url = MXInterface.UPDATE_BACKLOG.insertParam(backlogId);
        requestParams.setWbinterface(url);

        List<NameValuePair> parmas = new ArrayList<NameValuePair>();
        parmas.add(new BasicNameValuePair("id",backlogId));
        // As with addBackLog, title and startAt are always sent and the remaining text fields only
        // when non-empty.
        parmas.add(new BasicNameValuePair("title",title));
        parmas.add(new BasicNameValuePair("startAt",startAt));
        if(!TextUtils.isEmpty(endAt)) {
            parmas.add(new BasicNameValuePair("endAt",endAt));
        }
        if(!TextUtils.isEmpty(remindTime)) {
            parmas.add(new BasicNameValuePair("remindTime",remindTime));
        }
        if(!TextUtils.isEmpty(remark)) {
            parmas.add(new BasicNameValuePair("remark",remark));
        }
        if(!TextUtils.isEmpty(userId)) {
            parmas.add(new BasicNameValuePair("userId",userId));
        }

        // Same 0/1 encoding as addBackLog; null leaves the public flag unchanged on the server
        // side by not sending it.
        if(isPublic!=null){
            if(isPublic) {
                parmas.add(new BasicNameValuePair("isPublic",String.valueOf(1)));
            }else{
                parmas.add(new BasicNameValuePair("isPublic",String.valueOf(0)));
            }
        }


        requestParams.setParams(parmas);


        MXHttpCallBack mxCallback = new MXHttpCallBack() {
            @Override
            public void success(Object response) {
                if(response == null){
                    mCallBack.success(null);
                    return;
                }
                JSONObject responseJson = (JSONObject) response;
                JSONObject data = responseJson.getJSONObject("data");

                // The updated task is read from data.task and returned as a single BackLogTask, in
                // the same way as in addBackLog.
                JSONObject taskJson = data.getJSONObject("task");
                BackLogTask task = parseTask(taskJson);
                mCallBack.success(task);
            }

            @Override
            public void failure(MXError e) {
                mCallBack.failure(e);
            }
        };

        mxCallback.setViewCallBack(callBack);
        MXHttpClientAsync mxHttpClientAsync = new MXHttpClientAsync(mxCallback);
        mxHttpClientAsync.execute(requestParams);

    }

    /**
     * 删除备忘
     *
     * @param backlogId	事务ID
     * @param callBack
     */
    public void deleteBackLog(String backlogId,final WBViewCallBack callBack) {
        RequestParams requestParams = new RequestParams();

        requestParams.setHeaders(null);
        requestParams.setRequestType(MXMethod.DELETE);
        // Only the ID in the path selects what is deleted; the request carries no parameters.
        MXInterface url = MXInterface.DELETE_BACKLOG.insertParam(backlogId);
        requestParams.setWbinterface(url);

        MXHttpCallBack mxCallback = new MXHttpCallBack() {
            @Override
            public void success(Object response) {
                // The raw response is passed on unparsed and may be null.
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError e) {
                mCallBack.failure(e);
            }
        };

        mxCallback.setViewCallBack(callBack);
        MXHttpClientAsync mxHttpClientAsync = new MXHttpClientAsync(mxCallback);
        mxHttpClientAsync.execute(requestParams);

    }

    /**
     * 备忘标签
     *
     * @param backlogId	事务ID
     * @param completed 新的状态 0：未完成， 1：已完成
     * @param callBack
     */
    public void signBackLog(String backlogId,boolean completed,final WBViewCallBack callBack) {
        RequestParams requestParams = new RequestParams();

        requestParams.setHeaders(null);
        requestParams.setRequestType(MXMethod.PUT);
        // Completion is changed through the COMPLETE_BACKLOG endpoint, with the backlog ID in the
        // path.
        MXInterface url = MXInterface.COMPLETE_BACKLOG.insertParam(backlogId);
        requestParams.setWbinterface(url);

        List<NameValuePair> parmas = new ArrayList<NameValuePair>();
        // The flag is sent as status, 1 for completed and 0 for not completed; because it is a
        // primitive boolean, it is always sent, unlike the optional completed filter in
        // queryBackLogList.
        if(completed) {
            parmas.add(new BasicNameValuePair("status", String.valueOf(1)));
        }else{
            parmas.add(new BasicNameValuePair("status", String.valueOf(0)));
        }

        requestParams.setParams(parmas);


        MXHttpCallBack mxCallback = new MXHttpCallBack() {
            @Override
            public void success(Object response) {
                // As with delete, the response is forwarded as received, without any parsing.
                mCallBack.success(response);
            }

            @Override
            public void failure(MXError e) {
                mCallBack.failure(e);
            }
        };

        mxCallback.setViewCallBack(callBack);
        MXHttpClientAsync mxHttpClientAsync = new MXHttpClientAsync(mxCallback);
        mxHttpClientAsync.execute(requestParams);

    }

    /**
     * 获取分类列表
     *
     * @param callBack
     */
    public void queryBackLogCategory(final WBViewCallBack callBack) {
        RequestParams requestParams = new RequestParams();

        requestParams.setHeaders(null);
        requestParams.setRequestType(MXMethod.GET);
        // Requests the category list with no parameters.
        MXInterface url = MXInterface.QUERY_BACKLOG_CATEGORY;
        requestParams.setWbinterface(url);

        MXHttpCallBack mxCallback = new MXHttpCallBack() {
            @Override
            public void success(Object response) {


            }

            @Override
            public void failure(MXError e) {
                mCallBack.failure(e);
            }
        };

        mxCallback.setViewCallBack(callBack);
        MXHttpClientAsync mxHttpClientAsync = new MXHttpClientAsync(mxCallback);
        mxHttpClientAsync.execute(requestParams);
    }

    /**
     * 运营数据获取
     * @param callBack
     */
    public void queryBacklogBadge(final WBViewCallBack callBack) {
        RequestParams requestParams = new RequestParams();

        requestParams.setHeaders(null);
        requestParams.setRequestType(MXMethod.GET);
        // Requests badge data with no parameters.
        MXInterface url = MXInterface.QUERY_BACKLOG_BADGE;
        requestParams.setWbinterface(url);

        MXHttpCallBack mxCallback = new MXHttpCallBack() {
            @Override
            public void success(Object response) {
                if(response == null){
                    mCallBack.success(null);
                    return;
                }
                JSONObject responseJson = (JSONObject) response;
                // Here data is an array of badge entries, not an object; each entry gives appId,
                // name and sign as strings and a badge count that is 0 when the key is missing.
                JSONArray data = responseJson.getJSONArray("data");
                if(data!=null){
                    List<BackLogBadgeBean> result = new ArrayList<BackLogBadgeBean>();
                    for(int i=0;i<data.size();i++){
                        JSONObject obj = data.getJSONObject(i);
                        BackLogBadgeBean badgeBean = new BackLogBadgeBean();
                        badgeBean.setAppId(obj.getString("appId"));
                        badgeBean.setName(obj.getString("name"));
                        badgeBean.setSign(obj.getString("sign"));
                        badgeBean.setBadge(obj.getIntValue("badge"));
                        result.add(badgeBean);
                    }
                    // An empty data array gives an empty list; a missing array, like a null
                    // response, gives success(null).
                    mCallBack.success(result);
                }else {
                    mCallBack.success(null);
                }
            }

            @Override
            public void failure(MXError e) {
                mCallBack.failure(e);
            }
        };

        mxCallback.setViewCallBack(callBack);
        MXHttpClientAsync mxHttpClientAsync = new MXHttpClientAsync(mxCallback);
        mxHttpClientAsync.execute(requestParams);
    }

    /**
     * Maps one task JSON object to a BackLogTask. Numeric fields become 0 when their key is
     * missing, while strings and booleans become null. The list and detail handlers check for a
     * null object before calling it.
     */
    BackLogTask parseTask(JSONObject taskObject) {
        BackLogTask backLogTask  = new BackLogTask();
        backLogTask.setCompleted(taskObject.getBoolean("completed"));
        // createAt, endAt, startAt and updateAt are read as long values; no date string is parsed
        // here, unlike the yyyy-MM-dd text that addBackLog and updateBackLog send.
        backLogTask.setCreateAt(taskObject.getLongValue("createAt"));
        backLogTask.setCreateUserId(taskObject.getIntValue("createUserId"));
        backLogTask.setEndAt(taskObject.getLongValue("endAt"));
        backLogTask.setId(taskObject.getIntValue("id"));
        // The response key is public, while the add and update requests send the same setting as
        // isPublic.
        backLogTask.setPublic(taskObject.getBoolean("public"));
        backLogTask.setRemark(taskObject.getString("remark"));
        backLogTask.setStartAt(taskObject.getLongValue("startAt"));
        backLogTask.setType(taskObject.getIntValue("type"));
        backLogTask.setUrl(taskObject.getString("url"));
        backLogTask.setSource(taskObject.getString("source"));
        backLogTask.setTitle(taskObject.getString("title"));
        backLogTask.setUpdateAt(taskObject.getLongValue("updateAt"));
        backLogTask.setUserId(taskObject.getIntValue("userId"));

        // In responses remindTime is an array, although requests send one formatted string. Each
        // element is read with getLongValue; when the key is absent, setRemindTimes is never
        // called.
        JSONArray remindTimes = taskObject.getJSONArray("remindTime");
        if(remindTimes!=null){
            List<Long> longs = new ArrayList<Long>();
            for(int j=0;j<remindTimes.size();j++) {
                longs.add(remindTimes.getLongValue(j));
            }
            backLogTask.setRemindTimes(longs);
        }

        // Each entry links this task to a category through categoryId, gtaskId and its own id, all
        // 0 when missing. When the array is absent, setCategories is never called.
        JSONArray categoriesArray = taskObject.getJSONArray("categories");
        if(categoriesArray!=null){
            List<SimpleBackLogCategory> simpleCategoires = new ArrayList<SimpleBackLogCategory>();
            for(int j=0;j<categoriesArray.size();j++) {
                JSONObject category = categoriesArray.getJSONObject(j);
                SimpleBackLogCategory simpleBackLogCategory = new SimpleBackLogCategory();
                simpleBackLogCategory.setCategoryId(category.getIntValue("categoryId"));
                simpleBackLogCategory.setGtaskId(category.getIntValue("gtaskId"));
                simpleBackLogCategory.setId(category.getIntValue("id"));
                simpleCategoires.add(simpleBackLogCategory);
            }
            backLogTask.setCategories(simpleCategoires);
        }
        return backLogTask;
    }

}

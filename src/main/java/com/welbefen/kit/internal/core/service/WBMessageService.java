/*
 * Sends the circle feature's server requests for feed messages, replies, likes, tasks, votes,
 * events, topics, search, error reports and attachment uploads. Most methods follow the same
 * steps. They fill a fresh RequestParams with an HTTP method, an MXInterface endpoint and form
 * pairs. They wrap the caller's WBViewCallBack in an anonymous MXHttpCallBack that turns the
 * response into beans through CircleMessageParser, mapToBean or collectionConvert. They then run a
 * new MXHttpClientAsync, so results reach the caller later through success or failure. Attachment
 * strings such as "uploaded_file:42" produced by the upload methods are what the create methods
 * send as attached[] values. The only state kept between calls is the uploader that stopUpload
 * acts on.
 */
package com.welbefen.kit.internal.core.service;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.circle.plugin.TASKCOMPLETYPE;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.circle.CircleSearchResult;
import com.welbefen.kit.internal.common.bean.circle.ErrorReasonPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBNewTaskItemPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBVoteAttachmentPO;
import com.welbefen.kit.internal.common.parser.CircleMessageParser;
import com.welbefen.kit.internal.common.parser.CircleSearchMessageParser;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Apart from the uploader field, every method builds its own params, callback and client objects
 * as locals. Several ordinary requests can therefore be in flight from one instance without
 * sharing data.
 */
public class WBMessageService {

    /**
     * 附件上传Service
     */
    private HttpFileUploader fileUploader;

    /**
     * 获取动态消息列表
     *
     * @param isconversionTopic    是否为公共主题频道的主题列表
     * @param type                 获取消息的类型
     * @param groupID              动态所属于的组ID
     * @param userID               用户ID（查询话题时为话题ID）
     * @param dynamic              回复某条动态的动态ID
     * @param moreCount            当moreCount>0时，作为older_than参数，用于读取历史数据
     * @param newCount             当newCount>0时，作为newer_than参数，用于读取最新数据
     * @param last_modified_at     最新回复之前最新修改时间（最新时间）
     * @param lastReplyIds         最新回复的ID
     * @param limit                指定查询条数
     * @param isDelByForeground    为false时请求全部回复
     */
    public void getMessageList(boolean isconversionTopic, MessageQueryType type, int groupID,
                               int userID, int dynamic, int moreCount, int newCount, String last_modified_at,
                               String lastReplyIds, int limit, boolean isDelByForeground, WBViewCallBack mCallBack) {
        // Values are stored as Objects and later turned into strings with toString in
        // get_Message_List, so a null value would fail there. This method only puts ints and
        // strings it has checked for null and emptiness.
        HashMap<String, Object> params = new HashMap<String, Object>();
        // This flag becomes true only when newCount is positive. It is handed unchanged to
        // CircleMessageParser.parseMessageList as its last argument.
        boolean moreloadOrmorereply = false;
        // Older-page case: moreCount=120, newCount=0, limit=20 yields older_than=120, limit=20,
        // threaded=extended, with the flag left false.
        if (moreCount > 0) {
            params.put("older_than", moreCount);
        }
        // Newer-page case: newCount=130 with last_modified_at "" and lastReplyIds "5,6" yields
        // newer_than=130 and last_reply_ids=5,6, and the empty timestamp is skipped. If moreCount
        // and newCount are both positive, older_than and newer_than are both sent.
        if(newCount > 0) {
            moreloadOrmorereply = true;
            params.put("newer_than", newCount);
            // The last_modified_at and last_reply_ids values are only considered inside the newer
            // branch. When newCount is 0, they are ignored even when non-empty.
            if(last_modified_at != null && !"".equals(last_modified_at)) {
                params.put("last_modified_at", last_modified_at);
            }
            if(lastReplyIds != null && !"".equals(lastReplyIds)) {
                params.put("last_reply_ids", lastReplyIds);
            }
        }
        // The limit is sent as given, with no range check, so 0 or a negative number reaches the
        // server unchanged. threaded=extended is always requested for feed lists.
        params.put("limit", limit);
        params.put("threaded", "extended");
        // The HashMap gives no fixed key order, so the order of the form pairs in the request can
        // differ between calls.
        get_Message_List(isconversionTopic, type, groupID, userID, dynamic,
                params, moreloadOrmorereply, isDelByForeground, mCallBack);
    }

    /**
     * 获取某条动态的所有回复消息
     *
     * @param dynamicID             　某条动态的ID
     * @param moreCount             当moreCount>0时，作为older_than参数，用于读取历史数据
     * @param isDelByForeground     为false时请求全部回复
     */
    public void getReplyList(int dynamicID, int moreCount, boolean isDelByForeground,
                             WBViewCallBack mCallBack) {
        // Reply paging uses only older_than, so the parser flag here always stays false.
        HashMap<String, Object> params = new HashMap<String, Object>();
        boolean moreloadOrmorereply = false;
        if (moreCount > 0) {
            params.put("older_than", moreCount);
        }
        // The reply page size is fixed at 5 and not taken from the caller.
        params.put("limit", 5);
        // The -1 group and user ids are placeholders that the REPLYLIST branch of get_Message_List
        // never reads. That branch builds its path from dynamicID alone.
        get_Message_List(false, MessageQueryType.MESSAGE_QUERY_TYPE_REPLYLIST, -1, -1, dynamicID,
                params, moreloadOrmorereply, isDelByForeground, mCallBack);
    }

    /**
     * Loads one message thread by id with a GET request. The first parsed message, or null, is
     * delivered as the single result object, not as a list.
     */
    public void loadMessage(int msg_id, boolean isGroupActivity, boolean all_reply,
                            final WBViewCallBack mCallBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);

        // 1. set interface
        params.setWbinterface(MXInterface.LOAD_MESSAGE_THREAD.insertParam(msg_id));

        // 2. set params
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        // threaded=extended is always sent, as in the feed list requests.
        paramList.add(new BasicNameValuePair("threaded", "extended"));
        // Adds staging=group_activity only for group activity threads.
        if (isGroupActivity)
            paramList.add(new BasicNameValuePair("staging", "group_activity"));
        // all_reply=true is sent exactly when the all_reply argument is false. Passing true leaves
        // the parameter out of the request.
        if (!all_reply)
            paramList.add(new BasicNameValuePair("all_reply", "true"));
        // Null headers and null files make this a plain form request with no multipart upload.
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(paramList);

        final MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                // Parsed with the newer-data flag set to false, the same as for single-message
                // loads elsewhere in this class.
                CircleMessageParser parser = new CircleMessageParser();
                ArrayList<MessagePO> md = parser.parseMessageList(this.mContext,
                        (HashMap<String, Object>) responseData,
                        false);
                // A null or empty parse result becomes success(null), so callers must handle a
                // null message as well as a failure.
                if(md == null || md.isEmpty()){
                    mCallBack.success(null);
                } else {
                    mCallBack.success(md.get(0));
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The view callback is attached before execute, so the HTTP callback already has it when
        // the response arrives.
        callBack.setViewCallBack(mCallBack);
        // Each request creates its own client instance and starts it with the filled params.
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(params);
    }

    /**
     * Fetches the same thread endpoint as loadMessage, with only threaded=extended and no staging
     * or all_reply options. It also delivers the first parsed message or null.
     */
    public void showMessageDetail(int dynamicID, int userID, final WBViewCallBack mCallBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        // 1. set interface
        params.setWbinterface(MXInterface.LOAD_MESSAGE_THREAD.insertParam(dynamicID));
        // 2. set params
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("threaded", "extended"));
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(paramList);

        final MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                CircleMessageParser parser = new CircleMessageParser();
                ArrayList<MessagePO> md = parser.parseMessageList(this.mContext,
                        (HashMap<String, Object>) responseData,
                        false);
                // An empty result is reported through success with null, not through failure.
                if(md == null || md.isEmpty()){
                    mCallBack.success(null);
                } else {
                    mCallBack.success(md.get(0));
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(params);
    }

    /**
     * Shared worker for the feed and reply lists. It picks the endpoint, converts the collected
     * query map to form pairs, enables gzip, and delivers the parsed MessagePO list.
     */
    private void get_Message_List(boolean isconversionTopic, MessageQueryType type, int groupID,
                                  int userID, int dynamic, HashMap<String, Object> params,
                                  boolean moreloadOrmorereply, boolean isDelByForeground, WBViewCallBack baseCallBack) {
        RequestParams rps = new RequestParams();
        rps.setRequestType(MXMethod.GET);
        // A conversion-topic request ignores type entirely and builds its path from groupID.
        if (isconversionTopic) {
            rps.setWbinterface(MXInterface.CONVERSATION_TOPIC_MESSAGE_LIST.insertParam(groupID));
        } else {
            // Each query type reads a different id. REPLYLIST and PRIVATE_MESSAGE_LIST use
            // dynamic, USER_MESSAGE_LIST and ABOUT_TOPIC use userID, GROUP_MESSAGE_LIST uses
            // groupID, and the first four types need no id.
            switch (type) {
                case MESSAGE_QUERY_TYPE_ALL:
                    rps.setWbinterface(MXInterface.DEFAULT_MESSAGE_LIST);
                    break;
                case MESSAGE_QUERY_TYPE_MY_ATTENTION:
                    rps.setWbinterface(MXInterface.ATTENTION_MESSAGE_LIST);
                    break;
                case MESSAGE_QUERY_TYPE_MYSELF:
                    rps.setWbinterface(MXInterface.MY_MESSAGE_LIST);
                    break;
                case MESSAGE_QUERY_TYPE_MY_STORE:
                    rps.setWbinterface(MXInterface.STORAGED_MESSAGE_LIST);
                    break;
                case MESSAGE_QUERY_TYPE_REPLYLIST:
                    rps.setWbinterface(MXInterface.REPLY_MESSAGE_LIST.insertParam(dynamic));
                    break;
                case MESSAGE_QUERY_TYPE_USER_MESSAGE_LIST:
                    rps.setWbinterface(MXInterface.USER_MESSAGE_LIST.insertParam(userID));
                    break;
                case MESSAGE_QUERY_TYPE_PRIVATE_MESSAGE_LIST:
                    rps.setWbinterface(MXInterface.GET_PRIVATE_MESSAGE_LIST.insertParam(dynamic));
                    break;
                case MESSAGE_QUERY_TYPE_GROUP_MESSAGE_LIST:
                    rps.setWbinterface(MXInterface.GROUP_MESSAGE_LIST.insertParam(groupID));
                    break;
                case MESSAGE_QUERY_TYPE_ABOUT_TOPIC:
                    rps.setWbinterface(MXInterface.GET_TOPICS.insertParam(userID));
                    break;
            }
        }
        // Every map entry becomes one pair whose value is the value's toString. For example,
        // older_than=120 becomes the string "120".
        List<NameValuePair> paramList = new ArrayList<>();
        for (String key : params.keySet()) {
            paramList.add(new BasicNameValuePair(key, params.get(key).toString()));
        }

        // When isDelByForeground is false, all_reply=true is appended to the pairs.
        if (!isDelByForeground)
            paramList.add(new BasicNameValuePair("all_reply", "true"));

        rps.setParams(paramList);
        if (!isDelByForeground)
            paramList.add(new BasicNameValuePair("all_reply", "true"));
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setParams(paramList);
        // The whole parsed list is passed to the view callback without a null or empty check.
        // Callers must handle both cases.
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                CircleMessageParser cmP = new CircleMessageParser();
                // The conversion-topic flag and the newer-data flag from the public method are
                // both forwarded to the parser, which may shape the list by them.
                ArrayList<MessagePO> md = cmP.parseMessageList(this.mContext,
                        isconversionTopic, (HashMap<String, Object>) responseData,
                        moreloadOrmorereply);
                mCallBack.success(md);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // Gzip is switched on only for these list requests among the methods of this class.
        rps.setGzipEnable(true);
        callBack.setViewCallBack(baseCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);

    }

    /**
     * Liking sends a POST with message_id in the form body. Unliking sends a DELETE with the id
     * placed in the path and an empty parameter list.
     */
    public void likeMessage(int msgID, boolean doLike, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        // For example, msgID=77 with doLike true posts message_id=77. With doLike false, it
        // deletes on UNLIKE_MESSAGE with 77 inserted into the path.
        if (doLike) {
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            paramList.add(new BasicNameValuePair("message_id", String.valueOf(msgID)));
            rps.setRequestType(MXMethod.POST);
            rps.setWbinterface(MXInterface.LIKE_MESSAGE);
            rps.setParams(paramList);
        } else {
            rps.setParams(new ArrayList<NameValuePair>());
            rps.setRequestType(MXMethod.DELETE);
            rps.setWbinterface(MXInterface.UNLIKE_MESSAGE.insertParam(msgID));
        }
        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {
                // The raw response is passed through unchanged, with no parsing.
                mCallBack.success(responseData);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Mirrors likeMessage for dislikes: a POST with message_id to add one, or a DELETE with the id
     * in the path to remove it.
     */
    public void disLikeMessage(int msgID, boolean doDislike,
                               final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        if (doDislike) {
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            paramList.add(new BasicNameValuePair("message_id", String
                    .valueOf(msgID)));
            rps.setRequestType(MXMethod.POST);
            rps.setWbinterface(MXInterface.DISLIKE_MESSAGE);
            rps.setParams(paramList);
        } else {
            rps.setParams(new ArrayList<NameValuePair>());
            rps.setRequestType(MXMethod.DELETE);
            rps.setWbinterface(MXInterface.UNDISLIKE_MESSAGE.insertParam(msgID));
        }
        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {
                // The response is forwarded unparsed, as in likeMessage.
                mCallBack.success(responseData);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Deletes a message by sending a DELETE with the id in the path and no form pairs. The raw
     * response is returned to the caller.
     */
    public void deleteMessage(int msgID, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setParams(new ArrayList<NameValuePair>());
        rps.setRequestType(MXMethod.DELETE);
        rps.setWbinterface(MXInterface.DELETE_MESSAGE.insertParam(msgID));

        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                mCallBack.success(responseData);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Updates an existing task message. The edited check items and title are sent as a JSON story
     * together with method=merge.
     */
    public void modifyTaskMessage(int taskMsgID,
                                  ArrayList<WBNewTaskItemPO> taskItems, String title,
                                  final WBViewCallBack mCallBack) {

        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        rps.setWbinterface(MXInterface.TASK_OPERATION.insertParam(taskMsgID));
        JSONArray jsArray = new JSONArray();
        // taskItems must not be null because the for-each loop would throw. An empty list sends an
        // empty check_items array.
        for (WBNewTaskItemPO item : taskItems) {
            JSONObject sub_js = new JSONObject();
            sub_js.put("content", item.getTaskItemContent());
            // checked is sent as the string "true" or "false", not as a JSON boolean.
            sub_js.put("checked", item.isChecked() ? "true" : "false");
            // A missing person, or a person whose id is 0, gives an empty assignee_id rather than
            // leaving the key out.
            if (item.getPerson() != null && item.getPerson().getId() != 0) {
                sub_js.put("assignee_id", String.valueOf(item.getPerson()
                        .getId()));
            } else {
                sub_js.put("assignee_id", "");
            }
            // A null due date becomes an empty string, so every item always carries all four base
            // keys.
            if (item.getCompleteDate() != null) {
                sub_js.put("due_date", item.getCompleteDate());
            } else {
                sub_js.put("due_date", "");
            }
            // 有id就放，没id不放
            if (item.getID() > 0)
                sub_js.put("id", String.valueOf(item.getID()));
            jsArray.add(sub_js);
        }
        // This sub_js is a new object that holds the whole properties block. The loop's per-item
        // objects of the same name are out of scope here.
        JSONObject sub_js = new JSONObject();
        sub_js.put("check_items", jsArray);
        sub_js.put("title", title);

        JSONObject main_js = new JSONObject();
        main_js.put("properties", sub_js);
        // The resulting story looks like
        // {"properties":{"check_items":[{"content":"a","checked":"false","assignee_id":"","due_date":"","id":"9"}],"title":"t"},"app_name":"mini_task"}.
        // Key order can vary.
        main_js.put("app_name", "mini_task");
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList
                .add(new BasicNameValuePair("story", main_js.toJSONString()));
        paramList.add(new BasicNameValuePair("method", "merge"));
        rps.setParams(paramList);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                CircleMessageParser cp = new CircleMessageParser();
                // The response is read as a map and turned into the task's check-item attachment
                // list, not into a message list.
                ArrayList<WBTaskAttachmentPO> am = cp.parseTaskItems(
                        this.mContext, (HashMap<String, Object>) responseData);
                mCallBack.success(am);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Fetches the replies under one check item of a task message.
     */
    public void getTaskItemReplyList(int msgID, int taskItemID, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.GET);
        // The query string is part of the inserted path: msgID=12 and taskItemID=3 give
        // "12/check_items/3/replies?threaded=extended". For that reason the parameter list below
        // is empty.
        rps.setWbinterface(MXInterface.TASK_OPERATION.insertParam(String.format("%d/check_items/%d/replies?threaded=extended",msgID, taskItemID)));
        rps.setParams(new ArrayList<NameValuePair>());
        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {
                CircleMessageParser cp = new CircleMessageParser();
                // The replies are parsed as an ordinary message list with the newer-data flag
                // false.
                ArrayList<MessagePO> mdPOs = cp.parseMessageList(this.mContext,
                        (HashMap<String, Object>) responseData, false);
                mCallBack.success(mdPOs);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Edits an event message. proc_name=update and each field are sent as flat form pairs against
     * the message id, unlike createActivityMessage, which nests the same fields inside a story
     * JSON.
     */
    public void modifyActivityMessage(String msgID, String title,
                                      String location, String description, String start, String end,
                                      String confirm_end_time, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        rps.setWbinterface(MXInterface.NO_OPERATION.insertParam(msgID));
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        // Every field is sent even when null or empty, so the caller must pass the full current
        // values, not only the changed ones.
        paramList.add(new BasicNameValuePair("proc_name", "update"));
        paramList.add(new BasicNameValuePair("title", title));
        paramList.add(new BasicNameValuePair("location", location));
        paramList.add(new BasicNameValuePair("description", description));
        paramList.add(new BasicNameValuePair("start", start));
        paramList.add(new BasicNameValuePair("end", end));
        paramList.add(new BasicNameValuePair("confirm_end_time", confirm_end_time));
        rps.setParams(paramList);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {
                CircleMessageParser cp = new CircleMessageParser();
                // The raw response goes to parseActivityMessage, and its result is delivered as a
                // plain Object.
                Object messagePO = cp.parseActivityMessage(responseData);
                mCallBack.success(messagePO);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Sends an attendance status for an event with proc_name=merge. The response is parsed the
     * same way as an event edit.
     */
    public void confirmActivityMessage(String msgID, String status, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        rps.setWbinterface(MXInterface.NO_OPERATION.insertParam(msgID));
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("proc_name", "merge"));
        paramList.add(new BasicNameValuePair("status", status));

        rps.setParams(paramList);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {
                CircleMessageParser cp = new CircleMessageParser();
                Object messagePO = cp.parseActivityMessage(responseData);
                mCallBack.success(messagePO);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Pages through task messages. The path and query string are built by hand, and the form pair
     * list stays empty.
     */
    public void getTaskList(MessageQueryType type, int groupID,
                            TASKCOMPLETYPE complete, int page, final WBViewCallBack mCallBack) {

        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
        rps.setRequestType(MXMethod.GET);
        rps.setParams(arrayList);

        StringBuffer interface_ = new StringBuffer();
        // Three query types select fixed task-list paths. Every other type falls to default and is
        // treated as a single group's task list.
        switch (type) {
            case MESSAGE_QUERY_OWNER_BY_ME_TASK:
                interface_
                        .append(MXInterface.GET_ASSIGNED_BY_ME_TASK_LIST
                                .getInsType());
                break;
            case MESSAGE_QUERY_CREATE_BY_ME_TASK:
                interface_
                        .append(MXInterface.GET_CREATE_BY_ME_TASK_LIST.getInsType());
                break;
            case MESSAGE_QUERY_ALL_TASK:
                interface_
                        .append(MXInterface.GET_ALL_TASK_LIST.getInsType());
                break;
            default:// task in single group
                // The group case adds "/" and the group id, for example "<group list path>/15".
                interface_
                        .append(MXInterface.GET_GROUP_TASK_LIST.getInsType()).append("/").append(groupID);
                break;
        }

        // The page number is always appended. For example, MESSAGE_QUERY_ALL_TASK with page 2 and
        // TASK_COMPLETION_NO gives "<all-task path>?page=2&finished=false".
        interface_.append("?page=").append(page);

        switch (complete) {
            case TASK_COMPLETION_YES:
                interface_.append("&finished=true");
                break;
            case TASK_COMPLETION_NO:
                interface_.append("&finished=false");
                break;
            // Any other completion value adds no filter, so finished and unfinished tasks are both
            // listed.
            default:
                break;
        }
        // The assembled StringBuffer is passed whole to NO_OPERATION_MAP.insertParam to form the
        // endpoint.
        rps.setWbinterface(MXInterface.NO_OPERATION_MAP
                .insertParam(interface_));
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                CircleMessageParser cp = new CircleMessageParser();
                // The response map is parsed with parseTaskList, not parseMessageList.
                ArrayList<MessagePO> tMdPOs = cp.parseTaskList(this.mContext,
                        (HashMap<String, Object>) responseData);
                mCallBack.success(tMdPOs);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Reloads a vote module by id with a GET request and no form pairs.
     */
    public void refreshVoteMessage(int msgID, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
        rps.setRequestType(MXMethod.GET);
        rps.setWbinterface(MXInterface.MODULES_OPERATOR.insertParam(msgID));
        rps.setParams(arrayList);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                // A non-null response is mapped into a WBVoteAttachmentPO. A null response is
                // passed on as null.
                if (responseData != null) {
                    WBVoteAttachmentPO voteAttachmentPO = new WBVoteAttachmentPO();
                    // mapToBean returns the filled bean, which replaces the empty one created just
                    // above.
                    voteAttachmentPO = (WBVoteAttachmentPO) voteAttachmentPO.mapToBean(responseData);
                    mCallBack.success(voteAttachmentPO);
                } else {
                    mCallBack.success(responseData);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Casts or changes a vote. The option index and the voter's current state go to the module
     * id's endpoint.
     */
    public void vote(String module_id, String index, boolean has_voted, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        rps.setRequestType(MXMethod.POST);
        rps.setWbinterface(MXInterface.NO_OPERATION.insertParam(module_id));
        paramList.add(new BasicNameValuePair("index", index));
        // has_voted is sent as "true" or "false" from String.valueOf.
        paramList.add(new BasicNameValuePair("has_voted", String.valueOf(has_voted)));
        rps.setParams(paramList);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                if (responseData != null) {
                    WBVoteAttachmentPO voteAttachmentPO = new WBVoteAttachmentPO();
                    // The returned vote state is mapped the same way as in refreshVoteMessage.
                    voteAttachmentPO = (WBVoteAttachmentPO) voteAttachmentPO.mapToBean(responseData);
                    mCallBack.success(voteAttachmentPO);
                } else {
                    mCallBack.success(responseData);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }


    /**
     * Marks one check item of a task as done or not done, using method=mark_check_item against the
     * message id.
     */
    public void completeTask(String msgID, int taskItemID, boolean checked, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        rps.setWbinterface(MXInterface.NO_OPERATION.insertParam(msgID));
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("check_item_id", String.valueOf(taskItemID)));
        // checked is spelled out as "true" or "false".
        paramList.add(new BasicNameValuePair("checked",checked?"true":"false"));
        paramList.add(new BasicNameValuePair("method","mark_check_item"));
        rps.setParams(paramList);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                // The raw response is forwarded without parsing.
                mCallBack.success(responseData);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Sends the given files in one POST. The returned file records are turned into attachment
     * strings that the create methods accept.
     */
    public void uploadAttachments(List<UploadFile> files, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setRequestType(MXMethod.POST);
        rps.setWbinterface(MXInterface.UPLOAD_FILE);

        // Unlike the other requests, files are set here, so the client sends them along with the
        // request.
        rps.setFiles(files);

        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                ArrayList<String> attachments = new ArrayList<String>();
                // Each returned record becomes "uploaded_file:<id>". For example, ids 42 and 43
                // give ["uploaded_file:42","uploaded_file:43"], in response order.
                ArrayList<FilePO> fpos = (ArrayList<FilePO>) (new FilePO())
                        .collectionConvert(responseData, FilePO.class);
                for (FilePO po : fpos) {
                    attachments.add(String.format("uploaded_file:%d",
                                    po.getId())
                    );

                }
                mCallBack.success(attachments);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * 附件上传
     *
     * @param context           上下文
     * @param uploadFileWrappers 需要上传的文件
     * @param callback          文件上传的回调
     */
    public void uploadAttachments(Context context, List<UploadFileWrapper> uploadFileWrappers, final HttpFileUploader.UploadUiCallback callback) {
        // Uses the resumable uploader without asking the server for synchronous transformation.
        uploadAttachments(context, uploadFileWrappers, callback, false);
    }

    /**
     * Uploads each wrapper through HttpFileUploader. It stores each file's attachment string on
     * its wrapper and finally reports the strings of every wrapper to the UI callback.
     */
    public void uploadAttachments(Context context, List<UploadFileWrapper> uploadFileWrappers, final HttpFileUploader.UploadUiCallback uiCallBack, boolean sync_transform) {
        RequestParams rps = new RequestParams();
        rps.setWbinterface(MXInterface.UPLOAD_FILE_BREAK_POINT_CIRCLE);
        List<NameValuePair> paramList = new ArrayList<>();
        // sync_transform=true is added only on request. Otherwise the param list is empty.
        if (sync_transform)
            paramList.add(new BasicNameValuePair("sync_transform", "true"));
        rps.setParams(paramList);
        // The field is replaced on every call, so stopUpload acts only on the uploader from the
        // latest call.
        fileUploader = new HttpFileUploader();
        fileUploader.upload(context, uploadFileWrappers, rps, new HttpFileUploader.UploadCallback() {
            @Override
            public void onProgress(UploadFileWrapper uploadFileWrapper) {
                // Progress is forwarded with the uploader's overall progress and indicator
                // alongside the single file.
                uiCallBack.onProgress(uploadFileWrapper, fileUploader.getGlobalProgress(), fileUploader.getIndicator());
            }

            @Override
            public void onFail(UploadFileWrapper uploadFileWrapper, MXError error) {
                uiCallBack.onFail(uploadFileWrapper, error);
            }

            @Override
            public void onSingleComplete(UploadFileWrapper uploadFileWrapper, String responseData) {
                // With a response body, the file records it holds give the wrapper's id string and
                // download info.
                if (!TextUtils.isEmpty(responseData)) {
                    // The body text is parsed with fastjson into a generic object before
                    // conversion to FilePO beans.
                    Object data = JSON.parseObject(responseData, Object.class);
                    ArrayList<FilePO> fpos = (ArrayList<FilePO>) (new FilePO())
                            .collectionConvert(data, FilePO.class);
                    // If the response holds several records, each pass overwrites the previous
                    // one, so the last record decides the id and download file.
                    for (FilePO po : fpos) {
                        // Files flagged as original images get the "original_image:" prefix, for
                        // example "original_image:42". All other files get "uploaded_file:42".
                        if (uploadFileWrapper.getUploadFile() != null && uploadFileWrapper.getUploadFile().isOriginal_image()) {
                            uploadFileWrapper.setUploadedFileId(String.format("original_image:%d",
                                    po.getId())
                            );
                        } else {
                            uploadFileWrapper.setUploadedFileId(String.format("uploaded_file:%d",
                                    po.getId())
                            );
                        }
                        uploadFileWrapper.setDownloadFile(po);
                    }
                } else {
                    // 无响应数据时，从已有的文件信息中取文件ID
                    for (UploadFileWrapper wrapper : uploadFileWrappers) {
                        // Wrappers are compared by reference, so only the exact wrapper just
                        // completed, and only one that already has a download file, is used.
                        if (wrapper != uploadFileWrapper || wrapper.getDownloadFile() == null) {
                            continue;
                        }
                        int fileId = 0;
                        // The id falls back to file_id when id is 0. For example, id=0 and
                        // file_id=88 give "uploaded_file:88".
                        if (wrapper.getDownloadFile().getId() != 0) {
                            fileId = wrapper.getDownloadFile().getId();
                        } else {
                            fileId = wrapper.getDownloadFile().getFile_id();
                        }
                        if (uploadFileWrapper.getUploadFile() != null && uploadFileWrapper.getUploadFile().isOriginal_image()) {
                            uploadFileWrapper.setUploadedFileId(String.format("original_image:%d", fileId));
                        } else {
                            uploadFileWrapper.setUploadedFileId(String.format("uploaded_file:%d", fileId));
                        }
                    }
                }
                // Progress is reported again after the id is stored, so the UI can see the
                // finished file's id.
                uiCallBack.onProgress(uploadFileWrapper, fileUploader.getGlobalProgress(), fileUploader.getIndicator());
            }

            @Override
            public void onComplete(UploadFileWrapper uploadFileWrapper) {
                // Runs once the uploader reports the whole batch as done.
                MXLog.i("WBMessageService", "[onComplete]");
                ArrayList<String> attachments = new ArrayList<>();
                // The result list follows the wrapper list order and has one entry per wrapper,
                // whatever value each wrapper's uploaded id holds.
                for (UploadFileWrapper wrapper : uploadFileWrappers) {
                    attachments.add(wrapper.getUploadedFileId());
                }
                uiCallBack.onComplete(attachments, uploadFileWrappers);
            }

            // Re-upload notices are ignored and nothing is passed to the UI.
            @Override
            public void onReupload(UploadFileWrapper uploadFileWrapper) {

            }
        });
    }

    /**
     * 创建普通消息 可以转发
     *
     * @param groupID    组ID
     * @param originMsgID 被转发的消息ID,只有在有转发操作时才有
     * @param shareLink  被分享的链接
     * @param contents   消息内容
     * @param attachment 附件fileId
     */
    public void createTextMessage(int groupID,
                                  String originMsgID,
                                  ShareLink shareLink,
                                  String contents,
                                  ArrayList<String> attachment,
                                  List<TopicAttachmentPO> topics,
                                  final WBViewCallBack mCallBack) {
        // Delegates with response parsing on and forwarding allowed.
        createTextMessage(groupID, originMsgID, shareLink, contents, attachment, topics, true, true, mCallBack);
    }

    /**
     * 创建普通消息
     *
     * @param groupID    组ID
     * @param contents   消息内容
     * @param attachment 附件fileId
     * @param isfwd      消息是否能被转发
     */
    public void createTextMessageLimit(int groupID,
                                       String originMsgID,
                                       ShareLink shareLink,
                                       String contents,
                                       ArrayList<String> attachment,
                                       List<TopicAttachmentPO> topics,
                                       boolean isfwd,
                                       final WBViewCallBack mCallBack) {
        // Same as the forwardable variant, except the caller chooses whether the new message can
        // be forwarded. Parsing stays on.
        createTextMessage(groupID, originMsgID, shareLink, contents, attachment, topics, true, isfwd, mCallBack);
    }

    /**
     * Posts a new text message, optionally forwarding another message, sharing a link, attaching
     * uploaded files and tagging topics by name.
     */
    public void createTextMessage(int groupID,
                                  String originMsgID,
                                  ShareLink shareLink,
                                  String contents,
                                  ArrayList<String> attachment,
                                  List<TopicAttachmentPO> topics,
                                  boolean needParse,
                                  boolean isfwd,
                                  final WBViewCallBack mCallBack) {
        MXLog.i("WBMessageService", "[createTextMessage]");
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        List<NameValuePair> paramList = new ArrayList<>();
        // shared_message_id is sent only for a non-null, non-empty origin id.
        if(originMsgID != null && !"".equals(originMsgID)){
            paramList.add(new BasicNameValuePair("shared_message_id", originMsgID));
        }
        // Only non-empty share-link fields are copied, under the server's key names (thumbnail
        // becomes image_url, desc becomes description). A link with only a URL gives
        // {"share_link":{"url":"..."}}.
        if (shareLink != null) {
            JSONObject shareLinkJson = new JSONObject();
            if (shareLink.getUrl() != null && !"".equals(shareLink.getUrl())) {
                shareLinkJson.put("url", shareLink.getUrl());
            }
            if (shareLink.getTitle() != null && !"".equals(shareLink.getTitle())) {
                shareLinkJson.put("title", shareLink.getTitle());
            }
            if (shareLink.getThumbnail() != null && !"".equals(shareLink.getThumbnail())) {
                shareLinkJson.put("image_url", shareLink.getThumbnail());
            }
            if (shareLink.getDesc() != null && !"".equals(shareLink.getDesc())) {
                shareLinkJson.put("description", shareLink.getDesc());
            }
            if (shareLink.getAppUrl() != null && !"".equals(shareLink.getAppUrl())) {
                shareLinkJson.put("app_url", shareLink.getAppUrl());
            }
            if (shareLink.getSource_id() != null && !"".equals(shareLink.getSource_id())) {
                shareLinkJson.put("source_id", shareLink.getSource_id());
            }
            if (shareLink.getSource_type() != null && !"".equals(shareLink.getSource_type())) {
                shareLinkJson.put("source_type", shareLink.getSource_type());
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("share_link", shareLinkJson);
            // The link goes in the story field. An all-empty link still sends {"share_link":{}}.
            paramList.add(new BasicNameValuePair("story", jsonObject.toJSONString()));
        }

        // group_id, body and forwardable are sent on every create call, and forwardable is "true"
        // or "false".
        paramList.add(new BasicNameValuePair("group_id", String.valueOf(groupID)));
        paramList.add(new BasicNameValuePair("body", contents));
        paramList.add(new BasicNameValuePair("forwardable", String.valueOf(isfwd)));

        // Each attachment string, such as "uploaded_file:42", becomes its own attached[] pair, so
        // the key repeats.
        if(attachment != null && !attachment.isEmpty()) {
            for (String attach : attachment) {
                paramList.add(new BasicNameValuePair("attached[]", attach));
            }
        }

        // Topics are sent by name as repeated topic[] pairs, not by id.
        if (topics != null && !topics.isEmpty()) {
            for (TopicAttachmentPO topic : topics) {
                paramList.add(new BasicNameValuePair("topic[]", topic.getName()));
            }
        }

        rps.setParams(paramList);

        rps.setWbinterface(MXInterface.NEW_MESSAGE);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {
                // With needParse, the response becomes a MessagePO list. Otherwise, the raw
                // response is returned.
                if (needParse) {
                    ArrayList<MessagePO> am = new CircleMessageParser()
                            .parseMessageList(this.mContext,
                                    (HashMap<String, Object>) responseData, false);

                    mCallBack.success(am);
                } else {
                    mCallBack.success(responseData);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Posts a poll message. The poll settings are nested in a story JSON with app_name "poll",
     * beside the usual group, body, forwardable, attachment and topic pairs.
     */
    public void createVoteMessage(Context context,
                                  int groupID, String contents, String title,
                                  ArrayList<String> selections,
                                  String maxSelectedNum, String minSelectedNum,
                                  boolean isEditable, boolean isVisibleForUnselected,
                                  String start_date, String end_date,
                                  ArrayList<String> attachment, List<TopicAttachmentPO> topics, boolean isfwd,
                                  final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        JSONObject sub_js = new JSONObject();
        sub_js.put("title", title);
        JSONArray jsonArray = new JSONArray();
        // Each selection string becomes one entry of the options array, in list order.
        jsonArray.addAll(selections);
        sub_js.put("options", jsonArray);
        // The option limits are sent as the strings given, and can_modify and see_result as JSON
        // booleans.
        sub_js.put("max_option_quantity", maxSelectedNum);
        sub_js.put("min_option_quantity", minSelectedNum);
        sub_js.put("can_modify", isEditable);

        sub_js.put("see_result", isVisibleForUnselected);
        sub_js.put("start_date", start_date);
        sub_js.put("endDate", end_date);

        JSONObject main_js = new JSONObject();
        main_js.put("app_name", "poll");
        main_js.put("properties", sub_js);
        // The body is the caller's text inserted into the mx_label_start_a_vote string resource,
        // so context must be non-null and the resource must contain a format slot.
        contents = String.format(context.getString(R.string.mx_label_start_a_vote), contents);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("group_id", String
                .valueOf(groupID)));
        paramList.add(new BasicNameValuePair("body", contents));
        paramList.add(new BasicNameValuePair("story", main_js
                .toJSONString()));
        paramList.add(new BasicNameValuePair("forwardable", String
                .valueOf(isfwd)));

        if(attachment != null && !attachment.isEmpty()) {
            for (String attach : attachment) {
                paramList.add(new BasicNameValuePair("attached[]", attach));
            }
        }

        if (topics != null && !topics.isEmpty()) {
            for (TopicAttachmentPO topic : topics) {
                paramList.add(new BasicNameValuePair("topic[]", topic.getName()));
            }
        }

        rps.setParams(paramList);
        rps.setWbinterface(MXInterface.NEW_MESSAGE);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {
                CircleMessageParser cp = new CircleMessageParser();
                // A successful create is parsed as a message list, like the other create methods.
                ArrayList<MessagePO> ams = cp.parseMessageList(this.mContext,
                        (HashMap<String, Object>) responseData, false);
                mCallBack.success(ams);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Posts a new task message. Its check items and title go in a story JSON with app_name
     * "mini_task", and the body is empty.
     */
    public void createTaskMessage(int groupID, String title,
                                  ArrayList<WBNewTaskItemPO> taskItems, ArrayList<String> attachment, List<TopicAttachmentPO> topics, boolean isfwd, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        rps.setWbinterface(MXInterface.NEW_MESSAGE);
        JSONArray jsArray = new JSONArray();
        // Items are encoded as in modifyTaskMessage, but without an id key, because all of them
        // are new.
        for (WBNewTaskItemPO item : taskItems) {
            JSONObject sub_js = new JSONObject();
            sub_js.put("content", item.getTaskItemContent());
            sub_js.put("checked", item.isChecked() ? "true" : "false");
            if (item.getPerson() != null && item.getPerson().getId() != 0) {
                sub_js.put("assignee_id", String.valueOf(item.getPerson()
                        .getId()));
            } else {
                sub_js.put("assignee_id", "");
            }
            if (item.getCompleteDate() != null) {
                sub_js.put("due_date", item.getCompleteDate());
            } else {
                sub_js.put("due_date", "");
            }
            jsArray.add(sub_js);
        }
        JSONObject sub_js = new JSONObject();
        sub_js.put("check_items", jsArray);
        sub_js.put("title", title);
        // The group id is repeated inside the story's properties as a string, as well as being
        // sent as the group_id pair.
        sub_js.put("group_id", String.valueOf(groupID));

        JSONObject main_js = new JSONObject();
        main_js.put("properties", sub_js);
        main_js.put("app_name", "mini_task");
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList
                .add(new BasicNameValuePair("story", main_js.toJSONString()));
        // The body is sent empty, so the task content lives only in the story.
        paramList.add(new BasicNameValuePair("body", ""));
        paramList.add(new BasicNameValuePair("group_id", String
                .valueOf(groupID)));
        paramList.add(new BasicNameValuePair("forwardable", String
                .valueOf(isfwd)));

        if(attachment != null && !attachment.isEmpty()) {
            for (String attach : attachment) {
                paramList.add(new BasicNameValuePair("attached[]", attach));
            }
        }

        if (topics != null && !topics.isEmpty()) {
            for (TopicAttachmentPO topic : topics) {
                paramList.add(new BasicNameValuePair("topic[]", topic.getName()));
            }
        }

        rps.setParams(paramList);
        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {

                CircleMessageParser cp = new CircleMessageParser();
                ArrayList<MessagePO> am = cp.parseMessageList(this.mContext,
                        (HashMap<String, Object>) responseData, false);
                mCallBack.success(am);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Posts a message whose story is a ready-made string supplied by the caller, sent as given
     * without JSON building. No forwardable pair is sent.
     */
    public void createThirdPartyMessage(int groupID, String contents, String minixSpec,
                                        ArrayList<String> attachments, List<TopicAttachmentPO> topics,
                                        final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("group_id", String
                .valueOf(groupID)));
        // A null body or story becomes an empty string, so both pairs are always present.
        paramList.add(new BasicNameValuePair("body", contents == null ? ""
                : contents));
        paramList.add(new BasicNameValuePair("story", minixSpec == null ? ""
                : minixSpec));
        if(attachments != null && !attachments.isEmpty()) {
            for (String attach : attachments) {
                paramList.add(new BasicNameValuePair("attached[]", attach));
            }
        }

        if (topics != null && !topics.isEmpty()) {
            for (TopicAttachmentPO topic : topics) {
                paramList.add(new BasicNameValuePair("topic[]", topic.getName()));
            }
        }

        rps.setParams(paramList);
        rps.setWbinterface(MXInterface.NEW_MESSAGE);
        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {

                CircleMessageParser cp = new CircleMessageParser();
                ArrayList<MessagePO> am = cp.parseMessageList(this.mContext,
                        (HashMap<String, Object>) responseData, false);
                mCallBack.success(am);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Posts an event message. Its fields go in a story JSON under app_name "event", with an empty
     * body and an empty cc.
     */
    public void createActivityMessage(int groupID, String title, String location,
                                      String description, String start, String end, String confirm_end_time,
                                      ArrayList<String> attachment, List<TopicAttachmentPO> topics, boolean isfwd, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        rps.setWbinterface(MXInterface.NEW_MESSAGE);
        // All six event fields are written even when null, unlike the share-link fields, which are
        // filtered.
        JSONObject sub_js = new JSONObject();
        sub_js.put("description", description);
        sub_js.put("title", title);
        sub_js.put("location", location);
        sub_js.put("start", start);
        sub_js.put("end", end);
        sub_js.put("confirm_end_time", confirm_end_time);

        JSONObject main_js = new JSONObject();
        main_js.put("properties", sub_js);
        main_js.put("app_name", "event");
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList
                .add(new BasicNameValuePair("story", main_js.toJSONString()));
        paramList.add(new BasicNameValuePair("body", ""));
        paramList.add(new BasicNameValuePair("cc", ""));
        paramList.add(new BasicNameValuePair("group_id", String
                .valueOf(groupID)));
        paramList.add(new BasicNameValuePair("forwardable", String
                .valueOf(isfwd)));

        if(attachment != null && !attachment.isEmpty()) {
            for (String attach : attachment) {
                paramList.add(new BasicNameValuePair("attached[]", attach));
            }
        }

        if (topics != null && !topics.isEmpty()) {
            for (TopicAttachmentPO topic : topics) {
                paramList.add(new BasicNameValuePair("topic[]", topic.getName()));
            }
        }

        rps.setParams(paramList);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {

                CircleMessageParser cp = new CircleMessageParser();
                ArrayList<MessagePO> am = cp.parseMessageList(this.mContext,
                        (HashMap<String, Object>) responseData, false);
                mCallBack.success(am);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Posts a reply to a message, optionally aimed at a task check item or a user, with attached
     * image ids.
     */
    public void replyMessage(String msg, ArrayList<String> images, String reply_id,
                             String check_list, String user_id, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("body", msg));
        // group_id and cc are sent empty for replies. The target message comes from replied_to_id.
        paramList.add(new BasicNameValuePair("group_id", ""));
        paramList.add(new BasicNameValuePair("cc", ""));
        paramList.add(new BasicNameValuePair("replied_to_id", reply_id));
        // Only null is skipped here, so an empty check_list still sends "check_item:".
        if (check_list != null)
            paramList.add(new BasicNameValuePair("replied_to_objects",
                    "check_item:" + check_list));
        // If both targets are given, replied_to_objects is sent twice, for example "check_item:3"
        // and "user:8".
        if (user_id != null && !"".equals(user_id))
            paramList.add(new BasicNameValuePair("replied_to_objects",
                    "user:" + user_id));
        // images must not be null because the for-each loop would throw. An empty list sends no
        // attached[] pairs.
        for (String image : images) {
            paramList.add(new BasicNameValuePair("attached[]", image));
        }
        rps.setParams(paramList);
        rps.setWbinterface(MXInterface.NEW_MESSAGE);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {

                CircleMessageParser cp = new CircleMessageParser();
                ArrayList<MessagePO> am = cp.parseMessageList(this.mContext,
                        (HashMap<String, Object>) responseData, false);
                mCallBack.success(am);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Does nothing before any resumable upload has started, and otherwise stops only the most
     * recent one.
     */
    public void stopUpload() {
        if (fileUploader != null) fileUploader.stopUpload();
    }

    /**
     * Removes one topic from a message. Both ids go into the DELETE path, and the response is
     * mapped to a TopicAttachmentPO or passed on as null.
     */
    public void deleteMessageTopic(int msgID, int topicID, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        ArrayList<NameValuePair> arrayList = new ArrayList<NameValuePair>();
        rps.setRequestType(MXMethod.DELETE);
        rps.setWbinterface(MXInterface.DELETE_THREAD_TOPIC.insertParam(msgID,topicID));
        rps.setParams(arrayList);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                if (responseData != null) {
                    TopicAttachmentPO topicAttachmentPO = new TopicAttachmentPO();
                    topicAttachmentPO = (TopicAttachmentPO) topicAttachmentPO.mapToBean(responseData);
                    mCallBack.success(topicAttachmentPO);
                } else {
                    mCallBack.success(responseData);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Attaches existing topics to a message. The topicIds string is sent as given in one topic_ids
     * pair.
     */
    public void addMessageTopics(int msgID, String topicIds, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("topic_ids", topicIds));
        rps.setParams(paramList);
        rps.setWbinterface(MXInterface.ADD_THREAD_TOPICS.insertParam(msgID));
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                if (responseData != null) {
                    // A non-null response is cast to a JSONArray, and each element is mapped into
                    // a TopicAttachmentPO in array order.
                    JSONArray responseArray = (JSONArray) responseData;
                    List<TopicAttachmentPO> responseList = new ArrayList<TopicAttachmentPO>();
                    for (int index = 0; index < responseArray.size(); index++) {
                        TopicAttachmentPO topicAttachmentPO = new TopicAttachmentPO();
                        topicAttachmentPO = (TopicAttachmentPO) topicAttachmentPO.mapToBean(responseArray.getJSONObject(index));
                        responseList.add(topicAttachmentPO);
                    }
                    mCallBack.success(responseList);
                } else {
                    mCallBack.success(responseData);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Attaches a topic to a message by name rather than by id, returning the server's topic
     * record.
     */
    public void addMessageTopic(int msgID, String name, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("name", name));
        rps.setParams(paramList);
        rps.setWbinterface(MXInterface.ADD_THREAD_TOPIC.insertParam(msgID));
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                if (responseData != null) {
                    TopicAttachmentPO topicAttachmentPO = new TopicAttachmentPO();
                    topicAttachmentPO = (TopicAttachmentPO) topicAttachmentPO.mapToBean(responseData);
                    mCallBack.success(topicAttachmentPO);
                } else {
                    mCallBack.success(responseData);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Creates a topic without linking it to any message, returning the new topic record or null.
     */
    public void createMessageTopic(String name, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setRequestType(MXMethod.POST);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("name", name));
        rps.setParams(paramList);
        rps.setWbinterface(MXInterface.CREATE_TOPIC);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                if (responseData != null) {
                    TopicAttachmentPO topicAttachmentPO = new TopicAttachmentPO();
                    topicAttachmentPO = (TopicAttachmentPO) topicAttachmentPO.mapToBean(responseData);
                    mCallBack.success(topicAttachmentPO);
                } else {
                    mCallBack.success(responseData);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Looks up topics for autocomplete. The models pair is always sent with a fixed value, and q
     * is sent only for a non-empty query, so null or "" asks without a search term.
     */
    public void searchMessageTopic(String query, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setRequestType(MXMethod.GET);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("models", "topic:" + 99999));
        if (query != null && !"".equals(query)) {
            paramList.add(new BasicNameValuePair("q", query));
        }
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setParams(paramList);
        rps.setWbinterface(MXInterface.TOPIC_AUTOCOMPLETE);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                if (responseData != null) {
                    // The response collection is converted element by element into
                    // TopicAttachmentPO beans.
                    ArrayList<TopicAttachmentPO> topicAttachmentPOS = (ArrayList<TopicAttachmentPO>) new TopicAttachmentPO()
                            .collectionConvert(responseData, TopicAttachmentPO.class);
                    mCallBack.success(topicAttachmentPOS);
                } else {
                    mCallBack.success(responseData);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Pages through topics 20 at a time. last_id is sent only when positive, so passing 0 requests
     * the first page.
     */
    public void getTopicsList(int lastId, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setRequestType(MXMethod.GET);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("limit", "20"));
        if(lastId > 0){
            paramList.add(new BasicNameValuePair("last_id", String.valueOf(lastId)));
        }
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setParams(paramList);
        rps.setWbinterface(MXInterface.TOPICS_LIST);
        MXHttpCallBack callBack = new MXHttpCallBack() {
            @Override
            public void success(Object responseData) {
                if (responseData != null) {
                    ArrayList<TopicAttachmentPO> topicAttachmentPOS = (ArrayList<TopicAttachmentPO>) new TopicAttachmentPO()
                            .collectionConvert(responseData, TopicAttachmentPO.class);
                    mCallBack.success(topicAttachmentPOS);
                } else {
                    mCallBack.success(responseData);
                }

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Searches messages by text with page and page_size. A response with an items array is parsed
     * into CircleSearchResult beans.
     */
    @SuppressWarnings("unchecked")
    public void queryMessageList(String q, int page, int pageSize,
                                 final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setRequestType(MXMethod.GET);
        rps.setWbinterface(MXInterface.QUERY_MESSAGE_LIST);
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("q", q));
        paramList.add(new BasicNameValuePair("page", String.valueOf(page)));
        paramList.add(new BasicNameValuePair("page_size", String.valueOf(pageSize)));
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setParams(paramList);
        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {
                // The response is cast to a map, so a non-map response would fail here before the
                // items check.
                HashMap<String, Object> map = (HashMap<String, Object>) responseData;
                JSONArray items = (JSONArray) map.get("items");
                if (items != null) {
                    ArrayList<CircleSearchResult> data = new CircleSearchMessageParser().parseMessageList(this.mContext, map);
                    mCallBack.success(data);
                } else {
                    // Without items, the raw response map is returned, so callers may get either a
                    // result list or a map.
                    mCallBack.success(responseData);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Fetches the list of report reasons with a GET request and no form pairs.
     */
    public void getErrorReasons(final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setRequestType(MXMethod.GET);
        rps.setWbinterface(MXInterface.CIRCLE_ERROR_REASONS);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {
                JSONArray array = (JSONArray) responseData;
                List<ErrorReasonPO> results = new ArrayList<ErrorReasonPO>();
                // A null or empty array gives an empty list, never null. Each element contributes
                // its integer type and its content text.
                if (array != null && array.size() != 0) {
                    for (int i = 0; i < array.size(); i++) {
                        ErrorReasonPO errorReasonPO = new ErrorReasonPO();
                        JSONObject jsonObject = array.getJSONObject(i);
                        errorReasonPO.setType(jsonObject.getInteger("type"));
                        errorReasonPO.setContent(jsonObject.getString("content"));
                        results.add(errorReasonPO);
                    }
                }
                mCallBack.success(results);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }

    /**
     * Reports a message with one reason type chosen from the list that getErrorReasons returns.
     */
    public void postErrorReason(int messageId, int errorReasonId, final WBViewCallBack mCallBack) {
        RequestParams rps = new RequestParams();
        rps.setRequestType(MXMethod.POST);
        rps.setWbinterface(MXInterface.POST_CIRCLE_ERROR_REASON);

        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("message_id", String.valueOf(messageId)));
        paramList.add(new BasicNameValuePair("reason_type", String.valueOf(errorReasonId)));
        rps.setHeaders(null);
        rps.setFiles(null);
        rps.setParams(paramList);

        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object responseData) {
                // The raw response is returned unparsed.
                mCallBack.success(responseData);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(mCallBack);
        MXHttpClientAsync async = new MXHttpClientAsync(callBack);
        async.execute(rps);
    }
}

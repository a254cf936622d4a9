/*
 * Turns server responses that carry "references", "meta" and "items" into circle search results,
 * task messages and message objects. Each list parser first walks the "references" array: user
 * entries go to the person cache, and group entries either update the matching GroupPO from
 * cachedGroups in place or build a new one, then are handed back through
 * MXCacheManager.cacheGroups. parseMessageList and parseTaskList also index every other reference
 * under an "id-type" key. parseMessage expects a referenceMap in that same "id-type" form and
 * reads thread, topic and shared-message entries from it. The cachedGroups field is filled by
 * init() on construction and read by every group lookup.
 */
package com.welbefen.kit.internal.common.parser;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.circle.MessageType;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.CircleSearchResult;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CircleSearchMessageParser {
    /**
     * Group map keyed by the group id as a string. It is fetched once and reused; group objects
     * taken from it are updated in place when a "group" reference has the same id.
     */
    private HashMap<String, GroupPO> cachedGroups = null;

    public CircleSearchMessageParser() {
        init();
    }

    /**
     * Maps the item's app_type to a MessageType, e.g. "poll" gives MESSAGE_TYPE_POLL. Any other
     * value, including null, falls back to MESSAGE_TYPE_THIRDPART. The MessagePO must already hold
     * its MessageItemPO.
     */
    private MessageType getMessageType(MessagePO messagePo) {
        MessageType type = MessageType.MESSAGE_TYPE_THIRDPART;
        String typeStr = messagePo.getMessageItemPO().getApp_type();
        if ("update".equals(typeStr)) {
            type = MessageType.MESSAGE_TYPE_TEXT;
        } else if ("mini_task".equals(typeStr)) {
            type = MessageType.MESSAGE_TYPE_TASK;
        } else if ("event".equals(typeStr)) {
            type = MessageType.MESSAGE_TYPE_ACTIVITY;
        } else if ("poll".equals(typeStr)) {
            type = MessageType.MESSAGE_TYPE_POLL;
        } else if ("announcement".equals(typeStr)) {
            type = MessageType.MESSAGE_TYPE_ANNOUCEMENT;
        }
        return type;
    }

    private void init() {
        // Only the first call fetches the map. Later calls keep the map they already have.
        if (cachedGroups == null) {
            cachedGroups = MXCacheManager.getInstance().cachedGroups();
        }
    }

    /**
     * 解析动态列表中的动态
     */
    public ArrayList<CircleSearchResult> parseMessageList(Context context, HashMap<String, Object> response) {
        ArrayList<CircleSearchResult> resultList = new ArrayList<CircleSearchResult>();
        // A null response gives an empty list, whereas parseTaskItems and parseTaskList return
        // null.
        if (response == null) {
            return resultList;
        }
        // 缓存references中的内容
        JSONArray references = (JSONArray) response.get("references");
        JSONObject referenceMap = new JSONObject();
        HashMap<String, GroupPO> groupMap = new HashMap<>();
        if (references != null) {
            // The double cast lets the raw JSONArray be iterated as JSONObjects. An element that
            // is not an object would throw ClassCastException here.
            for (JSONObject reference : (Iterable<JSONObject>) (Iterable) references) {
                String referenceTypeStr = reference.getString("type");
                if ("user".equals(referenceTypeStr)) {
                    CachePerson cachePerson = new CachePerson().parseJson(reference);
                    MXCacheEngine.getInstance(context).saveCachePerson(cachePerson);
                } else if ("group".equals(referenceTypeStr)) {
                    // The id goes through getIntValue and String.valueOf so the key has the same
                    // form as the cachedGroups keys, e.g. id 42 becomes "42".
                    GroupPO groupPO = cachedGroups.get(String.valueOf(reference.getIntValue("id")));
                    if (groupPO != null) {
                        groupPO.setName(reference.getString("name"));
                        groupPO.setAvatar_url(reference.getString("avatar_url"));
                    } else {
                        groupPO = (GroupPO) new GroupPO().mapToBean(reference);
                    }
                    groupMap.put(String.valueOf(groupPO.getId()), groupPO);
                } else {
                    // Builds keys such as "7-thread" for a thread with id 7, the form parseMessage
                    // looks up.
                    referenceMap.put(new StringBuffer().append(reference.getIntValue("id")).append("-")
                            .append(referenceTypeStr).toString(), reference);
                }
            }
        }
        // Sends the groups seen in this response, whether reused or new, to the cache manager.
        MXCacheManager.getInstance().cacheGroups(groupMap);


        JSONObject metaObj = (JSONObject) response.get("meta");
        if (metaObj != null) {
            String order = metaObj.getString("thread_order");
            // The thread order is saved per account only when it is non-empty and a current user
            // exists.
            if (order != null && !"".equals(order)) {
                UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
                if (userAccount != null) {
                    MXPreferenceEngine.getInstance(context).saveCircleOrder(order, userAccount.getAccount_id());
                }
            }
        }
        JSONArray itemArray = (JSONArray) response.get("items");
        if (itemArray != null) {
            CircleSearchResult msr = new CircleSearchResult();
            // Each entry of "items" is converted by collectionConvert. Without "items", the empty
            // list created above is returned.
            resultList = (ArrayList) msr.collectionConvert(itemArray, CircleSearchResult.class);
        }
        return resultList;
    }

    /**
     * Builds one MessagePO. messageList maps a thread id string to that thread's reply items. When
     * isChild is true, the replies are parsed by recursive calls with isChild false, so nesting
     * stops after one level.
     */
    public MessagePO parseMessage(MessageItemPO messageItemPo, JSONObject referenceMap, JSONObject messageList,
                                  boolean isChild) {
        init();
        MessagePO messagePo = new MessagePO();
        // Looks up the group by group_id as a string. An unknown id sets null.
        messagePo.setGroupPO(cachedGroups.get(String.valueOf(messageItemPo.getGroup_id())));
        messagePo.setMessageItemPO(messageItemPo);
        if (messageList != null && isChild) {
            ArrayList<MessagePO> replyList = new ArrayList<MessagePO>();
            MessageItemPO item = new MessageItemPO();
            List<MessageItemPO> childList = (List<MessageItemPO>) (List) item
                    .collectionConvert(messageList.get(String.valueOf(messageItemPo.getThread_id())), MessageItemPO.class);
            for (MessageItemPO child : childList) {
                // Rebuilds the child's attachments from its raw attac value before the child is
                // parsed.
                child.updateAttachments(child.getAttac());
                MessagePO childPo = parseMessage(child, referenceMap, messageList, false);
                replyList.add(childPo);
            }
            // The reply list is set only when at least one reply was parsed.
            if (replyList.size() > 0) {
                messagePo.setReplyList(replyList);
            }
        }
        // The thread comes from the "<thread_id>-thread" entry. Each topic id in it is resolved
        // against a "<id>-topic" entry.
        JSONObject threadObj = referenceMap.getJSONObject(messageItemPo.getThread_id() + "-thread");
        WBThreadPO threadPO = (WBThreadPO) new WBThreadPO().mapToBean(threadObj);
        JSONArray jo = threadObj.getJSONArray("topics");
        if (jo != null && !jo.isEmpty()) {
            List<TopicAttachmentPO> topics = new ArrayList<TopicAttachmentPO>();
            for (int i = 0; i < jo.size(); i++) {

                JSONObject topicO = referenceMap.getJSONObject(jo.getString(i) + "-topic");
                TopicAttachmentPO topic = (TopicAttachmentPO) new TopicAttachmentPO().mapToBean(topicO);
                // Topics whose mapping returns null are left out of the list.
                if (topic != null)
                    topics.add(topic);
            }
            threadPO.setTopics(topics);
        }
        messagePo.setThreadVO(threadPO);
        // A shared message is read from the "<shared_message_id>-message" entry, and its
        // attachments come from that entry's raw "attachments" value.
        JSONObject sharedMessageObj = (JSONObject) referenceMap.get(messageItemPo.getShared_message_id() + "-message");
        if (sharedMessageObj != null) {
            MessageItemPO item = (MessageItemPO) new MessageItemPO().mapToBean(sharedMessageObj);
            messagePo.setSharedMessagePO(item);
            messagePo.getSharedMessagePO().updateAttachments(sharedMessageObj.get("attachments"));
        }
        // The type is set last because getMessageType reads the MessageItemPO set above.
        messagePo.setType(getMessageType(messagePo));
        return messagePo;
    }

    /**
     * Unlike parseMessageList, this method does not call init(), so it relies on a cache snapshot
     * taken earlier.
     */
    public ArrayList<WBTaskAttachmentPO> parseTaskItems(Context context, HashMap<String, Object> response) {
        if (response == null) {
            return null;
        }
        //缓存references中的内容
        JSONArray references = (JSONArray) response.get("references");
        // A missing "references" array is treated as empty, so cacheGroups still runs, with an
        // empty map.
        if (references == null) {
            references = new JSONArray();
        }
        HashMap<String, GroupPO> groupMap = new HashMap<>();
        // Only user and group references are handled. No "id-type" index is built because task
        // items are returned without thread lookups.
        for (JSONObject reference : (Iterable<JSONObject>) (Iterable) references) {
            String referenceTypeStr = reference.getString("type");
            if ("user".equals(referenceTypeStr)) {
                CachePerson cachePerson = new CachePerson().parseJson(reference);
                MXCacheEngine.getInstance(context).saveCachePerson(cachePerson);
            } else if ("group".equals(referenceTypeStr)) {
                GroupPO groupPO = cachedGroups.get(String.valueOf(reference.getIntValue("id")));
                if (groupPO != null) {
                    groupPO.setName(reference.getString("name"));
                    groupPO.setAvatar_url(reference.getString("avatar_url"));
                } else {
                    groupPO = (GroupPO) new GroupPO().mapToBean(reference);
                }
                groupMap.put(String.valueOf(groupPO.getId()), groupPO);
            }
        }
        MXCacheManager.getInstance().cacheGroups(groupMap);
        // Converts "items" straight into WBTaskAttachmentPO objects and returns them as they are.
        JSONArray itemArray = (JSONArray) response.get("items");
        WBTaskAttachmentPO attachment = new WBTaskAttachmentPO();
        ArrayList<WBTaskAttachmentPO> taskList = (ArrayList) attachment
                .collectionConvert(itemArray, WBTaskAttachmentPO.class);

        return taskList;
    }

    /**
     * Maps one raw reference object onto an ActivityAttachmentPO. Null input returns null.
     */
    public ActivityAttachmentPO parseActivityMessage(Object references) {
        if (references == null)
            return null;
        ActivityAttachmentPO activity = new ActivityAttachmentPO();

        return (ActivityAttachmentPO) activity.mapToBean(references);
    }

    /**
     * Each task item becomes a MessagePO of type MESSAGE_TYPE_TASK whose new MessageItemPO holds
     * the task and its thread id. The thread and group are then resolved from the
     * "<thread_id>-thread" reference and cachedGroups.
     */
    public ArrayList<MessagePO> parseTaskList(Context context, HashMap<String, Object> response) {
        if (response == null) {
            return null;
        }
        init();
        //缓存references中的内容
        JSONArray references = (JSONArray) response.get("references");
        if (references == null) {
            references = new JSONArray();
        }
        JSONObject referenceMap = new JSONObject();
        HashMap<String, GroupPO> groupMap = new HashMap<>();
        for (JSONObject reference : (Iterable<JSONObject>) (Iterable) references) {
            String referenceTypeStr = reference.getString("type");
            if ("user".equals(referenceTypeStr)) {
                CachePerson cachePerson = new CachePerson().parseJson(reference);
                MXCacheEngine.getInstance(context).saveCachePerson(cachePerson);
            } else if ("group".equals(referenceTypeStr)) {
                GroupPO groupPO = cachedGroups.get(String.valueOf(reference.getIntValue("id")));
                if (groupPO != null) {
                    groupPO.setName(reference.getString("name"));
                    groupPO.setAvatar_url(reference.getString("avatar_url"));
                } else {
                    groupPO = (GroupPO) new GroupPO().mapToBean(reference);
                }
                groupMap.put(String.valueOf(groupPO.getId()), groupPO);
            } else {
                referenceMap.put(new StringBuffer().append(reference.getIntValue("id")).append("-")
                        .append(referenceTypeStr).toString(), reference);
            }
        }
        MXCacheManager.getInstance().cacheGroups(groupMap);
        JSONArray itemArray = (JSONArray) response.get("items");
        WBTaskAttachmentPO attachment = new WBTaskAttachmentPO();
        ArrayList<WBTaskAttachmentPO> taskList = (ArrayList) attachment
                .collectionConvert(itemArray, WBTaskAttachmentPO.class);
        ArrayList<MessagePO> messageList = new ArrayList<MessagePO>();
        // The loop keeps the order of the converted task list, so the result order matches
        // "items".
        for (int i = 0; i < taskList.size(); i++) {
            WBTaskAttachmentPO task = taskList.get(i);
            MessagePO messagePO = new MessagePO();
            messagePO.setType(MessageType.MESSAGE_TYPE_TASK);
            messagePO.setMessageItemPO(new MessageItemPO());
            messagePO.getMessageItemPO().setTaskVO(task);
            messagePO.getMessageItemPO().setThread_id(task.getThread_id());
            WBThreadPO threadPO = new WBThreadPO();
            // The thread is looked up as the "<thread_id>-thread" reference, e.g. thread 12 gives
            // "12-thread".
            threadPO = (WBThreadPO) threadPO.mapToBean(referenceMap.get(task.getThread_id() + "-thread"));
            messagePO.setThreadVO(threadPO);
            // When a thread was mapped, the message item's id is taken from the thread's starter
            // id.
            if (messagePO.getThreadVO() != null) {
                messagePO.getMessageItemPO().setId(messagePO.getThreadVO().getThread_starter_id());
            }
            // The group is read from cachedGroups by group_id. It is null when that id is not
            // present there.
            messagePO.setGroupPO(cachedGroups.get(String.valueOf(task.getGroup_id())));
            messageList.add(messagePO);
        }
        return messageList;
    }

}

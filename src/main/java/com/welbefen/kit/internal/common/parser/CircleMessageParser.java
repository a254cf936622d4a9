/*
 * Turns server result maps for the circle feed and for task lists into MessagePO and task beans,
 * updating caches along the way. Each list parser first walks the "references" array. User entries
 * are stored through MXCacheEngine, group entries refresh or create GroupPO objects that are
 * written back through MXCacheManager, and other entries are indexed under an "id-type" key such
 * as "42-thread". parseMessage then looks up each item's thread, topics and shared message in that
 * index, and recurses once for replies. cachedGroups is loaded from MXCacheManager on construction
 * and supplies the group attached to each message.
 */
package com.welbefen.kit.internal.common.parser;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.circle.MessageType;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.FeedPO;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 消息解析器
 */
public class CircleMessageParser {

    /**
     * Loaded once per instance; init fetches it only while it is still null. Group updates from
     * references change these GroupPO objects in place.
     */
    private HashMap<String, GroupPO> cachedGroups = null;

    public CircleMessageParser() {

        this.init();
    }

    private void init() {

        if (cachedGroups == null) {
            cachedGroups = MXCacheManager.getInstance().cachedGroups();
        }
    }


    public ArrayList<MessagePO> parseMessageList(Context context, HashMap<String, Object> mapResult, boolean fromStart) {

        // Parses as a non-favorite list, so thread update times are left as the server sent them.
        return this.parseMessageList(context, false, mapResult, fromStart);
    }

    /**
     * isFavorite is passed on as parseMessage's updateTime flag, so only favorite lists fill a
     * missing thread update time from the message's creation time. A null map yields an empty
     * list. "items" is read without a null check, so a non-null map must contain it.
     */
    public ArrayList<MessagePO> parseMessageList(Context context, boolean isFavorite, HashMap<String, Object> mapResult, boolean fromStart) {

        ArrayList<MessagePO> messageList = new ArrayList<MessagePO>();

        if (mapResult == null)
            return messageList;

        JSONArray references = (JSONArray) mapResult.get("references");

        JSONObject referenceDic = new JSONObject();

        HashMap<String, GroupPO> groupDic = new HashMap<String, GroupPO>();

        if (references != null) {
            for (int i = 0; i < references.size(); i++) {
                JSONObject refer = (JSONObject) references.get(i);
                String type = refer.getString("type");
                if ("user".equals(type)) {
                    CachePerson cachePerson = new CachePerson().parseJson(refer);
                    MXCacheEngine.getInstance(context).saveCachePerson(cachePerson);
                } else if ("group".equals(type)) {
                    // Group ids are stringified ints, so id 7 is looked up and stored as "7". A
                    // cached group is updated in place and keeps its other fields.
                    GroupPO groupPO = cachedGroups.get("" + refer.getIntValue("id"));
                    if (groupPO != null) {
                        groupPO.setName(refer.getString("name"));
                        groupPO.setAvatar_url(refer.getString("avatar_url"));
                    } else {
                        groupPO = (GroupPO) new GroupPO().mapToBean(refer);
                    }
                    groupDic.put(String.valueOf(groupPO.getId()), groupPO);
                } else {
                    // Everything other than users and groups is indexed for parseMessage; for
                    // example, id 42 of type "thread" is stored under "42-thread".
                    referenceDic.put(new StringBuffer().append(refer.getIntValue("id")).append("-").append(type).toString(), refer);
                }
            }
        }

        // Only the groups seen in this response are passed to the cache.
        MXCacheManager.getInstance().cacheGroups(groupDic);

        JSONObject threadedExtended = (JSONObject) mapResult.get("threaded_extended");

        JSONObject meta = (JSONObject) mapResult.get("meta");
        String orderBy = null;
        if (meta != null) {
            // A non-empty thread order is saved for the current account when a user exists, and it
            // is also set on every thread parsed below.
            orderBy = meta.getString("thread_order");
            if (orderBy != null && !"".equals(orderBy)) {
                UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                if(currentUser != null) {
                    MXPreferenceEngine.getInstance(context).saveCircleOrder(orderBy,currentUser.getAccount_id()) ;
                }

            }
        }

        JSONArray array = (JSONArray) mapResult.get("items");
        for (int i = 0; i < array.size(); i++) {
            JSONObject dict = (JSONObject) array.get(i);

            MessageItemPO messageItemPO = (MessageItemPO) (new MessageItemPO()).mapToBean(dict);

            messageItemPO.updateAttachments(dict.get("attachments"));

            // isTop is true here, so parseMessage can attach replies from threadedExtended.
            MessagePO messageVO = this.parseMessage(isFavorite, messageItemPO, referenceDic, threadedExtended, true);
            messageVO.getThreadVO().setOrderBy(orderBy);
            messageList.add(messageVO);
        }

        if (meta != null) {
            FeedPO feedPO = (FeedPO) (new FeedPO()).mapToBean(meta.get("feed"));

            MXCacheManager.getInstance().cacheMessageFeed(feedPO);

            // Deleted-thread markers are added only on a first page with fewer than 10 entries.
            // Example: 3 items and deleted_threads [7, 9] give 5 entries, and the last two carry
            // only a thread id and the deleted flag.
            if (fromStart && messageList.size() < 10) {
                JSONArray deletedThreads = meta.getJSONArray("deleted_threads");
                if (deletedThreads != null && !deletedThreads.isEmpty()) {
                    for (int i = 0; i < deletedThreads.size(); i++) {
                        MessagePO messageVO = new MessagePO();
                        MessageItemPO messageItemPO = new MessageItemPO();
                        messageItemPO.setThread_id(deletedThreads.getIntValue(i));
                        messageVO.setMessageItemPO(messageItemPO);
                        messageVO.setDeleted(true);
                        messageList.add(messageVO);
                    }
                }
            }
        }

        return messageList;
    }

    /**
     * Replies come from threadedExtended, keyed by the thread id as a string, and are parsed with
     * isTop false, so nesting stops at one level. The "threadId-thread" reference supplies the
     * thread, topics resolve through "id-topic" keys, and the shared message resolves through an
     * "id-message" key.
     */
    public MessagePO parseMessage(boolean updateTime, MessageItemPO message, JSONObject referenceDic, JSONObject threadedExtended, boolean isTop) {

        this.init();

        MessagePO messageVO = new MessagePO();

        // Null when the message's group id is not in cachedGroups.
        messageVO.setGroupPO(cachedGroups.get(String.valueOf(message.getGroup_id())));

        messageVO.setMessageItemPO(message);
        if (threadedExtended != null && isTop) {
            ArrayList<MessagePO> replyList = new ArrayList<MessagePO>();

            Object collectionArr = threadedExtended.get(String.valueOf(message.getThread_id()));

            List<MessageItemPO> collection = (new MessageItemPO()).collectionConvert(collectionArr, MessageItemPO.class);

            for (MessageItemPO replyMessage : collection) {
                replyMessage.updateAttachments(replyMessage.getAttac());
                MessagePO replyMessageVO = this.parseMessage(updateTime, replyMessage, referenceDic, threadedExtended, false);

                replyList.add(replyMessageVO);
            }

            // An empty reply list leaves the message's reply list unset.
            if (replyList.size() > 0)
                messageVO.setReplyList(replyList);
        }

        // Every message is expected to have a matching "threadId-thread" reference; threadRef is
        // dereferenced below without a null check.
        JSONObject threadRef = referenceDic.getJSONObject(message.getThread_id() + "-thread");

        WBThreadPO threadVO = (WBThreadPO) (new WBThreadPO()).mapToBean(threadRef);

        if (updateTime && threadVO != null && message != null) {
            String createdAt = message.getCreated_at();
            if (!TextUtils.isEmpty(createdAt)) {
                Long mltime = SystemDateUtils.fromDateStringFormatToLong(createdAt);

                // Fills the time only when the thread has none (a value below 1) and the date
                // string parsed to a positive value, so a server-supplied time is never
                // overwritten.
                if (threadVO.getUpdated_time() < 1 && mltime > 0) {
                    threadVO.setUpdated_time(mltime);
                }

            }
        }

        JSONArray mentions = threadRef.getJSONArray("topics");

        if (mentions != null && !mentions.isEmpty()) {
            List<TopicAttachmentPO> topics = new ArrayList<TopicAttachmentPO>();

            for (int i = 0; i < mentions.size(); i++) {
                String topicItemId = mentions.getString(i);
                TopicAttachmentPO topicVO = (TopicAttachmentPO) (new TopicAttachmentPO()).mapToBean(referenceDic.getJSONObject(topicItemId + "-topic"));

                // Topic ids that produce no bean are skipped rather than added as null.
                if (topicVO != null)
                    topics.add(topicVO);
            }

            threadVO.setTopics(topics);
        }


        messageVO.setThreadVO(threadVO);

        JSONObject sharedMessage = (JSONObject) referenceDic.get(message.getShared_message_id() + "-message");

        // Only messages with a matching "id-message" reference get a shared message. Its
        // attachments are read from that reference's own "attachments" field.
        if (sharedMessage != null) {

            messageVO.setSharedMessagePO((MessageItemPO) (new MessageItemPO()).mapToBean(sharedMessage));

            messageVO.getSharedMessagePO().updateAttachments(sharedMessage.get("attachments"));
        }

        // The type is derived from the item's app_type through WBSysUtils.
        messageVO.setType(WBSysUtils.getMessageType(messageVO.getMessageItemPO().getApp_type()));

        return messageVO;
    }

    /**
     * As in parseMessageList, a missing "references" is read as an empty list.
     */
    public ArrayList<WBTaskAttachmentPO> parseTaskItems(Context context, HashMap<String, Object> mapResult) {

        // Unlike parseMessageList, a null map gives null here. References only feed the user and
        // group caches; other types are ignored, since no reference index is built.
        if (mapResult == null)
            return null;

        JSONArray references = (JSONArray) mapResult.get("references");
        if (references == null)
            references = new JSONArray();

        HashMap<String, GroupPO> groupDic = new HashMap<String, GroupPO>();
        for (int i = 0; i < references.size(); i++) {
            JSONObject refer = (JSONObject) references.get(i);
            String type = refer.getString("type");
            if ("user".equals(type)) {
                CachePerson cachePerson = new CachePerson().parseJson(refer);
                MXCacheEngine.getInstance(context).saveCachePerson(cachePerson);
            } else if ("group".equals(type)) {
                GroupPO groupPO = cachedGroups.get("" + refer.getIntValue("id"));
                if (groupPO != null) {
                    groupPO.setName(refer.getString("name"));
                    groupPO.setAvatar_url(refer.getString("avatar_url"));
                } else {
                    groupPO = (GroupPO) new GroupPO().mapToBean(refer);
                }
                groupDic.put(String.valueOf(groupPO.getId()), groupPO);
            }
        }

        MXCacheManager.getInstance().cacheGroups(groupDic);

        JSONArray array = (JSONArray) mapResult.get("items");

        // Each item is converted directly to a WBTaskAttachmentPO. The cast below requires
        // collectionConvert to return an ArrayList.
        List<WBTaskAttachmentPO> collection = (new WBTaskAttachmentPO()).collectionConvert(array, WBTaskAttachmentPO.class);

        return (ArrayList<WBTaskAttachmentPO>) collection;
    }

    public ActivityAttachmentPO parseActivityMessage(Object object) {

        // Null input gives null; anything else goes through mapToBean.
        if (object == null)
            return null;

        return (ActivityAttachmentPO) (new ActivityAttachmentPO()).mapToBean(object);
    }

    /**
     * Builds the same reference index as parseMessageList, then wraps each task in a MessagePO of
     * type MESSAGE_TYPE_TASK. Each wrapper gets a fresh MessageItemPO carrying the task and its
     * thread id. Returns null for a null map.
     */
    public ArrayList<MessagePO> parseTaskList(Context context, HashMap<String, Object> mapResult) {

        if (mapResult == null)
            return null;

        this.init();

        JSONArray references = (JSONArray) mapResult.get("references");
        if (references == null)
            references = new JSONArray();

        JSONObject referenceDic = new JSONObject();

        HashMap<String, GroupPO> groupDic = new HashMap<String, GroupPO>();

        for (int i = 0; i < references.size(); i++) {
            JSONObject refer = (JSONObject) references.get(i);
            String type = refer.getString("type");
            if ("user".equals(type)) {
                    CachePerson cachePerson = new CachePerson().parseJson(refer);
                    MXCacheEngine.getInstance(context).saveCachePerson(cachePerson);

            } else if ("group".equals(type)) {
                GroupPO groupPO = cachedGroups.get("" + refer.getIntValue("id"));
                if (groupPO != null) {
                    groupPO.setName(refer.getString("name"));
                    groupPO.setAvatar_url(refer.getString("avatar_url"));
                } else {
                    groupPO = (GroupPO) new GroupPO().mapToBean(refer);
                }
                groupDic.put(String.valueOf(groupPO.getId()), groupPO);
            } else {
                referenceDic.put(new StringBuffer().append(refer.getIntValue("id")).append("-").append(type).toString(), refer);
            }
        }

        MXCacheManager.getInstance().cacheGroups(groupDic);


        JSONArray array = (JSONArray) mapResult.get("items");

        List<WBTaskAttachmentPO> collection = (new WBTaskAttachmentPO()).collectionConvert(array, WBTaskAttachmentPO.class);

        ArrayList<MessagePO> resultList = new ArrayList<MessagePO>();

        for (int i = 0; i < collection.size(); i++) {
            WBTaskAttachmentPO attachment = collection.get(i);
            MessagePO m = new MessagePO();
            m.setType(MessageType.MESSAGE_TYPE_TASK);

            m.setMessageItemPO(new MessageItemPO());
            m.getMessageItemPO().setTaskVO(attachment);
            m.getMessageItemPO().setThread_id(attachment.getThread_id());

            // Example: a task with thread id 42 takes its thread from the "42-thread" reference.
            // The item id is set to the thread starter's id only when a thread was mapped.
            Object threadRef = referenceDic.get(attachment.getThread_id() + "-thread");

            m.setThreadVO((WBThreadPO) (new WBThreadPO()).mapToBean(threadRef));

            if (m.getThreadVO() != null) {
                m.getMessageItemPO().setId(m.getThreadVO().getThread_starter_id());
            }

            // Looked up by the task's own group id; null when that group is not cached.
            m.setGroupPO(cachedGroups.get(String.valueOf(attachment.getGroup_id())));

            resultList.add(m);
        }

        return resultList;
    }
}

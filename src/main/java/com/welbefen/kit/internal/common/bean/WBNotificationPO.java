package com.welbefen.kit.internal.common.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBRequestPO;
import com.welbefen.kit.internal.common.bean.circle.WBTargetPO;
import com.welbefen.kit.internal.common.util.NotificationType;

import java.util.List;

/**
 * A notification of the circle: its kind, the activity behind it (who did it, to what), and the
 * messages or requests it is about.
 */
public class WBNotificationPO extends AbstractPO {

    private static final long serialVersionUID = -4121509006396232155L;

    private NotificationType notificationType;
    private ActivityPO activityPO;
    /**
     * Both lists are null until filled. A notification without messages or requests may leave them
     * null, so check before iterating.
     */
    private List<MessagePO> messagePOList;
    private List<WBRequestPO> requestPOList;

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public ActivityPO getActivityPO() {
        return activityPO;
    }

    public List<MessagePO> getMessagePOList() {
        return messagePOList;
    }

    public List<WBRequestPO> getRequestPOList() {
        return requestPOList;
    }

    /**
     * Who acted (actor ids) and on what (targets, as raw JSON and as parsed targets).
     */
    public static class ActivityPO extends AbstractPO {

        /**
         * A raw fastjson array. Read entries with getIntValue or getString rather than casting,
         * since their parsed type is not fixed here.
         */
        private JSONArray actor_ids;
        private JSONArray targets;
        /**
         * The parsed form of targets. Nothing here keeps the two in step, so whoever fills one
         * must fill the other.
         */
        private List<WBTargetPO> targetList;

        public JSONArray getActor_ids() {
            return actor_ids;
        }

        public JSONArray getTargets() {
            return targets;
        }

        public List<WBTargetPO> getTargetList() {
            return targetList;
        }
    }
}

/*
 * Counts push connection losses that follow each other within five seconds. After 50 such rapid
 * losses it either stops a duplicate push service or kicks out the logged-in user.
 * onPushConnectLost is called on each loss and keeps the time of the previous loss and the run
 * length in the shared singleton. clientId and topics are used only for logging when the limit is
 * reached.
 */
package com.welbefen.kit.internal.core.push;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.PushConnectService;
import com.welbefen.kit.internal.core.http.MXHttpClient;
import com.welbefen.kit.internal.push.PushUtil;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * 检测推送连接频繁断开
 */
public class PushErrorDetector {

    private int connectLostTimes = 0;
    private long lastConnectLostTimes;

    private static final long CONNECT_LOST_TIME_THRESHOLD = 5 * 1000;
    private static final int CONNECT_LOST_TIME_MAX = 50;

    private static PushErrorDetector instance;
    private static Object lock = new Object();

    public static PushErrorDetector getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new PushErrorDetector();
            }
        }
        return instance;
    }

    private String clientId;
    private String[] topics = null;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setTopics(String[] topics) {
        this.topics = topics;
    }

    public boolean onPushConnectLost(Context context) {
        long connectLostTime = System.currentTimeMillis();

        // The first loss only records its time, so it never counts toward the limit.
        if (lastConnectLostTimes == 0) {
            lastConnectLostTimes = connectLostTime;
            return false;
        }

        long interval = connectLostTime - lastConnectLostTimes;

        MXLog.log("mxpush", "[PushErrorDetector] [onPushConnectLost]  interval is {}", interval);

        // A gap above five seconds ends the run and resets the count to zero.
        if (interval > CONNECT_LOST_TIME_THRESHOLD) {
            MXLog.log("mxpush", "[PushErrorDetector] [onPushConnectLost] normal interval ");
            connectLostTimes = 0;
            lastConnectLostTimes = connectLostTime;
            return false;
        }
        lastConnectLostTimes = connectLostTime;

        connectLostTimes++;

        MXLog.log("mxpush", "[PushErrorDetector] [onPushConnectLost] connectLostTimes{}  and pid is {}", connectLostTimes, android.os.Process.myPid());

        MXLog.log("mxpush", "[PushErrorDetector] [onPushConnectLost] context is {}", context);

        // E.g. with losses two seconds apart, the first is only recorded, the next 49 return
        // false, and the 51st call reaches 50 and goes on.
        if (connectLostTimes < CONNECT_LOST_TIME_MAX) {
            return false;
        }

        MXLog.log("mxpush", "[PushErrorDetector] [onPushConnectLost] kickOutUser!! ");

        if (topics != null && topics.length > 0) {
            String topic = topics[0];
            // Only the first seven characters of the first topic are logged, and only when it is
            // longer than seven.
            if (!TextUtils.isEmpty(topic) && topic.length() > 7) {
                MXLog.log("mxpush", "[PushErrorDetector] [onPushConnectLost]  topic is {} ", topic.substring(0, 7));
            }
        }

        MXLog.log("mxpush", "[PC] [onPushConnectLost]  clientId is {} ", clientId);

        // If a duplicate push service is running, stopping it is taken as the remedy: the run is
        // reset and false returned without a kickout.
        if(PushUtil.isDuplicatePushServiceExist(context, PushConnectService.getService())) {
            PushConnectService.stopService(context);
            connectLostTimes = 0;
            lastConnectLostTimes = connectLostTime;
            return false;
        }

        if (MXCacheManager.getInstance().getCurrentUser() != null) {
            MXHttpClient.kickOutUser(context, new MXError());
        }

        // The run is reset and true returned even when no user was logged in to kick out.
        connectLostTimes = 0;
        lastConnectLostTimes = connectLostTime;

        return true;
    }

}

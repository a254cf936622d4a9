/*
 * Keeps one Paho MQTT connection over TLS for push delivery and turns its events into stored
 * status values, Handler messages and service starts. A caller runs init (or createClient) first,
 * then connect with a password and topics. A successful connect subscribes to those topics. The
 * automatic-reconnect path subscribes again, or hands over to PushToolService when the link was
 * down too long. A lost connection also schedules a timer check that restarts the push task if the
 * client is still offline. Messages from the first topic are parsed as JSON and either broadcast
 * or passed to PushDataHandleService, and clear disconnects then closes the client.
 */
package com.welbefen.kit.internal.core.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.ContextProvider;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.assist.DefaultX509TrustManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.PushDataHandleService;
import com.welbefen.kit.internal.core.PushToolService;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.BufferedInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * mqtt 客户端
 */
public class MXMQTTClient {
    private static final String LOG_TAG = "PushConnectService";
    /**
     * Values sent as Message.what to mqttStatusHandler, so the handler can tell success, failure
     * and loss apart.
     */
    public final static int MX_MQTT_STATUS_CONNECT_SUCCESS = 1001;
    public final static int MX_MQTT_STATUS_CONNECT_FAIL = 1004;
    public final static int MX_MQTT_STATUS_CONNECT_LOST = 1005;

    /**
     * Reason codes placed in Message.obj (boxed as Integer) alongside MX_MQTT_STATUS_CONNECT_FAIL;
     * handleMqttException chooses which one applies.
     */
    public final static int MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_CA = 1;
    public final static int MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_UNKNOWN = 2;
    public final static int MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_KICKED = 3;
    /**
     * Compared against MqttException.getReasonCode() in handleMqttException; a failure with this
     * reason code is reported as kicked, like a closed client.
     */
    private static final int MX_MQTT_CONNECT_TASK_EXECUTE_EXCEPION_KICKED = 4;

    /**
     * 600000 ms, ten minutes: an automatic reconnect after a longer outage is treated as stale and
     * handed to PushToolService instead of resubscribing.
     */
    private static final long MAX_CONNECT_LOST_INTERVAL_TIME = 10 * 60 * 1000l;
    private MqttAsyncClient client = null;
    // paho 1.2.5 tells neither: whether client.connect is under way, and the options it was given.
    private volatile boolean connecting;
    /**
     * Kept so setForbidAutomaticReconnect can change the same options object that was passed to
     * client.connect.
     */
    private MqttConnectOptions connectOptions;
    private Handler mqttStatusHandler = null;
    /**
     * Static monitor shared by connect, close and the state queries, so a query never sees client
     * halfway through being replaced or nulled.
     */
    private static Object lock = new Object();
    /**
     * Parallel arrays stored by connect and reused on automatic reconnect; topics[0] is also the
     * only topic whose arriving messages are processed.
     */
    private String[] topics = null;
    private int[] topicLevels;
    private static MXMQTTClient instance = null;

    /**
     * Pending check scheduled by connectionLost; removeCheckTimer cancels it when the connection
     * comes back before the delay ends.
     */
    private TimerTask checkTimerTask = null;
    /**
     * One daemon Timer thread for all instances, so pending checks do not keep the process alive
     * on their own.
     */
    private static Timer connectStatusCheckTimer = new Timer(true);

    private Context mContext;

    public MXMQTTClient() {

    }

    public void setMqttStatusHandler(Handler mqttStatusHandler) {
        this.mqttStatusHandler = mqttStatusHandler;
    }

    /**
     * Lazily creates the shared instance with a double check, so only the first caller pays for
     * the class lock.
     */
    public static MXMQTTClient getInstance() {
        if (MXMQTTClient.instance == null) {
            synchronized (MXMQTTClient.class) {
                if (MXMQTTClient.instance == null) {
                    MXMQTTClient.instance = new MXMQTTClient();
                }
            }
        }
        return MXMQTTClient.instance;
    }

    /**
     * Refreshes the stored ping-check timestamp before building the client; mContext must be set
     * here because every callback writes status through it.
     */
    public void init(Context context, MXMQTTClientConfig config) throws MqttException {

        MXLog.log("mxmqttprocess", "[MXMQTTClient] start init ...");
        this.mContext = context;
        MXPreferenceEngine.getInstance(context).refreshMQTTPingCheckTimestamp();
        createClient(config.getPushServerURI(), config.getClientId());
    }

    public void clear(final MqttCloseListener listener) {
        MXLog.log("mxpush", "[MXMC] [clear]");

        // With no shared instance or no client there is nothing to tear down, so the listener is
        // told success at once.
        if (MXMQTTClient.instance == null || MXMQTTClient.instance.client == null) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }

        synchronized (MXMQTTClient.lock) {
            try {
                // Close runs only inside the disconnect success callback, so the client is closed
                // after the broker link has ended; a close error is reported as failure.
                MXMQTTClient.this.disConnect(new MXMQTTClient.MqttCloseListener() {
                    @Override
                    public void onSuccess() {
                        try {
                            MXMQTTClient.this.close();
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } catch (MqttException e) {
                            MXLog.log("mxmqttprocess", "[MXMQTTClient] clear close error {}", e);

                            if (listener != null) {
                                listener.onFailure(e);
                            }
                        }

                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        if (listener != null) {
                            listener.onFailure(exception);
                        }
                    }
                });
            } catch (MqttException e1) {
                MXLog.log("mxmqttprocess", "[MXMQTTClient] clear disconnect error {}", e1);

                if (listener != null) {
                    listener.onFailure(e1);
                }
            }
        }

    }

    public void createClient(String pushServerURI, String clientId) throws MqttException {
        MXLog.log("mxpush", "[MXMC][initClient]");
        MXLog.log("mxmqttprocess", "[MXMQTTClient] createClient ...");
        // MemoryPersistence keeps in-flight QoS state only in memory, so it does not survive a
        // process restart even though sessions are not clean.
        this.client = new MqttAsyncClient(pushServerURI, clientId, new MemoryPersistence());
        // A fresh client has no connect under way, so the flag is reset whatever the previous
        // client was doing.
        connecting = false;

        MqttCallbackExtended callback = new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                MXLog.log("mxmqttprocess", "[MXMQTTClient] connectComplete reconnect is {}", reconnect);

                // Cancels the pending lost-connection check first, so a reconnect within the delay
                // does not start the push task again.
                removeCheckTimer();
                MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.CONNECTED);
                if (reconnect) {
                    // Reconnects come from Paho's automatic reconnect; e.g. lost 11 minutes ago
                    // gives 660000 ms > 600000, so the force-start task runs and no resubscribe
                    // happens here.
                    if (checkLastLostTime()) {

                        PushToolService.startServiceToForceStartTask(mContext);
                        return;
                    }

                    try {
                        subscribe(topics, topicLevels);
                    } catch (MqttException e) {
                        MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.SUBSCRIBE_FAIL);
                        MXLog.log("mxmqttprocess", "[MXMQTTClient] subscribe occur MqttException, exception is {}", e);
                    }
                } else {
                    // The first connect clears the lost timestamp to 0, which makes
                    // checkLastLostTime return false until a new loss is recorded.
                    MXPreferenceEngine.getInstance(mContext).saveMqttConnectLostTimeStmap(0);
                }

            }

            @Override
            public void connectionLost(Throwable cause) {

                MXLog.log("mxmqttprocess", "[MXMQTTClient][connectionLost]");
                MXLog.log("mxpush", "[MXMQTTClient][connectionLost]");

                MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.LOST);
                // The loss time saved here is what checkLastLostTime later compares with the
                // reconnect time.
                MXPreferenceEngine.getInstance(mContext).saveMqttConnectLostTimeStmap(System.currentTimeMillis());


                // Delay for the offline check comes from configuration; an empty, unparsable or
                // "0" value falls back to 120000 ms, so "30000" gives a 30 s check.
                String mqttLostReconnectIntervalTimeString = ResourceUtil.getConfString(ContextProvider.getContext(), "mx_mqtt_lost_reconnect_interval_time");
                long mqttLostReconnectIntervalTime = 0;
                if (!TextUtils.isEmpty(mqttLostReconnectIntervalTimeString)) {
                    try {
                        mqttLostReconnectIntervalTime = Long.parseLong(mqttLostReconnectIntervalTimeString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (mqttLostReconnectIntervalTime == 0) {
                    mqttLostReconnectIntervalTime = 120 * 1000;
                }
                MXLog.log("mxmqttprocess", "[MXMQTTClient] connectionLost, create TimerTask delay time is " + mqttLostReconnectIntervalTime);
                try {
                    // The task only starts the push task if the client is null or still offline
                    // when it fires; a negative delay makes schedule throw, which the catch below
                    // logs.
                    connectStatusCheckTimer.schedule(checkTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            MXLog.log("mxmqttprocess", "[MXMQTTClient] connectionLost check result is not connected ?????????");
                            if (client == null || !client.isConnected()) {

                                PushToolService.startServiceToStartTask(mContext);
                            }

                        }
                    }, mqttLostReconnectIntervalTime);
                } catch (Exception e) {
                    MXLog.log("mxmqttprocess", "[MXMQTTClient] connectionLost, Timer schedule error, {}", e);
                    e.printStackTrace();
                }


                // Assumes the cause handed to connectionLost is an MqttException to read its
                // reason code for the logs.
                MqttException exception = (MqttException) cause;

                MXLog.log("mxmqttprocess", "[MXMQTTClient] [connectionLos]code is {} and cause is {}",
                        exception.getReasonCode(),
                        exception.getCause());
                MXLog.log("mxpush", "[MXMQTTClient] [connectionLos]code is {} and cause is {}",
                        exception.getReasonCode(),
                        exception.getCause());

                // The handler is told of the loss after the status, timestamp and check timer are
                // in place.
                if (mqttStatusHandler != null) {
                    mqttStatusHandler.sendEmptyMessage(MX_MQTT_STATUS_CONNECT_LOST);
                }
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message)
                    throws Exception {
                MXLog.log("mxpush", "[MXMC] [messageArrived]");

                // Messages arriving before the database is ready are logged and dropped, not
                // queued.
                if (!WBSysUtils.dbReday()) {
                    MXLog.log("mxpush", "[MXMC] msg arrived but db not ready");
                    return;
                }

                // Only messages on the first subscribed topic are handled; with no topics stored
                // every message is rejected.
                if (topics == null || topics.length <= 0 || !topic.equals(topics[0])) {
                    MXLog.log("mxmessage", "[push] wrong msg Arrived!");
                    if (message != null) {
                        MXLog.log("mxpush", "[MXMC] wrong  msg body {}", message.toString());
                    }
                    return;
                }

                MXLog.log("mxmessage", "[push] messageArrived----");
                MXLog.log("mxmqttprocess", "[push] messageArrived----");
                String jsonStr = message.toString();
                Log.d(LOG_TAG, "messageArrived---------- " + jsonStr);
                JSONObject obj = null;
                try {
                    // A body that is not valid JSON leaves obj null and the message is dropped
                    // after logging.
                    obj = JSONObject.parseObject(jsonStr);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "error_json============>" + jsonStr);
                    MXLog.log("mxmessage", "[push]  msg parse error {}", e);
                    e.printStackTrace();
                }

                if (obj == null) {
                    MXLog.log("mxmessage", "[push]  json of msg is null ");
                    return;
                }

                // Type "push" carries a Base64 "data" field; it is decoded and broadcast with both
                // the decoded text and the raw JSON, guarded by the app signature permission.
                if ("push".equals(obj.getString("type"))) {
                    MXLog.log("mxmessage", "[push]  outside msg!");
                    String dataBase64String = obj.getString("data");
                    String data = null;
                    try {
                        data = new String(Base64.decode(dataBase64String, Base64.NO_WRAP));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A failed decode or empty result sends no broadcast.
                    if (data != null && !"".equals(data)) {
                        Intent intent = new Intent();
                        intent.setAction("com.welbefen.kit.outside.push.message");
                        intent.putExtra("outside_push_message_key", data);
                        intent.putExtra("outside_push_message_body_key", jsonStr);
                        mContext.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
                    }
                } else {

                    String type = obj.getString("type");
                    MXLog.log("mxmessage", "[push] arrived msg type is {}",
                            type);
                    // For private messages the id and seq are read only for the log line; the raw
                    // JSON is what is forwarded.
                    if (TextUtils.equals(type, "private_message")) {
                        JSONObject messageJsonObject = obj.getJSONObject("data");
                        MXLog.log("mxmessage", "[push] arrived msg type is private_message, message_id is " +
                                        messageJsonObject.getIntValue("id") + ", message sqe is " + messageJsonObject.getIntValue("seq")
                        );
                    }
                    // Every non-"push" type, including unknown ones, goes to PushDataHandleService
                    // as the raw JSON string.
                    PushDataHandleService.startService(mContext, jsonStr);
                }

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                MXLog.log("mxpush", "[MXMC] deliveryComplete ----------");
            }
        };
        // 设置回调
        client.setCallback(callback);

    }

    /**
     * Records the topics and builds options before the null check, so a certificate or TLS setup
     * error from generateMqttConnectOptions propagates to the caller rather than going through the
     * handler.
     */
    public void connect(Context context, String password, boolean needValidCA, final String[] topics, final int[] topicLevels)
            throws Exception {
        synchronized (MXMQTTClient.lock) {
            MXLog.log("mxpush", "[MXMC]  [connect]");

            this.topics = topics;
            this.topicLevels = topicLevels;

            MqttConnectOptions options = generateMqttConnectOptions(context, password, needValidCA);

            if (client == null) {
                MXPreferenceEngine.getInstance(ContextProvider.getContext()).saveMqttConnectStatus(Constant.LastMqttStatus.CONNECT_FAIL);
                return;
            }

            // Calling connect while already connected returns without reconnecting or
            // resubscribing.
            if (client.isConnected()) {
                MXLog.log("mxmqttprocess", "[MXMQTTClient] start connect but mqtt is connected !!!  this is a magical status");
                return;
            }

            try {
                MXLog.log("mxmqttprocess", "[MXMQTTClient] start connect ...");
                // Options and the connecting flag are set before client.connect so isConnecting
                // and setForbidAutomaticReconnect see them as soon as the attempt starts.
                connectOptions = options;
                connecting = true;
                client.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        connecting = false;
                        MXLog.log("mxmqttprocess", "[MXMQTTClient] connect success ...");
                        MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.CONNECTED);
                        if (mqttStatusHandler != null) {
                            mqttStatusHandler.sendEmptyMessage(MX_MQTT_STATUS_CONNECT_SUCCESS);
                        }
                        try {
                            // The initial subscribe happens here; later subscribes after automatic
                            // reconnects happen in connectComplete.
                            subscribe(topics, topicLevels);
                        } catch (MqttException e) {
                            MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.SUBSCRIBE_FAIL);
                            MXLog.log("mxmqttprocess", "[MXMQTTClient] subscribe occur MqttException, exception is {}", e);
                        }
                    }


                    @Override
                    public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {
                        connecting = false;
                        MXLog.log("mxmqttprocess", "[MXMQTTClient] connect failure is {}", exception);
                        MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.CONNECT_FAIL);
                        // Paho failures are classified into CA, kicked or unknown; any other
                        // throwable is reported as unknown.
                        if (exception instanceof MqttException) {
                            MqttException me = (MqttException) exception;
                            handleMqttException(me);
                        } else {
                            Message m = new Message();
                            m.what = MX_MQTT_STATUS_CONNECT_FAIL;
                            m.obj = MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_UNKNOWN;
                            if (mqttStatusHandler != null) {
                                mqttStatusHandler.sendMessage(m);
                            }
                        }
                    }
                });
            } catch (MqttException mqttException) {
                // Synchronous failures from client.connect get the same status and handler
                // reporting as asynchronous ones.
                connecting = false;
                MXLog.log("mxmqttprocess", "[MXMQTTClient] [connect] MqttException!!" + mqttException);
                MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.CONNECT_FAIL);
                handleMqttException(mqttException);
            } catch (Exception exception) {
                connecting = false;
                MXLog.log("mxmqttprocess", "[MXMQTTClient] [connect] Exception!!" + exception);
                MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.CONNECT_FAIL);
                Message m = new Message();
                m.what = MX_MQTT_STATUS_CONNECT_FAIL;
                m.obj = MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_UNKNOWN;
                if (mqttStatusHandler != null) {
                    mqttStatusHandler.sendMessage(m);
                }
            } catch (Throwable throwable) {
                MXLog.log("mxmqttprocess", "[MXMQTTClient] [connect] Throwable!!" + throwable);
                MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.CONNECT_FAIL);
                Message m = new Message();
                m.what = MX_MQTT_STATUS_CONNECT_FAIL;
                m.obj = MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_UNKNOWN;
                if (mqttStatusHandler != null) {
                    mqttStatusHandler.sendMessage(m);
                }
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Checks in order: a closed client, a CA handshake failure, then the private kicked code;
     * anything else becomes the unknown reason code in Message.obj.
     */
    private void handleMqttException(MqttException exception) {
        if (exception.getReasonCode() == MqttException.REASON_CODE_CLIENT_CLOSED) {
            MXLog.log("mxmqttprocess", "[MXMQTTClient] [connect] MqttException, reason is REASON_CODE_CLIENT_CLOSED");
            Message m = new Message();
            m.what = MX_MQTT_STATUS_CONNECT_FAIL;
            m.obj = MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_KICKED;
            if (mqttStatusHandler != null) {
                mqttStatusHandler.sendMessage(m);
            }
        } else if (isCAError(exception)) {
            MXLog.log("mxmqttprocess", "[MXMQTTClient][MqttException][isCAError!!!]");

            Message m = new Message();
            m.what = MX_MQTT_STATUS_CONNECT_FAIL;
            m.obj = MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_CA;
            if (mqttStatusHandler != null) {
                mqttStatusHandler.sendMessage(m);
            }
        } else if (exception.getReasonCode() == MX_MQTT_CONNECT_TASK_EXECUTE_EXCEPION_KICKED) {
            MXLog.log("mxmqttprocess", "[MXMQTTClient][MqttException][Kicked]");
            Message m = new Message();
            m.what = MX_MQTT_STATUS_CONNECT_FAIL;
            m.obj = MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_KICKED;
            if (mqttStatusHandler != null) {
                mqttStatusHandler.sendMessage(m);
            }
        } else {
            MXLog.log("mxmqttprocess", "[MXMQTTClient][MqttException][UnKnown]");
            Message m = new Message();
            m.what = MX_MQTT_STATUS_CONNECT_FAIL;
            m.obj = MX_MQTT_STATUS_CONNECT_FAIL_REASON_CODE_UNKNOWN;
            if (mqttStatusHandler != null) {
                mqttStatusHandler.sendMessage(m);
            }
        }
    }

    /**
     * Does nothing when there is no client or it is offline, so a subscribe from a callback racing
     * with a disconnect is silently skipped; the result is recorded in the stored status.
     */
    public void subscribe(String[] topics, int[] topicLevels) throws MqttException {

        if (client == null) {
            return;
        }

        if (!client.isConnected()) {
            return;
        }

        MXLog.log("mxmqttprocess", "[MXMQTTClient] start subscribe ... Client hashCode is {}", client.hashCode());
        client.subscribe(topics, topicLevels, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                MXLog.log("mxmqttprocess", "[MXMQTTClient] subscribe success ...");
                MXLog.log("mxpush", "[MXMQTTClient] >>>[Subscribed]");
                MXLog.log("mxmqttprocess", "[MXMQTTClient] >>>[Subscribed]");
                MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.SUBSCRIBEED);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                MXLog.log("mxmqttprocess", "[MXMQTTClient] subscribe failure is {}", exception);
                MXPreferenceEngine.getInstance(mContext).saveMqttConnectStatus(Constant.LastMqttStatus.SUBSCRIBE_FAIL);
            }
        });
    }

    private MqttConnectOptions generateMqttConnectOptions(Context context, String password, boolean needValidCA) throws Exception {
        MqttConnectOptions options = new MqttConnectOptions();
        // Sessions are not clean, so the broker keeps subscriptions and queued messages across
        // reconnects for this client id.
        options.setCleanSession(false);
        options.setUserName("mobile");
        options.setAutomaticReconnect(true);
        // The password must be non-null, or toCharArray throws before any connection is tried.
        options.setPassword(password.toCharArray());
        MXLog.log("mxpush", "[PC]MQTT PWD:{}", "******");
        MXLog.log("mxmqttprocess", "[PC]MQTT PWD:{}", "******");

        options.setSocketFactory(getSSLSocketFactory(context, needValidCA));
        options.setAutomaticReconnect(true);
        return options;
    }


    /**
     * Reports success immediately when there is no client or it is already offline, so clear
     * proceeds to close in those cases too.
     */
    public void disConnect(final MqttCloseListener listener) throws MqttException {
        if (client == null) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }
        if (!client.isConnected()) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }

        client.disconnect(null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if (listener != null) {
                    listener.onFailure(exception);
                }
            }
        });
    }

    /**
     * The field is nulled only after close returns without throwing; after that, createClient is
     * needed before connect does anything.
     */
    public void close() throws MqttException {
        synchronized (MXMQTTClient.lock) {
            if (client != null) {
                client.close();
            }
            client = null;
        }
    }

    private boolean isDupClientExist() {
        MXLog.log("mxpush", "[MXMC][isDupClientExist]");

        // Compares the live client's hash with one saved in preferences; any difference returns
        // true.
        int lastClientHash = MXSharePreferenceEngine.getMqttClientHash(mContext);
        int clientHash = client.hashCode();

        MXLog.log("mxpush", "[MXMC][isDupClientExist] clientHash is {} and lastClientHash is{}", clientHash, lastClientHash);

        if (clientHash != lastClientHash) {
            return true;
        }
        return false;
    }

    public boolean isClientUsed() {
        synchronized (MXMQTTClient.lock) {
            if (client == null) {
                return false;
            }
            return client.isConnected();
        }
    }

    public boolean isConnected() {
        synchronized (MXMQTTClient.lock) {
            if (client == null) {
                return false;
            }
            return client.isConnected();
        }
    }

    /**
     * With no client this is false regardless of the flag, which may still hold a value from a
     * closed client.
     */
    public boolean isConnecting() {
        synchronized (MXMQTTClient.lock) {
            if (client == null) {
                return false;
            }
            return connecting;
        }
    }

    public void setForbidAutomaticReconnect(boolean forbidAutomaticReconnect) {
        synchronized (MXMQTTClient.lock) {
            // The served client reads the flag from its options at each (re)connect.
            if (client != null && connectOptions != null) {
                connectOptions.setAutomaticReconnect(!forbidAutomaticReconnect);
            }
        }
    }

    /**
     * Builds a TLSv1.2 context with no key managers, so no client certificate is offered; a null
     * random source makes the context use its default.
     */
    private SSLSocketFactory getSSLSocketFactory(Context context, boolean needValidCA) throws Exception {
        MXLog.log("mxpush", "[MXMC]", "[getSSLSocketFactory]");
        Log.e(LOG_TAG, "[getSSLSocketFactory]");
        TrustManager[] tm = getTrustManager(context, needValidCA);
        // SSLContext.geInstance 服务器安全证书的时候用到的证书协议，采用TLSv1.2协议
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        MXLog.log("mxpush", "[MXMC]", "protocol is TLSv1.2");
        Log.e(LOG_TAG, "[getSSLSocketFactory]" + "protocol is TLSv1.2");

        sc.init(null, tm, null);
        return sc.getSocketFactory();
    }

    private TrustManager[] getTrustManager(Context context, boolean needValidCA) throws Exception {
        // When needValidCA is true the DefaultX509TrustManager decides; otherwise only the
        // certificate bundled as a raw resource is trusted.
        if (needValidCA) {
            TrustManager[] trustManagers = new TrustManager[1];
            trustManagers[0] = new DefaultX509TrustManager();
            return trustManagers;
        }

        // load CA certificate 加载CA的证书
        CertificateFactory caCF = CertificateFactory.getInstance("X.509");

        BufferedInputStream bis = new BufferedInputStream(context.getResources().openRawResource(R.raw.client_2016));
        Certificate ca = null;
        try {
            ca = caCF.generateCertificate(bis);
        } finally {
            // The stream is closed even if parsing fails, and the parse error still propagates.
            bis.close();
        }

        // Create a KeyStore containing our trusted CAs 创建包含信任CA证书的keyStore
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore caKs = KeyStore.getInstance(keyStoreType);
        // Loading with nulls creates an empty keystore in memory, which then holds the single
        // bundled certificate under alias "ca".
        caKs.load(null, null);
        caKs.setCertificateEntry("ca", ca);
        // Create a TrustManager that trusts the CAs in our KeyStore 创建TrustManager
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(caKs);
        return tmf.getTrustManagers();
    }

    public interface MqttCloseListener {
        void onSuccess();

        void onFailure(Throwable exception);
    }

    /**
     * Ready means only that a user token is stored; no network or client state is checked.
     */
    public static synchronized boolean isReadyToMqttConnect(Context context) {
        if (!isCurrentUserExist(context)) {
            MXLog.log("mxpush", "[MXMC][isReadyToMqttConnect]isReadyToMqttConnect is false as currentUser not exist");
            return false;
        }

        return true;
    }

    private static synchronized boolean isCurrentUserExist(Context context) {

        return MXPreferenceEngine.getInstance(context).getUserToken() != null;
    }

    /**
     * Matches the chain MqttException, then SSLHandshakeException, then CertificateException whose
     * message contains "Not a CA certificate"; any other shape returns false.
     */
    public static boolean isCAError(MqttException mqttException) {
        Throwable cause = mqttException.getCause();
        if (cause != null && cause instanceof SSLHandshakeException) {
            cause = cause.getCause();
            if (cause instanceof CertificateException) {
                String message = cause.getMessage();
                return !TextUtils.isEmpty(message) && message.contains("Not a CA certificate");
            }
        }
        return false;
    }


    /**
     * Disconnects synchronously within the given timeouts and reports to the listener on the
     * calling thread; the client is not closed or nulled.
     */
    public void disconnectForcibly(long quiesceTimeout, long disconnectTimeout, final MqttCloseListener listener) {
        try {
            client.disconnectForcibly(quiesceTimeout, disconnectTimeout);
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (MqttException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailure(e);
            }
        }
    }

    /**
     * Returns true only when a loss time is recorded and more than ten minutes have passed; 0
     * means no loss since the first connect.
     */
    private boolean checkLastLostTime() {
        long lastLostTime = MXPreferenceEngine.getInstance(mContext).getMqttConnectLostTimeStmap();
        MXLog.log("mxmqttprocess", "MXMQTTClient mqtt reconnect complete, last lost time is " + lastLostTime);
        if (lastLostTime == 0) {
            return false;
        }


        long now = System.currentTimeMillis();
        long diffTime = now - lastLostTime;
        MXLog.log("mxmqttprocess", "MXMQTTClient mqtt reconnect complete, current time is " + now + ", diff time is " + diffTime);

        if (diffTime > MAX_CONNECT_LOST_INTERVAL_TIME) {
            return true;
        }

        return false;
    }

    /**
     * Cancelling also clears the field, so a later connectionLost stores a new task without a
     * stale reference.
     */
    private void removeCheckTimer() {
        MXLog.log("mxmqttprocess", "MXMQTTClient remove check mqtt connect runnable ...");
        if (checkTimerTask != null) {
            checkTimerTask.cancel();
            checkTimerTask = null;
        }
    }

}

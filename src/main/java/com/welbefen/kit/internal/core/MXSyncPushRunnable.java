/*
 * Runs one connection attempt. It starts a history-sync thread and waits for that thread to count
 * down mqttSignal, then marks the stored status CONNECT_ING and asks PushConnectService to start
 * MQTT. It then polls the stored status until it reaches SUBSCRIBEED, SUBSCRIBE_FAIL or
 * CONNECT_FAIL, or 60 s pass, and finally clears MXMQTTStartHelper's running flag.
 */
package com.welbefen.kit.internal.core;

import com.welbefen.kit.ContextProvider;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.concurrent.CountDownLatch;

public class MXSyncPushRunnable implements Runnable {

    /**
     * Counted down right after the sync thread is started; the sync runnable receives this latch.
     */
    private CountDownLatch startSignal = new CountDownLatch(1);
    private CountDownLatch mqttSignal  = new CountDownLatch(1);
    private              long startMqttMillis  = 0;

    @Override
    public void run() {
        try {
            /*
            同步会话历史消息
             */
            MXLog.log("mxmqttprocess", "MXSyncPushRunnable"+" create sync conversation history message Thread");
            new Thread(new ConversationHistoryMessageSyncRunnable(startSignal, mqttSignal)).start();
            startSignal.countDown();
            // Blocks with no timeout until the sync runnable counts down mqttSignal, so MQTT start
            // always waits on it.
            mqttSignal.await();
            /*
            Mqtt
             */
            MXLog.log("mxmqttprocess", "MXSyncPushRunnable"+" start Mqtt connection");
            //执行通知PushService开始mqtt链接 并设置mqtt连接中
            MXPreferenceEngine.getInstance(ContextProvider.getContext())
                .saveMqttConnectStatus(Constant.LastMqttStatus.CONNECT_ING);
            PushConnectService.startServiceToStartMqtt(ContextProvider.getContext());
            startMqttMillis = System.currentTimeMillis();
            // Read after CONNECT_ING is saved, so a final status left over from an earlier run
            // cannot end the loop at once.
            int mqttConnectStatus = MXPreferenceEngine.getInstance(ContextProvider.getContext()).getMqttConnectStatus();
            /*
            等待直到订阅成功、订阅失败、链接失败，或超时
         */
            while (mqttConnectStatus != Constant.LastMqttStatus.SUBSCRIBEED && mqttConnectStatus != Constant.LastMqttStatus.SUBSCRIBE_FAIL && mqttConnectStatus != Constant.LastMqttStatus.CONNECT_FAIL) {
                // A 60 s cap; with 200 ms sleeps that is about 300 status reads.
                if (System.currentTimeMillis() - startMqttMillis > 60000) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mqttConnectStatus = MXPreferenceEngine.getInstance(ContextProvider.getContext()).getMqttConnectStatus();
            }


            MXLog.log("mxmqttprocess", "!!!!!  MXSyncPushRunnable"+" change psuh Task is complete, and Mqtt Status is {}", mqttConnectStatus);

            // Cleared whether the status ended subscribed, failed, or the wait timed out.
            MXMQTTStartHelper.getInstance().setPushTastIsStarting(false);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

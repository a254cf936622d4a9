/*
 * Declares an AsyncTask that takes MqttConnectOptions; its background step returns null, with no
 * progress or result values.
 */
package com.welbefen.kit.internal.core.push;

import android.os.AsyncTask;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MQTTConnectAsyncTask extends AsyncTask<MqttConnectOptions, Void, Void> {
    @Override
    protected Void doInBackground(MqttConnectOptions... params) {
        return null;
    }
}

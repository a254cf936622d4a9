// Stand-in for Huawei HMS's HuaweiApiClient: the app's connection to the HMS push service, here the
// stand-in service of this machine. connect() succeeds; the callbacks run on the main thread.
package com.huawei.hms.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A connect() call while connecting or connected does nothing. Otherwise it posts a task to the
 * main looper that marks the client connected unless disconnect() ran first, then calls
 * onConnected outside the lock.
 */
public class HuaweiApiClient {

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * This stub drops the listener, so onConnectionFailed never runs; real HMS reports failed
         * connections to it.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(context.getApplicationContext(), callbacks);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connecting;
    private boolean connected;

    private HuaweiApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (HuaweiApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                }
                if (callbacks != null) {
                    callbacks.onConnected();
                }
            }
        });
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }
}

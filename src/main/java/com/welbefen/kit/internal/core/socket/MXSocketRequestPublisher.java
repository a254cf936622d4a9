/*
 * Process-wide holder of the binding to the push service through which socket requests are sent.
 * init binds with BIND_AUTO_CREATE. The connection callback stores the binder interface and marks
 * the publisher bound. publish forwards a message only while both are set and otherwise drops it
 * without notice. destory unbinds and clears the flag.
 */
package com.welbefen.kit.internal.core.socket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.welbefen.kit.utils.logutils.MXLog;

public class MXSocketRequestPublisher {
    private static MXSocketRequestPublisher mInstance;

    private PushServiceInterface service = null;
    /**
     * Set only by onServiceConnected and cleared only by a successful unbind in destory.
     */
    private boolean bindedService = false;


    private MXSocketRequestPublisher() {

    }

    public static MXSocketRequestPublisher getInstance() {
        if (mInstance == null) {
            mInstance = new MXSocketRequestPublisher();
        }
        return mInstance;
    }

    private SocketServiceConnection serviceConnection = new SocketServiceConnection();


    public void init(Context context,Intent intent) {
        //Bind PushService


        context.getApplicationContext().bindService(intent,
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void destory(Context context) {
        if (bindedService) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not
                // registered; the exception is swallowed and the flag stays true.
                context.getApplicationContext().unbindService(serviceConnection);
                bindedService = false;
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public void publish(String message) {
        if (bindedService && service != null) {
            try {
                service.publish(message);
            } catch (RemoteException e) {
                // A failed remote call is only logged, and the message is lost; the caller hears
                // of it only through its timeout.
                MXLog.e("mx_app_warning",e);
            }
        }
    }

    private class SocketServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MXSocketRequestPublisher.this.service = PushServiceInterface.Stub
                    .asInterface(service);
            bindedService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the interface is cleared, not bindedService, so publish rests on the null check
            // until onServiceConnected runs again.
            MXSocketRequestPublisher.this.service = null;
        }
    }
}

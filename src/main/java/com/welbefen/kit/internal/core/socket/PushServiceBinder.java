/*
 * Service-side binder for the push interface, created with the connect service that owns it and
 * exposing that service to anyone holding the binder.
 */
package com.welbefen.kit.internal.core.socket;

import android.os.RemoteException;

import com.welbefen.kit.internal.core.PushConnectService;

public class PushServiceBinder extends PushServiceInterface.Stub {
    private PushConnectService mService = null;

    public PushServiceBinder(PushConnectService service){
        mService = service;
    }

    /**
     * Lets an in-process holder of this binder reach the service object directly.
     */
    public PushConnectService getService(){
        return this.mService;
    }
    @Override
    public void publish(String response) throws RemoteException {
        if( this.mService != null){
        }
    }
}

/*
 * Binder IPC contract with a single call, publish(String), in the AIDL pattern. Stub is the
 * receiving side: it checks the interface token, reads the string and calls publish. Proxy is the
 * sending side: it writes the token and string into a Parcel and transacts. asInterface returns
 * the local object when the binder lives in the same process and a Proxy otherwise. Both sides
 * must agree on the descriptor and transaction codes.
 */
package com.welbefen.kit.internal.core.socket;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PushServiceInterface extends IInterface {
    public void publish(String message) throws RemoteException;

    abstract class Stub extends Binder implements PushServiceInterface{
        /**
         * Interface token that Proxy writes and onTransact checks with enforceInterface; a
         * mismatch makes the call fail.
         */
        private static final String DESCRIPTOR = "com.welbefen.kit.internal.core.socket.MXInterface";
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        public static PushServiceInterface asInterface(
                IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Finds the object attached in the constructor when caller and service share a
            // process, so calls skip marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && ((iin instanceof PushServiceInterface))) {
                return ((PushServiceInterface) iin);
            }
            return new PushServiceInterface.Stub.Proxy(obj);
        }
        /**
         * Transaction codes count up from FIRST_CALL_TRANSACTION; Proxy sends TRANSACTION_publish.
         */
        static final int TRANSACTION_publish = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_publish_markseen = IBinder.FIRST_CALL_TRANSACTION + 1;
        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's request for this binder's descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_publish: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.publish(_arg0);
                    reply.writeNoException();
                    return true;
                }

            }
            // Codes not matched above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements PushServiceInterface {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            @Override
            public IBinder asBinder() {
                return mRemote;
            }


            @Override
            public void publish(String response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(response);
                    // Flags 0 make this a blocking two-way call; readException rethrows an
                    // exception the remote side reported.
                    mRemote.transact(Stub.TRANSACTION_publish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels return to the pool in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

}

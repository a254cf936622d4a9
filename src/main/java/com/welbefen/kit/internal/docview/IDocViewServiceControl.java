/*
 * Binder IPC contract in the AIDL pattern with a single method, basicTypes, which carries one
 * value of each primitive type plus a string. Stub receives transactions and unpacks the arguments
 * in the order that Proxy writes them. Proxy packs the arguments into a Parcel and makes a
 * blocking transact. asInterface returns the local object when caller and service share a process
 * and a Proxy otherwise.
 */
package com.welbefen.kit.internal.docview;

import android.os.RemoteException;

public interface IDocViewServiceControl extends android.os.IInterface {
	public void basicTypes(int anInt, long aLong, boolean aBoolean,
			float aFloat, double aDouble, String aString)
			throws RemoteException;

	public static abstract class Stub extends android.os.Binder implements
			com.welbefen.kit.internal.docview.IDocViewServiceControl {

		/**
		 * Interface token that Proxy writes first and onTransact verifies; both sides must use the
		 * same value.
		 */
		private static final java.lang.String DESCRIPTOR = "com.welbefen.kit.internal.docview.IDocViewServiceControl";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.welbefen.kit.internal.docview.IDocViewServiceControl interface,
		 * generating a proxy if needed.
		 */
		public static com.welbefen.kit.internal.docview.IDocViewServiceControl asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A binder in the same process already has this interface attached by the Stub
			// constructor, so it is returned without a proxy.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null))
					&& ((iin instanceof com.welbefen.kit.internal.docview.IDocViewServiceControl))) {
				return ((com.welbefen.kit.internal.docview.IDocViewServiceControl) iin);
			}
			return new com.welbefen.kit.internal.docview.IDocViewServiceControl.Stub.Proxy(
					obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		/**
		 * The only call code; Proxy sends it and onTransact dispatches on it.
		 */
		static final int TRANSACTION_basicTypes = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			// Answers the framework's query for this binder's descriptor.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_basicTypes: {
				// Rejects a parcel whose interface token does not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				long _arg1;
				_arg1 = data.readLong();
				boolean _arg2;
				// Booleans travel as an int, 1 for true and 0 for false; any non-zero value reads
				// back as true.
				_arg2 = (0 != data.readInt());
				float _arg3;
				_arg3 = data.readFloat();
				double _arg4;
				_arg4 = data.readDouble();
				java.lang.String _arg5;
				// Reads must follow Proxy's write order: int, long, boolean as int, float, double,
				// string. Changing one side alone misreads every later field.
				_arg5 = data.readString();
				this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
				reply.writeNoException();
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IDocViewServiceControl {

			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Returns the same token that the Stub checks on arrival.
			 */
			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Demonstrates some basic types that you can use as parameters &
			 * return values in AIDL.
			 */
			@Override
			public void basicTypes(int anInt, long aLong, boolean aBoolean,
					float aFloat, double aDouble, java.lang.String aString)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(anInt);
					_data.writeLong(aLong);
					_data.writeInt(((aBoolean) ? (1) : (0)));
					_data.writeFloat(aFloat);
					_data.writeDouble(aDouble);
					_data.writeString(aString);
					mRemote.transact(Stub.TRANSACTION_basicTypes, _data,
							_reply, 0);
					// Rethrows an exception that the remote side reported with writeException.
					_reply.readException();
				} finally {
					// Both parcels go back to the pool even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}

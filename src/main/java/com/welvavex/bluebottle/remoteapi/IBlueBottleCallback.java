/*
 * Defines a Binder callback that takes one byte array and returns another, together with its Stub
 * and Proxy. A caller holding an IBinder goes through Stub.asInterface. In the same process this
 * yields the Stub object itself; across processes it yields a Proxy. The Proxy packs CID into a
 * Parcel and transacts. On the far side, onTransact unpacks it, calls the implementation and
 * writes the result back. Both sides must agree on DESCRIPTOR and the transaction code.
 */
package com.welvavex.bluebottle.remoteapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

//Define interface functions that can be called back.
public interface IBlueBottleCallback extends IInterface{
	public byte[] onBlueBottleCallBackReceived(byte[] CID) throws RemoteException;
	
	abstract class Stub extends Binder implements IBlueBottleCallback {

        private static final String DESCRIPTOR = "com.welvavex.bluebottle.remoteapi.IBlueBottleCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // callers in the same process skip the Proxy and call it directly.
            this.attachInterface(this, DESCRIPTOR);
    	}

        /**
         * Cast an IBinder object into an IBlueBottleCallback interface,
         * generating a proxy if needed.
         */
        public static IBlueBottleCallback asInterface(IBinder obj) {

            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IBlueBottleCallback))) {
                return ((IBlueBottleCallback) iin);
            }
            return new IBlueBottleCallback.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return (true);
                }
                case TRANSACTION_onBlueBottleCallBackReceived: {
                	// Checks the token that the Proxy wrote with writeInterfaceToken, so a Parcel
                	// built for another interface fails here instead of being read as a byte
                	// array.
                	data.enforceInterface(DESCRIPTOR);
                    byte[] CID = data.createByteArray();
                    byte[] _result = this.onBlueBottleCallBackReceived(CID);
                    // Must come before the result, because the Proxy's readException consumes this
                    // header before createByteArray reads the array.
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return (true);
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBlueBottleCallback {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public byte[] onBlueBottleCallBackReceived(byte[] CID) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(CID);
                    mRemote.transact(Stub.TRANSACTION_onBlueBottleCallBackReceived, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    // Recycled in finally so both pooled Parcels go back even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * FIRST_CALL_TRANSACTION is 1; the Proxy sends this code and onTransact matches on it.
         */
        static final int TRANSACTION_onBlueBottleCallBackReceived = IBinder.FIRST_CALL_TRANSACTION;
    }
}

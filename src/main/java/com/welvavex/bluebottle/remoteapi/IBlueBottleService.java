/*
 * Defines a remote service interface with three calls: register a callback with an ApplicationId,
 * unregister it, and a generic byte-array-in, byte-array-out function. Its Binder Stub and Proxy
 * come with it. Clients turn the service's IBinder into this interface through Stub.asInterface
 * and call Proxy methods. Each method writes an interface token and its arguments into a Parcel
 * and transacts with a numbered code. On the service side, onTransact checks the token, reads the
 * arguments in the same order, calls the implementation and writes the reply. Callbacks travel as
 * binders and come out as IBlueBottleCallback proxies, so the service can later call back into the
 * client.
 */
package com.welvavex.bluebottle.remoteapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

//Define interface functions that can be called remotely.
public interface IBlueBottleService extends IInterface{ //have to extend IInterface
	public void registerBlueBottleCallback(IBlueBottleCallback callback, ApplicationId appId) throws RemoteException;
	public void unRegisterBlueBottleCallback(IBlueBottleCallback callback) throws RemoteException;
	public byte[] BluebottleServiceFunction(byte[] param) throws RemoteException;
	
	abstract class Stub extends Binder implements IBlueBottleService {

        private static final String DESCRIPTOR = "com.welvavex.bluebottle.remoteapi.IBlueBottleService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IBlueBottleService interface,
         * generating a proxy if needed.
         */
        public static IBlueBottleService asInterface(IBinder obj) {

            // A null binder gives null rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            // In the service's own process queryLocalInterface returns the Stub itself, so calls
            // bypass Parcel marshalling.
            if (((iin != null) && (iin instanceof IBlueBottleService))) {
                return ((IBlueBottleService) iin);
            }
            return new IBlueBottleService.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return (true);
                }
                case TRANSACTION_registerBlueBottleCallback: {
                	data.enforceInterface(DESCRIPTOR);
                    // A null binder written by the Proxy reads back as null, and asInterface then
                    // gives a null callback, which is passed on to the implementation unchanged.
                    IBlueBottleCallback _arg0 = IBlueBottleCallback.Stub.asInterface(data.readStrongBinder());
                    ApplicationId appId;
                    // Mirrors the Proxy's presence flag: 1 means an ApplicationId follows and is
                    // read through its CREATOR, and 0 means none was sent. For example, a null
                    // appId is sent as just the int 0 and arrives as null.
                    if (0 != data.readInt()) {
                        appId = ApplicationId.CREATOR.createFromParcel(data);
                    } else {
                        appId = null;
                    }
                    this.registerBlueBottleCallback(_arg0, appId);
                    reply.writeNoException();
                    return (true);
                }
                case TRANSACTION_unRegisterBlueBottleCallback: {
                	data.enforceInterface(DESCRIPTOR);
                	// asInterface builds a new Proxy on every call, so this object is distinct
                	// from the one passed at registration, though both asBinder() results refer to
                	// the same remote binder.
                	IBlueBottleCallback _arg0 = IBlueBottleCallback.Stub.asInterface(data.readStrongBinder());
                    this.unRegisterBlueBottleCallback(_arg0);
                    reply.writeNoException();
                    return (true);
                }
                case TRANSACTION_BluebottleServiceFunction: {
                	data.enforceInterface(DESCRIPTOR);
                    // A null array sent by the Proxy arrives as null: writeByteArray marks null
                    // with a length of -1, and createByteArray reads that back as null.
                    byte[] param = data.createByteArray();
                    byte[] _result = this.BluebottleServiceFunction(param);
                    // The no-exception header goes first, and the Proxy reads it with
                    // readException before the array.
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return (true);
                }
            }    
            // Codes other than the three calls and INTERFACE_TRANSACTION go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBlueBottleService {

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

            public void registerBlueBottleCallback(IBlueBottleCallback callback, ApplicationId appId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder so the service receives a reference it can
                    // transact on; a null callback becomes a null binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));                    
                    if (null != appId) {
                        _data.writeInt(1);
                        appId.writeToParcel(_data, 0);
                    } 
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_registerBlueBottleCallback, _data, _reply, 0);
                    // Raises here an exception reported in the reply header by the remote side.
                    _reply.readException();
                } 
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void unRegisterBlueBottleCallback(IBlueBottleCallback callback) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));                    
                    // Flags 0 makes this a two-way call that blocks until the service's onTransact
                    // has returned.
                    mRemote.transact(Stub.TRANSACTION_unRegisterBlueBottleCallback, _data, _reply, 0);
                    _reply.readException();
                } 
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public byte[] BluebottleServiceFunction(byte[] param) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(param);
                    mRemote.transact(Stub.TRANSACTION_BluebottleServiceFunction, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The three codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2, that is 1, 2 and 3. Proxy
         * and Stub must use the same numbering, or a call lands in the wrong case.
         */
        static final int TRANSACTION_registerBlueBottleCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unRegisterBlueBottleCallback =  IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_BluebottleServiceFunction =  IBinder.FIRST_CALL_TRANSACTION + 2;
    }
}

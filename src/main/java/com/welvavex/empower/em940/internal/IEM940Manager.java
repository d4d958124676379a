/*
 * Carries the manager service's calls across Binder: getting the version, listing modules,
 * checking whether one is available, opening one and registering or unregistering availability
 * callbacks. In the Proxy each method writes the interface token and then its arguments, and in
 * the Stub onTransact checks the token, reads the same order back and calls the abstract method.
 * EM940DeviceInfo arguments travel behind a presence flag written by writeInfo. Binders pass in
 * both directions: openDeviceEx sends a status callback and returns an IEM940Device, the entry
 * point to the per-module interface.
 */
package com.welvavex.empower.em940.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.welvavex.empower.em940.EM940DeviceInfo;

/**
 * The EM940 manager service: lists the modules, opens one, and keeps availability callbacks.
 */
public interface IEM940Manager extends IInterface
{
    /**
     * Implemented by the service; onTransact reads each request in the order its Proxy method
     * wrote it.
     */
    public static abstract class Stub extends Binder implements IEM940Manager
    {
        private static final String DESCRIPTOR = "com.welvavex.empower.em940.internal.IEM940Manager";

        /**
         * The numbers must match on both sides, since the Proxy transacts with these same
         * constants.
         */
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_getDeviceInfoList = 2;
        static final int TRANSACTION_isDeviceAvailable = 3;
        static final int TRANSACTION_openDeviceEx = 4;
        static final int TRANSACTION_registerAvailabilityCallback = 5;
        static final int TRANSACTION_unregisterAvailabilityCallback = 6;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local Stub is returned as itself, and any other binder is wrapped in
         * a Proxy.
         */
        public static IEM940Manager asInterface(IBinder iBinder)
        {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && ((iInterface instanceof IEM940Manager))) {
                return (IEM940Manager)iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // The descriptor query is answered without a token check; every other known code
                // checks the token first.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getVersion: {
                        data.enforceInterface(DESCRIPTOR);
                        int result = getVersion();
                        reply.writeNoException();
                        reply.writeInt(result);
                        return true;
                    }

                case TRANSACTION_getDeviceInfoList: {
                        data.enforceInterface(DESCRIPTOR);
                        EM940DeviceInfo[] result = getDeviceInfoList();
                        reply.writeNoException();
                        // writeTypedArray writes -1 for a null array, and a presence flag before
                        // each element, so null entries survive the trip.
                        reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        return true;
                    }

                case TRANSACTION_isDeviceAvailable: {
                        data.enforceInterface(DESCRIPTOR);
                        EM940DeviceInfo info = null;
                        // Reads writeInfo's presence flag, so a flag of 0 reaches
                        // isDeviceAvailable as a null info.
                        if (data.readInt() != 0) {
                            info = EM940DeviceInfo.CREATOR.createFromParcel(data);
                        }
                        boolean result = isDeviceAvailable(info);
                        reply.writeNoException();
                        reply.writeInt(result ? 1 : 0);
                        return true;
                    }

                case TRANSACTION_openDeviceEx: {
                        data.enforceInterface(DESCRIPTOR);
                        EM940DeviceInfo info = null;
                        if (data.readInt() != 0) {
                            info = EM940DeviceInfo.CREATOR.createFromParcel(data);
                        }
                        // The baud rate and the callback binder follow the info, in the order
                        // openDeviceEx writes them.
                        int baudRate = data.readInt();
                        IEM940DeviceStatusCallback callback =
                                IEM940DeviceStatusCallback.Stub.asInterface(data.readStrongBinder());
                        IEM940Device result = openDeviceEx(info, baudRate, callback);
                        reply.writeNoException();
                        // A null device is sent as a null binder, and Proxy.openDeviceEx turns
                        // that back into null.
                        reply.writeStrongBinder(result != null ? result.asBinder() : null);
                        return true;
                    }

                case TRANSACTION_registerAvailabilityCallback: {
                        data.enforceInterface(DESCRIPTOR);
                        // The binder is wrapped before the call, so a null binder reaches the
                        // method as a null callback.
                        registerAvailabilityCallback(
                                IAvailabilityCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }

                case TRANSACTION_unregisterAvailabilityCallback: {
                        data.enforceInterface(DESCRIPTOR);
                        unregisterAvailabilityCallback(
                                IAvailabilityCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IEM940Manager
        {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public int getVersion() throws RemoteException
            {
                // Every Proxy method obtains both parcels and recycles them in finally, including
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getVersion, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public EM940DeviceInfo[] getDeviceInfoList() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDeviceInfoList, data, reply, 0);
                    reply.readException();
                    // createTypedArray returns null when the Stub wrote a null array, so callers
                    // must allow for null as well as an empty array.
                    return reply.createTypedArray(EM940DeviceInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isDeviceAvailable(EM940DeviceInfo info) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeInfo(data, info);
                    mRemote.transact(TRANSACTION_isDeviceAvailable, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IEM940Device openDeviceEx(EM940DeviceInfo info, int baudRate,
                    IEM940DeviceStatusCallback callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeInfo(data, info);
                    data.writeInt(baudRate);
                    // A null callback travels as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_openDeviceEx, data, reply, 0);
                    reply.readException();
                    // A null binder gives null rather than a Proxy, because asInterface returns
                    // null for it.
                    return IEM940Device.Stub.asInterface(reply.readStrongBinder());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerAvailabilityCallback(IAvailabilityCallback callback) throws RemoteException
            {
                sendCallback(TRANSACTION_registerAvailabilityCallback, callback);
            }

            @Override
            public void unregisterAvailabilityCallback(IAvailabilityCallback callback) throws RemoteException
            {
                sendCallback(TRANSACTION_unregisterAvailabilityCallback, callback);
            }

            /**
             * Register and unregister differ only in the transaction code; both send the
             * callback's binder after the token.
             */
            private void sendCallback(int code, IAvailabilityCallback callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // A Parcelable travels behind a presence flag: 1 and its body, or 0 for null.
            private static void writeInfo(Parcel data, EM940DeviceInfo info)
            {
                if (info != null) {
                    data.writeInt(1);
                    // Arguments are written with flags 0, while the Stub writes return values with
                    // PARCELABLE_WRITE_RETURN_VALUE.
                    info.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }
        }
    }

    public int getVersion() throws RemoteException;

    public EM940DeviceInfo[] getDeviceInfoList() throws RemoteException;

    public boolean isDeviceAvailable(EM940DeviceInfo info) throws RemoteException;

    public IEM940Device openDeviceEx(EM940DeviceInfo info, int baudRate,
            IEM940DeviceStatusCallback callback) throws RemoteException;

    public void registerAvailabilityCallback(IAvailabilityCallback callback) throws RemoteException;

    public void unregisterAvailabilityCallback(IAvailabilityCallback callback) throws RemoteException;
}

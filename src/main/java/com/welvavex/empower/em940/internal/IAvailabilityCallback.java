/*
 * Carries device availability events, each with an optional EM940DeviceInfo, across a Binder
 * connection between processes. A holder of an IBinder calls Stub.asInterface. In the same process
 * this returns the local object; otherwise it wraps the binder in a Proxy. Each Proxy method
 * writes the interface token, a presence flag and the parcelled info, then transacts with a fixed
 * code. On the receiving side, Stub.onTransact checks the token, rebuilds the info or null, and
 * calls the matching abstract method. A process-wide default implementation, set at most once,
 * takes calls whose transaction reports false.
 */
package com.welvavex.empower.em940.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welvavex.empower.em940.EM940DeviceInfo;

public interface IAvailabilityCallback extends IInterface
{
    /**
     * A subclass supplies the three callback methods; the constructor registers this object under
     * DESCRIPTOR so queryLocalInterface finds it when caller and receiver share a process.
     */
    public static abstract class Stub extends Binder implements IAvailabilityCallback
    {
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a local match is returned as is, so in-process calls skip
         * parcelling entirely; any other binder gets a new Proxy on every call.
         */
        public static IAvailabilityCallback asInterface(IBinder iBinder)
        {
            if (iBinder == null) {
                return null;
            }

            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && ((iInterface instanceof IAvailabilityCallback))) {
                return (IAvailabilityCallback)iInterface;
            }

            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * These codes, 1 to 3, are shared by the Proxy writers and the onTransact readers, so both
         * sides must change together or calls reach the wrong method.
         */
        static final int TRANSACTION_onDeviceAvailable = 1;
        static final int TRANSACTION_onDeviceUnavailable = 2;
        static final int TRANSACTION_onDeviceRemoved = 3;
        private static final String DESCRIPTOR = "com.welvavex.empower.em940.internal.IAvailabilityCallback";

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // INTERFACE_TRANSACTION answers a descriptor query, and codes outside 1 to 3 fall
            // through to Binder's own handling.
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onDeviceAvailable: {
                        // enforceInterface throws a SecurityException if the token the sender
                        // wrote does not match DESCRIPTOR. The reads that follow must mirror the
                        // Proxy's write order: token, int flag, then the info fields.
                        data.enforceInterface(DESCRIPTOR);
                        EM940DeviceInfo info = null;
                        // A flag of 0 means the sender passed null; any other value means the info
                        // fields follow.
                        if (data.readInt() != 0) {
                            info = EM940DeviceInfo.CREATOR.createFromParcel(data);
                        }
                        onDeviceAvailable(info);
                        // Writing no exception lets the Proxy's readException return normally.
                        reply.writeNoException();
                        return true;
                    }

                case TRANSACTION_onDeviceUnavailable: {
                        data.enforceInterface(DESCRIPTOR);
                        EM940DeviceInfo info = null;
                        if (data.readInt() != 0) {
                            info = EM940DeviceInfo.CREATOR.createFromParcel(data);
                        }
                        onDeviceUnavailable(info);
                        reply.writeNoException();
                        return true;
                    }

                case TRANSACTION_onDeviceRemoved: {
                        data.enforceInterface(DESCRIPTOR);
                        EM940DeviceInfo info = null;
                        if (data.readInt() != 0) {
                            info = EM940DeviceInfo.CREATOR.createFromParcel(data);
                        }
                        onDeviceRemoved(info);
                        reply.writeNoException();
                        return true;
                    }

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Forwards each call to the remote binder; sDefaultImpl is static, so one fallback serves
         * every Proxy in the process.
         */
        private static class Proxy implements IAvailabilityCallback
        {
            public static IAvailabilityCallback sDefaultImpl;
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
            public void onDeviceAvailable(EM940DeviceInfo info) throws RemoteException
            {
                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact throws or the fallback path returns early.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For example, a null info puts only an int 0 after the token, while a
                    // non-null one puts 1 followed by its fields, matching the read in onTransact.
                    if (info != null)
                    {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // Flag 0 makes this a two-way call that blocks until the remote returns. A
                    // false status means the call went unhandled; the default implementation then
                    // receives it instead and the reply is never read.
                    boolean status = mRemote.transact(TRANSACTION_onDeviceAvailable, data, reply, 0);
                    if ((!status) && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().onDeviceAvailable(info);
                        return;
                    }

                    // Rethrows any exception the remote side wrote into the reply; otherwise
                    // returns.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDeviceUnavailable(EM940DeviceInfo info) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null)
                    {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // Same layout as onDeviceAvailable; only the transaction code, 2, differs.
                    boolean status = mRemote.transact(TRANSACTION_onDeviceUnavailable, data, reply, 0);
                    if ((!status) && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().onDeviceUnavailable(info);
                        return;
                    }

                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDeviceRemoved(EM940DeviceInfo info) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null)
                    {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // Same layout again, sent with code 3.
                    boolean status = mRemote.transact(TRANSACTION_onDeviceRemoved, data, reply, 0);
                    if ((!status) && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().onDeviceRemoved(info);
                        return;
                    }

                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Only a first successful set is allowed: once a fallback exists, any further call throws,
         * even with null. A null argument returns false and leaves the slot empty, so a later call
         * can still set it.
         */
        public static boolean setDefaultImpl(IAvailabilityCallback availabilityCallback) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }

            if (availabilityCallback != null) {
                Proxy.sDefaultImpl = availabilityCallback;
                return true;
            }
            return false;
        }

        public static IAvailabilityCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public void onDeviceAvailable(EM940DeviceInfo info) throws RemoteException;

    public void onDeviceUnavailable(EM940DeviceInfo info) throws RemoteException;

    public void onDeviceRemoved(EM940DeviceInfo info) throws RemoteException;

    /**
     * Every method does nothing and asBinder gives null, so this object is not backed by a binder;
     * it can be passed to setDefaultImpl to quietly absorb unhandled calls.
     */
    public static class Default implements IAvailabilityCallback
    {
        public IBinder asBinder()
        {
            return null;
        }

        @Override
        public void onDeviceAvailable(EM940DeviceInfo info) throws RemoteException
        {
        }

        @Override
        public void onDeviceUnavailable(EM940DeviceInfo info) throws RemoteException
        {
        }

        @Override
        public void onDeviceRemoved(EM940DeviceInfo info) throws RemoteException
        {
        }
    }
}

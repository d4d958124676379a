/*
 * Carries one status notification from the service back to the client across Binder. The Stub
 * checks the token, turns the device binder back into an IEM940Device and passes it with the state
 * name to onStatusChanged. The Proxy writes the token, the device binder and the state in that
 * same order, then waits for the reply and reads its exception header.
 */
package com.welvavex.empower.em940.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Called by the service when an opened device's status changes; state is an EM940Device.State
 * name.
 */
public interface IEM940DeviceStatusCallback extends IInterface
{
    /**
     * Implemented on the client side; its binder is what IEM940Manager.Proxy.openDeviceEx hands to
     * the service.
     */
    public static abstract class Stub extends Binder implements IEM940DeviceStatusCallback
    {
        private static final String DESCRIPTOR = "com.welvavex.empower.em940.internal.IEM940DeviceStatusCallback";

        static final int TRANSACTION_onStatusChanged = 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local object is returned as itself, and any other binder is wrapped
         * in a Proxy.
         */
        public static IEM940DeviceStatusCallback asInterface(IBinder iBinder)
        {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && ((iInterface instanceof IEM940DeviceStatusCallback))) {
                return (IEM940DeviceStatusCallback)iInterface;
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
            // The token is checked only inside the onStatusChanged case, and unknown codes fall
            // through to Binder's default handling.
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onStatusChanged: {
                        data.enforceInterface(DESCRIPTOR);
                        // A null binder gives a null device; otherwise it is wrapped by
                        // IEM940Device.Stub.asInterface, or returned directly if it lives in this
                        // process.
                        IEM940Device device = IEM940Device.Stub.asInterface(data.readStrongBinder());
                        String state = data.readString();
                        onStatusChanged(device, state);
                        reply.writeNoException();
                        return true;
                    }

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IEM940DeviceStatusCallback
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
            public void onStatusChanged(IEM940Device device, String state) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null device travels as a null binder, and the Stub side turns that back
                    // into null.
                    data.writeStrongBinder(device != null ? device.asBinder() : null);
                    data.writeString(state);
                    // Flags 0 make this a two-way call, so the sender waits until onStatusChanged
                    // has returned on the far side.
                    mRemote.transact(TRANSACTION_onStatusChanged, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public void onStatusChanged(IEM940Device device, String state) throws RemoteException;
}

/*
 * Sends an opened device's events to the client's listener across Binder. All three events carry a
 * single int, so the Proxy funnels each of them through sendInt, which writes the token and the
 * value. The Stub checks the token in each case, reads that int and calls the matching method.
 * Codes 1, 2 and 3 pick the method, and any other code goes to Binder's default handling.
 */
package com.welvavex.empower.em940.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Called by an opened device for the events in the mask given to setEventListener.
 */
public interface IEM940EventListener extends IInterface
{
    /**
     * Implemented by the client's listener; IEM940Device.Stub unwraps its binder in
     * setEventListener.
     */
    public static abstract class Stub extends Binder implements IEM940EventListener
    {
        private static final String DESCRIPTOR = "com.welvavex.empower.em940.internal.IEM940EventListener";

        /**
         * The code alone tells which event arrived, since every payload is a single int.
         */
        static final int TRANSACTION_onBytesAvailable = 1;
        static final int TRANSACTION_onModemStatusChanged = 2;
        static final int TRANSACTION_onLineStatusChanged = 3;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local listener is returned as itself, and any other binder is wrapped
         * in a Proxy.
         */
        public static IEM940EventListener asInterface(IBinder iBinder)
        {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && ((iInterface instanceof IEM940EventListener))) {
                return (IEM940EventListener)iInterface;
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
            // The descriptor query is answered without a token check; every event case checks the
            // token before it reads the value.
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onBytesAvailable:
                    data.enforceInterface(DESCRIPTOR);
                    onBytesAvailable(data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onModemStatusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onModemStatusChanged(data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onLineStatusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onLineStatusChanged(data.readInt());
                    reply.writeNoException();
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used by the service to reach the client's listener, one transaction per event.
         */
        private static class Proxy implements IEM940EventListener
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
            public void onBytesAvailable(int numBytes) throws RemoteException
            {
                sendInt(TRANSACTION_onBytesAvailable, numBytes);
            }

            @Override
            public void onModemStatusChanged(int modemStatus) throws RemoteException
            {
                sendInt(TRANSACTION_onModemStatusChanged, modemStatus);
            }

            @Override
            public void onLineStatusChanged(int lineStatus) throws RemoteException
            {
                sendInt(TRANSACTION_onLineStatusChanged, lineStatus);
            }

            /**
             * Shared by all three events. Because flags are 0, the caller waits for the listener
             * to return, and readException rethrows any exception the far side reported. Both
             * parcels are recycled in finally on every path.
             */
            private void sendInt(int code, int value) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public void onBytesAvailable(int numBytes) throws RemoteException;

    public void onModemStatusChanged(int modemStatus) throws RemoteException;

    public void onLineStatusChanged(int lineStatus) throws RemoteException;
}

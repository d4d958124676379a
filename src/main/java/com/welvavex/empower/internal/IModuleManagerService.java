/*
 * Binder plumbing for the module manager service. Stub is the server-side base that registers the
 * descriptor with Binder. asInterface turns a bound IBinder into an IModuleManagerService: it
 * returns the same-process object when the binder's local interface matches, and otherwise a Proxy
 * that only wraps the binder.
 */
package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The module manager service that ModManServiceConnection binds to. Clients only hold it; it has
 * no calls of its own.
 */
public interface IModuleManagerService extends IInterface
{
    public static abstract class Stub extends Binder implements IModuleManagerService
    {
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IModuleManagerService";

        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface in asInterface find this stub
            // when client and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IModuleManagerService asInterface(IBinder iBinder)
        {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check stops a different local object registered under the same
            // descriptor from being cast.
            if ((iInterface != null) && ((iInterface instanceof IModuleManagerService))) {
                return (IModuleManagerService)iInterface;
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
            // Only the descriptor query is answered here; every other code goes to Binder's
            // default handling, since this interface dispatches no calls.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IModuleManagerService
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
        }
    }
}

/*
 * Stand-in for the Binder driver's link between two processes. It carries each transaction to the
 * service's Stub without attaching the interface, so a client's asInterface finds no local object
 * and makes a Proxy, as it does for a service that lives in another process.
 */
package com.welvavex.stubs;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteBinder extends Binder {
    private final Binder mService;

    public RemoteBinder(IInterface service) {
        mService = (Binder) service.asBinder();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return mService.transact(code, data, reply, flags);
    }
}

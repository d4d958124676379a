/*
 * Stand-in for the BlueBottle service. It keeps the registered callbacks with their
 * ApplicationId, and hands each BluebottleServiceFunction call to every registered callback,
 * answering with the last callback's answer (null when none is registered).
 */
package com.welvavex.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.welvavex.bluebottle.remoteapi.ApplicationId;
import com.welvavex.bluebottle.remoteapi.IBlueBottleCallback;
import com.welvavex.bluebottle.remoteapi.IBlueBottleService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BlueBottleStandIn extends IBlueBottleService.Stub {
    private record Registration(IBlueBottleCallback callback, ApplicationId appId) {
    }

    // Each call brings a new proxy for the same callback, so callbacks are known by their binder.
    private final Map<IBinder, Registration> mRegistrations = new LinkedHashMap<>();

    @Override
    public synchronized void registerBlueBottleCallback(IBlueBottleCallback callback, ApplicationId appId) {
        mRegistrations.put(callback.asBinder(), new Registration(callback, appId));
    }

    @Override
    public synchronized void unRegisterBlueBottleCallback(IBlueBottleCallback callback) {
        mRegistrations.remove(callback.asBinder());
    }

    @Override
    public byte[] BluebottleServiceFunction(byte[] param) throws RemoteException {
        List<Registration> registrations;
        synchronized (this) {
            registrations = new ArrayList<>(mRegistrations.values());
        }
        byte[] answer = null;
        for (Registration registration : registrations) {
            answer = registration.callback().onBlueBottleCallBackReceived(param);
        }
        return answer;
    }
}

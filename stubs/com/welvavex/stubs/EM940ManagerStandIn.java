/*
 * Stand-in for the EM940 manager system service, which owns the USB serial modules in the bays.
 * It simulates two modules; opening one hands out an EM940ModuleStandIn (a loopback port) as a
 * remote object, and the registered availability callbacks hear when a module is opened or
 * closed.
 */
package com.welvavex.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.os.RemoteException;

import com.welvavex.empower.em940.EM940DeviceInfo;
import com.welvavex.empower.em940.internal.IAvailabilityCallback;
import com.welvavex.empower.em940.internal.IEM940Device;
import com.welvavex.empower.em940.internal.IEM940DeviceStatusCallback;
import com.welvavex.empower.em940.internal.IEM940Manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EM940ManagerStandIn extends IEM940Manager.Stub {
    public static final int VERSION = 0x0100;

    private final List<EM940DeviceInfo> mModules = Arrays.asList(module(0, "EM940-0001"), module(1, "EM940-0002"));
    private final Set<EM940DeviceInfo> mOpened = new HashSet<>();
    private final List<IAvailabilityCallback> mCallbacks = new ArrayList<>();

    private static EM940DeviceInfo module(int bay, final String serialNumber) {
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/00" + (bay + 2), 0x1b1c, 0x0940,
                0xff, 0, 0, "Welvavex", "EM940", "1.0", new UsbConfiguration[0], serialNumber,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
        return new EM940DeviceInfo(bay, usbDevice, serialNumber);
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public EM940DeviceInfo[] getDeviceInfoList() {
        return mModules.toArray(new EM940DeviceInfo[0]);
    }

    @Override
    public synchronized boolean isDeviceAvailable(EM940DeviceInfo info) {
        return mModules.contains(info) && !mOpened.contains(info);
    }

    @Override
    public IEM940Device openDeviceEx(EM940DeviceInfo info, int baudRate, IEM940DeviceStatusCallback callback)
            throws RemoteException {
        EM940ModuleStandIn module;
        synchronized (this) {
            if (!isDeviceAvailable(info)) {
                return null;
            }
            mOpened.add(info);
            module = new EM940ModuleStandIn(this, info, baudRate, callback);
        }
        callback.onStatusChanged(module, module.getStatus());
        for (IAvailabilityCallback availabilityCallback : callbacks()) {
            availabilityCallback.onDeviceUnavailable(info);
        }
        return IEM940Device.Stub.asInterface(new RemoteBinder(module));
    }

    void closed(EM940DeviceInfo info) throws RemoteException {
        synchronized (this) {
            mOpened.remove(info);
        }
        for (IAvailabilityCallback availabilityCallback : callbacks()) {
            availabilityCallback.onDeviceAvailable(info);
        }
    }

    @Override
    public synchronized void registerAvailabilityCallback(IAvailabilityCallback callback) {
        if (indexOf(callback) < 0) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public synchronized void unregisterAvailabilityCallback(IAvailabilityCallback callback) {
        int index = indexOf(callback);
        if (index >= 0) {
            mCallbacks.remove(index);
        }
    }

    // Each call brings the callback anew, so it is known by its binder.
    private int indexOf(IAvailabilityCallback callback) {
        for (int i = 0; i < mCallbacks.size(); i++) {
            if (mCallbacks.get(i).asBinder() == callback.asBinder()) {
                return i;
            }
        }
        return -1;
    }

    private synchronized List<IAvailabilityCallback> callbacks() {
        return new ArrayList<>(mCallbacks);
    }
}

/*
 * Checks that the EM940 binder interfaces carry arguments and answers across a RemoteBinder, where
 * asInterface finds no local object and hands back a Proxy that marshals each call. Service-side
 * implementations append what they receive to arrived, and the assertions read it back by
 * position, so the order of calls fixes each index.
 */
package com.welvavex.empower.em940.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;

import com.welvavex.empower.em940.EM940DeviceInfo;
import com.welvavex.stubs.EM940ManagerStandIn;
import com.welvavex.stubs.RemoteBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each interface the cross-process way: the client holds a Proxy, the service a Stub. */
@RunWith(RobolectricTestRunner.class)
public class BinderInterfacesTest {
    private final List<Object> arrived = new ArrayList<>();

    /**
     * Records the device's binder rather than the device, because a proxy is made anew on each
     * call while its binder can be compared by identity.
     */
    private final IEM940DeviceStatusCallback.Stub statusCallback = new IEM940DeviceStatusCallback.Stub() {
        @Override
        public void onStatusChanged(IEM940Device device, String state) {
            arrived.add(device.asBinder());
            arrived.add(state);
        }
    };

    @Test
    public void theManagerCarriesANullInfoAndHandsOutTheDevice() throws Exception {
        IEM940Manager manager = IEM940Manager.Stub.asInterface(new RemoteBinder(new EM940ManagerStandIn() {
            @Override
            public synchronized boolean isDeviceAvailable(EM940DeviceInfo info) {
                arrived.add(info);
                return super.isDeviceAvailable(info) || info == null;
            }
        }));
        assertTrue(manager.isDeviceAvailable(null));
        assertNull(arrived.get(0));

        EM940DeviceInfo module = manager.getDeviceInfoList()[1];
        // Opening runs the overridden isDeviceAvailable again and then this callback, so arrived
        // holds null, the module, the device's binder and "POWER_ON" at indices 0 to 3.
        IEM940Device device = manager.openDeviceEx(module, 9600, statusCallback);
        assertEquals(module, device.getInfo());
        assertEquals("POWER_ON", arrived.get(3));
        // The module is now open, so super.isDeviceAvailable is false and, the info not being
        // null, the manager answers null.
        assertNull(manager.openDeviceEx(module, 9600, statusCallback));
    }

    @Test
    public void callbacksCarryTheirArguments() throws Exception {
        IEM940EventListener listener = IEM940EventListener.Stub.asInterface(new RemoteBinder(new IEM940EventListener.Stub() {
            public void onBytesAvailable(int numBytes) {
                arrived.add("bytes " + numBytes);
            }

            public void onModemStatusChanged(int modemStatus) {
                arrived.add("modem " + modemStatus);
            }

            public void onLineStatusChanged(int lineStatus) {
                arrived.add("line " + lineStatus);
            }
        }));
        listener.onBytesAvailable(3);
        listener.onModemStatusChanged(0x30);
        listener.onLineStatusChanged(0x12);
        // Hex arguments come back as decimal text: 0x30 is 48 and 0x12 is 18.
        assertEquals(List.of("bytes 3", "modem 48", "line 18"), arrived);

        EM940ManagerStandIn service = new EM940ManagerStandIn();
        IBinder device = new RemoteBinder(service.openDeviceEx(service.getDeviceInfoList()[0], 9600, statusCallback));
        // Opening the module above already fired statusCallback with POWER_ON; clearing lets the
        // indices below start at 0.
        arrived.clear();
        IEM940DeviceStatusCallback.Stub.asInterface(new RemoteBinder(statusCallback))
                .onStatusChanged(IEM940Device.Stub.asInterface(device), "POWER_OFF");
        assertSame(device, arrived.get(0));
        assertEquals("POWER_OFF", arrived.get(1));
    }
}

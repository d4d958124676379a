/*
 * Tests the EM940Manager instance shared through the static acquireInstance and releaseInstance.
 * Every callback that acquires receives the same manager, and the binding ends only when the last
 * callback is released. A service that died is unbound either on release or when a new bind
 * replaces it. Two EM940Client objects act as two callers sharing one application. Further tests
 * cover queries, availability notices, relay reuse after a failed registration, and openDevice's
 * checks.
 */
package com.welvavex.empower.em940;

import static com.welvavex.empower.em940.EM940Client.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welvavex.empower.em940.internal.IAvailabilityCallback;
import com.welvavex.stubs.EM940ManagerStandIn;
import com.welvavex.stubs.ModuleManagerStandIn;
import com.welvavex.stubs.ServiceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EM940ManagerTest {
    private final EM940Client client = new EM940Client();
    private final EM940Client other = new EM940Client();

    @After
    public void release() {
        // Both callbacks are released so that no acquisition made by one test remains for the
        // next.
        EM940Manager.releaseInstance(client);
        EM940Manager.releaseInstance(other);
    }

    @Test
    public void connectsOnTheMainThreadAndUnbindsAtTheLastRelease() {
        EM940Manager manager = client.connect(new EM940ManagerStandIn());
        assertEquals(List.of("connected"), client.heard);

        // A callback that acquires once the connection is up is told via the looper and receives
        // the same manager object.
        assertTrue(EM940Manager.acquireInstance(client.app, other));
        idle();
        assertSame(manager, other.manager);

        EM940Manager.releaseInstance(other);
        // Releasing one of two callbacks keeps the binding. The unbind comes with the last
        // release, after which calls on the old manager throw EM940Exception.
        assertEquals(0, client.unbound());
        EM940Manager.releaseInstance(client);
        assertEquals(1, client.unbound());
        assertThrows(EM940Exception.class, manager::getVersion);
    }

    @Test
    public void twoClientsThatAcquireBeforeTheBindCompletesShareIt() throws Exception {
        ServiceHost.install(client.app, EM940Client.ACTION, new EM940ManagerStandIn());
        // Both callbacks acquire before the looper runs, so the second joins the pending bind;
        // each hears exactly one connected notice.
        assertTrue(EM940Manager.acquireInstance(client.app, client));
        assertTrue(EM940Manager.acquireInstance(client.app, other));
        idle();
        assertEquals(EM940ManagerStandIn.VERSION, client.manager.getVersion());
        assertEquals(EM940ManagerStandIn.VERSION, other.manager.getVersion());
        assertEquals(List.of("connected"), client.heard);
        assertEquals(List.of("connected"), other.heard);

        EM940Manager.releaseInstance(client);
        assertEquals(0, client.unbound());
        EM940Manager.releaseInstance(other);
        assertEquals(1, client.unbound());
        // After the last release, no connection remains bound.
        assertTrue(shadowOf(client.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void theSameCallbackAcquiredTwiceNeedsOneRelease() {
        client.connect(new EM940ManagerStandIn());
        // The callback acquired twice is counted once, so a single release unbinds.
        assertTrue(EM940Manager.acquireInstance(client.app, client));
        EM940Manager.releaseInstance(client);
        assertEquals(1, client.unbound());
    }

    @Test
    public void theLastReleaseUnbindsAfterTheServiceDied() {
        client.connect(new EM940ManagerStandIn());
        // Simulates the service dying; the last release still unbinds the dead connection.
        shadowOf(client.app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        EM940Manager.releaseInstance(client);
        assertEquals(1, client.unbound());
    }

    @Test
    public void aNewBindReleasesTheOneWhoseServiceDied() {
        client.connect(new EM940ManagerStandIn());
        shadowOf(client.app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        // A new acquire after the death unbinds the old connection at once, before the looper
        // runs. The old client then hears disconnected, and the new one hears connected.
        assertTrue(EM940Manager.acquireInstance(client.app, other));
        assertEquals(1, client.unbound());
        idle();
        assertEquals(List.of("connected", "disconnected"), client.heard);
        assertEquals(List.of("connected"), other.heard);
    }

    @Test
    public void disconnectDropsTheServiceAndTellsItsListeners() {
        ServiceHost.install(client.app, EM940Client.ACTION, new EM940ManagerStandIn());
        // Drives EM940ServiceConnection directly: disconnect makes isConnected false and tells the
        // listener once the looper runs.
        EM940ServiceConnection connection = new EM940ServiceConnection(client.app, EM940Client.ACTION);
        List<String> heard = new ArrayList<>();
        connection.addClient(new EM940ServiceConnection.ConnectionCallback() {
            public void onApiConnected() {
                heard.add("connected");
            }

            public void onApiDisconnected() {
                heard.add("disconnected");
            }
        });
        assertTrue(connection.connect());
        idle();
        connection.disconnect();
        idle();
        assertFalse(connection.isConnected());
        assertEquals(List.of("connected", "disconnected"), heard);
    }

    @Test
    public void acquireFailsUnlessExactlyOneServiceAnswers() {
        // acquireInstance returns false both when no service answers the action and when two do.
        assertFalse(EM940Manager.acquireInstance(client.app, client));
        ServiceHost.install(client.app, EM940Client.ACTION, new EM940ManagerStandIn());
        ServiceHost.install(client.app, EM940Client.ACTION, new ModuleManagerStandIn());
        assertFalse(EM940Manager.acquireInstance(client.app, client));
    }

    @Test
    public void queriesTheService() throws Exception {
        EM940ManagerStandIn service = new EM940ManagerStandIn();
        EM940Manager manager = client.connect(service);
        assertEquals(EM940ManagerStandIn.VERSION, manager.getVersion());
        EM940DeviceInfo[] modules = manager.getDeviceInfoList();
        // The manager's list equals the service's, element by element, including the serial
        // numbers.
        assertArrayEquals(service.getDeviceInfoList(), modules);
        assertEquals("EM940-0002", modules[1].getSerialNumber());
        assertTrue(manager.isDeviceAvailable(modules[0]));
        manager.openDevice(modules[0], 115200, state -> { }, null);
        // Opening a module makes it unavailable.
        assertFalse(manager.isDeviceAvailable(modules[0]));
    }

    @Test
    public void availabilityNoticesReachTheClientUntilItUnregisters() throws Exception {
        List<IAvailabilityCallback> registered = new ArrayList<>();
        // The subclass captures each IAvailabilityCallback handed to the service, so the test can
        // call onDeviceRemoved on it directly.
        EM940Manager manager = client.connect(new EM940ManagerStandIn() {
            @Override
            public synchronized void registerAvailabilityCallback(IAvailabilityCallback callback) {
                registered.add(callback);
                super.registerAvailabilityCallback(callback);
            }
        });
        EM940DeviceInfo module = manager.getDeviceInfoList()[0];
        List<String> heard = new ArrayList<>();
        EM940Manager.AvailabilityCallback callback = new EM940Manager.AvailabilityCallback() {
            public void onEM940DeviceAvailable(EM940DeviceInfo info) {
                heard.add("available " + info.getBayIndex());
            }

            public void onEM940DeviceUnavailable(EM940DeviceInfo info) {
                heard.add("unavailable " + info.getBayIndex());
            }

            public void onEM940DeviceRemoved(EM940DeviceInfo info) {
                heard.add("removed " + info.getBayIndex());
            }
        };
        manager.registerAvailabilityCallback(callback, null);

        EM940Device device = manager.openDevice(module, 115200, state -> { }, null);
        device.close();
        registered.get(0).onDeviceRemoved(module);
        // Notices reach the client's callback through the main looper, so nothing is heard before
        // idle. After idle, open, close and removal arrive in that order.
        assertEquals(List.of(), heard);
        idle();
        assertEquals(List.of("unavailable 0", "available 0", "removed 0"), heard);

        manager.unregisterAvailabilityCallback(callback);
        manager.openDevice(module, 115200, state -> { }, null);
        idle();
        // After unregistering, opening the module again adds no notice.
        assertEquals(3, heard.size());
    }

    @Test
    public void aFailedRegistrationDropsTheRelay() throws Exception {
        List<IAvailabilityCallback> registered = new ArrayList<>();
        EM940Manager manager = client.connect(new EM940ManagerStandIn() {
            @Override
            public synchronized void registerAvailabilityCallback(IAvailabilityCallback callback) {
                registered.add(callback);
                if (registered.size() == 1) {
                    // Only the first registration is refused; the manager is expected to surface
                    // this as EM940Exception.
                    throw new IllegalStateException("refused");
                }
            }
        });
        EM940Manager.AvailabilityCallback callback = new EM940Manager.AvailabilityCallback() {
            public void onEM940DeviceAvailable(EM940DeviceInfo info) {
            }

            public void onEM940DeviceUnavailable(EM940DeviceInfo info) {
            }

            public void onEM940DeviceRemoved(EM940DeviceInfo info) {
            }
        };
        assertThrows(EM940Exception.class, () -> manager.registerAvailabilityCallback(callback, null));
        manager.registerAvailabilityCallback(callback, null);
        manager.registerAvailabilityCallback(callback, null);
        // The relay from the failed attempt is not kept: the second registration passes a new
        // binder, and the third, for the same callback, reuses the second one.
        assertNotSame(registered.get(0).asBinder(), registered.get(1).asBinder());
        assertSame(registered.get(1).asBinder(), registered.get(2).asBinder());
    }

    @Test
    public void openDeviceChecksItsArgumentsAndTheServiceAnswer() throws Exception {
        EM940Manager manager = client.connect(new EM940ManagerStandIn());
        EM940DeviceInfo module = manager.getDeviceInfoList()[0];
        // A zero baud rate is rejected locally; opening a module that is already open fails with
        // EM940Exception.
        assertThrows(IllegalArgumentException.class, () -> manager.openDevice(module, 0, state -> { }, null));
        manager.openDevice(module, 115200, state -> { }, null);
        assertThrows(EM940Exception.class, () -> manager.openDevice(module, 115200, state -> { }, null));
    }
}

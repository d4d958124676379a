/*
 * Tests EM940Device against an EM940ManagerStandIn reached through EM940Client. Each test starts
 * with bay 1's module opened at 115200 baud, with a state listener that records state names in the
 * client's heard list; the manager is released afterwards. The last tests build devices over a
 * dynamic proxy of IEM940Device. They check how result codes, dead binders and listener
 * registration are handled without any service behind the device.
 */
package com.welvavex.empower.em940;

import static com.welvavex.empower.em940.EM940Client.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;

import com.welvavex.empower.em940.internal.IEM940Device;
import com.welvavex.stubs.EM940ManagerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EM940DeviceTest {
    private final EM940Client client = new EM940Client();
    private final List<String> heard = client.heard;
    private EM940Manager manager;
    private EM940DeviceInfo module;
    private EM940Device device;

    private final EM940EventListener listener = new EM940EventListener() {
        public void onBytesAvailable(int numBytes) {
            heard.add("bytes " + numBytes);
        }

        public void onModemStatusChanged(int modemStatus) {
            heard.add("modem " + modemStatus);
        }

        public void onLineStatusChanged(int lineStatus) {
            heard.add("line " + lineStatus);
        }
    };

    @Before
    public void open() throws Exception {
        manager = client.connect(new EM940ManagerStandIn());
        module = manager.getDeviceInfoList()[1];
        // The state callback writes to the client's heard list, so connection notices and device
        // states appear in a single order.
        device = manager.openDevice(module, 115200, state -> heard.add(state.name()), null);
    }

    @After
    public void release() {
        EM940Manager.releaseInstance(client);
    }

    @Test
    public void reportsItsStatusUntilClosed() throws Exception {
        idle();
        // POWER_ON arrives only after idle, behind the connected notice delivered during connect.
        assertEquals(List.of("connected", "POWER_ON"), heard);
        assertEquals(EM940Device.State.POWER_ON, device.getStatus());
        assertEquals(module, device.getInfo());

        device.close();
        idle();
        assertEquals("POWER_OFF", heard.get(2));
        assertEquals(EM940Device.State.POWER_OFF, device.getStatus());
        // Once closed, the module is expected to be available to open again.
        assertTrue(manager.isDeviceAvailable(module));
    }

    @Test
    public void configuresThePort() throws Exception {
        assertTrue(device.setBaudRate(9600));
        assertTrue(device.setFlowControl(EM940Device.FlowControl.RTS_CTS));
        assertTrue(device.setChars('\n', true, '?', false));
        assertTrue(device.setControlMode());
        assertTrue(device.getControlMode());
        assertTrue(device.clearControlMode());
        assertFalse(device.getControlMode());

        // The written bytes are expected to come back as readable. Purging only the TX buffer
        // leaves both bytes available, while purging both buffers leaves none.
        device.write(new byte[] {1, 2}, 2, true);
        assertTrue(device.purge(EM940Device.PurgeType.TX_BUF));
        assertEquals(2, device.bytesAvailable());
        assertTrue(device.purge(EM940Device.PurgeType.TX_AND_RX_BUFS));
        assertEquals(0, device.bytesAvailable());
    }

    @Test
    public void readsBackWhatItWrote() throws Exception {
        assertEquals(5, device.write("hello".getBytes(), 5, true));
        assertEquals(5, device.bytesAvailable());
        byte[] buffer = new byte[6];
        // read(buffer, 2, 3) fills buffer[2] to buffer[4] with 'h', 'e', 'l', leaves the other
        // slots zero and leaves two bytes unread.
        assertEquals(3, device.read(buffer, 2, 3));
        assertArrayEquals(new byte[] {0, 0, 'h', 'e', 'l', 0}, buffer);
        assertEquals(2, device.bytesAvailable());
    }

    @Test
    public void reportsLineAndModemStatusAndTheirEvents() throws Exception {
        idle();
        heard.clear();
        device.setEventListener(listener, EM940Device.EVENT_BYTES_AVAIL | EM940Device.EVENT_MODEM_STATUS
                | EM940Device.EVENT_LINE_STATUS, null);
        device.setRts();
        device.setBreakOn();
        device.write(new byte[] {7}, 1, false);
        // The status getters answer at once, while the listener's events wait for the looper, so
        // heard is still empty here.
        assertEquals(EM940Device.MODEM_FLAG_CTS, device.getModemStatus());
        assertEquals(EM940Device.LINE_FLAG_BI, device.getLineStatus());
        assertEquals(List.of(), heard);
        idle();
        // Events arrive in the order the changes were made: modem, then line, then bytes.
        assertEquals(List.of("modem 16", "line 16", "bytes 1"), heard);

        // Registering the same listener again with only EVENT_LINE_STATUS replaces the mask.
        // Clearing RTS then raises no modem event, while break-off reports line status 0.
        device.setEventListener(listener, EM940Device.EVENT_LINE_STATUS, null);
        device.clearRts();
        device.setBreakOff();
        idle();
        assertEquals(List.of("modem 16", "line 16", "bytes 1", "line 0"), heard);
        assertEquals(0, device.getModemStatus());
    }

    @Test
    public void rejectsInvalidArguments() {
        byte[] buffer = new byte[4];
        // Each call is rejected before it reaches the service: a zero baud rate, a negative offset
        // or length, a read past the buffer end (2 + 3 > 4), and a write longer than the buffer (5
        // > 4).
        assertThrows(IllegalArgumentException.class, () -> device.setBaudRate(0));
        assertThrows(IllegalArgumentException.class, () -> device.read(buffer, -1, 1));
        assertThrows(IllegalArgumentException.class, () -> device.read(buffer, 0, -1));
        assertThrows(IllegalArgumentException.class, () -> device.read(buffer, 2, 3));
        assertThrows(IllegalArgumentException.class, () -> device.write(buffer, 5, true));
    }

    /** A device double: it records each call's first argument and answers every call alike. */
    private static EM940Device deviceDouble(IBinder binder, Object answer, List<Object> calls) {
        IEM940Device remote = (IEM940Device) Proxy.newProxyInstance(IEM940Device.class.getClassLoader(),
                new Class<?>[] {IEM940Device.class}, (proxy, method, args) -> {
                    // asBinder returns the given binder, so each test decides whether the device
                    // sees it as alive.
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    // Calls without arguments are recorded as null.
                    calls.add(args == null ? null : args[0]);
                    return answer;
                });
        return new EM940Device(remote, null);
    }

    @Test
    public void errorResultsBecomeExceptions() throws Exception {
        byte[] buffer = new byte[4];
        // read turns each of -1, -2 and -3 into EM940Exception; write does so only for -1 and -2
        // and returns -3 unchanged.
        for (int code : new int[] {-1, -2, -3}) {
            assertThrows(EM940Exception.class, () -> deviceDouble(new Binder(), code, new ArrayList<>()).read(buffer, 0, 4));
        }
        for (int code : new int[] {-1, -2}) {
            assertThrows(EM940Exception.class, () -> deviceDouble(new Binder(), code, new ArrayList<>()).write(buffer, 4, true));
        }
        assertEquals(-3, deviceDouble(new Binder(), -3, new ArrayList<>()).write(buffer, 4, true));
    }

    @Test
    public void callsOnADeadDeviceThrow() {
        IBinder dead = new Binder() {
            @Override
            public boolean isBinderAlive() {
                return false;
            }
        };
        List<Object> calls = new ArrayList<>();
        // With isBinderAlive false, every call throws EM940Exception before reaching the remote,
        // as the empty calls list confirms.
        EM940Device deadDevice = deviceDouble(dead, true, calls);
        assertThrows(EM940Exception.class, deadDevice::setRts);
        assertThrows(EM940Exception.class, () -> deadDevice.read(new byte[1], 0, 1));
        assertThrows(EM940Exception.class, () -> deadDevice.setEventListener(listener, 1, null));
        assertEquals(List.of(), calls);
    }

    @Test
    public void theSameListenerKeepsItsRelayAndNullUnregisters() throws Exception {
        List<Object> calls = new ArrayList<>();
        EM940Device recorded = deviceDouble(new Binder(), null, calls);
        recorded.setEventListener(listener, EM940Device.EVENT_BYTES_AVAIL, null);
        recorded.setEventListener(listener, EM940Device.EVENT_LINE_STATUS, null);
        recorded.setEventListener(null, 0, null);
        // Registering the same listener twice passes the same relay object both times, and a null
        // listener passes null to the remote.
        assertSame(calls.get(0), calls.get(1));
        assertNull(calls.get(2));
    }
}

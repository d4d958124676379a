/*
 * The library's example: an app's use of the EM940 API, from connecting to releasing. It prints
 * what each step returns and each callback it hears. Robolectric is the Android host here, and the
 * stand-ins in stubs/ are the EM940 manager service and its modules. Run it with
 *     mvn -B test -Dtest=Em940Example
 */
package com.welvavex.empower.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.welvavex.empower.em940.EM940ApiStatusCallback;
import com.welvavex.empower.em940.EM940Device;
import com.welvavex.empower.em940.EM940DeviceInfo;
import com.welvavex.empower.em940.EM940EventListener;
import com.welvavex.empower.em940.EM940Manager;
import com.welvavex.stubs.EM940ManagerStandIn;
import com.welvavex.stubs.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Each callback in this class only prints what it receives, so the output of run() shows every
 * step in the order the main looper delivered it.
 */
@RunWith(RobolectricTestRunner.class)
public class Em940Example {
    /**
     * Stays null until onEM940ApiConnected runs, and every manager call in run() dereferences it,
     * so all of them depend on that callback having been delivered first.
     */
    private EM940Manager mManager;

    /**
     * Kept in a final field because releaseInstance at the end of run() must be given the same
     * object that acquireInstance received.
     */
    private final EM940ApiStatusCallback mApiCallback = new EM940ApiStatusCallback() {
        @Override
        public void onEM940ApiConnected(EM940Manager em940Manager) {
            System.out.println("onEM940ApiConnected");
            mManager = em940Manager;
        }

        @Override
        public void onEM940ApiDisconnected() {
            System.out.println("onEM940ApiDisconnected");
        }
    };

    /**
     * Each method prints only the bay index of the EM940DeviceInfo it is handed; run() registers
     * it together with the main-thread handler.
     */
    private final EM940Manager.AvailabilityCallback mAvailabilityCallback = new EM940Manager.AvailabilityCallback() {
        @Override
        public void onEM940DeviceAvailable(EM940DeviceInfo devInfo) {
            System.out.println("onEM940DeviceAvailable: bay " + devInfo.getBayIndex());
        }

        @Override
        public void onEM940DeviceUnavailable(EM940DeviceInfo devInfo) {
            System.out.println("onEM940DeviceUnavailable: bay " + devInfo.getBayIndex());
        }

        @Override
        public void onEM940DeviceRemoved(EM940DeviceInfo devInfo) {
            System.out.println("onEM940DeviceRemoved: bay " + devInfo.getBayIndex());
        }
    };

    /**
     * Hears only the events whose flags are ORed into the mask in run(); the two status values
     * print as unsigned hex, so 16 appears as 0x10.
     */
    private final EM940EventListener mEventListener = new EM940EventListener() {
        @Override
        public void onBytesAvailable(int numBytes) {
            System.out.println("onBytesAvailable: " + numBytes);
        }

        @Override
        public void onModemStatusChanged(int modemStatus) {
            System.out.println("onModemStatusChanged: 0x" + Integer.toHexString(modemStatus));
        }

        @Override
        public void onLineStatusChanged(int lineStatus) {
            System.out.println("onLineStatusChanged: 0x" + Integer.toHexString(lineStatus));
        }
    };

    /** Lets the app's main thread run what was posted to it. */
    private static void runMainThread() {
        // idle() runs every task already queued on the main looper, which is how anything posted
        // to mainHandler reaches the print statements in this single-threaded test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the system offers the EM940 manager service for its action.
        ServiceHost.install(app, "com.welvavex.empower.em940.BIND_API", new EM940ManagerStandIn());

        // The print shows only acquireInstance's return value; mManager is assigned in
        // mApiCallback, which is why the looper is idled before mManager is first used.
        System.out.println("acquireInstance: " + EM940Manager.acquireInstance(app, mApiCallback));
        runMainThread();

        System.out.println("getVersion: 0x" + Integer.toHexString(mManager.getVersion()));
        EM940DeviceInfo[] modules = mManager.getDeviceInfoList();
        for (EM940DeviceInfo module : modules) {
            System.out.println("getDeviceInfoList: bay " + module.getBayIndex() + ", serial "
                    + module.getSerialNumber() + ", " + module.getUsbDevice().getDeviceName());
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mManager.registerAvailabilityCallback(mAvailabilityCallback, mainHandler);
        System.out.println("registerAvailabilityCallback");

        // modules[0] needs getDeviceInfoList to have listed at least one module; the lambda prints
        // each state it is given, labelled onStatusChanged.
        EM940Device device = mManager.openDevice(modules[0], 115200,
                newState -> System.out.println("onStatusChanged: " + newState), mainHandler);
        System.out.println("openDevice: bay " + device.getInfo().getBayIndex() + " at 115200");
        runMainThread();

        System.out.println("setFlowControl: " + device.setFlowControl(EM940Device.FlowControl.RTS_CTS));
        // The mask is the bitwise OR of three EVENT_ flags, one per method of mEventListener,
        // registered in a single call.
        device.setEventListener(mEventListener, EM940Device.EVENT_BYTES_AVAIL | EM940Device.EVENT_MODEM_STATUS
                | EM940Device.EVENT_LINE_STATUS, mainHandler);
        System.out.println("setEventListener");

        // US-ASCII gives one byte per character, so text holds 12 bytes and text.length hands all
        // of them to write.
        byte[] text = "Hello, EM940".getBytes(StandardCharsets.US_ASCII);
        System.out.println("write: " + device.write(text, text.length, true));
        runMainThread();
        byte[] buffer = new byte[64];
        // count becomes the copy length below, so Arrays.copyOf keeps just the bytes read, for
        // example 12 if the whole write came back; a negative count would make copyOf throw.
        int count = device.read(buffer, 0, buffer.length);
        System.out.println("read: " + count + " \"" + new String(Arrays.copyOf(buffer, count), StandardCharsets.US_ASCII) + "\"");

        System.out.println("setRts: " + device.setRts());
        System.out.println("getModemStatus: 0x" + Integer.toHexString(device.getModemStatus()));
        // Idles again so anything posted to mainHandler since the last idle prints before
        // getStatus.
        runMainThread();

        System.out.println("getStatus: " + device.getStatus());
        // Teardown runs in the reverse order of setup: the device is closed and the looper idled,
        // then the availability callback is unregistered, and finally the instance is released
        // with the same callback passed to acquireInstance.
        device.close();
        System.out.println("close");
        runMainThread();

        mManager.unregisterAvailabilityCallback(mAvailabilityCallback);
        System.out.println("unregisterAvailabilityCallback");
        EM940Manager.releaseInstance(mApiCallback);
        System.out.println("releaseInstance");
    }
}

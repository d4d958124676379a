/*
 * connect installs a service for the bind action and acquires the shared EM940Manager with this
 * client as callback. It then idles the main looper so the connected callback can store the
 * manager, and returns that manager. Both callbacks append their event to heard in the order they
 * arrive.
 */
package com.welvavex.empower.em940;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welvavex.empower.em940.internal.IEM940Manager;
import com.welvavex.stubs.ServiceHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** An app's client of the EM940 API, for the tests: it records what it hears. */
class EM940Client implements EM940ApiStatusCallback {
    static final String ACTION = "com.welvavex.empower.em940.BIND_API";

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> heard = new ArrayList<>();
    EM940Manager manager;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    EM940Manager connect(IEM940Manager service) {
        ServiceHost.install(app, ACTION, service);
        assertTrue(EM940Manager.acquireInstance(app, this));
        idle();
        // Stays null if no connected callback ran while idling, since manager is only set in
        // onEM940ApiConnected.
        return manager;
    }

    /**
     * Counts the connections the application has unbound; the tests use this to see when the last
     * release unbinds.
     */
    int unbound() {
        return shadowOf(app).getUnboundServiceConnections().size();
    }

    @Override
    public void onEM940ApiConnected(EM940Manager em940Manager) {
        manager = em940Manager;
        heard.add("connected");
    }

    @Override
    public void onEM940ApiDisconnected() {
        heard.add("disconnected");
    }
}

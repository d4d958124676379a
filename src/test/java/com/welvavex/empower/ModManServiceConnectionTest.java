/*
 * Tests ModManServiceConnection under Robolectric. ServiceHost.install makes a service answer the
 * bind action, and connect starts the bind. Callbacks arrive only once the main looper is idled.
 * The listener helper records each callback as a name plus an event, so heard shows both which
 * listener fired and in what order.
 */
package com.welvavex.empower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.welvavex.stubs.ModuleManagerStandIn;
import com.welvavex.stubs.ServiceHost;
import com.welvavex.stubs.TimServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModManServiceConnectionTest {
    private static final String ACTION = "com.welvavex.empower.modulemanager.BIND";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final ModManServiceConnection connection = new ModManServiceConnection(app, ACTION);

    private ModManServiceConnection.ConnectionCallback listener(String name) {
        return new ModManServiceConnection.ConnectionCallback() {
            public void onApiConnected() {
                heard.add(name + " connected");
            }

            public void onApiDisconnected() {
                heard.add(name + " disconnected");
            }
        };
    }

    /**
     * Runs the queued main-looper tasks; connection notices are delivered there, so assertions
     * made before idle still see the earlier state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindsTheServiceAndTellsItsListeners() {
        ServiceHost.install(app, ACTION, new ModuleManagerStandIn());
        ModManServiceConnection.ConnectionCallback first = listener("first");
        connection.addClient(first);
        // Adding the same callback twice keeps a single entry, as getClientCount confirms.
        connection.addClient(first);
        assertEquals(1, connection.getClientCount());
        assertTrue(connection.connect());
        // connect returns true once the bind has started, but isConnected stays false until the
        // looper delivers the connection.
        assertFalse(connection.isConnected());
        idle();
        assertTrue(connection.isConnected());
        assertEquals(List.of("first connected"), heard);

        // A listener added after the connection is up is told, via the looper, that the API is
        // already connected.
        connection.addClient(listener("late"));
        idle();
        assertEquals(List.of("first connected", "late connected"), heard);

        // Calls onServiceDisconnected on the bound connection directly, as the system does when
        // the service dies. The service reference is dropped, and each listener is told in the
        // order it was added.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(
                new ComponentName(app, ModuleManagerStandIn.class));
        idle();
        assertNull(connection.getService());
        assertEquals(List.of("first connected", "late connected", "first disconnected", "late disconnected"), heard);
    }

    @Test
    public void disconnectDropsTheServiceAndTellsItsListeners() {
        ServiceHost.install(app, ACTION, new ModuleManagerStandIn());
        connection.addClient(listener("first"));
        assertTrue(connection.connect());
        idle();
        connection.disconnect();
        idle();
        assertFalse(connection.isConnected());
        // After disconnect, a newly added listener hears nothing, because the connection is no
        // longer up.
        connection.addClient(listener("late"));
        idle();
        assertEquals(List.of("first connected", "first disconnected"), heard);
    }

    @Test
    public void connectFailsUnlessExactlyOneServiceAnswers() {
        // With no service answering the action, connect fails; with two services answering, it
        // fails as well.
        assertFalse(connection.connect());
        ServiceHost.install(app, ACTION, new ModuleManagerStandIn());
        ServiceHost.install(app, ACTION, new TimServiceStandIn());
        assertFalse(connection.connect());
    }
}

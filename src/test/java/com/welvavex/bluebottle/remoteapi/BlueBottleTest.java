/*
 * Checks, through Binder calls, that the BlueBottle service answers BluebottleServiceFunction
 * through the registered callback and stops doing so once it is unregistered. It also checks that
 * registration hands the application id on to the service, including a null one. The service
 * subclass records each id in appIds before delegating.
 */
package com.welvavex.bluebottle.remoteapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvavex.stubs.BlueBottleStandIn;
import com.welvavex.stubs.RemoteBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlueBottleTest {
    private final List<String> appIds = new ArrayList<>();
    private final IBlueBottleService service = IBlueBottleService.Stub.asInterface(new RemoteBinder(new BlueBottleStandIn() {
        @Override
        public synchronized void registerBlueBottleCallback(IBlueBottleCallback callback, ApplicationId appId) {
            // Records the id string, or null when no ApplicationId was given; getId is only called
            // on a non-null id.
            appIds.add(appId == null ? null : appId.getId());
            super.registerBlueBottleCallback(callback, appId);
        }
    }));

    // The client's callback, as the service sees it from another process.
    private final IBlueBottleCallback callback = IBlueBottleCallback.Stub.asInterface(new RemoteBinder(new IBlueBottleCallback.Stub() {
        @Override
        public byte[] onBlueBottleCallBackReceived(byte[] cid) {
            // Echoes the request's first byte and appends 42, so an answer of {7, 42} shows it
            // came through this callback; an empty cid would throw here.
            return new byte[] {cid[0], 42};
        }
    }));

    @Test
    public void theServiceAnswersThroughTheRegisteredCallback() throws Exception {
        service.registerBlueBottleCallback(callback, new ApplicationId("com.example.app"));
        assertArrayEquals(new byte[] {7, 42}, service.BluebottleServiceFunction(new byte[] {7}));

        service.unRegisterBlueBottleCallback(callback);
        // After unregistering, the same request yields null instead of reaching the callback.
        assertNull(service.BluebottleServiceFunction(new byte[] {7}));

        service.registerBlueBottleCallback(callback, null);
        // appIds holds one entry per registration, in order: the first id, then null for the
        // registration made without an id.
        assertEquals(List.of("com.example.app"), appIds.subList(0, 1));
        assertNull(appIds.get(1));
    }
}

package com.welvavex.timservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvavex.stubs.RemoteBinder;
import com.welvavex.stubs.TimServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimServiceTest {
    private static final String APP = "3f2504e0-4f89-11d3-9a0c-0305e82c3301";

    @Test
    public void theLicenceServiceRefuses() throws Exception {
        ITimService tim = ITimService.Stub.asInterface(new RemoteBinder(new TimServiceStandIn()));
        assertEquals(LicenseState.INVALID, tim.canIRun(APP));
        assertEquals(LicenseState.INVALID, tim.isEntitlementDateValid(APP, "2026-12-31"));
        assertNull(tim.getLicenseFile());
    }

    @Test
    public void aStringCallCarriesItsArgumentAndAnswer() throws Exception {
        ITimService tim = ITimService.Stub.asInterface(new RemoteBinder(new TimServiceStandIn() {
            @Override
            public String getWarrantyExpiryDate(String applicationIdentifier) {
                return "warranty of " + applicationIdentifier;
            }
        }));
        // The expected text is built from APP, so it matches only if the argument reached the
        // service intact.
        assertEquals("warranty of " + APP, tim.getWarrantyExpiryDate(APP));
    }
}

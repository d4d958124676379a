/*
 * Stand-in for the TIM licence service. A licence server can't be had here, so this one always
 * refuses: canIRun and isEntitlementDateValid answer LicenseState.INVALID, and it holds no licence
 * file, serial number, application data or warranty date.
 */
package com.welvavex.stubs;

import com.welvavex.timservice.ITimService;
import com.welvavex.timservice.LicenseState;

public class TimServiceStandIn extends ITimService.Stub {
    @Override
    public String getLicenseFile() {
        return null;
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public String getApplicationDataForGUID(String applicationIdentifier) {
        return null;
    }

    @Override
    public LicenseState canIRun(String applicationIdentifier) {
        return LicenseState.INVALID;
    }

    @Override
    public LicenseState isEntitlementDateValid(String applicationIdentifier, String expiryDate) {
        return LicenseState.INVALID;
    }

    @Override
    public String getWarrantyExpiryDate(String applicationIdentifier) {
        return null;
    }
}

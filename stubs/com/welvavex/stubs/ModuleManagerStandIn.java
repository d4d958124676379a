/*
 * Stand-in for the module manager system service. The service interface has no calls of its own,
 * so the stand-in is its bare Stub, for ModManServiceConnection to bind to.
 */
package com.welvavex.stubs;

import com.welvavex.empower.internal.IModuleManagerService;

public class ModuleManagerStandIn extends IModuleManagerService.Stub {
}

/*
 * Stand-in for the system's part of installing a bound service, under Robolectric: the package
 * manager resolves the action to one service, and binding to it hands back the service's binder as
 * another process would (through a RemoteBinder). As on Android, unbinding calls no
 * onServiceDisconnected.
 */
package com.welvavex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IInterface;

public final class ServiceHost {
    private ServiceHost() {
    }

    public static void install(Application app, String action, IInterface service) {
        ComponentName component = new ComponentName(app.getPackageName(), service.getClass().getName());
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = component.getPackageName();
        resolveInfo.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), resolveInfo);
        shadowOf(app).setComponentNameAndServiceForBindService(component, new RemoteBinder(service));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }
}

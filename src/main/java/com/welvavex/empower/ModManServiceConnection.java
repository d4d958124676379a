/*
 * Manages the binding to a module manager service found by an intent action, and fans connection
 * changes out to registered listeners. connect resolves the action to exactly one service and
 * binds with auto-create. The ServiceConnection then stores the IModuleManagerService interface
 * and posts onApiConnected or onApiDisconnected to every listener on the app's main thread. Two
 * locks guard shared state: mServiceLock for mService and mStatusCallbacks for the listener list.
 * mServiceLock is only ever taken inside mStatusCallbacks, never the other way round. Listeners
 * added after the connection exists are told at once.
 */
package com.welvavex.empower;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.welvavex.empower.internal.IModuleManagerService;

import java.util.ArrayList;
import java.util.List;

class ModManServiceConnection {

    private static final String TAG = "ModManServiceConnection";

    private final String mSvcBindAction;
    private final Handler mAppMainHandler;
    private final ServiceConnection mSvcConnection;
    private final ArrayList<ConnectionCallback> mStatusCallbacks = new ArrayList<>(1); // initial capacity
    private final Object mServiceLock = new Object();
    private IModuleManagerService mService;
    private final Context mAppContext;

    public interface ConnectionCallback {
        void onApiConnected();
        void onApiDisconnected();
    }

    ModManServiceConnection(Context appContext, String svcBindAction) {
        // Listener callbacks are posted to this main-looper handler, so they run later on the main
        // thread, outside these locks.
        mAppMainHandler = new Handler(appContext.getMainLooper());
        mAppContext = appContext;
        mSvcBindAction = svcBindAction;
        mSvcConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                synchronized (mServiceLock) {
                    // The lock is released before the listener loop, so mServiceLock is never held
                    // while taking mStatusCallbacks.
                    mService = getServiceAsInterface(iBinder);
                }
                synchronized (mStatusCallbacks) {
                    for (ConnectionCallback cb : mStatusCallbacks) {
                        notifyOneClientConnected(cb);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                synchronized (mServiceLock) {
                    // Cleared so that isConnected and getService report no service until the next
                    // onServiceConnected.
                    mService = null;
                }
                synchronized (mStatusCallbacks) {
                    for (ConnectionCallback cb : mStatusCallbacks) {
                        notifyOneClientDisconnected(cb);
                    }
                }
            }
        };
    }

    // Technique to convert implicit intent to explicit intent; returns null unless exactly one service matches
    private static Intent convertImplicitToExplicitIntent(Intent implicitIntent, Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentServices(implicitIntent, 0);
        // Null when zero or several services answer the action; for example, two installed
        // packages declaring it give size 2 and connect fails.
        if (resolveInfoList == null || resolveInfoList.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfoList.get(0);
        // Pins the intent to the single match's package and class, so bindService gets an explicit
        // component.
        ComponentName component = new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    private static IModuleManagerService getServiceAsInterface(IBinder iBinder) {
        return IModuleManagerService.Stub.asInterface(iBinder);
    }

    Handler getMainAppHandler() {
        return mAppMainHandler;
    }

    boolean isConnected() {
        synchronized (mServiceLock) {
            // Also checks the binder, since the remote process may die before
            // onServiceDisconnected has cleared mService.
            return (mService != null) && mService.asBinder().isBinderAlive();
        }
    }

    /**
     * Returns false without binding when the action does not resolve to exactly one service or
     * bindService refuses. On success the interface arrives later through onServiceConnected, not
     * on return.
     */
    boolean connect() {
        // Make explicit intent
        Intent intent = convertImplicitToExplicitIntent(new Intent(mSvcBindAction), mAppContext);
        if (intent == null) {
            Log.e(TAG, "Service not found for action: " + mSvcBindAction);
            return false;
        }

        // Bind to service
        boolean bindingOk = mAppContext.bindService(intent, mSvcConnection, Context.BIND_AUTO_CREATE);
        if (!bindingOk) {
            Log.e(TAG, "Failed to bind to service with action: " + mSvcBindAction);
        }
        return bindingOk;
    }

    void disconnect() {
        mAppContext.unbindService(mSvcConnection);
        // Unbinding calls no onServiceDisconnected, so a connected service is dropped and the
        // listeners told here.
        if (getService() != null) {
            mSvcConnection.onServiceDisconnected(null);
        }
    }

    IModuleManagerService getService() {
        synchronized (mServiceLock) {
            return mService;
        }
    }

    int getClientCount() {
        synchronized (mStatusCallbacks) {
            return mStatusCallbacks.size();
        }
    }

    List<ConnectionCallback> getCallbacks() {
        synchronized (mStatusCallbacks) {
            // Returns a copy so callers can iterate without holding the lock while listeners are
            // added or removed.
            return new ArrayList<>(mStatusCallbacks);
        }
    }

    void addClient(ConnectionCallback callback) {
        boolean duplicate = false;

        // Client shouldn't already be there
        synchronized (mStatusCallbacks) {
            for (ConnectionCallback cb: mStatusCallbacks) {
                // Duplicates are detected with equals, so listeners that override it are compared
                // by value.
                if (cb.equals(callback)) {
                    duplicate = true;
                    break;
                }
            }
            // A duplicate is not added again and raises no error
            if (!duplicate) {
                mStatusCallbacks.add(callback);
            }

            // If service already connected, notify client
            synchronized (mServiceLock) {
                if (mService != null) {
                    notifyOneClientConnected(callback);
                }
            }
        }
    }

    void removeClient(ConnectionCallback callback) {
        // Remove client from callback array. Do nothing if it's not there
        synchronized (mStatusCallbacks) {
            // Also matches by equals; a notification already posted for this listener still runs.
            mStatusCallbacks.remove(callback);
        }
    }

    private void notifyOneClientConnected(final ConnectionCallback callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                callback.onApiConnected();
            }
        };
        // Posted, not called, so the listener runs later on the main thread in the order
        // notifications were posted.
        mAppMainHandler.post(r);
    }

    private void notifyOneClientDisconnected(final ConnectionCallback callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                callback.onApiDisconnected();
            }
        };
        mAppMainHandler.post(r);
    }
}

/*
 * Binds to the single service that an action string resolves to, and tells a list of connection
 * callbacks when that service connects or disconnects. Callers construct it, call connect() to
 * start the bind, and add or remove clients at any time; disconnect() unbinds. The service
 * interface and the pending-bind flag are guarded by mServiceLock, while the callback list is
 * guarded by its own monitor. Every client notification is posted to the application's main looper
 * rather than called directly.
 */
package com.welvavex.empower.em940;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.welvavex.empower.em940.internal.IEM940Manager;

import java.util.ArrayList;
import java.util.List;

// The primary purpose of this class is for more automated handling of callbacks
// caused by service connect/disconnect events
class EM940ServiceConnection {
	
	interface ConnectionCallback {
		/**
		 * Called whenever the EM940ServiceConnection is bound to the service.
		 */
		public void onApiConnected();
		
		/**
		 * Called whenever the EM940ServiceConnection is unbound from the service.
		 */
		public void onApiDisconnected();
	}
	
	private static final String TAG = "ManagerSvcConnection";
	
	private final String mSvcBindAction;
	private final Context mAppContext;
	private final Handler mAppMainHandler;
	
	private final ArrayList<ConnectionCallback> mStatusCallbacks = new ArrayList<ConnectionCallback>(1);
	private final ServiceConnection mSvcConnection;
	
	/**
	 * Null before the first onServiceConnected and after a disconnect; read and written only under
	 * mServiceLock.
	 */
	private IEM940Manager mService;
	// True until the first onServiceConnected. Guarded by mServiceLock.
	private boolean mBindPending = true;
	private final Object mServiceLock = new Object();
	
	EM940ServiceConnection(Context appContext, String svcBindAction) {
		mAppMainHandler = new Handler(appContext.getMainLooper());
		
		mAppContext = appContext;
		mSvcBindAction = svcBindAction;
		
		mSvcConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The service and the flag are updated before any notification is posted, so a
				// client woken on the main thread already sees isConnected() and getService()
				// reflect the new binder.
				synchronized (mServiceLock) {
					mService = EM940ServiceConnection.getServiceAsInterface(binder);
					mBindPending = false;
				}
				
				// mServiceLock is released before mStatusCallbacks is taken, because addClient
				// nests them the other way round (callback list first, then mServiceLock).
				synchronized(mStatusCallbacks) {
					for (ConnectionCallback cb : mStatusCallbacks) {
						notifyOneClientConnected(cb);
					}
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mBindPending is not reset here, so a binding that has died is not reported as
				// pending.
				synchronized (mServiceLock) {
					mService = null;	
				}
				
				synchronized(mStatusCallbacks) {
					for (ConnectionCallback cb : mStatusCallbacks) {
						notifyOneClientDisconnected(cb);
					}
				}
			}
		};
	}

	Handler getMainAppHandler() {
		return mAppMainHandler;
	}
	
	boolean isConnected() {
		synchronized (mServiceLock) {
			// The binder may already be dead before onServiceDisconnected arrives, so a non-null
			// interface alone does not count as connected.
			return (mService != null && mService.asBinder().isBinderAlive());
		}
	}
	
	boolean isBindPending() {
		synchronized (mServiceLock) {
			return mBindPending;
		}
	}
	
	boolean connect() {
		Intent implicitIntent = new Intent(mSvcBindAction);
		Intent explicitIntent = convertImplicitToExplicitIntent(implicitIntent, mAppContext);
		if (explicitIntent == null) {
			Log.e(TAG, "Service not found for action: " + mSvcBindAction);
			return false;
		}
		
		// A true result only means the bind was requested; the interface arrives later through
		// onServiceConnected.
		boolean bound = mAppContext.bindService(explicitIntent, mSvcConnection, Context.BIND_AUTO_CREATE);
		if (bound == false) {
			Log.e(TAG, "Failed to bind to service with action: " + mSvcBindAction);
			return false;
		}
		
		return true;
	}
	
	void disconnect() {
		mAppContext.unbindService(mSvcConnection);
		// Unbinding calls no onServiceDisconnected, so a connected service is dropped and the
		// clients told here.
		if (getService() != null)
			mSvcConnection.onServiceDisconnected(null);
	}
	
	IEM940Manager getService() {
		synchronized (mServiceLock) {
			return mService;
		}
	}
	
	int getClientCount() {
		synchronized(mStatusCallbacks) {
			return mStatusCallbacks.size();
		}
	}
	
	List<ConnectionCallback> getCallbacks() {
		synchronized(mStatusCallbacks) {
			// Returns a copy so callers can iterate without the lock and call removeClient during
			// the loop.
			return new ArrayList<ConnectionCallback>(mStatusCallbacks);
		}
	}
	
	void addClient(ConnectionCallback statusCallback) {
		synchronized(mStatusCallbacks) {
			//Check for the client callback exists before adding it
			boolean callbackExists = false;
			for (ConnectionCallback cb : mStatusCallbacks) {
				// Matching uses equals; EM940ConnectionCallback does not override it, so two
				// wrappers of the same client callback are distinct here.
				if (cb.equals(statusCallback)) {
					callbackExists = true;
					break;
				}
			}
			
			//If the callback doesn't exist, add it
			if (!callbackExists)
				mStatusCallbacks.add(statusCallback);
			
			//If we are already connected to the service, invoke the callback.
			//Do this for all new statusCallbacks - duplicates included
			synchronized(mServiceLock) {
				// A connected service notifies the added callback immediately, including a
				// duplicate that was not added again, so that client can receive onApiConnected
				// twice.
				if (mService != null)
					notifyOneClientConnected(statusCallback);
			}
		}
	}
	
	void removeClient(ConnectionCallback statusCallback) {
		synchronized(mStatusCallbacks) {
			mStatusCallbacks.remove(statusCallback);
		}
	}
	
	
	private void notifyOneClientConnected(final ConnectionCallback callback) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				callback.onApiConnected();
			}
		};
		
		// Posting runs client code on the main thread, never inside this class's locks or on the
		// binder thread.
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
	
	private static Intent convertImplicitToExplicitIntent(Intent implicitIntent, Context appContext) {
		PackageManager pm = appContext.getPackageManager();
		List<ResolveInfo> serviceList = pm.queryIntentServices(implicitIntent, 0);
		// Exactly one matching service is required: zero or several matches give null, which makes
		// connect() fail.
		if (serviceList == null || serviceList.size() != 1)
			return null;
		ResolveInfo serviceInfo = serviceList.get(0);
		ComponentName componentName = new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(componentName);
		return explicitIntent;
	}
	
	private static IEM940Manager getServiceAsInterface(IBinder binder) {
		// Gives the local object when the service is in the same process, otherwise a binder
		// proxy.
		return IEM940Manager.Stub.asInterface(binder);
	}
}

package com.welvavex.empower.em940;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.welvavex.empower.em940.internal.IAvailabilityCallback;
import com.welvavex.empower.em940.internal.IEM940Device;
import com.welvavex.empower.em940.internal.IEM940Manager;

/**
 * One instance per process is shared by all API clients. Its reference count is the number of
 * distinct status callbacks registered on its service connection.
 */
public class EM940Manager {

	private static final String ACTION_BIND_EM940_API = "com.welvavex.empower.em940.BIND_API";

	private static final String TAG = "EM940Manager";

	// Single service connection, even if multiple api clients exist.
	private static EM940Manager sSingletonMgr = null;
	/**
	 * Guards sSingletonMgr. The *_locked methods expect the caller to hold this lock.
	 */
	private static final Object sStaticLock = new Object();

	private EM940ServiceConnection mSvcConnection = null;
	/**
	 * Guards mSvcConnection. Getters copy the reference under the lock and use it outside.
	 */
	private final Object mServiceLock = new Object();

	/**
	 * Relays are matched to client listeners by identity, so one relay exists per
	 * AvailabilityCallback object.
	 */
	private final RelayManager<AvailabilityRelay> mAvailabilityRelayMgr = new RelayManager<AvailabilityRelay>();

	private EM940Manager() {
	}

	/**
	 * Increments the reference count for this EM940Manager, and if needed, also initiates a 
	 * connection to the manager service.  One can simply pass the object they are currently
	 * in as the context since the EM940 Manager's instance will exist as long as the application
	 * does.
	 * 
	 * @param context The application context to use for connecting to the EM940 Manager service.
	 * @param callback The <code>EM940ApiStatusCallback</code> implemented by the client which will be invoked on the context's main thread.
	 * @return <code>true</code> if an interface instance to the EM940 Manager service was acquired.<br>
	 * 		<code>false</code> if the interface instance cannot be acquired.
	 * @throws IllegalArgumentException Thrown if <code>context</code> or <code>callback</code> is <code>null</code>.
	 */
	public static boolean acquireInstance(Context context,
			EM940ApiStatusCallback callback) {
		Log.d(TAG, "acquireInstance()");
		Util.requireNonNull(context, "context is null!");
		Util.requireNonNull(callback, "callback is null!");

		synchronized (sStaticLock) {
			// addClient_locked fails when the connection is neither pending nor live, as after the
			// service died. In that case the existing instance is released and a new one is bound
			// below.
			if (sSingletonMgr != null) {
				// Already connecting or connected to service
				if (sSingletonMgr.addClient_locked(callback) == true) // success
				{
					return true;
				} else { // failure
					// Will attempt to connect below
					sSingletonMgr.deinit();
					sSingletonMgr = null;
				}
			}

			// Grab the application's context in case the source context is a
			// non-singleton activity context.
			Context appContext = context.getApplicationContext();

			sSingletonMgr = new EM940Manager();

			// A true result only means binding started. onEM940ApiConnected arrives later, posted
			// to the main thread.
			boolean svcConnInitSuccess = sSingletonMgr.init(appContext,
					callback);
			if (svcConnInitSuccess == false) {
				Log.e(TAG, "Failed to connect to EM940 Manager Service ");
				sSingletonMgr = null;
				return false;
			}
		}

		return true;
	}

	/**
	 * Decrements the reference count for this EM940Manager, and if it is zero, it disconnects from
	 * the manager service and invalidates the instance. <br><br> All clients of <code>EM940Manager</code> are encouraged to call this API so
	 * that the service can handle all the cleanup operations necessary when its reference count goes to zero.
	 * 
	 * @param callback The same <code>EM940ApiStatusCallback</code> that was used in <code>EM940Manager.acquireInstance()</code>
	 * @throws IllegalArgumentException Thrown if <code>callback</code> is <code>null</code>.
	 */
	public static void releaseInstance(EM940ApiStatusCallback callback) {
		Util.requireNonNull(callback);

		synchronized (sStaticLock) {
			if (sSingletonMgr == null)
				return; // already disconnected from service

			// Only exactly zero tears the connection down, also when the binder is pending or dead.
			int numRemainingClients = sSingletonMgr.removeClient_locked(callback);
			if (numRemainingClients == 0) {
				sSingletonMgr.deinit();
				sSingletonMgr = null;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// deinit is a no-op once mSvcConnection is null, so running it again after releaseInstance
		// does nothing.
		deinit();
	}

	private boolean init(Context appContext, EM940ApiStatusCallback callback) {
		synchronized (mServiceLock) {
			// Each instance binds at most once. A second call fails without touching the existing
			// connection.
			if (mSvcConnection != null) {
				Log.d(TAG, "EM940Manager.init() called more than once!");
				return false;
			}

			mSvcConnection = new EM940ServiceConnection(appContext, ACTION_BIND_EM940_API);
			// The client is registered before binding so that the onServiceConnected notification
			// reaches it.
			mSvcConnection.addClient(new EM940ConnectionCallback(this, callback));
			boolean connectionSuccess = mSvcConnection.connect();
			if (connectionSuccess == false) {
				Log.e(TAG, "Failed to bind to EM940 Manager service!");
				// The instance is left without a connection, and acquireInstance discards it.
				mSvcConnection = null;
				return false;
			}
		}

		return true;
	}

	private void deinit() {
		synchronized (mServiceLock) {
			if (mSvcConnection != null) {
				try {
					// Throws when the binder is null or dead. Unregistering is then skipped, but
					// the unbind below still runs.
					IEM940Manager svc = getService();

					synchronized (mAvailabilityRelayMgr) {
						// getRelayList returns a copy, so removing relays inside this loop does
						// not disturb the iteration.
						for (AvailabilityRelay relay : mAvailabilityRelayMgr.getRelayList()) {
							try {
								svc.unregisterAvailabilityCallback(relay.getStub());
							} catch (RemoteException ignore) {
								// Service is going away, just continue to next relay.
							}
							mAvailabilityRelayMgr.removeRelay(relay.getListener());
						}
					}
				}
				catch (EM940Exception ignore) {
					//If we can't get the service, no need to unregister the callback.
				}
				
				// Clients still registered hear onEM940ApiDisconnected if the service was connected.
				mSvcConnection.disconnect();
				mSvcConnection = null;
			}
		}
	}

	private EM940ServiceConnection getConnection() throws EM940Exception {
		EM940ServiceConnection conn;
		synchronized (mServiceLock) {
			conn = mSvcConnection;
			// A null connection, a bind still pending and a dead binder all count as disconnected.
			if (conn == null || !conn.isConnected()) {
				throw new EM940Exception(
						"Disconnected from EM940 Manager Service");
			}
		}
		return conn;
	}

	private IEM940Manager getService() throws EM940Exception {
		EM940ServiceConnection conn = getConnection();
		return conn.getService();
	}

	/**
	 * Caller holds sStaticLock. Returns false when the connection is neither pending nor live,
	 * which makes acquireInstance rebind.
	 */
	private boolean addClient_locked(EM940ApiStatusCallback callback) {
		try {
			EM940ServiceConnection conn;
			synchronized (mServiceLock) {
				conn = mSvcConnection;
			}
			// A pending bind takes the client too. Anything else needs a live binder.
			if (conn == null || !conn.isBindPending())
				conn = getConnection();

			// return early for duplicate client
			for (EM940ServiceConnection.ConnectionCallback cb : conn.getCallbacks()) {
				// The cast holds because this manager only adds EM940ConnectionCallback instances
				// to its connection.
				EM940ConnectionCallback clientCb = (EM940ConnectionCallback) cb;
				if (clientCb.mClientCallback == callback) {
					// The same callback object is counted once, so a repeated acquire needs only
					// one release.
					return true;
				}
			}

			EM940ConnectionCallback newCallback = new EM940ConnectionCallback(
					this, callback);
			// If the service is connected, addClient posts onApiConnected to this client right
			// away. Otherwise onServiceConnected tells it.
			conn.addClient(newCallback);
		} catch (EM940Exception e) {
			Log.e(TAG, "Failed to get service connection object");
			return false;
		}

		return true;
	}
	
	/**
	 * Decrements the reference count for an EM940 Manager client from the
	 * EM940 Manager.  Returns the remaining clients or -1 if there
	 * is no service connection.
	 */
	private int removeClient_locked(EM940ApiStatusCallback callback) {
		// Stays -1 without a connection, so the caller cannot mistake it for zero.
		int clientCount = -1;
		EM940ServiceConnection conn;
		synchronized (mServiceLock) {
			// Not getConnection: a pending or dead binding still holds its clients.
			conn = mSvcConnection;
		}
		if (conn != null) {
			for (EM940ServiceConnection.ConnectionCallback cb : conn.getCallbacks()) {
				EM940ConnectionCallback clientCb = (EM940ConnectionCallback) cb;
				//See if the client callback matches
				if (clientCb.mClientCallback == callback) {
					//Remove the client
					conn.removeClient(clientCb);
					// Each client callback appears at most once, so the first match is the only
					// one.
					break;
				}
			}
			// The count is returned even when the callback was not found, and then it is
			// unchanged.
			clientCount = conn.getClientCount();
		} else {
			Log.e(TAG, "Failed to get service connection object");
		}

		return clientCount;
	}

	/**
	 * Returns the version number of the API.
	 * 
	 * @return The version of this API.
	 * @throws EM940Exception
	 *             Thrown when this API is not properly initialized due to service disconnection.
	 */
	public int getVersion() throws EM940Exception {
		IEM940Manager svc = getService();
		int version;

		try {
			version = svc.getVersion();
		} catch (Exception e) {
			// Remote failures and runtime exceptions from the proxy are all reported as
			// EM940Exception.
			throw new EM940Exception("getVersion() failed", e);
		}

		return version;
	}

	/**
	 * Gets a snapshot of the EM940 devices connected to host.
	 * 
	 * @return An array of structs containing basic info about each connected EM940 device.
	 * @throws EM940Exception
	 *             Thrown when this API is not properly initialized due to service disconnection.
	 */
	public EM940DeviceInfo[] getDeviceInfoList()
			throws EM940Exception {
		IEM940Manager svc = getService();
		EM940DeviceInfo[] devInfoList;

		try {
			devInfoList = svc.getDeviceInfoList();
		} catch (Exception e) {
			throw new EM940Exception("getDeviceInfoList() failed", e);
		}

		return devInfoList;
	}

	/**
	 * Checks to see if the specified EM940 device is available.
	 * 
	 * @param devInfo
	 *            Struct containing info about the EM940 device to query.
	 * @return <code>true</code> if the EM940 device is available.
	 * @throws EM940Exception
	 *             Thrown when this API is not properly initialized due to service disconnection.
	 */
	public boolean isDeviceAvailable(EM940DeviceInfo devInfo) throws EM940Exception {
		Util.requireNonNull(devInfo, "devInfo is null!");

		IEM940Manager svc = getService();
		boolean isAvailable;

		try {
			isAvailable = svc.isDeviceAvailable(devInfo);
		} catch (Exception e) {
			throw new EM940Exception("isDeviceAvailable() failed", e);
		}

		return isAvailable;
	}

	/**
	 * Opens and interface to the EM940 device.
	 * 
	 * @param baudRate
	 *            The baud rate to use for communication with the EM940 device.
	 * @param devInfo
	 *            Struct containing info about the EM940 device to open.
	 * @return An instance of <code>EM940Device</code> which is used to interface with the
	 *         device. The device status callback will be invoked by <code>mainHandler</code>.
	 * @throws EM940Exception
	 *             Thrown when this API is not properly initialized due to service disconnection.
	 */
	public EM940Device openDevice(EM940DeviceInfo devInfo, int baudRate,
			EM940Device.EM940DeviceStatusCallback callback,
			Handler mainHandler) throws EM940Exception {
		IEM940Manager svc = getService();
		// The connection is checked before the baud rate, so a disconnected service reports
		// EM940Exception even for an invalid rate.
		if (baudRate <= 0)
			throw new IllegalArgumentException("Invalid baud rate: " + baudRate);

		// The relay has to exist first because its stub is what the service calls back on.
		EM940Device.EM940DeviceStatusRelay devStatusRelay = new EM940Device.EM940DeviceStatusRelay(callback, mainHandler);
		
		IEM940Device devInterface;
		try {
			devInterface = svc.openDeviceEx(devInfo, baudRate, devStatusRelay.getStub());
		} catch (Exception e) {
			throw new EM940Exception("openDevice() failed", e);
		}
		
		// A null interface from the service means it declined to open the device.
		if (devInterface == null)
			throw new EM940Exception("Failed to open device: " + devInfo);
		
		return new EM940Device(devInterface, devStatusRelay);
	}

	/**
	 * Register a client object to listen for notifications whenever an EM940 device is added/removed
	 * or becomes available/unavailable (e.g. opened/closed) to the host.
	 * 
	 * @param callback
	 *            The <code>AvailabilityCallback</code> implemented by the client.
	 * @param callbackHandler
	 *            The <code>Handler</code> object to use when the callback is invoked.
	 * @throws EM940Exception
	 *             Thrown when this API is not properly initialized due to service disconnection.
	 */
	public void registerAvailabilityCallback(AvailabilityCallback callback,
			Handler callbackHandler) throws EM940Exception {
		IEM940Manager svc = getService();
		AvailabilityRelay relay;
		
		synchronized(mAvailabilityRelayMgr) {
			// Registering a known listener again only swaps its handler, then registers the same
			// stub with the service again.
			relay = mAvailabilityRelayMgr.getRelay(callback);
			if (relay == null) {
				relay = new AvailabilityRelay(callback, callbackHandler);
				mAvailabilityRelayMgr.addRelay(relay);
			}
			else {
				relay.replaceHandler(callbackHandler);
			}
		}

		try {
			svc.registerAvailabilityCallback(relay.getStub());
		} catch (Exception e) {
			// This drops the relay even if it existed before this call, so a failed
			// re-registration removes the earlier registration too.
			mAvailabilityRelayMgr.removeRelay(callback);
			throw new EM940Exception("Failed to register availability callback", e);
		}
	}

	/**
	 * Removes the <code>AvailabilityCallback</code> from the callback list which was previously added using
	 * <code>registerAvailabilityCallback</code>.
	 * 
	 * @param callback
	 *            The <code>AvailabilityCallback</code> implemented by the client.
	 * @throws EM940Exception
	 *             Thrown when this API is not properly initialized due to service disconnection.
	 */
	public void unregisterAvailabilityCallback(AvailabilityCallback callback) throws EM940Exception {
		IEM940Manager svc = getService();
		AvailabilityRelay relay;
		
		synchronized(mAvailabilityRelayMgr) {
			// The relay is removed locally first. Clients stop being tracked even if the service
			// call below fails.
			relay = mAvailabilityRelayMgr.removeRelay(callback);
		}
		
		if (relay != null) {
			try {
				svc.unregisterAvailabilityCallback(relay.getStub());
			} catch (Exception ignore) {
				// Service process is gone, let's not throw exceptions.
			}
		}
	}
	
	/**
	 * Interface for receiving notification on availability of EM940 devices. <br> 
	 * An instance of this class will typically be implemented by application code.  Once registered with
	 * <code>registerAvailabilityCallback</code>, the methods will get invoked as state changes occur in
	 * one or more EM940 devices.
	 * 
	 * @see registerAvailabilityCallback
	 * 
	 */
	public interface AvailabilityCallback {
		/**
		 * Notification when an EM940 device is first added to host.
		 * 
		 * @param devInfo
		 *            Struct containing info about the EM940 device being added to the host.
		 */
		public abstract void onEM940DeviceAvailable(EM940DeviceInfo devInfo);

		/**
		 * Notification when an EM940 device is being closed or becomes otherwise unavailable on host.
		 * 
		 * @param devInfo
		 *            Struct containing info about the EM940 device being removed from host.
		 */
		public abstract void onEM940DeviceUnavailable(EM940DeviceInfo devInfo);
		
		/**
		 * Notification when an EM940 device is being removed from being available on host.
		 * 
		 * @param devInfo
		 *            Struct containing info about the EM940 device being removed from host.
		 */
		public abstract void onEM940DeviceRemoved(EM940DeviceInfo devInfo);
	}

	/**
	 * Pairs a client's status callback with the manager handed to it on connect. Equality is
	 * identity, since equals is not overridden.
	 */
	private static class EM940ConnectionCallback implements
			EM940ServiceConnection.ConnectionCallback {
		private final EM940ApiStatusCallback mClientCallback;
		private final EM940Manager mEM940Manager;

		private EM940ConnectionCallback(EM940Manager em940Manager,
				EM940ApiStatusCallback cb) {
			mEM940Manager = em940Manager;
			mClientCallback = cb;
		}

		@Override
		public void onApiConnected() {
			// Even though EM940ServiceConnection deals with invoking the Code
			// in the appropriate thread context, there may also
			// be some unchecked exceptions that could get thrown when needing
			// to get the service interface object.
			try {
				// Client exceptions are logged so they do not escape into the main looper and
				// crash the app.
				mClientCallback.onEM940ApiConnected(mEM940Manager);
			} catch (Exception e) {
				Log.e(TAG,
						"Exception while calling client code: "
								+ e.getMessage());
			}
		}

		@Override
		public void onApiDisconnected() {
			try {
				mClientCallback.onEM940ApiDisconnected();
			} catch (Exception e) {
				Log.e(TAG,
						"Exception while calling client code: "
								+ e.getMessage());
			}
		}
	}

	// Object for invoking client callback in the UI thread context
	private static class AvailabilityRelay extends
			AbstractRelay<IAvailabilityCallback, AvailabilityCallback> {
		/**
		 * Service calls arrive on a binder thread. Each event is posted to the relay's handler, so
		 * the client code runs on that handler's thread.
		 */
		private final IAvailabilityCallback.Stub mStub = new IAvailabilityCallback.Stub() {

			@Override
			public void onDeviceAvailable(final EM940DeviceInfo devInfo) {
				Runnable r = new Runnable() {

					@Override
					public void run() {
						try {
							getListener().onEM940DeviceAvailable(devInfo);
						} catch (Exception e) {
							Log.e(TAG, "Exception while calling client code.", e);
						}
					}
				};

				getHandler().post(r);
			}

			@Override
			public void onDeviceUnavailable(final EM940DeviceInfo devInfo) {
				Runnable r = new Runnable() {

					@Override
					public void run() {
						try {
							getListener().onEM940DeviceUnavailable(devInfo);
						} catch (Exception e) {
							Log.e(TAG, "Exception while calling client code.", e);
						}
					}
				};

				getHandler().post(r);				
			}

			@Override
			public void onDeviceRemoved(final EM940DeviceInfo devInfo) {
				Runnable r = new Runnable() {

					@Override
					public void run() {
						try {
							getListener().onEM940DeviceRemoved(devInfo);
						} catch (Exception e) {
							Log.e(TAG, "Exception while calling client code.", e);
						}
					}
				};

				getHandler().post(r);
				
			}

		};

		private AvailabilityRelay(AvailabilityCallback listener, Handler handler) {
			super(listener, handler);
		}

		@Override
		public IAvailabilityCallback getStub() {
			return mStub;
		}
	}
}

/*
 * Wraps a remote IEM940Device binder object in a serial-port style client API. Most operations
 * first check that the binder is alive, then forward to the remote object and wrap any exception
 * from that call in EM940Exception. Enum arguments are sent as their name() strings, and status
 * strings coming back are parsed with State.valueOf. Read and write turn specific negative return
 * codes into exceptions. Event callbacks are registered through an EM940EventRelay stub held under
 * mRelayLock, which posts each event to the client's Handler; a device status relay is supplied at
 * construction and held in a field.
 */
package com.welvavex.empower.em940;

import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.welvavex.empower.em940.internal.IEM940Device;
import com.welvavex.empower.em940.internal.IEM940DeviceStatusCallback;
import com.welvavex.empower.em940.internal.IEM940EventListener;

public class EM940Device {
    private static final String TAG = "EM940Device";
    
    /**
     * Distinct single-bit values, so they can be OR-combined into a mask, e.g. EVENT_BYTES_AVAIL |
     * EVENT_LINE_STATUS = 0x05.
     */
    public static final int EVENT_BYTES_AVAIL = 0x01;
    public static final int EVENT_MODEM_STATUS = 0x02;
    public static final int EVENT_LINE_STATUS = 0x04;
    
    /**
     * Each flag is a single bit and is tested with AND. MODEM_FLAG_CTS and LINE_FLAG_BI share
     * 0x10, so a value should be tested only against flags of its own kind.
     */
    public static final int MODEM_FLAG_CTS = 0x10;
    public static final int MODEM_FLAG_DSR = 0x20;
    public static final int MODEM_FLAG_RI = 0x40;
    public static final int MODEM_FLAG_DCD = 0x80;
    public static final int LINE_FLAG_OE = 0x02;
    public static final int LINE_FLAG_PE = 0x04;
    public static final int LINE_FLAG_FE = 0x08;
    public static final int LINE_FLAG_BI = 0x10;
    
    /**
     * Sent to the remote side as name(), so renaming a constant changes the string the service
     * receives.
     */
    public enum FlowControl {
        NONE,
        RTS_CTS
    }
    /**
     * Sent as name() in purge(), so the constant names are part of the remote contract.
     */
    public enum PurgeType {
        TX_BUF,
        RX_BUF,
        TX_AND_RX_BUFS
    }
    /**
     * Parsed from remote strings with valueOf, so constant names must match those strings exactly;
     * an unknown string throws IllegalArgumentException.
     */
    public enum State {
        POWERING_OFF,
        POWER_OFF,
        POWER_ON
    }
    
    /**
     * Receives status-change binder calls on a binder thread and replays them on the client's
     * handler thread.
     */
    static class EM940DeviceStatusRelay extends AbstractRelay<IEM940DeviceStatusCallback,
    EM940DeviceStatusCallback> {
    	EM940DeviceStatusRelay(EM940DeviceStatusCallback listener, Handler handler) {
            super(listener, handler);
        }
        
        /**
         * The state string is converted inside the posted runnable. A string that matches no State
         * therefore fails on the handler thread, where it is logged with its stack trace instead
         * of reaching the remote caller.
         */
        private final IEM940DeviceStatusCallback.Stub mStub =
                new IEM940DeviceStatusCallback.Stub() {

            @Override
            public void onStatusChanged(IEM940Device device, final String state) {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getListener().onStatusChanged(
                                    EM940Device.State.valueOf(state));
                        } catch (Exception e) {
                            Log.e(TAG, "Exception while calling client code", e);
                        }
                    }
                };
                // postToHandler reads the handler under the relay's lock, and post returns right
                // away, so the binder thread does not wait for client code.
                postToHandler(runnable);
            }
        };

        @Override
        public IEM940DeviceStatusCallback getStub() {
            return mStub;
        }
    }
    
    public interface EM940DeviceStatusCallback {
        /**
         * Called when the status of the EM940 device changes.
         * @param newState containing the new status of the device
         */
        void onStatusChanged(State newState);
    }
    
    private EM940Device() {
        // Don't allow the default constructor to be called
        throw new UnsupportedOperationException();
    }
    
    private final IEM940Device mRemoteDevice;
    /**
     * Serializes setEventListener calls so that choosing a relay, storing it and registering its
     * stub happen as one step.
     */
    private final Object mRelayLock = new Object();
    /**
     * Current event relay. It is null when no listener is set or after a registration attempt has
     * failed.
     */
    private EM940EventRelay mEventRelay;
    private final EM940DeviceStatusRelay mStatusRelay;
    
    EM940Device(IEM940Device remoteDevice, EM940DeviceStatusRelay statusRelay) {
        mRemoteDevice = remoteDevice;
        mStatusRelay = statusRelay;
    }
    
    /**
     * Fails fast with EM940Exception when the binder's process has died. The binder can still die
     * between this check and the remote call; that case surfaces as an exception from the call and
     * is wrapped by the caller's catch block.
     */
    private void checkAdapterStatus() throws EM940Exception {
        IBinder binder = mRemoteDevice.asBinder();
        if (!binder.isBinderAlive()) {
            throw new EM940Exception("Disconnected from remote device");
        }
    }
    
    public void close() throws EM940Exception {
        checkAdapterStatus();
        try {
            mRemoteDevice.close();
        } catch (Exception e) {
            throw new EM940Exception("close() failed", e);
        }
    }
    
    /**
     * The liveness check runs before validation, so with a dead binder even an invalid rate yields
     * EM940Exception rather than IllegalArgumentException. Zero and negative rates are rejected
     * locally.
     */
    public boolean setBaudRate(int baudrate) throws EM940Exception {
        checkAdapterStatus();
        if (baudrate <= 0) {
            throw new IllegalArgumentException("Invalid baud rate: " + baudrate);
        }
        try {
            return mRemoteDevice.setBaudRate(baudrate);
        } catch (Exception e) {
            throw new EM940Exception("setBaudRate() failed", e);
        }
    }
    
    public boolean setFlowControl(FlowControl flowCtrl) throws EM940Exception {
        checkAdapterStatus();
        Util.requireNonNull(flowCtrl);
        try {
            return mRemoteDevice.setFlowControl(flowCtrl.name());
        } catch (Exception e) {
            throw new EM940Exception("setFlowControl() failed", e);
        }
    }
    
    /**
     * Characters and flags are forwarded unchanged, with no local range checks.
     */
    public boolean setChars(int eofChar, boolean isEofCharEnabled, int errChar,
            boolean isErrCharEnabled) throws EM940Exception {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setChars(eofChar, isEofCharEnabled, errChar, isErrCharEnabled);
        } catch (Exception e) {
            throw new EM940Exception("setChars() failed", e);
        }
    }
    
    /**
     * clearControlMode and setControlMode share one remote method, called with false and true
     * respectively. clearRts/setRts and setBreakOff/setBreakOn follow the same pattern.
     */
    public boolean clearControlMode() throws EM940Exception {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setControlMode(false);
        } catch (Exception e) {
            throw new EM940Exception("clearControlMode() failed", e);
        }
    }

    public boolean setControlMode() throws EM940Exception {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setControlMode(true);
        } catch (Exception e) {
            throw new EM940Exception("setControlMode() failed", e);
        }
    }
    
    public boolean getControlMode() throws EM940Exception {
    	checkAdapterStatus();
        try {
            return mRemoteDevice.getControlMode();
        } catch (Exception e) {
            throw new EM940Exception("getControlMode() failed", e);
        }
    }
    
    public boolean clearRts() throws EM940Exception {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setRts(false);
        } catch (Exception e) {
            throw new EM940Exception("clearRts() failed", e);
        }
    }
    
    public boolean setRts() throws EM940Exception {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setRts(true);
        } catch (Exception e) {
            throw new EM940Exception("setRts() failed", e);
        }
    }
    
    public boolean setBreakOff() throws EM940Exception {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setBreak(false);
        } catch (Exception e) {
            throw new EM940Exception("setBreakOff() failed", e);
        }
    }
    
    public boolean setBreakOn() throws EM940Exception {
        checkAdapterStatus();
        try {
            return mRemoteDevice.setBreak(true);
        } catch (Exception e) {
            throw new EM940Exception("setBreakOn() failed", e);
        }
    }
    
    /**
     * The remote int is returned unchanged, and no error codes are mapped here, unlike read and
     * write.
     */
    public int getLineStatus() throws EM940Exception {
        checkAdapterStatus();
        try {
            return mRemoteDevice.getLineStatus();
        } catch (Exception e) {
            throw new EM940Exception("getLineStatus() failed", e);
        }
    }
    
    public int getModemStatus() throws EM940Exception {
        checkAdapterStatus();
        try {
            return mRemoteDevice.getModemStatus();
        } catch (Exception e) {
            throw new EM940Exception("getModemStatus() failed", e);
        }
    }
    
    public boolean purge(PurgeType type) throws EM940Exception {
        checkAdapterStatus();
        Util.requireNonNull(type);
        try {
            return mRemoteDevice.purge(type.name());
        } catch (Exception e) {
            throw new EM940Exception("purge() failed", e);
        }
    }
    
    public int bytesAvailable() throws EM940Exception {
        checkAdapterStatus();
        try {
            return mRemoteDevice.bytesAvailable();
        } catch (Exception e) {
            throw new EM940Exception("bytesAvailable() failed", e);
        }
    }
    
    /**
     * Fills buffer[offset .. offset+len) and returns the count from the remote side.
     */
    public int read(byte[] buffer, int offset, int len) throws EM940Exception {
        checkAdapterStatus();
        Util.requireNonNull(buffer);
        // Rejects ranges that reach past the buffer. For example, with length 10, offset 8 and len
        // 4, the end is 12 > 10, so the call throws; offset 10 with len 0 is accepted.
        if (offset < 0 || len < 0 || offset + len > buffer.length) {
        	throw new IllegalArgumentException("invalid offset or length");
        }
        final int result;
        try {
            result = mRemoteDevice.read(buffer, offset, len);
        } catch (Exception e) {
            throw new EM940Exception("read() failed", e);
        }
        // Only -1, -2 and -3 become exceptions; any other value is returned as is.
        switch (result) {
            // negative return values are error codes
            case -1:
                throw new EM940Exception("IOException encountered during read");
            case -2:
                throw new EM940Exception("read interrupted unexpectedly");
            case -3:
                throw new EM940Exception("EM940 driver is in a bad state for this operation");
            default:
                // result should be num bytes read >= 0
                break;
        }
        return result;
    }
    
    /**
     * Write data from given byte array to serial port
     * @param buffer byte array containing the data to write
     */
    public int write(byte[] buffer, int len, boolean isBlocking) throws EM940Exception {
        // Data is taken from index 0. Any len from 0 to buffer.length is accepted.
        checkAdapterStatus();
        Util.requireNonNull(buffer);
        if (len < 0 || len > buffer.length) {
            throw new IllegalArgumentException("invalid length: " + len);
        }
        final int result;
        try {
            result = mRemoteDevice.write(buffer, len, isBlocking);
        } catch (Exception e) {
            throw new EM940Exception("write() failed", e);
        }
        // Only -1 and -2 become exceptions here. Any other value, including -3, is returned to the
        // caller.
        switch (result) {
            case -1:
                throw new EM940Exception("IOException encountered during write");
            case -2:
                throw new EM940Exception("write interrupted unexpectedly");
        }
        return result;
    }
    
    /**
     * A null listener unregisters by passing a null stub. If the listener is the same and its stub
     * is still alive, the relay is kept and only its handler is swapped, so the remote side keeps
     * the same binder. Otherwise a new relay is built, which throws IllegalArgumentException
     * before any registration when no handler is given and the thread has no Looper. eventMask is
     * forwarded unchecked.
     */
    public void setEventListener(EM940EventListener listener, int eventMask,
            Handler callbackHandler) throws EM940Exception {
    	Log.d(TAG, "setEventListener()" );
        checkAdapterStatus();
        synchronized (mRelayLock) {
            final EM940EventRelay newRelay;
            if (listener == null) {
                newRelay = null;
            } else if (mEventRelay != null && mEventRelay.getListener() == listener &&
                    mEventRelay.getStub().asBinder().isBinderAlive()) {
                mEventRelay.replaceHandler(callbackHandler);
                newRelay = mEventRelay;
            } else {
                newRelay = new EM940EventRelay(listener, callbackHandler);
            }
            try {
                // The field is assigned before the remote call, and the catch block resets it to
                // null. After a failure, the next call therefore always builds a fresh relay.
                mEventRelay = newRelay;
                mRemoteDevice.setEventListener(
                        newRelay == null ? null : newRelay.getStub(), eventMask);
            } catch (Exception e) {
                mEventRelay = null;
                throw new EM940Exception("Failed to set event listener", e);
            }
        }
    }
    
    /**
     * Retrieves device information for this EM940 device.
     * @return EM940DeviceInfo for this EM940 device.
     */
    public EM940DeviceInfo getInfo() throws EM940Exception {
        // There is no liveness check here; a dead binder shows up as the wrapped exception from
        // the call itself.
        try {
            return mRemoteDevice.getInfo();
        } catch (Exception e) {
            throw new EM940Exception("Failed to get device serial number", e);
        }
    }
    
    /**
     * Retrieves the current status of this EM940 device. This may be one of the following:
     * <ul>
     * <li>{@link State#POWER_ON}</li>
     * <li>{@link State#POWER_OFF}</li>
     * <li>{@link State#POWERING_OFF}</li>
     * </ul>
     * @return the State of the device.
     */
    public EM940Device.State getStatus() throws EM940Exception {
        // valueOf runs inside the try block, so an unrecognized status string is also reported as
        // EM940Exception.
        try {
            return EM940Device.State.valueOf(mRemoteDevice.getStatus());
        } catch (Exception e) {
            throw new EM940Exception("Failed to get device status", e);
        }
    }
}

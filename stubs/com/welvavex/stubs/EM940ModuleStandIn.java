/*
 * Stand-in for one EM940 module, opened through EM940ManagerStandIn: a loopback serial port. What
 * is written comes back to be read, RTS loops back to CTS and a break shows in the line status;
 * the event listener hears the events in its mask as they happen.
 */
package com.welvavex.stubs;

import android.os.RemoteException;

import com.welvavex.empower.em940.EM940Device;
import com.welvavex.empower.em940.EM940DeviceInfo;
import com.welvavex.empower.em940.internal.IEM940Device;
import com.welvavex.empower.em940.internal.IEM940DeviceStatusCallback;
import com.welvavex.empower.em940.internal.IEM940EventListener;

import java.io.ByteArrayOutputStream;

public class EM940ModuleStandIn extends IEM940Device.Stub {
    private final EM940ManagerStandIn mManager;
    private final EM940DeviceInfo mInfo;
    private final IEM940DeviceStatusCallback mStatusCallback;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private EM940Device.State mState = EM940Device.State.POWER_ON;
    private int mBaudRate;
    private EM940Device.FlowControl mFlowControl = EM940Device.FlowControl.NONE;
    private int mEofChar;
    private boolean mEofCharEnabled;
    private int mErrChar;
    private boolean mErrCharEnabled;
    private boolean mControlMode;
    private int mModemStatus;
    private int mLineStatus;
    private IEM940EventListener mListener;
    private int mEventMask;

    EM940ModuleStandIn(EM940ManagerStandIn manager, EM940DeviceInfo info, int baudRate,
            IEM940DeviceStatusCallback statusCallback) {
        mManager = manager;
        mInfo = info;
        mBaudRate = baudRate;
        mStatusCallback = statusCallback;
    }

    @Override
    public void close() throws RemoteException {
        synchronized (this) {
            mState = EM940Device.State.POWER_OFF;
        }
        mStatusCallback.onStatusChanged(this, getStatus());
        mManager.closed(mInfo);
    }

    @Override
    public synchronized boolean setBaudRate(int baudRate) {
        mBaudRate = baudRate;
        return true;
    }

    @Override
    public synchronized boolean setFlowControl(String flowControl) {
        mFlowControl = EM940Device.FlowControl.valueOf(flowControl);
        return true;
    }

    @Override
    public synchronized boolean setChars(int eofChar, boolean isEofCharEnabled, int errChar, boolean isErrCharEnabled) {
        mEofChar = eofChar;
        mEofCharEnabled = isEofCharEnabled;
        mErrChar = errChar;
        mErrCharEnabled = isErrCharEnabled;
        return true;
    }

    @Override
    public synchronized boolean setControlMode(boolean enable) {
        mControlMode = enable;
        return true;
    }

    @Override
    public synchronized boolean getControlMode() {
        return mControlMode;
    }

    @Override
    public synchronized boolean setRts(boolean enable) throws RemoteException {
        int modemStatus = enable ? mModemStatus | EM940Device.MODEM_FLAG_CTS : mModemStatus & ~EM940Device.MODEM_FLAG_CTS;
        if (modemStatus != mModemStatus) {
            mModemStatus = modemStatus;
            if (wants(EM940Device.EVENT_MODEM_STATUS)) {
                mListener.onModemStatusChanged(modemStatus);
            }
        }
        return true;
    }

    @Override
    public synchronized boolean setBreak(boolean enable) throws RemoteException {
        int lineStatus = enable ? mLineStatus | EM940Device.LINE_FLAG_BI : mLineStatus & ~EM940Device.LINE_FLAG_BI;
        if (lineStatus != mLineStatus) {
            mLineStatus = lineStatus;
            if (wants(EM940Device.EVENT_LINE_STATUS)) {
                mListener.onLineStatusChanged(lineStatus);
            }
        }
        return true;
    }

    @Override
    public synchronized int getLineStatus() {
        return mLineStatus;
    }

    @Override
    public synchronized int getModemStatus() {
        return mModemStatus;
    }

    // Written bytes loop straight back into the receive buffer, so the transmit buffer is always
    // empty.
    @Override
    public synchronized boolean purge(String purgeType) {
        if (EM940Device.PurgeType.valueOf(purgeType) != EM940Device.PurgeType.TX_BUF) {
            mReceived.reset();
        }
        return true;
    }

    @Override
    public synchronized int bytesAvailable() {
        return mReceived.size();
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int len) {
        byte[] received = mReceived.toByteArray();
        int count = Math.min(len, received.length);
        System.arraycopy(received, 0, buffer, offset, count);
        mReceived.reset();
        mReceived.write(received, count, received.length - count);
        return count;
    }

    @Override
    public synchronized int write(byte[] buffer, int len, boolean isBlocking) throws RemoteException {
        mReceived.write(buffer, 0, len);
        if (len > 0 && wants(EM940Device.EVENT_BYTES_AVAIL)) {
            mListener.onBytesAvailable(mReceived.size());
        }
        return len;
    }

    @Override
    public synchronized void setEventListener(IEM940EventListener listener, int eventMask) {
        mListener = listener;
        mEventMask = eventMask;
    }

    private boolean wants(int event) {
        return mListener != null && (mEventMask & event) != 0;
    }

    @Override
    public EM940DeviceInfo getInfo() {
        return mInfo;
    }

    @Override
    public synchronized String getStatus() {
        return mState.name();
    }
}

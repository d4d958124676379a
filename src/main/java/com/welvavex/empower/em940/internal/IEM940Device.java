/*
 * Carries calls on one opened EM940 module across Binder. The Stub receives numbered transactions,
 * checks the interface token, reads the arguments in the order the Proxy wrote them and calls the
 * abstract methods that the service side implements. The Proxy packs each call into a parcel that
 * starts with the interface token, and it shares parcel handling through args, call, callInt and
 * callBoolean. Every reply has an exception header followed by the result, and booleans travel as
 * ints, 1 or 0. read is the one call whose bytes flow back to the caller, after its int result.
 */
package com.welvavex.empower.em940.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.welvavex.empower.em940.EM940DeviceInfo;

/**
 * One opened EM940 module: its serial port settings, data and status. Flow control and purge
 * types cross as EM940Device enum names, and getStatus answers an EM940Device.State name.
 */
public interface IEM940Device extends IInterface
{
    /**
     * Base class for the side that owns the module; a subclass supplies the seventeen interface
     * methods and onTransact feeds them.
     */
    public static abstract class Stub extends Binder implements IEM940Device
    {
        /**
         * Written as the token on every Proxy call and checked by enforceInterface here, so both
         * sides must hold the same string.
         */
        private static final String DESCRIPTOR = "com.welvavex.empower.em940.internal.IEM940Device";

        /**
         * The codes run without gaps from 1 to 17, and the range check in onTransact relies on
         * close being lowest and getStatus highest, so a new code needs that check widened.
         */
        static final int TRANSACTION_close = 1;
        static final int TRANSACTION_setBaudRate = 2;
        static final int TRANSACTION_setFlowControl = 3;
        static final int TRANSACTION_setChars = 4;
        static final int TRANSACTION_setControlMode = 5;
        static final int TRANSACTION_getControlMode = 6;
        static final int TRANSACTION_setRts = 7;
        static final int TRANSACTION_setBreak = 8;
        static final int TRANSACTION_getLineStatus = 9;
        static final int TRANSACTION_getModemStatus = 10;
        static final int TRANSACTION_purge = 11;
        static final int TRANSACTION_bytesAvailable = 12;
        static final int TRANSACTION_read = 13;
        static final int TRANSACTION_write = 14;
        static final int TRANSACTION_setEventListener = 15;
        static final int TRANSACTION_getInfo = 16;
        static final int TRANSACTION_getStatus = 17;

        public Stub()
        {
            // Lets queryLocalInterface return this object, so a caller in the same process gets
            // the Stub directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local Stub is returned as itself, and any other binder is wrapped in
         * a Proxy that transacts through it.
         */
        public static IEM940Device asInterface(IBinder iBinder)
        {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && ((iInterface instanceof IEM940Device))) {
                return (IEM940Device)iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Answers the descriptor query before any token check, since that query carries no
            // token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code outside 1..17, for example 18, is left to Binder's default handling.
            if (code < TRANSACTION_close || code > TRANSACTION_getStatus) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token differs from DESCRIPTOR, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code)
            {
                case TRANSACTION_close:
                    close();
                    reply.writeNoException();
                    break;
                case TRANSACTION_setBaudRate:
                    writeBoolean(reply, setBaudRate(data.readInt()));
                    break;
                case TRANSACTION_setFlowControl:
                    writeBoolean(reply, setFlowControl(data.readString()));
                    break;
                case TRANSACTION_setChars: {
                        // Four ints in the Proxy's order; the two flags are true for any nonzero
                        // value.
                        int eofChar = data.readInt();
                        boolean isEofCharEnabled = data.readInt() != 0;
                        int errChar = data.readInt();
                        boolean isErrCharEnabled = data.readInt() != 0;
                        writeBoolean(reply, setChars(eofChar, isEofCharEnabled, errChar, isErrCharEnabled));
                        break;
                    }
                case TRANSACTION_setControlMode:
                    writeBoolean(reply, setControlMode(data.readInt() != 0));
                    break;
                case TRANSACTION_getControlMode:
                    writeBoolean(reply, getControlMode());
                    break;
                case TRANSACTION_setRts:
                    writeBoolean(reply, setRts(data.readInt() != 0));
                    break;
                case TRANSACTION_setBreak:
                    writeBoolean(reply, setBreak(data.readInt() != 0));
                    break;
                case TRANSACTION_getLineStatus:
                    writeInt(reply, getLineStatus());
                    break;
                case TRANSACTION_getModemStatus:
                    writeInt(reply, getModemStatus());
                    break;
                case TRANSACTION_purge:
                    writeBoolean(reply, purge(data.readString()));
                    break;
                case TRANSACTION_bytesAvailable:
                    writeInt(reply, bytesAvailable());
                    break;
                case TRANSACTION_read: {
                        // The caller sends only its buffer's length; the bytes read travel back
                        // after the result.
                        int length = data.readInt();
                        // A length of -1 means the caller passed a null buffer; otherwise a fresh
                        // zeroed array of that size is filled here, for example 64 bytes for the
                        // example's buffer.
                        byte[] buffer = length < 0 ? null : new byte[length];
                        int offset = data.readInt();
                        int len = data.readInt();
                        writeInt(reply, read(buffer, offset, len));
                        // The result goes first and the array follows, which is the order
                        // Proxy.read reads them back.
                        reply.writeByteArray(buffer);
                        break;
                    }
                case TRANSACTION_write: {
                        // The whole array arrives, and createByteArray yields null if the sender
                        // wrote a null array.
                        byte[] buffer = data.createByteArray();
                        int len = data.readInt();
                        writeInt(reply, write(buffer, len, data.readInt() != 0));
                        break;
                    }
                case TRANSACTION_setEventListener: {
                        // A null binder gives a null listener, because asInterface returns null
                        // for it.
                        IEM940EventListener listener =
                                IEM940EventListener.Stub.asInterface(data.readStrongBinder());
                        setEventListener(listener, data.readInt());
                        reply.writeNoException();
                        break;
                    }
                case TRANSACTION_getInfo: {
                        EM940DeviceInfo info = getInfo();
                        reply.writeNoException();
                        // A presence flag goes first, 1 followed by the body or 0 alone, and
                        // Proxy.getInfo reads the same flag.
                        if (info != null) {
                            reply.writeInt(1);
                            info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        break;
                    }
                case TRANSACTION_getStatus: {
                        String status = getStatus();
                        reply.writeNoException();
                        reply.writeString(status);
                        break;
                    }
            }
            // Every code in 1..17 reports the transaction as handled.
            return true;
        }

        /**
         * Sends a boolean as the int 1 or 0, so every boolean reply has the same layout as an int
         * reply.
         */
        private static void writeBoolean(Parcel reply, boolean result)
        {
            writeInt(reply, result ? 1 : 0);
        }

        /**
         * Writes the no-exception header first, because the Proxy calls readException before it
         * reads the value.
         */
        private static void writeInt(Parcel reply, int result)
        {
            reply.writeNoException();
            reply.writeInt(result);
        }

        /**
         * Client side that turns each method into one transaction on mRemote; transact is called
         * with flags 0, so each call waits for the reply.
         */
        private static class Proxy implements IEM940Device
        {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void close() throws RemoteException
            {
                // The reply holds only the exception header, so it is recycled right after call
                // has checked it.
                call(TRANSACTION_close, args()).recycle();
            }

            @Override
            public boolean setBaudRate(int baudRate) throws RemoteException
            {
                Parcel data = args();
                data.writeInt(baudRate);
                return callBoolean(TRANSACTION_setBaudRate, data);
            }

            @Override
            public boolean setFlowControl(String flowControl) throws RemoteException
            {
                Parcel data = args();
                data.writeString(flowControl);
                return callBoolean(TRANSACTION_setFlowControl, data);
            }

            @Override
            public boolean setChars(int eofChar, boolean isEofCharEnabled, int errChar,
                    boolean isErrCharEnabled) throws RemoteException
            {
                Parcel data = args();
                data.writeInt(eofChar);
                data.writeInt(isEofCharEnabled ? 1 : 0);
                data.writeInt(errChar);
                data.writeInt(isErrCharEnabled ? 1 : 0);
                return callBoolean(TRANSACTION_setChars, data);
            }

            @Override
            public boolean setControlMode(boolean enable) throws RemoteException
            {
                Parcel data = args();
                data.writeInt(enable ? 1 : 0);
                return callBoolean(TRANSACTION_setControlMode, data);
            }

            @Override
            public boolean getControlMode() throws RemoteException
            {
                return callBoolean(TRANSACTION_getControlMode, args());
            }

            @Override
            public boolean setRts(boolean enable) throws RemoteException
            {
                Parcel data = args();
                data.writeInt(enable ? 1 : 0);
                return callBoolean(TRANSACTION_setRts, data);
            }

            @Override
            public boolean setBreak(boolean enable) throws RemoteException
            {
                Parcel data = args();
                data.writeInt(enable ? 1 : 0);
                return callBoolean(TRANSACTION_setBreak, data);
            }

            @Override
            public int getLineStatus() throws RemoteException
            {
                return callInt(TRANSACTION_getLineStatus, args());
            }

            @Override
            public int getModemStatus() throws RemoteException
            {
                return callInt(TRANSACTION_getModemStatus, args());
            }

            @Override
            public boolean purge(String purgeType) throws RemoteException
            {
                Parcel data = args();
                data.writeString(purgeType);
                return callBoolean(TRANSACTION_purge, data);
            }

            @Override
            public int bytesAvailable() throws RemoteException
            {
                return callInt(TRANSACTION_bytesAvailable, args());
            }

            @Override
            public int read(byte[] buffer, int offset, int len) throws RemoteException
            {
                Parcel data = args();
                // Only the buffer's length travels, not its contents, with -1 standing for null,
                // so the far side allocates its own copy.
                data.writeInt(buffer == null ? -1 : buffer.length);
                data.writeInt(offset);
                data.writeInt(len);
                Parcel reply = call(TRANSACTION_read, data);
                try {
                    int result = reply.readInt();
                    // The far side filled its copy of the buffer: copy the bytes into the caller's.
                    if (buffer != null) {
                        // readByteArray needs the incoming length to equal buffer.length, which
                        // holds because the stub allocated exactly the length sent. Every byte is
                        // replaced, so positions outside offset..offset+len come back as the far
                        // copy held them, which is zero unless its read wrote there.
                        reply.readByteArray(buffer);
                    }
                    return result;
                }
                finally {
                    reply.recycle();
                }
            }

            @Override
            public int write(byte[] buffer, int len, boolean isBlocking) throws RemoteException
            {
                Parcel data = args();
                // The whole array is sent even when len is smaller; len travels separately after
                // it.
                data.writeByteArray(buffer);
                data.writeInt(len);
                data.writeInt(isBlocking ? 1 : 0);
                return callInt(TRANSACTION_write, data);
            }

            @Override
            public void setEventListener(IEM940EventListener listener, int eventMask) throws RemoteException
            {
                Parcel data = args();
                // A null listener travels as a null binder, and the Stub turns that back into
                // null.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                data.writeInt(eventMask);
                call(TRANSACTION_setEventListener, data).recycle();
            }

            @Override
            public EM940DeviceInfo getInfo() throws RemoteException
            {
                Parcel reply = call(TRANSACTION_getInfo, args());
                try {
                    // Reads the presence flag that the Stub writes before the body, and returns
                    // null when it is 0.
                    return reply.readInt() != 0 ? EM940DeviceInfo.CREATOR.createFromParcel(reply) : null;
                }
                finally {
                    reply.recycle();
                }
            }

            @Override
            public String getStatus() throws RemoteException
            {
                Parcel reply = call(TRANSACTION_getStatus, args());
                try {
                    return reply.readString();
                }
                finally {
                    reply.recycle();
                }
            }

            /**
             * Every request parcel starts with the token that enforceInterface checks on the far
             * side.
             */
            private static Parcel args()
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Transacts and returns the reply after readException; the caller recycles it. The
             * data parcel is recycled here on every path.
             */
            private Parcel call(int code, Parcel data) throws RemoteException
            {
                // The reply is handed to the caller only on success; on an exception it is
                // recycled here, since no caller will get it.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                }
                catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                }
                finally {
                    data.recycle();
                }
            }

            /**
             * Reads one int after the exception check and recycles the reply whether or not that
             * read succeeds.
             */
            private int callInt(int code, Parcel data) throws RemoteException
            {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                }
            }

            private boolean callBoolean(int code, Parcel data) throws RemoteException
            {
                // Any nonzero int reads as true, matching the Stub's writeBoolean, which sends 1
                // for true.
                return callInt(code, data) != 0;
            }
        }
    }

    public void close() throws RemoteException;

    public boolean setBaudRate(int baudRate) throws RemoteException;

    public boolean setFlowControl(String flowControl) throws RemoteException;

    public boolean setChars(int eofChar, boolean isEofCharEnabled, int errChar,
            boolean isErrCharEnabled) throws RemoteException;

    public boolean setControlMode(boolean enable) throws RemoteException;

    public boolean getControlMode() throws RemoteException;

    public boolean setRts(boolean enable) throws RemoteException;

    public boolean setBreak(boolean enable) throws RemoteException;

    public int getLineStatus() throws RemoteException;

    public int getModemStatus() throws RemoteException;

    public boolean purge(String purgeType) throws RemoteException;

    public int bytesAvailable() throws RemoteException;

    public int read(byte[] buffer, int offset, int len) throws RemoteException;

    public int write(byte[] buffer, int len, boolean isBlocking) throws RemoteException;

    public void setEventListener(IEM940EventListener listener, int eventMask) throws RemoteException;

    public EM940DeviceInfo getInfo() throws RemoteException;

    public String getStatus() throws RemoteException;
}

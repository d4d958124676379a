/*
 * Defines a Binder IPC contract with six calls that return strings or LicenseState objects, four
 * of them taking a caller-supplied application identifier. A service implements the abstract Stub,
 * whose onTransact unpacks each incoming Parcel, calls the matching method and writes the reply.
 * Clients get an ITimService through Stub.asInterface, which returns either the local Stub or a
 * Proxy that packs each call into a Parcel and sends it over the remote IBinder. Both sides share
 * the DESCRIPTOR token and the transaction codes, so the argument order Proxy writes must match
 * the order onTransact reads.
 */
package com.welvavex.timservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ITimService extends IInterface {
	public static abstract class Stub extends Binder implements ITimService
    {
        /**
         * Interface token that Proxy writes at the head of every request and that enforceInterface
         * checks in onTransact; on a mismatch enforceInterface throws instead of letting the call
         * dispatch.
         */
        private static final String DESCRIPTOR = "com.welvavex.timservice.ITimService";
        /**
         * Transaction codes shared by Stub and Proxy. Each method is identified on the wire only
         * by this number, so changing it on one side without the other routes a call to the wrong
         * method.
         */
        static final int TRANSACTION_canIRun = 4;
        static final int TRANSACTION_getApplicationDataForGUID = 3;
        static final int TRANSACTION_getLicenseFile = 1;
        static final int TRANSACTION_getSerialNumber = 2;
        static final int TRANSACTION_getWarrantyExpiryDate = 6;
        static final int TRANSACTION_isEntitlementDateValid = 5;		
		
		/**
		 * Registering this object under the descriptor lets queryLocalInterface in asInterface
		 * return it directly when the caller is in the same process, with no marshalling.
		 */
		public Stub() { this.attachInterface(this, "com.welvavex.timservice.ITimService"); }
		
		/**
		 * Returns null for a null binder and the binder's own ITimService when it lives in this
		 * process. Otherwise it returns a new Proxy that forwards each call across processes.
		 */
		public static ITimService asInterface(IBinder obj)
        {
            if (obj == null) return null;
            
            IInterface iin = obj.queryLocalInterface("com.welvavex.timservice.ITimService");
            if (iin != null && iin instanceof ITimService) return ((ITimService)iin);
            
            return new ITimService.Stub.Proxy(obj);
        }		
		
		@Override
		public IBinder asBinder() { return this; }

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Each known code checks the interface token, reads arguments in the order Proxy wrote
			// them and calls the implementation. It then writes a no-exception header before the
			// result, and returning true marks the call as handled.
			switch (code)
            {
                // Answers the framework's descriptor query with the interface name, without an
                // interface token check.
                case INTERFACE_TRANSACTION:
                {	
                    reply.writeString("com.welvavex.timservice.ITimService");
                    return true;
                }
				case TRANSACTION_getLicenseFile:
				{
					data.enforceInterface(DESCRIPTOR);
                    String _result = getLicenseFile();	
                    reply.writeNoException();
                    reply.writeString(_result);
					return true;
				}	
				case TRANSACTION_getSerialNumber:
				{
					data.enforceInterface(DESCRIPTOR);
                    String _result = getSerialNumber();		
                    reply.writeNoException();
                    reply.writeString(_result);					
					return true;
				}	
				case TRANSACTION_getApplicationDataForGUID:
				{
					data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();					
                    String _result = getApplicationDataForGUID(_arg0);					
                    reply.writeNoException();
                    reply.writeString(_result);					
					return true;
				}				
				case TRANSACTION_canIRun:
				{
					data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();							
                    // A nullable Parcelable is sent as an int flag followed by its fields. For
                    // example, a null result leaves only the header and 0 in the reply, so
                    // Proxy.canIRun reads 0 and returns null without calling CREATOR.
                    LicenseState _result = canIRun(_arg0);				
                    reply.writeNoException();
	                if(_result != null)
					{
						reply.writeInt(1);
						// PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
						// method result.
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else
					{
						reply.writeInt(0);
					}	                
					return true;
				}	
				case TRANSACTION_isEntitlementDateValid:
				{
					data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the same order Proxy.isEntitlementDateValid writes
                    // them: identifier first, then expiry date.
                    String _arg0 = data.readString();					
                    String _arg1 = data.readString();							
                    LicenseState _result = isEntitlementDateValid(_arg0, _arg1);					
                    reply.writeNoException();
					if(_result != null)
					{
						reply.writeInt(1);
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else
					{
						reply.writeInt(0);
					}					
					return true;
				}	
				case TRANSACTION_getWarrantyExpiryDate:
				{
					data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();							
                    String _result = getWarrantyExpiryDate(_arg0);		
                    reply.writeNoException();
                    reply.writeString(_result);					
					return true;
				}					
            }
            
			// Codes not handled above, including unknown ones, fall through to Binder's default
			// handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Client-side implementation that holds the remote binder and turns every method into one
		 * synchronous transact call.
		 */
		private static class Proxy implements ITimService
        {
			private IBinder mRemote;
			
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            			
			@Override
			public IBinder asBinder() { return mRemote; }

			public String getInterfaceDescriptor() {	return DESCRIPTOR; }
			
			@Override
			public String getLicenseFile() throws RemoteException
			{
				// Parcels come from a shared pool and are recycled in finally, so they go back to
				// the pool even when transact or readException throws. A parcel must not be used
				// after recycle.
				Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking two-way call: transact returns only after the
                    // service's onTransact has filled reply.
                    mRemote.transact(Stub.TRANSACTION_getLicenseFile, data, reply, 0);
                    // Rethrows any exception the service side wrote into reply. After a normal
                    // call it just consumes the no-exception header, so the next read starts at
                    // the result.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
			}

			@Override
			public String getSerialNumber() throws RemoteException
			{
				Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSerialNumber, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
			}

			@Override
			public String getApplicationDataForGUID(String applicationIdentifier) throws RemoteException
			{
				Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(applicationIdentifier);
                    mRemote.transact(Stub.TRANSACTION_getApplicationDataForGUID, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;				
			}

			@Override
			public LicenseState canIRun(String applicationIdentifier) throws RemoteException
			{
				Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
				LicenseState _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(applicationIdentifier);
                    mRemote.transact(Stub.TRANSACTION_canIRun, data, reply, 0);
                    reply.readException();
					// Mirrors the flag written by onTransact. Nonzero means a LicenseState follows
					// and is rebuilt through its CREATOR; zero means the service returned null.
					if((0 != reply.readInt()))
                    {
                        _result = (LicenseState)LicenseState.CREATOR.createFromParcel(reply);
                    }
					else
					{
						_result = null;
					}					
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;				
			}

			@Override
			public LicenseState isEntitlementDateValid(String applicationIdentifier, String expiryDate)
					throws RemoteException
			{
				Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
				LicenseState _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(applicationIdentifier);
                    // This order must match the two readString calls in onTransact, or the
                    // identifier and date arrive swapped.
                    data.writeString(expiryDate);					
                    mRemote.transact(Stub.TRANSACTION_isEntitlementDateValid, data, reply, 0);
                    reply.readException();
					if((0 != reply.readInt()))
                    {
                        _result = (LicenseState)LicenseState.CREATOR.createFromParcel(reply);
                    }
					else
					{
						_result = null;
					}	
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;				
			}

			public String getWarrantyExpiryDate(String applicationIdentifier) throws RemoteException
			{
				{
					Parcel data = Parcel.obtain();
	                Parcel reply = Parcel.obtain();
	                String _result;
	                try {
	                    data.writeInterfaceToken(DESCRIPTOR);
	                    data.writeString(applicationIdentifier);
	                    mRemote.transact(Stub.TRANSACTION_getWarrantyExpiryDate, data, reply, 0);
	                    reply.readException();
	                    _result = reply.readString();
	                } finally {
	                    reply.recycle();
	                    data.recycle();
	                }
	                return _result;
				}				
			}             
        }
	}	

	/**
	 * Methods every implementation provides. Each can throw RemoteException when called through
	 * Proxy, for example if the service process has died.
	 */
	String getLicenseFile() throws RemoteException;
	
	String getSerialNumber() throws RemoteException;

	String getApplicationDataForGUID(String applicationIdentifier) throws RemoteException;
	
	LicenseState canIRun(String applicationIdentifier) throws RemoteException;	
	
	LicenseState isEntitlementDateValid(String applicationIdentifier, String expiryDate) throws RemoteException;	

	String getWarrantyExpiryDate(String applicationIdentifier) throws RemoteException;
}

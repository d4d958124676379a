/*
 * Holds a bay index, a UsbDevice and a serial number, and moves them through a Parcel behind a
 * leading version int. Writing always emits the current version and includes the serial. Reading
 * accepts 4100, where the serial defaults to empty, and 4101 or later, where the serial is read.
 * An older version leaves the bay at -1 and both references null. equals and hashCode use all
 * three fields.
 */
package com.welvavex.empower.em940;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class EM940DeviceInfo implements Parcelable {
    private static final String TAG = "EM940DeviceInfo";
    
    /**
     * Written first in every parcel. The 4100 layout has no trailing serial string, while 4101
     * adds it.
     */
    private static final int CLASS_VERSION_1004 = 4100;
    private static final int CLASS_VERSION_1005 = 4101;
    private static final int CLASS_VERSION = CLASS_VERSION_1005;
    
    private final int mBayIndex;
    private final UsbDevice mUsbDevice;
    private final String mSerialNumber;
    
    /**
     * Creates an EM940DeviceInfo for the given UsbDevice. The serial number will be empty.
     * @param usbDevice to be represented
     */
    public EM940DeviceInfo(int bayIndex, UsbDevice usbDevice) {
        this(bayIndex, usbDevice, "");
    }

    /**
     * @param usbDevice the UsbDevice to be represented
     * @param serialNumber the serial number of the device
     */
    public EM940DeviceInfo(int bayIndex, UsbDevice usbDevice, String serialNumber) {
        // Both references are non-null on this path, which equals and hashCode rely on when they
        // dereference them; only the Parcel constructor can leave them null.
        Util.requireNonNull(usbDevice);
        Util.requireNonNull(serialNumber);
        mBayIndex = bayIndex;
        mUsbDevice = usbDevice;
        mSerialNumber = serialNumber;
    }
    
    private EM940DeviceInfo(Parcel in) {
        final int version = in.readInt();
        // The remaining data is not read, and the object gets bay -1 with null device and serial.
        // equals and hashCode dereference these fields, so they throw on such an object.
        if (version < CLASS_VERSION_1004) {
            Log.e(TAG, "Class version unsupported: " + version);
            mBayIndex = -1;
            mUsbDevice = null;
            mSerialNumber = null;
            return;
        }
        mBayIndex = in.readInt();
        // The read order must mirror writeToParcel: version, bay index, device, serial.
        mUsbDevice = in.readParcelable(UsbDevice.class.getClassLoader());
        if (version >= CLASS_VERSION_1005) {
            mSerialNumber = in.readString();
        } else {
            mSerialNumber = "";
        }
    }
    
    public static final Parcelable.Creator<EM940DeviceInfo> CREATOR
            = new Parcelable.Creator<EM940DeviceInfo>() {
        @Override
        public EM940DeviceInfo createFromParcel(Parcel in) {
            return new EM940DeviceInfo(in);
        }
        @Override
        public EM940DeviceInfo[] newArray(int size) {
            return new EM940DeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // no FileDescriptor objects or other interesting objects
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the Parcel constructor, since the reader checks this
        // version to decide whether a serial follows.
        out.writeInt(CLASS_VERSION);
        out.writeInt(mBayIndex);
        out.writeParcelable(mUsbDevice, 0);
        out.writeString(mSerialNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            EM940DeviceInfo device = (EM940DeviceInfo) o;
            // All three fields must match. hashCode mixes the same fields, so equal objects have
            // equal hashes.
            return mUsbDevice.equals(device.mUsbDevice) &&
                   mSerialNumber.equals(device.mSerialNumber) &&
                   mBayIndex == device.mBayIndex;
        }
    }
    
    @Override
    public int hashCode() {
        // Uses the 31-multiplier mix. For example, bay 2 gives 31*2 plus the device hash; that sum
        // is multiplied by 31 and the serial hash is added.
        int result = mBayIndex;
        result = 31 * result + mUsbDevice.hashCode();
        result = 31 * result + mSerialNumber.hashCode();
        return result;
    }
    
    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }
    
    /**
     * @return the serial number, or an empty string if it is not available.
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }
    
    public int getBayIndex() {
        return mBayIndex;
    }
}

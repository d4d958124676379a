/*
 * Checks the Parcelable readers of EM940DeviceInfo and ScioConfiguration, both against parcels
 * built by hand and against their own writer.
 */
package com.welvavex.empower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.welvavex.empower.em940.EM940DeviceInfo;
import com.welvavex.stubs.EM940ManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelablesTest {

    /**
     * Writes each int in order and leaves the position at the end, so callers can append more data
     * and then rewind with setDataPosition(0) before reading.
     */
    private static Parcel parcel(int... ints) {
        Parcel parcel = Parcel.obtain();
        for (int value : ints) {
            parcel.writeInt(value);
        }
        return parcel;
    }

    @Test
    public void deviceInfoReadsEachVersion() {
        EM940DeviceInfo module = new EM940ManagerStandIn().getDeviceInfoList()[1];
        Parcel parcel = parcel(0x1004, 1);
        parcel.writeParcelable(module.getUsbDevice(), 0);
        parcel.setDataPosition(0);
        // A parcel holding 0x1004 and 1, followed by a UsbDevice, reads as bay 1 with that device
        // and an empty serial number.
        EM940DeviceInfo read = EM940DeviceInfo.CREATOR.createFromParcel(parcel);
        assertEquals(1, read.getBayIndex());
        assertEquals(module.getUsbDevice(), read.getUsbDevice());
        assertEquals("", read.getSerialNumber());

        parcel = parcel(0x1003, 1);
        parcel.setDataPosition(0);
        // Led by 0x1003, the reader takes neither the bay nor the device: the bay stays -1 and the
        // device null.
        read = EM940DeviceInfo.CREATOR.createFromParcel(parcel);
        assertEquals(-1, read.getBayIndex());
        assertNull(read.getUsbDevice());
    }

    @Test
    public void scioConfigurationRoundTripsAndSkipsAnUnknownVersion() {
        ScioConfiguration config = new ScioConfiguration(3, "loopback", "master", ScioConfiguration.ScioPinType.OUTPUT,
                "slave", ScioConfiguration.ScioPinType.INPUT, 2);
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ScioConfiguration copy = ScioConfiguration.CREATOR.createFromParcel(parcel);
        // Writing and then reading gives an equal configuration, including the module role and pin
        // type.
        assertEquals(config, copy);
        assertEquals("slave", copy.getModuleRole());
        assertEquals(ScioConfiguration.ScioPinType.INPUT, copy.getModulePinType());

        parcel = parcel(0x1002, 3);
        parcel.setDataPosition(0);
        // A parcel led by 0x1002 yields defaults: channel 0, with a null scenario name and host
        // pin type.
        copy = ScioConfiguration.CREATOR.createFromParcel(parcel);
        assertEquals(0, copy.getChannel());
        assertNull(copy.getScenarioName());
        assertNull(copy.getHostPinType());
    }
}

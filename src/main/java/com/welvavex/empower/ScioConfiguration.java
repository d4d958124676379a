/*
 * Describes one SCIO setup: channel, scenario name, host and module roles, pin types, and module
 * bay. The fields are read through getters only, with no setters, and the object crosses Binder as
 * a Parcelable. writeToParcel and readFromParcel share one field order headed by a version int,
 * and CREATOR rebuilds instances through the Parcel constructor. equals and hashCode cover all
 * seven fields, so a round-tripped copy compares equal to the original.
 */
package com.welvavex.empower;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvavex.empower.em940.Util;

/**
 * SCIO module configuration information
 * 
 */
public final class ScioConfiguration implements Parcelable {

    /**
     * SCIO pin state possibilities
     *
     */
    public enum ScioPinType {
        HI_Z         (0),
        INPUT        (1),
        OUTPUT       (2),
        BIDIRECTIONAL(3);

        /**
         * mValue is never written to Parcels; only the constant's name is.
         */
        private final int mValue;

        private ScioPinType(int value) {
            mValue = value;
        }

        public int getIntValue() {
            return mValue;
        }
    }

    /**
     * Written first in every Parcel and checked on read, so writer and reader must be built with
     * the same value for any field to be read.
     */
    private static final int CLASS_VERSION = 0x1001;

    private int mChannel;
    private String mScenarioName;
    private String mHostRole;
    private ScioPinType mHostPinType;
    private String mModuleRole;
    private ScioPinType mModulePinType;
    private int mModuleBay;

    /**
     * Throws even when reached by reflection, so instances only come from the public constructors.
     */
    private ScioConfiguration() {
        // Prevents users from using the empty constructor
	throw new UnsupportedOperationException(); 
    }

    public ScioConfiguration(int channel, String scenarioName, String hostRole, ScioPinType hostPinType, String moduleRole, ScioPinType modulePinType, int moduleBay) {
        Util.requireNonNull(scenarioName);
        Util.requireNonNull(hostRole);
        Util.requireNonNull(hostPinType);
        Util.requireNonNull(moduleRole);
        Util.requireNonNull(modulePinType);

        mChannel = channel;
        mScenarioName = scenarioName;
        mHostRole = hostRole;
        mHostPinType = hostPinType;
        mModuleRole = moduleRole;
        mModulePinType = modulePinType;
        mModuleBay = moduleBay;
    }

    /**
     * Used by CREATOR; if the version check fails, the instance keeps default values of zero and
     * null.
     */
    public ScioConfiguration(Parcel p) {
        readFromParcel(p);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(CLASS_VERSION);
        dest.writeInt(mChannel);
        dest.writeString(mScenarioName);
        dest.writeString(mHostRole);
        // Pin types travel by enum name, so reordering the ScioPinType constants keeps Parcels
        // readable but renaming one does not.
        dest.writeString(mHostPinType.name());
        dest.writeString(mModuleRole);
        dest.writeString(mModulePinType.name());
        dest.writeInt(mModuleBay);
    }

    private void readFromParcel(Parcel p) {
        // Keep reading methods in sync with writeToParcel
        if (p.readInt() != CLASS_VERSION) {
            // Unknown version: leave the fields unset
            return;
        }
        // Parcel carries no field names, so swapping two reads of the same type would silently
        // swap values, for example the host and module roles.
        mChannel = p.readInt();
        mScenarioName = p.readString();
        mHostRole = p.readString();
        // valueOf throws IllegalArgumentException when the name is not HI_Z, INPUT, OUTPUT or
        // BIDIRECTIONAL.
        mHostPinType = ScioPinType.valueOf(p.readString());
        mModuleRole = p.readString();
        mModulePinType = ScioPinType.valueOf(p.readString());
        mModuleBay = p.readInt();
    }

    @Override
    public boolean equals(Object otherObj) {
        if (this == otherObj) return true;
        if (otherObj == null || getClass() != otherObj.getClass()) return false;
        ScioConfiguration other = (ScioConfiguration) otherObj;
        // Pin types compare by identity, which holds for enum constants. Strings use null-aware
        // equals because fields stay null after a rejected version.
        return this.mChannel == other.mChannel &&
                this.mModuleBay == other.mModuleBay &&
                (this.mScenarioName == null ? other.mScenarioName == null : this.mScenarioName.equals(other.mScenarioName)) &&
                (this.mHostRole == null ? other.mHostRole == null : this.mHostRole.equals(other.mHostRole)) &&
                (this.mHostPinType == other.mHostPinType) &&
                (this.mModuleRole == null ? other.mModuleRole == null : this.mModuleRole.equals(other.mModuleRole)) &&
                (this.mModulePinType == other.mModulePinType);
    }

    @Override
    public int hashCode() {
        // Seeded with the channel and folded with 31 per field. For example, after a rejected
        // version every field is 0 or null, so the result is 0.
        int result = mChannel;
        result = 31 * result + (mScenarioName != null ? mScenarioName.hashCode() : 0);
        result = 31 * result + (mHostRole != null ? mHostRole.hashCode() : 0);
        result = 31 * result + (mHostPinType != null ? mHostPinType.hashCode() : 0);
        result = 31 * result + (mModuleRole != null ? mModuleRole.hashCode() : 0);
        result = 31 * result + (mModulePinType != null ? mModulePinType.hashCode() : 0);
        result = 31 * result + mModuleBay;
        return result;
    }

    /**
     * Gets SCIO channel.
     *
     * @return  SCIO channel
     */
    public int getChannel() {
        return mChannel;
    }

    /**
     * Gets the scenario name of this SCIO configuration.
     *
     * @return  scenario name
     */
    public String getScenarioName() {
        return mScenarioName;
    }

    /**
     * Gets the role of SCIO Host
     *
     * @return Role of host
     */
    public String getHostRole() {
        return mHostRole;
    }

    /**
     * Get the pin state from host side
     *
     * @return Pin state
     */
    public ScioPinType getHostPinType() {
        return mHostPinType;
    }

    /**
     * Gets the role of SCIO module
     *
     * @return Role of module
     */
    public String getModuleRole() {
        return mModuleRole;
    }

    /**
     * Get the pin state from module side
     *
     * @return Pin state
     */
    public ScioPinType getModulePinType() {
        return mModulePinType;
    }

    /**
     * Gets the internal bay identifier to which the SCIO module is connected
     *
     * @return internal bay identifier
     */
    public int getModuleBay() {
        return mModuleBay;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Parcelable.Creator<ScioConfiguration> CREATOR = new Parcelable.Creator<ScioConfiguration>() {
        public ScioConfiguration createFromParcel(Parcel p) {
            return new ScioConfiguration(p);
        }

        public ScioConfiguration[] newArray(int size) {
            return new ScioConfiguration[size];
        }
    };
}

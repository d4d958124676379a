package com.welvavex.timservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The licence service's answer to canIRun and isEntitlementDateValid: VALID lets the application
 * run, INVALID does not. It crosses Binder by its constant's name.
 */
public enum LicenseState implements Parcelable {
    VALID,
    INVALID;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LicenseState> CREATOR = new Parcelable.Creator<LicenseState>() {
        public LicenseState createFromParcel(Parcel p) {
            return LicenseState.valueOf(p.readString());
        }

        public LicenseState[] newArray(int size) {
            return new LicenseState[size];
        }
    };
}

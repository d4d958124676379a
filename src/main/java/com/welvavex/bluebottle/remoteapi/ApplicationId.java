/*
 * Wraps one string id so it can cross a Binder call: writeToParcel writes only that string and
 * CREATOR reads it back into a new instance. The two must keep the same single-field order, and a
 * null id round-trips as null through writeString and readString.
 */
package com.welvavex.bluebottle.remoteapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies the application that registers a callback with the BlueBottle service.
 */
public class ApplicationId implements Parcelable {

    private final String mId;

    public ApplicationId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Parcelable.Creator<ApplicationId> CREATOR = new Parcelable.Creator<ApplicationId>() {
        public ApplicationId createFromParcel(Parcel p) {
            return new ApplicationId(p.readString());
        }

        public ApplicationId[] newArray(int size) {
            return new ApplicationId[size];
        }
    };
}

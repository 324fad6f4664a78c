/*
 * Holds one car list entry as five strings so it can be passed between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel form a pair. The strings are written and
 * read in one fixed order: deviceId, location, plateNumber, simId, updateTime. Any of them may be
 * null.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One car of the user's car list with its last known address; updateTime is the server's text.
 */
public class CarPositionInfo implements Parcelable {

    private String deviceId;
    private String location;
    private String plateNumber;
    private String simId;
    private String updateTime;

    public CarPositionInfo() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getSimId() {
        return simId;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written here and read at the same position in createFromParcel. A
        // mismatch shifts every later value, for example reading simId into plateNumber.
        dest.writeString(deviceId);
        dest.writeString(location);
        dest.writeString(plateNumber);
        dest.writeString(simId);
        dest.writeString(updateTime);
    }

    public static final Parcelable.Creator<CarPositionInfo> CREATOR = new Parcelable.Creator<CarPositionInfo>() {
        @Override
        public CarPositionInfo createFromParcel(Parcel source) {
            // Fields are set directly rather than through setters, in the same order as
            // writeToParcel.
            CarPositionInfo cpi = new CarPositionInfo();
            cpi.deviceId = source.readString();
            cpi.location = source.readString();
            cpi.plateNumber = source.readString();
            cpi.simId = source.readString();
            cpi.updateTime = source.readString();
            return cpi;
        }

        @Override
        public CarPositionInfo[] newArray(int size) {
            // Only allocates; the elements stay null until the Parcel fills them.
            return new CarPositionInfo[size];
        }
    };
}

/*
 * Carries a chat group's id and name between Android components as a Parcelable. It has getters
 * only, so an instance gets its values through CREATOR or by direct field access. writeToParcel
 * and createFromParcel both use the order groupId, then groupName.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The chat group of a customer's conversation that an agent was added to.
 */
public class IMSessuinGroup implements Parcelable {

    private String groupId;
    private String groupName;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel; swapping the two lines
        // would swap the id and the name.
        dest.writeString(groupId);
        dest.writeString(groupName);
    }

    public static final Parcelable.Creator<IMSessuinGroup> CREATOR = new Parcelable.Creator<IMSessuinGroup>() {
        @Override
        public IMSessuinGroup createFromParcel(Parcel source) {
            IMSessuinGroup g = new IMSessuinGroup();
            g.groupId = source.readString();
            g.groupName = source.readString();
            return g;
        }

        @Override
        public IMSessuinGroup[] newArray(int size) {
            return new IMSessuinGroup[size];
        }
    };
}

/*
 * Holds one agent with its chat group and passes between Android components as a Parcelable:
 * writeToParcel writes four fields in a fixed order, and CREATOR reads them back in that same
 * order into a fresh instance.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer-service agent of the CRM; adminid is also the agent's chat address.
 */
public class ServiceCrm implements Parcelable {

    /**
     * Kept as a long so the agent id, which doubles as its chat address, round-trips through
     * writeLong/readLong unchanged.
     */
    private long adminid;
    private String name;
    private String enterpriseCode;
    private IMSessuinGroup imSessuinGroup;

    public long getAdminid() {
        return adminid;
    }

    public String getName() {
        return name;
    }

    public String getEnterpriseCode() {
        return enterpriseCode;
    }

    public IMSessuinGroup getImSessuinGroup() {
        return imSessuinGroup;
    }

    public void setImSessuinGroup(IMSessuinGroup imSessuinGroup) {
        this.imSessuinGroup = imSessuinGroup;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match createFromParcel exactly; reordering or adding a field on one side
     * only would misread every value after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(adminid);
        dest.writeString(name);
        dest.writeString(enterpriseCode);
        dest.writeParcelable(imSessuinGroup, flags);
    }

    public static final Parcelable.Creator<ServiceCrm> CREATOR = new Parcelable.Creator<ServiceCrm>() {
        @Override
        public ServiceCrm createFromParcel(Parcel source) {
            ServiceCrm s = new ServiceCrm();
            s.adminid = source.readLong();
            s.name = source.readString();
            s.enterpriseCode = source.readString();
            // The group class's own class loader is passed so that the nested Parcelable can be
            // found; a null group written above reads back as null.
            s.imSessuinGroup = source.readParcelable(IMSessuinGroup.class.getClassLoader());
            return s;
        }

        @Override
        public ServiceCrm[] newArray(int size) {
            return new ServiceCrm[size];
        }
    };
}

// Stand-in for the AMap location SDK 1.x class com.amap.api.location.AMapLocation: an Android Location with the
// province and city of the place, which the stand-in finds with Android's Geocoder.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private final String province;
    private final String city;

    public AMapLocation(Location location, String province, String city) {
        super(location);
        this.province = province;
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}

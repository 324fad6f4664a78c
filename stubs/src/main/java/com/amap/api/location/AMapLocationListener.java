// Stand-in for the AMap location SDK 1.x interface com.amap.api.location.AMapLocationListener (no served version
// has the 1.x API). As in that SDK it extends Android's LocationListener.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}

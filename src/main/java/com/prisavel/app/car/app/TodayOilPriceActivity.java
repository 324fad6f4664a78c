/*
 * Shows fuel prices for the user's province in a grid, each time the screen starts with a network
 * connection. Prices come from the data service's cache when it has any, labelled with the
 * province of the last known location. Otherwise a coarse location fix yields a province, which
 * two chained background tasks turn first into an area code and then into a price list. The
 * province field is shared state: it is set before the lookups run and read again when the grid is
 * filled.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.OilPriceAdapter;
import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.NoScrollGridView;
import com.prisaren.util.NetworkUtil;

import java.util.List;

public class TodayOilPriceActivity extends HeaderActivity {

    private DataService dataService;
    private LocationService locationService;

    private TextView provinceTv;
    /**
     * Province name, both sent to the area-code lookup and shown above the grid; it keeps its
     * earlier value, possibly null, when prices come from cache and no last location is known.
     */
    private String province;
    private NoScrollGridView oilPriceGv;
    private OilPriceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_oil_price);
        setTitle(R.string.find_by_oil_price);

        this.locationService = ((AndroidApplication) getApplication()).getService(LocationService.class);
        this.dataService = ((AndroidApplication) getApplication()).getService(DataService.class);

        provinceTv = (TextView) findViewById(R.id.province);
        oilPriceGv = (NoScrollGridView) findViewById(R.id.oil_price);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a connection nothing is loaded, and the screen keeps whatever it showed before.
        if (NetworkUtil.isConnectingInternet(this)) {
            beginLocateMyself();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void beginLocateMyself() {
        List<PetroPrice> prices = dataService.getPetroPricesCache();
        // A cached list skips locating and both network calls, so the label relies only on
        // getLastLocation.
        if (prices != null) {
            LocationService.Location loc = locationService.getLastLocation();
            if (loc != null) {
                province = loc.province;
            }
            updatePriceView(prices);
        } else {
            locationService.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
                @Override
                public void onLocated(LocationService.Location location) {
                    Log.d("LOCATING", "Located. " + location.city + ", " + location.latitude + ", " + location.longitude);
                    TodayOilPriceActivity.this.province = location.province;
                    getAreaOilPrice();
                }

                @Override
                public void onFailedLocating() {
                    Log.d("LOCATING", "Locating failed.");
                    // When locating fails, prices are still fetched, for a fixed default province.
                    TodayOilPriceActivity.this.province = "广西壮族自治区";
                    getAreaOilPrice();
                }
            });
        }
    }

    private void getAreaOilPrice() {
        // First step of the chain turns the province name into an area code off the main thread; a
        // failed call prints its stack trace and returns null, which ends the chain without any
        // message to the user.
        new ApiInvocationTask<String, String>(
                        this) {
            @Override
            protected String doInBackgroundInternal(String... params) {
                try {
                    return dataService.getAreaInfoCode(params[0]);
                } catch (ApiInvocationException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecuteInternal(String result) {
                if (result != null) {
                    showOilPrice(result);
                }
            }
        }.disableLoadingView(false).execute(province);
    }

    private void showOilPrice(String code) {
        // Second step turns the area code into a price list; a null list from a failed call is
        // ignored by updatePriceView.
        new ApiInvocationTask<String, List<PetroPrice>>(
                        this) {
            @Override
            protected List<PetroPrice> doInBackgroundInternal(
                            String... params) {
                try {
                    return dataService.getPetroPrices(params[0]);
                } catch (ApiInvocationException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecuteInternal(List<PetroPrice> prices) {
                updatePriceView(prices);
            }
        }.disableLoadingView(false).execute(code);
    }

    /**
     * Builds a fresh adapter on every call instead of updating the old one, and sets the label at
     * the same moment, so label and grid change together.
     */
    private void updatePriceView(List<PetroPrice> prices) {
        if (prices != null) {
            provinceTv.setText(province);
            adapter = new OilPriceAdapter(this, prices);
            oilPriceGv.setAdapter(adapter);
        }
    }
}

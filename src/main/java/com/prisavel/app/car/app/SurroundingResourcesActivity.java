/*
 * Shows a city name, a list of assistance services and two buttons that open other screens. A
 * coarse location request comes first. Whether it succeeds or fails, the service list is then
 * fetched and turned into one text row per service. The location only sets the city label and is
 * not passed to the service query.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.AssistService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources around the user: the assistance services for where the user is, service stations and
 * today's fuel prices.
 */
public class SurroundingResourcesActivity extends HeaderActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surrounding_resources);
        setTitle(R.string.surrounding_resources);
        findViewById(R.id.service_stations).setOnClickListener(this);
        findViewById(R.id.oil_price).setOnClickListener(this);
        // The location callback is what starts the load. The assistance list is fetched only after
        // the location request has answered, so a request that never calls back leaves the list
        // empty.
        AndroidApplication.getApplication().getService(LocationService.class)
                .getCoarseLocation(new LocationService.OnLocationUpdateListener() {
                    @Override
                    public void onLocated(LocationService.Location location) {
                        ((TextView) findViewById(R.id.city)).setText(location.city);
                        loadAssistServices();
                    }

                    @Override
                    public void onFailedLocating() {
                        // On failure the city label keeps its layout text, but the list is still
                        // loaded.
                        loadAssistServices();
                    }
                });
    }

    private void loadAssistServices() {
        new ApiInvocationTask<Void, List<AssistService>>(this) {
            @Override
            protected List<AssistService> doInBackgroundInternal(Void... params) {
                return AndroidApplication.getApplication().getService(DataService.class).getAssistServices();
            }

            @Override
            protected void onPostExecuteInternal(List<AssistService> services) {
                List<String> rows = new ArrayList<String>();
                for (AssistService s : services) {
                    // Each row is the service's name and phone put through assist_service_row, and
                    // rows keep the order the service returned.
                    rows.add(getString(R.string.assist_service_row, s.getName(), s.getPhone()));
                }
                ((ListView) findViewById(R.id.assist_services)).setAdapter(new ArrayAdapter<String>(
                        SurroundingResourcesActivity.this, android.R.layout.simple_list_item_1, rows));
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // Only the fuel price button is checked. Every other click, which here means the service
        // stations button, opens the station search.
        startActivity(new Intent(this, v.getId() == R.id.oil_price ? TodayOilPriceActivity.class
                : ServiceSearchingActivity.class));
    }
}

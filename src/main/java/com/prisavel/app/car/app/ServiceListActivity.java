/*
 * Reuses the whole search screen of its parent and changes only what is shown. It flips the
 * content switcher to the list page and turns the header's right button into a way back to the
 * map. It also installs a list adapter whose rows send their two action buttons to this activity's
 * click handling.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.prisavel.app.car.R;

/**
 * The station search as a list: the list page of the searching screen, whose rows also get the
 * info window's repair and navigation actions, and a header button back to the map.
 */
public class ServiceListActivity extends ServiceSearchingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Child 1 of the switcher is the list page; the rest of the parent's layout is kept as it
        // is.
        contentSwitcher.setDisplayedChild(1);
        ImageView goMap = (ImageView) getRightContainer().getChildAt(0);
        goMap.setImageResource(R.drawable.s_map);
        goMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after the start replaces this screen with the map screen instead of
                // stacking the two, so back does not return here.
                startActivity(new Intent(ServiceListActivity.this, ServiceSearchingActivity.class));
                finish();
            }
        });
        adapter = new ServiceSearchingAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                StationHolder h = (StationHolder) row.getTag();
                // Tags and listeners are set on every bind, not only when a row is inflated.
                // Without this, a recycled row would still carry the item of the row it showed
                // last, and a click could not be tied to the right station.
                h.appointment.setTag(getItem(position));
                h.appointment.setOnClickListener(ServiceListActivity.this);
                h.navigation.setTag(getItem(position));
                h.navigation.setOnClickListener(ServiceListActivity.this);
                return row;
            }
        };
        ((ListView) findViewById(R.id.search_list)).setAdapter(adapter);
    }
}

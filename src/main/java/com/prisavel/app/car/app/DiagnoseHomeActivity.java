/*
 * Builds a read-only list of diagnosis history. For every device in the current user's roles it
 * asks DiagnoseService for that device's history and shows each entry prefixed with the plate
 * number.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DiagnoseService;

import java.util.ArrayList;
import java.util.List;

/**
 * Diagnoses of the user's cars; with extra_historical_only only the stored history is shown, which
 * is all this screen does.
 */
public class DiagnoseHomeActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose_home);
        setTitle(R.string.diagnose);
        AndroidApplication app = AndroidApplication.getApplication();
        List<String> rows = new ArrayList<String>();
        // Devices are the keys of the roles map; a device with no history adds no rows.
        for (Device d : app.getService(AccountService.class).currentUser().getRoles().keySet()) {
            for (String h : app.getService(DiagnoseService.class).getHistory(d.getDeviceId())) {
                // For example, plate A123 with entries x and y gives the rows "A123 x" and "A123
                // y".
                rows.add(d.getPlateNumber() + " " + h);
            }
        }
        ListView list = (ListView) findViewById(R.id.list);
        // When there are no rows at all, the empty view is shown in place of the list.
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}

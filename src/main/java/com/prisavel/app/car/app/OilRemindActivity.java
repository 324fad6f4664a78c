/*
 * Lists the fuel-saving reminders the OBD terminal pushes while the screen is open, followed by
 * every fault stored in fault_info. onCreate injects obdService, registers with
 * ObdServiceDataRemind and draws once. Each pushed message is handled on the UI thread, and show
 * rebuilds the whole list from the reminders plus a fresh read of the faults. onDestroy
 * unregisters the listener and stops the OBD server service.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.dao.FaultInfoDao;
import com.prisavel.app.car.dao.impl.FaultInfoDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.db.table.FaultInfoTable;
import com.prisavel.app.car.entity.FaultInfo;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.obd.ObdServiceDataRemind;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.skylink.dtu.message.DtuMessage;
import com.skylink.dtu.message.DtuUploadOilRemind;

import java.util.ArrayList;
import java.util.List;

/**
 * The fuel-saving reminders the terminal sends during this link session, then the faults it reported
 * (stored in fault_info). Leaving the screen closes the link.
 */
public class OilRemindActivity extends HeaderActivity implements ObdServiceDataRemind.DataRemindListener {
    @Resolve private ObdService obdService;
    /**
     * Held only in memory and touched only on the UI thread, so reminders are lost when the
     * activity is recreated.
     */
    private final List<String> reminds = new ArrayList<String>();
    private final FaultInfoDao faultInfoDao = new FaultInfoDaoImpl(FaultInfoTable.TABLE_NAME);
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd_location_status);
        ServiceUtil.getInstance(this).resolve(this);
        setTitle(R.string.title_oil_remind);
        listView = (ListView) findViewById(R.id.list_view);
        ObdServiceDataRemind.getInstance().registeredDataRemindListener(this);
        show();
    }

    @Override
    public void onDataRemind(final DtuMessage message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Other message types add nothing but still trigger a redraw, which rereads the
                // fault table.
                if (message instanceof DtuUploadOilRemind) {
                    reminds.add(((DtuUploadOilRemind) message).getRemind());
                }
                show();
            }
        });
    }

    private void show() {
        List<String> items = new ArrayList<String>(reminds);
        // The fault table is queried on the UI thread at every redraw, and the faults always come
        // after the reminders.
        for (FaultInfo f : faultInfoDao.getAll(DataBaseHelperUtil.getReadableDatabase())) {
            // A fault with a null description shows the unknown-fault text in its place.
            items.add(getString(R.string.oil_remind_fault, f.getFaultCode(),
                    f.getFaultDesc() != null ? f.getFaultDesc() : getString(R.string.oil_remind_unknown_fault)));
        }
        // A fresh adapter is built on each call instead of the old one being updated.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ObdServiceDataRemind.getInstance().unregisteredDataRemindListener(this);
        obdService.stopObdServerService();
    }
}

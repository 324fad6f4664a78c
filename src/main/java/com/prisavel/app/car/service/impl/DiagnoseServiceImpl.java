/*
 * Reads diagnosis history from the local DiagnoseTable rather than from the server.
 */
package com.prisavel.app.car.service.impl;

import android.database.Cursor;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.db.table.DiagnoseTable;
import com.prisavel.app.car.db.table.DiagnoseTable.DiagnoseColumns;
import com.prisavel.app.car.service.DiagnoseService;

import java.util.ArrayList;
import java.util.List;

public class DiagnoseServiceImpl implements DiagnoseService {

    private final ApiInvoker invoker;

    public DiagnoseServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public List<String> getHistory(String deviceId) {
        List<String> list = new ArrayList<String>();
        // The projection puts DATE at index 0 and CONTENT at index 1, which the loop below relies
        // on. The device id is passed as a bound argument.
        Cursor c = DataBaseHelperUtil.getReadableDatabase().query(DiagnoseTable.TABLE_NAME,
                new String[]{DiagnoseColumns.DATE, DiagnoseColumns.CONTENT}, DiagnoseColumns.DEVICE_NUM + "=?",
                new String[]{deviceId}, null, null, DiagnoseColumns.DATE + " DESC");
        while (c.moveToNext()) {
            // Joins date and content with one space; a null column appears as the text "null".
            list.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return list;
    }
}

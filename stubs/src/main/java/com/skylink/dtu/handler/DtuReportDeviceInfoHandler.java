// Stand-in for the Skylink DTU protocol's device-report handler: answers a terminal's DtuReportDeviceInfo,
// telling it whether to report on its own (on unless cleared).
package com.skylink.dtu.handler;

import com.skylink.dtu.message.DtuReportDeviceInfo;
import com.skylink.dtu.message.DtuReportDeviceInfoResp;

public class DtuReportDeviceInfoHandler {
    private static volatile boolean autoReport = true;

    public static void setAutoReport() {
        autoReport = true;
    }

    public static void clearAutoReport() {
        autoReport = false;
    }

    public static DtuReportDeviceInfoResp handle(DtuReportDeviceInfo info) {
        DtuReportDeviceInfoResp resp = new DtuReportDeviceInfoResp();
        resp.setAutoReport(autoReport);
        return resp;
    }
}

/*
 * Reads a device's maintenance data from the server. queryMaintain copies chosen fields into a new
 * Car by hand, while getMaintainDetail maps the whole result onto MaintainInfo with the shared
 * ObjectMapper. Both return null when the invoker gives no result.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.MaintainInfo;
import com.prisavel.app.car.service.MaintenanceService;
import com.prisavel.app.car.util.JsonGetUtils;

import java.io.IOException;

public class MaintenanceServiceImpl implements MaintenanceService {

    private final ApiInvoker invoker;

    public MaintenanceServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public Car queryMaintain(String deviceId) {
        JsonNode result = invoker.invoke("telematicsBizAction.queryMaintain", "CDevCde", deviceId);
        if (result == null) {
            return null;
        }
        Car car = new Car();
        car.setDeviceNum(deviceId);
        // Missing string fields become null and missing mileage fields become 0, so a Car is still
        // returned when the result lacks them; only the device number is always set.
        car.setWholeBrand(JsonGetUtils.getAsString(result, "CLcnNo", null));
        car.setTotalMileage(JsonGetUtils.getAsInt(result, "totalMileage", 0));
        car.setLastbyMileage(JsonGetUtils.getAsInt(result, "lastbyMileage", 0));
        car.setLastbyTime(JsonGetUtils.getAsString(result, "lastbyTime", null));
        car.setBuyTime(JsonGetUtils.getAsString(result, "buyTime", null));
        return car;
    }

    @Override
    public MaintainInfo getMaintainDetail(String accountNum, String deviceId) {
        JsonNode result = invoker.invoke("telematicsBizAction.getMaintainDetail", "CUserId", accountNum,
                "CDevCde", deviceId);
        try {
            return result == null ? null : ObjectMapperHelper.getObjectMapper().treeToValue(result, MaintainInfo.class);
        } catch (IOException e) {
            // A mapping failure is rethrown unchecked with its cause, because an override cannot
            // add IOException to its signature.
            throw new IllegalStateException(e);
        }
    }
}

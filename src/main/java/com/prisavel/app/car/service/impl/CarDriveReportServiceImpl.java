/*
 * Fetches drive reports and rankings by calling named server actions through ApiInvoker and
 * mapping the JSON with the shared ObjectMapper. No result gives an empty list or null. A mapping
 * failure is rethrown as IllegalStateException.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.CarDriveReport;
import com.prisavel.app.car.entity.RankInfo;
import com.prisavel.app.car.service.CarDriveReportService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CarDriveReportServiceImpl implements CarDriveReportService {

    private final ApiInvoker invoker;

    public CarDriveReportServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public List<CarDriveReport> getDriveReportData(String accountNum, String deviceId, String from, String to) {
        // Account and device go as "CUserId" and "CDevCde"; from and to are sent unchanged as
        // "btime" and "etime".
        JsonNode result = invoker.invoke("telematicsBizAction.getDriveReportData", "CUserId", accountNum,
                "CDevCde", deviceId, "btime", from, "etime", to);
        List<CarDriveReport> list = new ArrayList<CarDriveReport>();
        try {
            if (result != null) {
                // Iterating a JsonNode walks array elements or object values; a scalar result
                // yields nothing, giving an empty list.
                for (JsonNode node : result) {
                    list.add(ObjectMapperHelper.getObjectMapper().treeToValue(node, CarDriveReport.class));
                }
            }
        } catch (IOException e) {
            // The checked mapping exception is wrapped, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return list;
    }

    @Override
    public RankInfo getRankInfo(String deviceId, String date) {
        JsonNode result = invoker.invoke("telematicsBizAction.getRankInfo", "CDevCde", deviceId, "date", date);
        try {
            // No result from the server gives null rather than an error.
            return result == null ? null : ObjectMapperHelper.getObjectMapper().treeToValue(result, RankInfo.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Books a service station slot and lists booking orders through crmBizAction calls, mapping each
 * returned item onto BookOrder with the shared ObjectMapper.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.BookOrder;
import com.prisavel.app.car.service.OrderService;

import java.util.ArrayList;
import java.util.List;

public class OrderServiceImpl implements OrderService {

    private final ApiInvoker invoker;

    public OrderServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public void bookStation(String stationCode, String bookType, String bookTime, String plateNumber, String note) {
        // The call's result is not read, and nothing is returned to the caller.
        invoker.invoke("crmBizAction.bookStation", "stationCode", stationCode, "bookType", bookType,
                "bookTime", bookTime, "plateNumber", plateNumber, "note", note);
    }

    @Override
    public List<BookOrder> getBookOrders(String state) {
        List<BookOrder> list = new ArrayList<BookOrder>();
        JsonNode result = invoker.invoke("crmBizAction.getBookOrders", "state", state);
        // A null result gives an empty list rather than null.
        if (result != null) {
            for (JsonNode item : result) {
                try {
                    list.add(ObjectMapperHelper.getObjectMapper().treeToValue(item, BookOrder.class));
                } catch (Exception e) {
                    // One item that fails to map aborts the whole list, and the failure is
                    // rethrown unchecked with its cause.
                    throw new IllegalStateException(e);
                }
            }
        }
        return list;
    }
}

/*
 * Moves a customer between CRM service agents. It reads the seat types, provinces and cities that
 * filter candidates, then queries candidate agents. It moves the chat to the chosen agent and adds
 * chats. Every call goes through ApiInvoker, and list results become typed lists through the list
 * helper.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.IMSessuinGroup;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.ChangeService;

import java.util.List;

public class ChangeServiceImpl implements ChangeService {

    private final ApiInvoker invoker;

    public ChangeServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    /**
     * Converts the invoke result straight into a List of type with convertValue. For example, a
     * JSON array ["a","b"] with String.class gives a two-element list. Null data gives null, not
     * an empty list.
     */
    static <T> List<T> list(Object data, Class<T> type) {
        ObjectMapper om = ObjectMapperHelper.getObjectMapper();
        return om.convertValue(data, om.getTypeFactory().constructCollectionType(List.class, type));
    }

    @Override
    public List<String> querySeatType() {
        return list(invoker.invoke("crmBizAction.querySeatType"), String.class);
    }

    @Override
    public List<String> queryProvinceList() {
        return list(invoker.invoke("crmBizAction.queryProvinceList"), String.class);
    }

    @Override
    public List<String> queryCityList(String province) {
        return list(invoker.invoke("crmBizAction.queryCityList", "province", province), String.class);
    }

    @Override
    public List<ServiceCrm> queryChangeService(String seatType, String province, String city, String adminId) {
        return list(invoker.invoke("crmBizAction.queryChangeService", "seatType", seatType, "province", province,
                "city", city, "adminId", adminId), ServiceCrm.class);
    }

    @Override
    public void changeService(String curAdminId, String newAdminId, String curEnterpriseCode, String newEnterpriseCode,
            String userJid) {
        // Any reply the server sends is dropped; only an exception from invoke shows a failure.
        invoker.invoke("crmBizAction.changeService", "curAdminId", curAdminId, "newAdminId", newAdminId,
                "curEnterpriseCode", curEnterpriseCode, "newEnterpriseCode", newEnterpriseCode, "userJid", userJid);
    }

    @Override
    public List<IMSessuinGroup> addChatService(String adminId, String customerId) {
        return list(invoker.invoke("crmBizAction.addChatService", "adminId", adminId, "customerId", customerId),
                IMSessuinGroup.class);
    }
}

/*
 * Receives and sends customer service chat messages for an admin through crmBizAction calls,
 * turning the results into SEIMMessage objects.
 */
package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.solveren.im.entry.SEIMMessage;

import java.util.List;

public class ServiceChatAboutServiceImpl implements ServiceChatAboutService {

    private final ApiInvoker invoker;

    public ServiceChatAboutServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public List<SEIMMessage> receiveMessages(String adminId) {
        return ChangeServiceImpl.list(invoker.invoke("crmBizAction.receiveMessages", "adminId", adminId), SEIMMessage.class);
    }

    @Override
    public SEIMMessage sendMessage(String adminId, String customerId, String seatName, String text) {
        // The call's result is mapped onto SEIMMessage with convertValue, which needs no checked
        // exception handling. Every message goes out with cmType 1 and the text as cmBody.
        return ObjectMapperHelper.getObjectMapper().convertValue(invoker.invoke("crmBizAction.sendMessage",
                "adminId", adminId, "customerId", customerId, "seatName", seatName, "cmType", 1, "cmBody", text),
                SEIMMessage.class);
    }
}

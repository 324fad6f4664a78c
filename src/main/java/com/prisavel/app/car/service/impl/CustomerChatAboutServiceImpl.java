/*
 * Requests and releases a customer's chat seat with the CRM. applyService blocks on the call and
 * maps the reply to ServiceCrm. releaseService queues its call on the shared async executor and
 * logs a failure instead of throwing, so callers neither wait nor handle errors.
 */
package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CustomerChatAboutService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.LogUtils;

public class CustomerChatAboutServiceImpl implements CustomerChatAboutService {

    private final ApiInvoker invoker;

    public CustomerChatAboutServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public ServiceCrm applyService(String customerId, String enterpriseCode, String seatName) {
        // A null reply maps to null, not to an empty ServiceCrm.
        return ObjectMapperHelper.getObjectMapper().convertValue(invoker.invoke("crmBizAction.applyService",
                "customerId", customerId, "enterpriseCode", enterpriseCode, "seatName", seatName), ServiceCrm.class);
    }

    @Override
    public void releaseService(final String customerId) {
        // A null id means there is no seat to release, so no task is queued.
        if (customerId == null) {
            return;
        }
        ApiInvocationTask.asyncApiInvocation.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the caller's thread. An ApiInvocationException is only logged with
                    // its status message, so the caller never learns that a release failed.
                    invoker.invoke("crmBizAction.releaseService", "customerId", customerId);
                } catch (ApiInvocationException e) {
                    LogUtils.d("CustomerChatAbout", "release failed: " + e.getInvocationStatus().getMessage());
                }
            }
        });
    }
}

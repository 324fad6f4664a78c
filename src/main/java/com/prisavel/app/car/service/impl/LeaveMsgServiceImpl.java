/*
 * Loads one page of a user's feedback entries from the server, converted to Feedback objects by
 * ChangeServiceImpl.list.
 */
package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.Feedback;
import com.prisavel.app.car.service.LeaveMsgService;

import java.util.List;

public class LeaveMsgServiceImpl implements LeaveMsgService {

    private final ApiInvoker invoker;

    public LeaveMsgServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public List<Feedback> getFeedbackList(String userId, int page, int pageSize) {
        // The user id goes out under the CUserId key, the same key the other telematics calls here
        // use for a user.
        return ChangeServiceImpl.list(invoker.invoke("telematicsBizAction.getFeedbackList", "CUserId", userId,
                "page", page, "pageSize", pageSize), Feedback.class);
    }
}

/*
 * Fetches one page of chat history for a user and seat from the server. ChangeServiceImpl.list
 * then turns the raw result into SEIMMessage objects.
 */
package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.HistoryMessageService;
import com.solveren.im.entry.SEIMMessage;

import java.util.List;

public class HistoryMessageServiceImpl implements HistoryMessageService {

    private final ApiInvoker invoker;

    public HistoryMessageServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public List<SEIMMessage> getHistoryMessage(String userJid, String seatName, String adminId, int page, int pageSize) {
        // page and pageSize are passed through unchanged, and this method does not check their
        // range.
        return ChangeServiceImpl.list(invoker.invoke("telematicsBizAction.getHistoryMessage", "userJid", userJid,
                "seatName", seatName, "adminId", adminId, "page", page, "pageSize", pageSize), SEIMMessage.class);
    }
}

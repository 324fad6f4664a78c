package com.prisavel.app.car.service;

import com.solveren.im.entry.SEIMMessage;

import java.util.List;

/**
 * History of a chat conversation.
 */
public interface HistoryMessageService {

    /**
     * One page (from 1) of the customer's conversation with the seat, newest first, as seen by the
     * customer or, when adminId is given, by that agent.
     */
    List<SEIMMessage> getHistoryMessage(String userJid, String seatName, String adminId, int page, int pageSize);
}

/*
 * Interface for the agent's chat: receiveMessages drains what is queued for the agent, and
 * sendMessage sends text to one customer.
 */
package com.prisavel.app.car.service;

import com.solveren.im.entry.SEIMMessage;

import java.util.List;

/**
 * A service agent's side of the customer chat (CRM). All calls block.
 */
public interface ServiceChatAboutService {

    /**
     * The customers' messages that reached the agent since the last call.
     */
    List<SEIMMessage> receiveMessages(String adminId);

    /**
     * Sends text from agent adminId to the customer on seatName and returns the message as sent.
     */
    SEIMMessage sendMessage(String adminId, String customerId, String seatName, String text);
}

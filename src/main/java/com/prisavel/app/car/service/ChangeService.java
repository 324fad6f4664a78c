/*
 * Declares the blocking lookups that narrow down a target agent (seat types, provinces, cities of
 * a province, then agents matching all three), followed by the transfer itself or adding the agent
 * to a chat.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.IMSessuinGroup;
import com.prisavel.app.car.entity.ServiceCrm;

import java.util.List;

/**
 * Transferring a chat to another service agent, or adding one to it (CRM). All calls block.
 */
public interface ChangeService {

    List<String> querySeatType();

    List<String> queryProvinceList();

    List<String> queryCityList(String province);

    /**
     * The agents of the seat type in the city, without the asking agent (adminId).
     */
    List<ServiceCrm> queryChangeService(String seatType, String province, String city, String adminId);

    /**
     * Moves the user's chat from the current agent to the new one; each agent's enterprise code is
     * passed alongside its id.
     */
    void changeService(String curAdminId, String newAdminId, String curEnterpriseCode, String newEnterpriseCode,
            String userJid);

    /**
     * Adds the agent to the customer's chat group; returns the group.
     */
    List<IMSessuinGroup> addChatService(String adminId, String customerId);
}

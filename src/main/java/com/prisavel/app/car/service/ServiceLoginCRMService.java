package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.ServiceCrm;

/**
 * A service agent's login to the CRM.
 */
public interface ServiceLoginCRMService {

    /**
     * Logs the agent in and keeps the login (login type 2) for the next start; blocks.
     */
    ServiceCrm login(String account, String password);

    /**
     * Logs the saved agent in again and starts the long connection; does nothing when no agent
     * login is saved.
     */
    void autoLoginService();

    /**
     * The logged-in agent, or null.
     */
    ServiceCrm getLoginService();

    /**
     * Forgets the agent login.
     */
    void logout();
}

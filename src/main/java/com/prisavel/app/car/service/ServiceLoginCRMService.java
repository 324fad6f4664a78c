package com.prisavel.app.car.service;

/**
 * A service agent's login to the CRM.
 */
public interface ServiceLoginCRMService {

    /**
     * Logs the saved agent in again; does nothing when no agent login is saved.
     */
    void autoLoginService();

    /**
     * Forgets the agent login.
     */
    void logout();
}

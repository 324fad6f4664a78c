/*
 * Declares the terminal link's lifecycle and sending, plus server lookups for the ECU
 * configuration, the monitor version and faults; the link must be started before sending, since a
 * send with no terminal connected does nothing.
 */
package com.prisavel.app.car.obd;

import com.prisavel.app.car.entity.Fault;
import com.skylink.dtu.message.DtuMessage;

import java.util.List;

/**
 * The link to the car's terminal over its Wi-Fi.
 */
public interface ObdService {

    /**
     * Opens the link on Const.OBD_SERVER_PORT; the terminal connects to it.
     */
    void startObdServerService();

    /**
     * Closes the link and any connected terminal; start can be called again afterwards.
     */
    void stopObdServerService();

    /**
     * Sends the message to the connected terminal; nothing is sent while none is connected.
     */
    void sendObdMessageBySession(DtuMessage message);

    /**
     * Fetches the ECU configuration and keeps it in the preferences.
     */
    void getAndUpdateEcudataConfig();

    /**
     * Fetches the ECU monitor version and keeps it in the preferences.
     */
    void queryEcumonitorVersion();

    /**
     * The fault dictionary, all of it when both filters are null.
     */
    List<Fault> getFault(String faultCode, String flashCode);
}

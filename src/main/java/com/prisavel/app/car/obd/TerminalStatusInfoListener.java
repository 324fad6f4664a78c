/*
 * Callback for terminal status reports, called on the link's thread, not the main thread.
 */
package com.prisavel.app.car.obd;

import com.skylink.dtu.message.DtuUploadTerminalStatusInfo;

public interface TerminalStatusInfoListener {
    void onTerminalStatusInfo(DtuUploadTerminalStatusInfo info);
}

/*
 * A single shared instance: the link's thread stores the latest device report here and fans other
 * messages out to the registered listeners, which run on that thread in registration order.
 */
package com.prisavel.app.car.obd;

import com.skylink.dtu.message.DtuMessage;
import com.skylink.dtu.message.DtuReportDeviceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the last device report of the terminal and hands its reminders (fuel-saving reminders, fault
 * codes already stored in fault_info) to the screens listening, on the link's thread.
 */
public class ObdServiceDataRemind {
    private static final ObdServiceDataRemind INSTANCE = new ObdServiceDataRemind();
    /**
     * Copy-on-write, so screens can register or unregister from any thread, even inside a
     * callback, without breaking a loop that is running; a removal during a loop takes effect from
     * the next message.
     */
    private final List<DataRemindListener> listeners = new CopyOnWriteArrayList<DataRemindListener>();
    /**
     * Volatile so that readers on other threads see the latest report; it is null until a terminal
     * reports and again after the link stops.
     */
    private volatile DtuReportDeviceInfo deviceInfo;

    public static ObdServiceDataRemind getInstance() {
        return INSTANCE;
    }

    public DtuReportDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    void setDeviceInfo(DtuReportDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void registeredDataRemindListener(DataRemindListener listener) {
        listeners.add(listener);
    }

    public void unregisteredDataRemindListener(DataRemindListener listener) {
        listeners.remove(listener);
    }

    /**
     * Package-private so that only the link code pushes messages; a listener that throws keeps the
     * listeners after it from getting that message.
     */
    void remind(DtuMessage message) {
        for (DataRemindListener l : listeners) {
            l.onDataRemind(message);
        }
    }

    public interface DataRemindListener {
        void onDataRemind(DtuMessage message);
    }
}

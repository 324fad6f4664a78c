/*
 * A single shared instance holding two separate listener lists, one for terminal status and one
 * for lock status; the link's thread calls the matching remind overload, and each listener runs on
 * that thread.
 */
package com.prisavel.app.car.obd;

import com.skylink.dtu.message.DtuUploadLockStatus;
import com.skylink.dtu.message.DtuUploadTerminalStatusInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the terminal's status and lock status, received on the link's thread, to the screens listening.
 */
public class ObdStatusRemind {
    private static final ObdStatusRemind INSTANCE = new ObdStatusRemind();
    /**
     * Copy-on-write, so registration from any thread, even inside a callback, never disturbs a
     * delivery in progress; a change applies from the next message.
     */
    private final List<TerminalStatusInfoListener> listeners = new CopyOnWriteArrayList<TerminalStatusInfoListener>();
    private final List<LockStatusListener> lockListeners = new CopyOnWriteArrayList<LockStatusListener>();

    public static ObdStatusRemind getInstance() {
        return INSTANCE;
    }

    public void registeredTerminalStatusListener(TerminalStatusInfoListener listener) {
        listeners.add(listener);
    }

    public void unregisteredTerminalStatusListener(TerminalStatusInfoListener listener) {
        listeners.remove(listener);
    }

    public void registeredLockStatusListener(LockStatusListener listener) {
        lockListeners.add(listener);
    }

    public void unregisteredLockStatusListener(LockStatusListener listener) {
        lockListeners.remove(listener);
    }

    /**
     * Package-private so that only the link code delivers; listeners run in registration order,
     * and one that throws keeps the rest from getting this message.
     */
    void remind(DtuUploadTerminalStatusInfo info) {
        for (TerminalStatusInfoListener l : listeners) {
            l.onTerminalStatusInfo(info);
        }
    }

    void remind(DtuUploadLockStatus status) {
        for (LockStatusListener l : lockListeners) {
            l.onLockStatus(status);
        }
    }

    /**
     * Lock status has its own listener type, so a screen can follow lock changes without receiving
     * status reports.
     */
    public interface LockStatusListener {
        void onLockStatus(DtuUploadLockStatus status);
    }
}

/*
 * Runs a TCP server for the car terminal and routes what the terminal sends. A background thread
 * accepts one terminal at a time, reads its messages in a loop and dispatches them by type: it
 * replies to device reports, passes status to ObdStatusRemind, and passes everything else to
 * ObdServiceDataRemind after storing any fault code. session and out are shared between that
 * thread and callers and are guarded by this object's lock, while outgoing messages go through a
 * single sender thread. The remaining methods call the server API and keep the results in the app
 * preferences.
 */
package com.prisavel.app.car.obd;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.dao.FaultDao;
import com.prisavel.app.car.dao.FaultInfoDao;
import com.prisavel.app.car.dao.impl.FaultDaoImpl;
import com.prisavel.app.car.dao.impl.FaultInfoDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.db.table.FaultInfoTable;
import com.prisavel.app.car.db.table.FaultTable;
import com.prisavel.app.car.entity.Fault;
import com.prisavel.app.car.entity.FaultInfo;
import com.skylink.dtu.handler.DtuReportDeviceInfoHandler;
import com.skylink.dtu.message.DtuMessage;
import com.skylink.dtu.message.DtuReportDeviceInfo;
import com.skylink.dtu.message.DtuUploadFaultCode;
import com.skylink.dtu.message.DtuUploadLockStatus;
import com.skylink.dtu.message.DtuUploadTerminalStatusInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The terminal link is a server on Const.OBD_SERVER_PORT that the terminal joins over its Wi-Fi, one
 * terminal at a time. Its messages go to ObdStatusRemind and ObdServiceDataRemind on the link's thread;
 * reported fault codes are stored in fault_info first.
 */
public class ObdServiceImpl implements ObdService {

    private static final String TAG = ObdServiceImpl.class.getSimpleName();
    /**
     * Keys under which the fetched ECU data are kept in the Const.PREF_NAME preferences; readers
     * elsewhere must use the same keys.
     */
    public static final String PREF_ECUDATA_CONFIG = "pref_ecudata_config";
    public static final String PREF_ECUMONITOR_VERSION = "pref_ecumonitor_version";

    private final ApiInvoker invoker;
    /**
     * A single thread, so messages are written in the order they were sent and never interleave on
     * the stream.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final FaultDao faultDao = new FaultDaoImpl(FaultTable.TABLE_NAME);
    private final FaultInfoDao faultInfoDao = new FaultInfoDaoImpl(FaultInfoTable.TABLE_NAME);
    /**
     * server, session and out change only under this object's lock, and out is null whenever no
     * terminal is connected.
     */
    private ServerSocket server;
    private Socket session;
    private DataOutputStream out;

    public ObdServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public synchronized void startObdServerService() {
        // A second start while the link is running does nothing, so at most one server socket and
        // one accept thread exist.
        if (server != null) {
            return;
        }
        try {
            final ServerSocket s = new ServerSocket();
            // Address reuse lets a restart bind the port again right after a stop, while the old
            // socket may still linger.
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(Const.OBD_SERVER_PORT));
            server = s;
            new Thread("obd-link") {
                @Override
                public void run() {
                    // Runs until stop closes the socket: accept then throws, the loop sees the
                    // socket closed and the thread ends. Any IOException from a session, including
                    // a terminal disconnecting, is logged and the next terminal is accepted.
                    while (!s.isClosed()) {
                        try {
                            serve(s.accept());
                        } catch (IOException e) {
                            Log.d(TAG, "terminal session ended: " + e);
                        }
                    }
                }
            }.start();
        } catch (IOException e) {
            // On failure server stays null, so a later start tries again.
            Log.w(TAG, "the terminal link could not be opened", e);
        }
    }

    private void serve(Socket socket) throws IOException {
        // Publishes the new session under the lock so that sendObdMessageBySession sees a matching
        // socket and stream.
        synchronized (this) {
            session = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // The loop only ends through an exception, from reading or from a listener; the
            // finally below then always runs.
            while (true) {
                DtuMessage m = DtuMessage.read(in);
                // A device report is kept as the current device and answered at once with the
                // handler's reply, which goes out through the sender thread.
                if (m instanceof DtuReportDeviceInfo) {
                    ObdServiceDataRemind.getInstance().setDeviceInfo((DtuReportDeviceInfo) m);
                    sendObdMessageBySession(DtuReportDeviceInfoHandler.handle((DtuReportDeviceInfo) m));
                } else if (m instanceof DtuUploadTerminalStatusInfo) {
                    ObdStatusRemind.getInstance().remind((DtuUploadTerminalStatusInfo) m);
                } else if (m instanceof DtuUploadLockStatus) {
                    ObdStatusRemind.getInstance().remind((DtuUploadLockStatus) m);
                } else {
                    // The fault is stored before listeners hear of it, so a screen reacting to the
                    // message can already read it from fault_info.
                    if (m instanceof DtuUploadFaultCode) {
                        storeFault(((DtuUploadFaultCode) m).getFaultCode());
                    }
                    ObdServiceDataRemind.getInstance().remind(m);
                }
            }
        } finally {
            synchronized (this) {
                // Clears only if no newer session has replaced this one; for example, after a stop
                // and restart, the old thread's cleanup must not wipe the new terminal's stream.
                if (session == socket) {
                    session = null;
                    out = null;
                }
            }
            socket.close();
        }
    }

    /**
     * Records a reported fault with its description from the local fault dictionary and the
     * current device id; either one is stored as null when unknown, as with a code that arrives
     * before any device report.
     */
    private void storeFault(String code) {
        SQLiteDatabase db = DataBaseHelperUtil.getWritableDatabase();
        Fault fault = faultDao.getFault(db, code);
        DtuReportDeviceInfo device = ObdServiceDataRemind.getInstance().getDeviceInfo();
        FaultInfo info = new FaultInfo();
        info.setDeviceNum(device == null ? null : device.getDeviceId());
        info.setFaultCode(code);
        info.setFaultDesc(fault == null ? null : fault.getFaultDesc());
        // The timestamp is stored as text in yyyy-MM-dd HH:mm:ss; the fixed locale keeps the
        // digits Western whatever the device language.
        info.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        faultInfoDao.insert(db, info);
    }

    @Override
    public synchronized void stopObdServerService() {
        try {
            if (server != null) {
                server.close();
            }
            if (session != null) {
                session.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "closing the terminal link", e);
        }
        // Cleared even if a close failed, so that a later start opens a fresh server.
        server = null;
        session = null;
        out = null;
        // Forgets the last device so that faults received after a restart, before a new report,
        // are not tied to it.
        ObdServiceDataRemind.getInstance().setDeviceInfo(null);
    }

    @Override
    public synchronized void sendObdMessageBySession(final DtuMessage message) {
        // Takes the stream under the lock; the write then runs later on the sender thread with
        // this captured stream, so a message queued just before a disconnect may fail there, where
        // it is only logged.
        final DataOutputStream o = out;
        if (o == null) {
            return;
        }
        // Written off the caller's thread, which is often the main thread.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    message.write(o);
                } catch (IOException e) {
                    Log.w(TAG, "sending to the terminal", e);
                }
            }
        });
    }

    @Override
    public void getAndUpdateEcudataConfig() {
        JsonNode data = invoker.invoke("telematicsBizAction.getEcudataConfig");
        // commit writes synchronously and blocks; a null result stores null, which for
        // SharedPreferences removes the key.
        prefs().edit().putString(PREF_ECUDATA_CONFIG, data == null ? null : data.toString()).commit();
    }

    @Override
    public void queryEcumonitorVersion() {
        JsonNode data = invoker.invoke("telematicsBizAction.queryEcumonitorVersion");
        // Keeps only the version field, as text; asText(null) gives null when the field is
        // missing.
        prefs().edit().putString(PREF_ECUMONITOR_VERSION, data == null ? null : data.path("version").asText(null)).commit();
    }

    @Override
    public List<Fault> getFault(String faultCode, String flashCode) {
        JsonNode data = invoker.invoke("telematicsBizAction.getFault", "faultCode", faultCode, "flashCode", flashCode);
        // A null or non-array result gives an empty list, never null.
        List<Fault> faults = new ArrayList<Fault>();
        if (data != null && data.isArray()) {
            for (JsonNode item : data) {
                try {
                    faults.add(ObjectMapperHelper.getObjectMapper().treeToValue(item, Fault.class));
                } catch (IOException e) {
                    // An item that does not map to Fault aborts the whole call with an unchecked
                    // exception rather than being skipped.
                    throw new IllegalStateException(e);
                }
            }
        }
        return faults;
    }

    /**
     * Looked up on each use from the application context, so it works from any thread without
     * holding a Context.
     */
    private static SharedPreferences prefs() {
        return AndroidApplication.getApplication().getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE);
    }
}

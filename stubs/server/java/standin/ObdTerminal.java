// Stand-in for the OBD terminal, a device: it joins the app's terminal link on this machine, reports itself,
// answers status, lock status and super-password unlock requests from its state, and when the app lets it
// report on its own sends its fuel-saving reminders and fault codes.
package standin;

import com.skylink.dtu.message.DtuMessage;
import com.skylink.dtu.message.DtuReportDeviceInfo;
import com.skylink.dtu.message.DtuReportDeviceInfoResp;
import com.skylink.dtu.message.DtuSuperPasswordUnlock;
import com.skylink.dtu.message.DtuUploadLockStatus;
import com.skylink.dtu.message.DtuUploadLockStatusResp;
import com.skylink.dtu.message.DtuUploadTerminalStatusInfo;
import com.skylink.dtu.message.DtuUploadTerminalStatusInfoResp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ObdTerminal {
    public final DtuReportDeviceInfo deviceInfo = new DtuReportDeviceInfo();
    public final DtuUploadTerminalStatusInfo status = new DtuUploadTerminalStatusInfo();
    public final DtuUploadLockStatus lock = new DtuUploadLockStatus();
    public final List<DtuMessage> autoReports = new ArrayList<DtuMessage>();
    public String superPassword = "";
    private volatile boolean connected;

    /** Joins the link on 127.0.0.1:port, trying for up to 5 s while it is not open yet. */
    public void connect(final int port) {
        Thread t = new Thread("obd-terminal") {
            @Override
            public void run() {
                for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                    try (Socket socket = new Socket("127.0.0.1", port)) {
                        connected = true;
                        serve(socket);
                        return;
                    } catch (IOException e) {
                        if (connected) {
                            connected = false;
                            return;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public boolean isConnected() {
        return connected;
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        deviceInfo.write(out);
        while (true) {
            DtuMessage m = DtuMessage.read(in);
            if (m instanceof DtuReportDeviceInfoResp && ((DtuReportDeviceInfoResp) m).isAutoReport()) {
                for (DtuMessage report : autoReports) {
                    report.write(out);
                }
            } else if (m instanceof DtuUploadTerminalStatusInfoResp) {
                status.write(out);
            } else if (m instanceof DtuUploadLockStatusResp) {
                lock.write(out);
            } else if (m instanceof DtuSuperPasswordUnlock) {
                if (superPassword.equals(((DtuSuperPasswordUnlock) m).getPassword())) {
                    lock.setLockStatus(1);
                }
                lock.write(out);
            }
        }
    }
}

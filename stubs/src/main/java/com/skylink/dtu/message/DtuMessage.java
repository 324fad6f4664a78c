// Stand-in for the Skylink DTU terminal protocol (com.skylink.dtu), which no registry serves: one message
// of the link between the app and the OBD terminal, in this stand-in's own encoding (a type byte, then
// the message's fields written with DataOutputStream).
package com.skylink.dtu.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class DtuMessage {

    private static final Class<?>[] TYPES = {DtuReportDeviceInfo.class, DtuReportDeviceInfoResp.class,
            DtuUploadTerminalStatusInfoResp.class, DtuUploadTerminalStatusInfo.class, DtuUploadLockStatusResp.class,
            DtuUploadLockStatus.class, DtuSuperPasswordUnlock.class, DtuUploadOilRemind.class, DtuUploadFaultCode.class};

    protected void writeFields(DataOutputStream out) throws IOException {
    }

    protected void readFields(DataInputStream in) throws IOException {
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == getClass()) {
                out.writeByte(i);
            }
        }
        writeFields(out);
        out.flush();
    }

    /** The next message on the stream; EOFException when the other side has closed it. */
    public static DtuMessage read(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        if (type >= TYPES.length) {
            throw new IOException("unknown DTU message type " + type);
        }
        try {
            DtuMessage m = (DtuMessage) TYPES[type].newInstance();
            m.readFields(in);
            return m;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}

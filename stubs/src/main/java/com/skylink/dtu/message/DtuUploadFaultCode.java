// Stand-in for the Skylink DTU protocol: a fault code the terminal reads from the ECU while auto-reporting.
package com.skylink.dtu.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DtuUploadFaultCode extends DtuMessage {
    private String faultCode = "";

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeUTF(faultCode);
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        faultCode = in.readUTF();
    }
}

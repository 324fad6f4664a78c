// Stand-in for the Skylink DTU protocol: the terminal's report of itself, sent when it joins the link.
package com.skylink.dtu.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DtuReportDeviceInfo extends DtuMessage {
    private String deviceId = "";
    private String versionName = "";

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVersionName() {
        return versionName.isEmpty() ? null : versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName == null ? "" : versionName;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeUTF(deviceId);
        out.writeUTF(versionName);
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        deviceId = in.readUTF();
        versionName = in.readUTF();
    }
}

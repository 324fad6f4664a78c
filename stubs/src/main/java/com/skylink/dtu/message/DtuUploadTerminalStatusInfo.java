// Stand-in for the Skylink DTU protocol: the terminal's status. A status of 1 is normal.
package com.skylink.dtu.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DtuUploadTerminalStatusInfo extends DtuMessage {
    private String versionString = "";
    private int ecuVersion;
    private int canStatus;
    private int kStatus;
    private int gpsStatus;
    private int gsmStatus;
    private int platformLinkStatus;

    public String getVersionString() {
        return versionString;
    }

    public void setVersionString(String versionString) {
        this.versionString = versionString;
    }

    public int getEcuVersion() {
        return ecuVersion;
    }

    public void setEcuVersion(int ecuVersion) {
        this.ecuVersion = ecuVersion;
    }

    public int getCanStatus() {
        return canStatus;
    }

    public void setCanStatus(int canStatus) {
        this.canStatus = canStatus;
    }

    public int getkStatus() {
        return kStatus;
    }

    public void setkStatus(int kStatus) {
        this.kStatus = kStatus;
    }

    public int getGpsStatus() {
        return gpsStatus;
    }

    public void setGpsStatus(int gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    public int getGsmStatus() {
        return gsmStatus;
    }

    public void setGsmStatus(int gsmStatus) {
        this.gsmStatus = gsmStatus;
    }

    public int getPlatformLinkStatus() {
        return platformLinkStatus;
    }

    public void setPlatformLinkStatus(int platformLinkStatus) {
        this.platformLinkStatus = platformLinkStatus;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeUTF(versionString);
        for (int v : new int[] {ecuVersion, canStatus, kStatus, gpsStatus, gsmStatus, platformLinkStatus}) {
            out.writeInt(v);
        }
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        versionString = in.readUTF();
        ecuVersion = in.readInt();
        canStatus = in.readInt();
        kStatus = in.readInt();
        gpsStatus = in.readInt();
        gsmStatus = in.readInt();
        platformLinkStatus = in.readInt();
    }

    @Override
    public String toString() {
        return "version=" + versionString + " ecu=" + ecuVersion + " can=" + canStatus + " k=" + kStatus + " gps="
                + gpsStatus + " gsm=" + gsmStatus + " platform=" + platformLinkStatus;
    }
}

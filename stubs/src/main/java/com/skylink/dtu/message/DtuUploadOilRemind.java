// Stand-in for the Skylink DTU protocol: a fuel-saving reminder the terminal sends while auto-reporting.
package com.skylink.dtu.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DtuUploadOilRemind extends DtuMessage {
    private String remind = "";

    public String getRemind() {
        return remind;
    }

    public void setRemind(String remind) {
        this.remind = remind;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeUTF(remind);
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        remind = in.readUTF();
    }
}

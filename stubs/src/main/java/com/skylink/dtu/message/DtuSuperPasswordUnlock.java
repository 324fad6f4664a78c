// Stand-in for the Skylink DTU protocol: unlocks the terminal with its super password; the terminal answers
// with its lock status.
package com.skylink.dtu.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DtuSuperPasswordUnlock extends DtuMessage {
    private String password = "";

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeUTF(password);
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        password = in.readUTF();
    }
}

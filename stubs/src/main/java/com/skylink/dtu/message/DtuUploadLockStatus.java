// Stand-in for the Skylink DTU protocol: the terminal's lock status, 1 unlocked, 2/4/8/16/32 lock levels.
package com.skylink.dtu.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DtuUploadLockStatus extends DtuMessage {
    private int lockStatus;

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(lockStatus);
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        lockStatus = in.readInt();
    }
}

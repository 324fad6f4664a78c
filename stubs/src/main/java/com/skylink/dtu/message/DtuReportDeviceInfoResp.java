// Stand-in for the Skylink DTU protocol: the answer to the terminal's device report. With autoReport the
// terminal sends its driving reminders and fault codes unasked; without, it only answers requests.
package com.skylink.dtu.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DtuReportDeviceInfoResp extends DtuMessage {
    private boolean autoReport;

    public boolean isAutoReport() {
        return autoReport;
    }

    public void setAutoReport(boolean autoReport) {
        this.autoReport = autoReport;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeBoolean(autoReport);
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        autoReport = in.readBoolean();
    }
}

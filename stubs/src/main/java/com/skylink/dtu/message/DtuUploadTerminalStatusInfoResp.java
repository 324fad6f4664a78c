// Stand-in for the Skylink DTU protocol: asks the terminal for its status (answered by DtuUploadTerminalStatusInfo).
package com.skylink.dtu.message;

public class DtuUploadTerminalStatusInfoResp extends DtuMessage {
}

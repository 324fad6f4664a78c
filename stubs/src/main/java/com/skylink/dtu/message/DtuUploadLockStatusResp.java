// Stand-in for the Skylink DTU protocol: asks the terminal for its lock status (answered by DtuUploadLockStatus).
package com.skylink.dtu.message;

public class DtuUploadLockStatusResp extends DtuMessage {
}

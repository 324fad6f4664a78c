// Stand-in for the Solveren IM SDK message entry com.solveren.im.entry.SEIMMessage (a vendor SDK not available here).
// A plain data holder with the fields the app reads.
package com.solveren.im.entry;

public class SEIMMessage {

    /** JSON text with extra data, e.g. "seatName". */
    public String text;

    /** The other party of the conversation. */
    public String cmUserJid;

    public String friendNickName;

    /** 1 text, 2 image, 3 voice, 5 file. */
    public int cmType;

    public String cmBody;

    /** True for a message this user sent. */
    public boolean send;
}

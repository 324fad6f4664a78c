/*
 * Pairs a message id with its mark as two strings set through setters; nothing here reads or
 * writes server_msg_info itself.
 */
package com.prisavel.app.car.entity;

/**
 * A feedback reply already read: its message id and mark, kept in server_msg_info.
 */
public class ServerMsg {

    private String msgID;
    private String frag;

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public String getFrag() {
        return frag;
    }

    public void setFrag(String frag) {
        this.frag = frag;
    }
}

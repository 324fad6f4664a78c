/*
 * Read-only bean with getters only. Its six string fields can be set only without setters, for
 * example by reflection, and otherwise stay null.
 */
package com.prisavel.app.car.entity;

/**
 * A message the user left for customer service, with the service's reply (commentCCnt).
 */
public class Feedback {

    private String id;
    private String title;
    private String content;
    private String commentCCnt;
    private String img;
    private String time;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCommentCCnt() {
        return commentCCnt;
    }

    public String getImg() {
        return img;
    }

    public String getTime() {
        return time;
    }
}

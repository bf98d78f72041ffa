package com.calvovex.poster.io.model;

/**
 * One message of the feedback conversation, as the server sends it.
 */
public class Feedback {
    private String content;
    private long created;
    private int fromadmin;
    private String photo;

    public String getContent() {
        return content;
    }

    public long getCreated() {
        return created;
    }

    public int getFromadmin() {
        return fromadmin;
    }

    public String getPhoto() {
        return photo == null ? "" : photo;
    }
}

package com.gardemex.jambite.messaging;

/**
 * Holds a forum id and a time as boxed Longs that stay null when unset.
 */
public class ExamUpdateRS {
    private Long forumId;
    private Long time;

    public Long getForumId() {
        return forumId;
    }

    public Long getTime() {
        return time;
    }
}

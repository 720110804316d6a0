/*
 * Holds a subject's id, forum id, name and followed flag. Only followed has a setter, so it is the
 * one value callers can change after the object is built; the others are read-only here.
 */
package com.gardemex.jambite.messaging;

public class SubjectForumRS {
    private Long id;
    private Long forumid;
    private String subjectName;
    private boolean followed;

    public Long getId() {
        return id;
    }

    public Long getForumid() {
        return forumid;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public boolean getFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }
}

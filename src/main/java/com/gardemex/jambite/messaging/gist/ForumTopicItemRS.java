/*
 * Extends TopicReplyItemRS with a topic's boxed nid, title, forum name, audio string, an int
 * comment value and an admin flag. All six are read-only here; the admin flag's getter is spelled
 * getisAdmin.
 */
package com.gardemex.jambite.messaging.gist;

public class ForumTopicItemRS extends TopicReplyItemRS {
    private Integer nid;
    private String title;
    private String forumName;
    private String audio;
    private int comment;
    private boolean isAdmin;

    public Integer getNid() {
        return nid;
    }

    public String getTitle() {
        return title;
    }

    public String getForumName() {
        return forumName;
    }

    public String getAudio() {
        return audio;
    }

    public int getComment() {
        return comment;
    }

    public boolean getisAdmin() {
        return isAdmin;
    }
}
